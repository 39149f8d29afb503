/*
 * Uploads a file as multipart form data and returns the new file's id. getDatasetID then requests
 * that file's record and parses the field "file.additional_data.final_ds_id" as the dataset id.
 */
package io.github.GalbeNex.features;

import io.github.GalbeNex.mammoth.MammothConnector;
import io.github.GalbeNex.mammoth.Utils;
import io.restassured.response.Response;

import java.io.File;

public class FilesObject {

	private Utils utils;
	
	public FilesObject(MammothConnector mc) {
		this.utils = new Utils(mc);
	}

	public int fileUpload(File file) {
		Response upload_resp = utils.commonHeader()
				.header("Content-Type", "multipart/form-data")
				.and()
				.multiPart(file)
				.when()
				.post("/files");

		// Obtaining file id
		return Integer.parseInt(upload_resp.jsonPath().get("id").toString());
	}
	
	public int getDatasetID(int file_id) {
		
		String status = "processing";
		int ds_id = 0;
		
		// The loop condition compares string references, not contents, and status is reassigned
		// from the parsed JSON.
		while (status == "processing") {
			Response status_resp = utils.commonHeader()
					.and()
					.when()
					.get("/files/"+file_id);

			status = status_resp.jsonPath()
					.get("file.additional_data.final_ds_id")
					.toString();

			ds_id = Integer.parseInt(status);
		}
		
		return ds_id;
	}
}
