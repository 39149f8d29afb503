/*
 * Wraps the dataset endpoints of the API. list_dataset fetches every dataset once.
 * wait_till_ds_ready polls that list until one dataset reaches a final status, or gives up after a
 * fixed number of passes. delete_dataset starts a deletion and then blocks in
 * MammothConnector.trackFutureRequest until the resulting future finishes.
 */
package io.github.GalbeNex.features;

import io.github.GalbeNex.mammoth.Constants;
import io.github.GalbeNex.mammoth.MammothConnector;
import io.github.GalbeNex.mammoth.Utils;
import io.restassured.response.Response;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

public class Datasets {
	
	Logger log = Logger.getLogger(Datasets.class.getName());
	
	private Utils utils;
	private MammothConnector mc;

	public Datasets(MammothConnector mc) {
		this.mc = mc;
		this.utils = new Utils(mc);
	}

	public List<Map<Object, Object>> list_dataset() {

		Response resp = utils.commonHeader()
		.when()
		.get("/datasets");

		// Each element is one dataset's JSON object as a map, so callers read fields such as "id"
		// and "status" by key.
		return resp.jsonPath().getList("datasets");
	}

	public void wait_till_ds_ready(int ds_id) throws Exception {
		
		boolean ds_ready = false;
		
		int retry_count = 0;
		// With MAX_RETRIES at 80 this allows 320 passes over the list.
		int max_retries = Constants.MAX_RETRIES * 4;
		
		while (retry_count < max_retries) {
			List<Map<Object, Object>> datasets = list_dataset();
			
			ListIterator<Map<Object, Object>> it = datasets.listIterator();
			while(it.hasNext()) {
				Map<Object,Object> dataset_properties = it.next();
				// Going through toString before parsing accepts the id whether the JSON holds it
				// as a number or a string.
				int dataset_id = Integer.parseInt(dataset_properties.get("id").toString());
				
				if (dataset_id == ds_id) {
					String status = dataset_properties.get("status").toString();
					
					// The 2-second sleep happens only for "processing"; any other non-final status
					// triggers an immediate re-poll.
					if (status.equals("processing")) {
						log.info("Dataset is in processing state.");
						Thread.sleep(Constants.RETRY_DELAY_IN_SEC*1000);
					} else if (status.equals("ready") || status.equals("error")) {
						log.info("Dataset is ready now");
						ds_ready = true;
						// This break only leaves the inner scan; ds_ready is what ends the outer
						// polling loop.
						break;
					}
				}
			}
			
			if (ds_ready) {
				break;
			} else {
				retry_count++;
				// The exception is thrown on the 320th pass that finds no final status.
				if (retry_count == max_retries) {
					throw new Exception("Max time limit reached to get ds ready.");
				}
			}
		}
	}
	
	public Response delete_dataset(int ds_id) throws Exception {
		
		Response resp = utils.commonHeader()
		.and()
		.when()
		.delete("/datasets/" + ds_id);
		
		// Deletion is asynchronous; the response carries only a future id, which is polled to
		// completion.
		int futureID = resp.jsonPath()
				.getInt("future_id");
		
		return mc.trackFutureRequest(futureID);
	}
}
