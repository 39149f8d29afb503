/*
 * Holds the API credentials and configures the global RestAssured base URI. It owns a Utils helper
 * that builds authenticated requests. trackFutureRequest is the shared blocking poller that
 * dataset and workspace calls use for asynchronous operations.
 */
package io.github.GalbeNex.mammoth;

import io.restassured.RestAssured;
import io.restassured.response.Response;

public class MammothConnector {
	
	private Utils utils;

	private String apiKey = null;
	private String apiSecret = null;
	private String accountID = null;

	public MammothConnector(String key, String secret) {
		// baseURI is static, so every connector and every RestAssured call in the process share
		// this setting.
		RestAssured.baseURI = Constants.MAMMOTH_API_URI;
    	RestAssured.config().getRedirectConfig().followRedirects(true);
		setkey(key);
		setsecret(secret);
		utils = new Utils(this);
	}
	
	@Deprecated
	public String getaccountID() {
		Response resp = utils.commonHeader()
				.and()
				.when()
				.get("/accounts");

		// Takes the id of the first account returned.
		return resp.jsonPath().get("accounts[0].id").toString();
	}
	
	@Deprecated
	public String getUserID() {
		Response resp = utils.commonHeader()
				.and()
				.when()
				.get("/accounts/"+getaccountID()+"/users");

		return resp.jsonPath().get("users.id").toString();
	}

	/*
	 * Tracks future requests
	 * */
	public Response trackFutureRequest(int future_id) throws Exception {
		int retry_count = 0;
		// 320 polls at 2-second intervals, about 640 seconds of waiting at most.
		int max_retries = Constants.MAX_RETRIES * 4;
		Response resp = null;
		
		while (retry_count < max_retries) {
			resp = utils.commonHeader()
					.and()
					.when()
					.get("/future/"+future_id);
			String status = resp.jsonPath().getString("future.status");
			
			// Any status other than "processing" ends polling, and that last response is returned
			// for the caller to inspect.
			if (!status.equals("processing")) {
				break;
			}

			retry_count++;
			
			if (retry_count == max_retries) {
				// Thrown on the 320th "processing" reply, before sleeping.
				throw new Exception("Max time limit reached to get ds ready.");
			}

			Thread.sleep(Constants.RETRY_DELAY_IN_SEC*1000);
		}
		
		return resp;
	}

	public String get_api_key() {
		return this.apiKey;
	}

	public String get_api_secret() {
		return this.apiSecret;
	}
	
	public String getAccountID() {
		return this.accountID;
	}

	public void setkey(String key) {
		this.apiKey = key;
	}

	public void setsecret(String secret) {
		this.apiSecret = secret;
	}
}
