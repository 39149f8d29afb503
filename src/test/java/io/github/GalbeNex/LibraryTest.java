/*
 * Exercises the library's connector, file, dataset and workspace calls end to end against an HTTP
 * server that StubServer starts once for the whole class, and every test shares that server's
 * in-memory state. start() builds the static connector and feature objects after the server is
 * listening. Each test uploads its own CSV through upload(), so it works on a fresh dataset and
 * workspace. status() and workspaceData() read that state back through the library for the
 * assertions.
 */
package io.github.GalbeNex;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import io.github.GalbeNex.features.Datasets;
import io.github.GalbeNex.features.FilesObject;
import io.github.GalbeNex.features.Workspaces;
import io.github.GalbeNex.mammoth.Constants;
import io.github.GalbeNex.mammoth.MammothConnector;
import io.github.GalbeNex.stubs.StubServer;
import io.restassured.path.json.JsonPath;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each call of the library against the stand-in server, which listens on MAMMOTH_API_URI.
 */
class LibraryTest {

	static HttpServer server;
	static MammothConnector mc;
	static FilesObject files;
	static Datasets datasets;
	static Workspaces workspaces;

	/**
	 * JUnit injects a new temporary directory for each test method, so files with the same name in
	 * different tests do not collide.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The server is started before the connector objects exist, so the first request of any
		// test finds a listener.
		server = StubServer.start(URI.create(Constants.MAMMOTH_API_URI).getPort());
		mc = new MammothConnector("test-key", "test-secret");
		files = new FilesObject(mc);
		datasets = new Datasets(mc);
		workspaces = new Workspaces(mc);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	int upload(String name, String csv) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), csv);
		return files.getDatasetID(files.fileUpload(file));
	}

	/**
	 * Returns "gone" when the id is not listed. In StubServer each listing also moves every
	 * dataset's status on to its result, so calling this helper is itself a poll.
	 */
	String status(int ds_id) {
		return datasets.list_dataset().stream().filter(ds -> ds.get("id").equals(ds_id))
				.map(ds -> ds.get("status").toString()).findFirst().orElse("gone");
	}

	JsonPath workspaceData(int wksp_id) throws Exception {
		return workspaces.getWorkspaceData(wksp_id, 0).jsonPath();
	}

	@Test
	void requestsCarryTheCurrentKey() {
		MammothConnector connector = new MammothConnector("key-a", "secret");
		String account = connector.getaccountID();
		assertEquals(account, connector.getaccountID());
		// The server assigns account ids per key header, so a new key yields a new account.
		connector.setkey("key-b");
		assertNotEquals(account, connector.getaccountID());
	}

	@Test
	void accountAndUserIds() {
		MammothConnector first = new MammothConnector("key-users", "secret-1");
		MammothConnector second = new MammothConnector("key-users", "secret-2");
		assertEquals(first.getaccountID(), second.getaccountID());
		// The regex expects exactly two user ids, one for each secret sent with key-users, so
		// another test using that key with a third secret would break it.
		assertTrue(first.getUserID().matches("\\[\\d+, \\d+\\]"), first.getUserID());
	}

	@Test
	void uploadedFileBecomesDataset() throws Exception {
		int ds_id = upload("sales.csv", "item,price\npen,2\n");
		assertTrue(datasets.list_dataset().stream()
				.anyMatch(ds -> ds.get("id").equals(ds_id) && ds.get("name").equals("sales.csv")));
	}

	@Test
	void waitEndsOnReadyOrError() throws Exception {
		int ready = upload("ready.csv", "a,b\n1,2\n");
		// An empty file has no first line, so StubServer marks it "error". ready.csv has the first
		// line "a,b" and ends "ready".
		int empty = upload("empty.csv", "");
		datasets.wait_till_ds_ready(ready);
		assertEquals("ready", status(ready));
		datasets.wait_till_ds_ready(empty);
		assertEquals("error", status(empty));
	}

	@Test
	void deleteTracksItsFuture() throws Exception {
		int ds_id = upload("old.csv", "a\n");
		assertEquals("success", datasets.delete_dataset(ds_id).jsonPath().getString("future.status"));
		assertEquals("gone", status(ds_id));
		// The second delete fails inside its future because the dataset is already gone, so the
		// status is "error", not "success".
		assertEquals("error", datasets.delete_dataset(ds_id).jsonPath().getString("future.status"));
	}

	@Test
	void workspaceOfDataset() throws Exception {
		int ds_id = upload("wksp.csv", "a\n");
		JsonPath data = workspaceData(workspaces.getWorkspaceID(ds_id, 0));
		assertEquals("success", data.getString("future.status"));
		assertEquals(List.of(), data.getList("future.response.tasks"));
		// Each upload creates exactly one workspace, so index 1 is past the end.
		assertThrows(IndexOutOfBoundsException.class, () -> workspaces.getWorkspaceID(ds_id, 1));
	}

	@Test
	void addUpdateAndReorderTasks() throws Exception {
		int wksp_id = workspaces.getWorkspaceID(upload("tasks.csv", "a\n"), 0);
		int first = workspaces.addTask("{\"name\": \"first\"}", wksp_id).jsonPath().getInt("future.response.id");
		int second = workspaces.addTask("{\"name\": \"second\"}", wksp_id).jsonPath().getInt("future.response.id");
		workspaces.updateTask(wksp_id, first, "{\"name\": \"changed\"}");
		// Tasks are sorted by their position in "order", so the second task comes first and the
		// first task now carries the changed name.
		workspaces.reorderTasks(wksp_id, "{\"order\": [" + second + ", " + first + "]}");
		assertEquals(List.of("second", "changed"), workspaceData(wksp_id).getList("future.response.tasks.name"));
	}

	@Test
	void actionsCardsAndProperties() throws Exception {
		int wksp_id = workspaces.getWorkspaceID(upload("cards.csv", "a\n"), 0);
		workspaces.addAction("{\"kind\": \"alert\"}", wksp_id);
		workspaces.addExploreCards("{\"column\": \"a\"}", wksp_id);
		workspaces.setWkspPropertiesForCards("{\"theme\": \"dark\"}", wksp_id);
		JsonPath data = workspaceData(wksp_id);
		assertEquals("alert", data.getString("future.response.actions[0].kind"));
		assertEquals("a", data.getString("future.response.explore_cards[0].column"));
		assertEquals("dark", data.getString("future.response.properties.theme"));
	}

	@Test
	void waitForViewAfterChange() throws Exception {
		int wksp_id = workspaces.getWorkspaceID(upload("view.csv", "a\n"), 0);
		workspaces.setWkspPropertiesForCards("{\"theme\": \"light\"}", wksp_id);
		workspaces.wait_for_view_to_finish_processing(wksp_id);
		// "ready" appears only once an earlier workspace read has cleared the pending flag that
		// the property change set.
		assertEquals("ready", workspaceData(wksp_id).getString("future.response.status"));
	}
}
