// Stand-in for the error reporting service's client library (Rollbar). See README "Stand-ins".
package com.rollbar.notifier.config;

import com.rollbar.api.payload.data.Client;
import com.rollbar.api.payload.data.Person;
import com.rollbar.notifier.provider.Provider;

import java.util.Map;

public class Config {
	final String accessToken;
	final String environment;
	final boolean handleUncaughtErrors;
	final Provider<Person> person;
	final Provider<Client> client;
	final Provider<Map<String, Object>> custom;

	Config(ConfigBuilder builder) {
		accessToken = builder.accessToken;
		environment = builder.environment;
		handleUncaughtErrors = builder.handleUncaughtErrors;
		person = builder.person;
		client = builder.client;
		custom = builder.custom;
	}

	public boolean handleUncaughtErrors() {
		return handleUncaughtErrors;
	}

	/**
	 * What a report says of its context: environment, person, client and custom data.
	 */
	public String describe() {
		StringBuilder text = new StringBuilder("environment ").append(environment);
		if (person != null) {
			text.append("; ").append(person.provide());
		}
		if (client != null) {
			text.append("; ").append(client.provide());
		}
		if (custom != null) {
			text.append("; custom ").append(custom.provide());
		}
		return text.toString();
	}
}
