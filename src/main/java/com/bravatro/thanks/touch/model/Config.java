/*
 * Static settings read by the rest of the app: the API endpoint from system properties with
 * fallbacks, the fixed build type, and the list of group initials.
 */
package com.bravatro.thanks.touch.model;

/**
 * API server address and build settings. The server defaults to this machine and can be changed
 * through the system properties touch.api.host, touch.api.port and touch.api.scheme, which are
 * read on every call.
 */
public class Config {
	/**
	 * Build type 1 is the Play store build; any other value is the T store build.
	 */
	private static final int BUILD_TYPE = 1;

	/**
	 * Group initials in list order: the Korean initial consonants, then A to Z. Names matching
	 * none of them are grouped under "#" by the callers.
	 */
	public static final char[] GROUPING_CHAR = { 'ㄱ', 'ㄴ', 'ㄷ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅅ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ',
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
			'X', 'Y', 'Z' };

	public static String getApiHostName() {
		return System.getProperty("touch.api.host", "localhost");
	}

	public static int getApiPort() {
		// A touch.api.port that is not a number makes Integer.parseInt throw NumberFormatException
		// here.
		return Integer.parseInt(System.getProperty("touch.api.port", "8080"));
	}

	public static String getApiScheme() {
		return System.getProperty("touch.api.scheme", "http");
	}

	public static int getBuildType() {
		return BUILD_TYPE;
	}
}
