/*
 * Wraps workspace endpoints, with each request built from fresh common headers. getWorkspaceData,
 * addTask and updateTask read a future id from the reply and return the finished future from
 * MammothConnector.trackFutureRequest. The other calls post and ignore the reply.
 * wait_for_view_to_finish_processing repeats getWorkspaceData until the view reports ready.
 */
package io.github.GalbeNex.features;

import io.github.GalbeNex.mammoth.Constants;
import io.github.GalbeNex.mammoth.MammothConnector;
import io.github.GalbeNex.mammoth.Utils;
import io.restassured.response.Response;

import java.util.List;

public class Workspaces {

	private Utils utils;
	private MammothConnector mc;
	
	public Workspaces(MammothConnector mc) {
		this.mc = mc;
		this.utils = new Utils(mc);
	}
	
	public int getWorkspaceID(int ds_id, int index) {
		
		List<Integer> wksp_list = utils.commonHeader()
				.and()
				.when()
				.get("/datasets/"+ds_id+"/workspaces")
				.jsonPath()
				.get("workspaces.id");
		
		// index picks a position in the order the server lists workspaces; an index past the end
		// throws IndexOutOfBoundsException.
		return Integer.parseInt(wksp_list.get(index).toString());
	}
	
	public Response getWorkspaceData(int wksp_id,int index) throws Exception {
		Response resp = utils.commonHeader()
				.and()
				.when()
				.get("/workspaces/"+wksp_id);
		
		int futureID = resp.jsonPath()
				.getInt("future_id");
		
		return mc.trackFutureRequest(futureID);
	}
	
	public Response addTask(String body,int wksp_id) throws Exception {
		Response resp = utils.commonHeader()
				.and()
				.body(body)
				.when()
				.post("/workspaces/"+wksp_id+"/tasks");
		
		// Task endpoints nest the future id under "information", unlike the top-level "future_id"
		// of GET /workspaces.
		int futureID = resp.jsonPath()
				.getInt("information.future_id");
		
		return mc.trackFutureRequest(futureID);
	}

	public void addAction(String body, int wksp_id) {
		utils.commonHeader()
		.and()
		.body(body)
		.when()
		.post("/workspaces/"+wksp_id+"/actions");
	}
	
	public void addExploreCards(String body, int wksp_id) {
		utils.commonHeader()
		.and()
		.body(body)
		.when()
		.post("/workspaces/"+wksp_id+"/data/query");
	}
	
	public void setWkspPropertiesForCards(String viewProperties, int wksp_id) {
		utils.commonHeader()
		.and()
		.body(viewProperties)
		.when()
		.post("/workspaces/"+wksp_id);
	}
	
	public void wait_for_view_to_finish_processing(int workspace_id) throws Exception {
		int retry_count = 0;
		// 80 × 2 gives 160 attempts, with 2-second sleeps between them, so roughly 318 seconds of
		// waiting at most.
		int max_retries = Constants.MAX_RETRIES * 2;
		
		while(retry_count < max_retries) {
			// The first attempt goes out without delay; every later one sleeps first.
			if (retry_count != 0) {
				Thread.sleep(Constants.RETRY_DELAY_IN_SEC*1000);
			}
			Response resp = getWorkspaceData(workspace_id, 0);
			
			String view_ready = resp.jsonPath()
					.getString("future.response.status");
					
			if (view_ready.equals("ready")) {
				break;
			} else {
				retry_count++;
				if (retry_count == max_retries) {
					// Thrown on the 160th attempt that is not "ready".
					throw new Exception("Max time limit reached to get ds ready.");
				}
			}
		}
	}
	
	public void reorderTasks(int wksp_id, String body) throws Exception {
		utils.commonHeader()
		.and()
		.body(body)
		.when()
		.patch("/workspaces/"+wksp_id+"/tasks");
	}
	
	public Response updateTask(int wksp_id,int task_id, String body) throws Exception {
		Response resp = utils.commonHeader()
				.and()
				.body(body)
				.when()
				.patch("/workspaces/"+wksp_id+"/tasks/"+task_id);
		
		int futureID = resp.jsonPath()
				.getInt("information.future_id");
		
		return mc.trackFutureRequest(futureID);
	}
}
