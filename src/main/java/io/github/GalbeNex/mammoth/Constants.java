/*
 * Shared configuration: the API base URI read from the environment, header names and values, and
 * the polling limits used across the workflows.
 */
package io.github.GalbeNex.mammoth;

public class Constants {

	/**
	 * Read once at class load; it is null if the variable is unset.
	 */
	public static final String MAMMOTH_API_URI = System.getenv("MAMMOTH_API_URI");
	public static final String contentType = "Content-type";
	public static final String appJson = "application/json";
	public static final String xAPIKey = "x-api-key";
	public static final String xAPISecret = "x-api-secret";
	public static final String xAccountID = "x-account-id";
	
	public static final int MAX_RETRIES = 80;
	public static final int RETRY_DELAY_IN_SEC = 2;
}
