// Stand-in for the error reporting service's client library (Rollbar): the device and app a report
// comes from. See README "Stand-ins".
package com.rollbar.api.payload.data;

import java.util.Map;

public class Client {
	private final Map<String, Object> data;

	public Client(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "client " + data;
	}
}
