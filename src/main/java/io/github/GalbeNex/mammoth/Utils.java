/*
 * Builds the base request specification that every API call starts from.
 */
package io.github.GalbeNex.mammoth;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

public class Utils {

	private MammothConnector mc;
	
	public Utils(MammothConnector mc) {
		this.mc = mc;
	}

	public RequestSpecification commonHeader() {
		// A new specification is built on each call, and the key and secret are read from the
		// connector each time, so later setkey or setsecret calls affect later requests.
		return RestAssured.given()
				.header(Constants.contentType, Constants.appJson)
				.header(Constants.xAPIKey, mc.get_api_key())
				.header(Constants.xAPISecret, mc.get_api_secret());
	}
}
