// Stand-in for the error reporting service's client library (Rollbar): who used the app when a
// report was made. See README "Stand-ins".
package com.rollbar.api.payload.data;

import java.util.Map;

public class Person {
	private final String id;
	private final String username;
	private final Map<String, Object> metadata;

	public Person(String id, String username, Map<String, Object> metadata) {
		this.id = id;
		this.username = username;
		this.metadata = metadata;
	}

	@Override
	public String toString() {
		return "person " + id + " (" + username + ") " + metadata;
	}
}
