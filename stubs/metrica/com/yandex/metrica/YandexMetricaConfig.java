/*
 * Builder collects the key and the logs flag; build copies both into a config with final fields.
 */
package com.yandex.metrica;

/**
 * Stand-in for the Yandex Metrica SDK's config, which the registry here does not serve: the API key, and whether the
 * SDK logs what it reports.
 */
public class YandexMetricaConfig {
	final String apiKey;
	final boolean logs;

	YandexMetricaConfig(String apiKey, boolean logs) {
		this.apiKey = apiKey;
		this.logs = logs;
	}

	public static Builder newConfigBuilder(String apiKey) {
		return new Builder(apiKey);
	}

	public static class Builder {
		private final String apiKey;
		private boolean logs;

		Builder(String apiKey) {
			this.apiKey = apiKey;
		}

		public Builder withLogs() {
			logs = true;
			return this;
		}

		public YandexMetricaConfig build() {
			return new YandexMetricaConfig(apiKey, logs);
		}
	}
}
