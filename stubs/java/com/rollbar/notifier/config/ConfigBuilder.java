// Stand-in for the error reporting service's client library (Rollbar). See README "Stand-ins".
package com.rollbar.notifier.config;

import com.rollbar.api.payload.data.Client;
import com.rollbar.api.payload.data.Person;
import com.rollbar.notifier.provider.Provider;

import java.util.Map;

public class ConfigBuilder {
	final String accessToken;
	String environment;
	boolean handleUncaughtErrors = true;
	Provider<Person> person;
	Provider<Client> client;
	Provider<Map<String, Object>> custom;

	private ConfigBuilder(String accessToken) {
		this.accessToken = accessToken;
	}

	public static ConfigBuilder withAccessToken(String accessToken) {
		return new ConfigBuilder(accessToken);
	}

	public ConfigBuilder environment(String environment) {
		this.environment = environment;
		return this;
	}

	public ConfigBuilder handleUncaughtErrors(boolean handleUncaughtErrors) {
		this.handleUncaughtErrors = handleUncaughtErrors;
		return this;
	}

	public ConfigBuilder person(Provider<Person> person) {
		this.person = person;
		return this;
	}

	public ConfigBuilder client(Provider<Client> client) {
		this.client = client;
		return this;
	}

	public ConfigBuilder custom(Provider<Map<String, Object>> custom) {
		this.custom = custom;
		return this;
	}

	public Config build() {
		return new Config(this);
	}
}
