package io.github.GalbeNex.example;

import io.github.GalbeNex.features.Datasets;
import io.github.GalbeNex.features.FilesObject;
import io.github.GalbeNex.features.Workspaces;
import io.github.GalbeNex.mammoth.MammothConnector;

import java.io.File;

/**
 * Uploads a CSV file, waits for its dataset, adds a task to its workspace, and prints the workspace
 * data and the dataset list. Arguments: key, secret, CSV file.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		MammothConnector mc = new MammothConnector(args[0], args[1]);
		FilesObject files = new FilesObject(mc);
		Datasets datasets = new Datasets(mc);
		Workspaces workspaces = new Workspaces(mc);

		int ds_id = files.getDatasetID(files.fileUpload(new File(args[2])));
		datasets.wait_till_ds_ready(ds_id);
		int wksp_id = workspaces.getWorkspaceID(ds_id, 0);
		workspaces.addTask("{\"name\": \"Sort\", \"column\": \"price\"}", wksp_id);
		workspaces.wait_for_view_to_finish_processing(wksp_id);

		System.out.println(workspaces.getWorkspaceData(wksp_id, 0).asPrettyString());
		System.out.println(datasets.list_dataset());
	}
}
