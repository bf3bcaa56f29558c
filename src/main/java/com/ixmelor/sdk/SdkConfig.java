package com.ixmelor.sdk;

/**
 * Where the SDK's server is and who the app is. The base URL comes from the system property
 * ixmelor.sdk.url.
 */
public final class SdkConfig {
	private static final SdkConfig INSTANCE = new SdkConfig();

	volatile String clientKey;
	volatile String appVersion;

	public static SdkConfig getInstance() {
		return INSTANCE;
	}

	public static String getOs() {
		return "android";
	}

	static String baseUrl() {
		return System.getProperty("ixmelor.sdk.url", "https://sdk.ixmelor.com");
	}

	public static String getConfigUrl() {
		return baseUrl() + "/config";
	}

	public static String getStatsUrl() {
		return baseUrl() + "/stats";
	}
}
