package com.talvalor.ldc.api.users;

/**
 * Contains context information needed to perform calls to the OneLogin API.
 *
 */
public class UsersApiContext {
	private final String apiKey;
	private final String apiBaseURL;	// e.g. https://api.us.talvalor.com/

	private final String directoryId;
	private final boolean debug;		// if true, then debug logging is on

	/**
	 * Constructs a UsersApiContext with the specified values.
	 *
	 * @param apiKey Your OneLogin API key. Must not be null.
	 * @param apiBaseURL Your API base URL. Examples: https://api.us.talvalor.com/. Must not be null.
	 * @param debug If true, then debug logging is on.
	 * @throws UsersApiException if any value is invalid.
	 */
	public UsersApiContext(String apiKey, String apiBaseURL, String directoryId, boolean debug) throws UsersApiException {
		// Checks run in argument order, so the first invalid value decides which UsersApiException
		// message is reported.
		if (null == apiKey) throw new UsersApiException("null apiKey");
		String trimmedApiKey = apiKey.trim();
		if (trimmedApiKey.trim().isEmpty()) throw new UsersApiException("apiKey is an empty string");

		if (null == apiBaseURL) throw new UsersApiException("null apiBaseURL");
		String trimmedApiBaseURL = apiBaseURL.trim();
		if (trimmedApiBaseURL.trim().isEmpty()) throw new UsersApiException("apiBaseURL is an empty string");

		String lowerCaseApiBaseURL = trimmedApiBaseURL.toLowerCase();
		if (!lowerCaseApiBaseURL.startsWith("https://") && !lowerCaseApiBaseURL.startsWith("http://")) {
			throw new UsersApiException("Invalid apiBaseURL: must start with 'http://' or 'https://'");
		}
		char lastChar = trimmedApiBaseURL.charAt(trimmedApiBaseURL.length()-1);
		if (lastChar != '/') {
			throw new UsersApiException("Invalid apiBaseURL: last character must be '/'");
		}

		// A whitespace-only ID is rejected; the trimmed value is the one stored.
		if (null == directoryId) throw new UsersApiException("null directoryId");
		String trimmedDirectoryId = directoryId.trim();
		if (trimmedDirectoryId.isEmpty()) throw new UsersApiException("directoryId is an empty string");

		// All three strings are stored trimmed, so the getters never return leading or trailing
		// whitespace.
		this.apiKey = trimmedApiKey;
		this.apiBaseURL = trimmedApiBaseURL;
		this.directoryId = trimmedDirectoryId;
		this.debug = debug;
	}

	/**
	 * Returns the API key, which is non-null and non-empty.
	 * @return This context's API key.
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Returns the API base URL, which is non-null and non-empty.
	 * @return This context's API base URL.
	 */
	public String getApiBaseURL() {
		return apiBaseURL;
	}

	
	/**
	 * Returns the directory ID, which is non-null and non-empty.
	 * @return This context's directory ID.
	 */
	public String getDirectoryId() {
		return directoryId;
	}

	/**
	 * Returns the debug mode on or off.
	 * @return This context's debug mode.
	 */
	public boolean getDebug() {
		return debug;
	}
}
