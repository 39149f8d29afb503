/*
 * Stand-in for the data-workspace API server, for the tests and the example. It serves only the
 * routes and fields that the library calls and reads, keeps its state in memory, and answers
 * "processing" to the first poll of each long step before its result.
 */
package io.github.GalbeNex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	static class Dataset { String name, status = "processing", result; }
	static class Workspace {
		int ds_id;
		boolean pending;
		List<Map<String, Object>> tasks = new ArrayList<>();
		Map<String, Object> properties = new LinkedHashMap<>();
		List<Object> actions = new ArrayList<>(), explore_cards = new ArrayList<>();
	}
	static class Future { Supplier<Object> work; String status = "processing"; Object response; boolean polled; }

	private static final Pattern FILE_PART = Pattern.compile("(?s)name=\"file\"; filename=\"([^\"]*)\".*?\r\n\r\n(.*)\\z");

	private int nextId = 1;
	private final Map<String, Integer> accounts = new HashMap<>();
	private final Map<Integer, Map<String, Integer>> users = new HashMap<>();
	private final Map<Integer, Integer> files = new HashMap<>();
	private final Map<Integer, Dataset> datasets = new LinkedHashMap<>();
	private final Map<Integer, Workspace> workspaces = new LinkedHashMap<>();
	private final Map<Integer, Future> futures = new HashMap<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new StubServer()::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Stand-in API server listening on http://localhost:" + args[0]);
	}

	private void handle(HttpExchange ex) throws IOException {
		String key = ex.getRequestHeaders().getFirst("x-api-key");
		String secret = ex.getRequestHeaders().getFirst("x-api-secret");
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		Object answer;
		if (key == null || secret == null) {
			code = 401;
			answer = map("message", "x-api-key and x-api-secret are required");
		} else {
			try {
				answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), key, secret, body);
			} catch (RuntimeException e) {
				code = e instanceof NoSuchElementException ? 404 : 400;
				answer = map("message", String.valueOf(e.getMessage()));
			}
		}
		byte[] out = JsonOutput.toJson(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	@SuppressWarnings("unchecked")
	private Object route(String method, String path, String key, String secret, byte[] body) {
		int account_id = accounts.computeIfAbsent(key, k -> nextId++);
		users.computeIfAbsent(account_id, a -> new LinkedHashMap<>()).computeIfAbsent(secret, s -> nextId++);

		List<Integer> ids = new ArrayList<>();
		Matcher number = Pattern.compile("\\d+").matcher(path);
		while (number.find()) {
			ids.add(Integer.parseInt(number.group()));
		}
		int id = ids.isEmpty() ? 0 : ids.get(0);
		String route = method + " " + path.replaceAll("\\d+", "#");

		switch (route) {
		case "GET /accounts":
			return map("accounts", List.of(map("id", account_id)));
		case "GET /accounts/#/users":
			return map("users", find(users, id).values().stream().map(u -> map("id", u)).toList());
		case "POST /files": {
			String form = new String(body, StandardCharsets.ISO_8859_1);
			Matcher part = FILE_PART.matcher("");
			for (String p : form.split(Pattern.quote("\r\n" + form.substring(0, form.indexOf("\r\n"))))) {
				if (part.reset(p).find()) break;
			}
			Dataset ds = new Dataset();
			ds.name = part.group(1);
			ds.result = part.group(2).lines().findFirst().orElse("").isBlank() ? "error" : "ready";
			int ds_id = nextId++;
			datasets.put(ds_id, ds);
			Workspace wksp = new Workspace();
			wksp.ds_id = ds_id;
			workspaces.put(nextId++, wksp);
			files.put(nextId, ds_id);
			return map("id", nextId++);
		}
		case "GET /files/#":
			return map("file", map("additional_data", map("final_ds_id", find(files, id))));
		case "GET /datasets": {
			List<Object> list = new ArrayList<>();
			datasets.forEach((ds_id, ds) -> {
				list.add(map("id", ds_id, "name", ds.name, "status", ds.status));
				ds.status = ds.result;
			});
			return map("datasets", list);
		}
		case "DELETE /datasets/#":
			return map("future_id", future(() -> {
				find(datasets, id);
				datasets.remove(id);
				workspaces.values().removeIf(w -> w.ds_id == id);
				return map("id", id);
			}));
		case "GET /datasets/#/workspaces": {
			find(datasets, id);
			List<Object> list = new ArrayList<>();
			workspaces.forEach((wksp_id, w) -> {
				if (w.ds_id == id) list.add(map("id", wksp_id));
			});
			return map("workspaces", list);
		}
		case "GET /future/#": {
			Future f = find(futures, id);
			if (f.polled && f.work != null) {
				try {
					f.response = f.work.get();
					f.status = "success";
				} catch (RuntimeException e) {
					f.response = map("message", e.getMessage());
					f.status = "error";
				}
				f.work = null;
			}
			f.polled = true;
			return map("future", map("status", f.status, "response", f.response));
		}
		}

		Workspace w = find(workspaces, id);
		switch (route) {
		case "GET /workspaces/#":
			return map("future_id", future(() -> {
				String status = w.pending ? "processing" : "ready";
				w.pending = false;
				return map("status", status, "tasks", new ArrayList<>(w.tasks), "properties", w.properties,
						"actions", w.actions, "explore_cards", w.explore_cards);
			}));
		case "POST /workspaces/#":
			w.properties.putAll(json(body));
			w.pending = true;
			return map();
		case "POST /workspaces/#/tasks": {
			Map<String, Object> task = json(body);
			return map("information", map("future_id", future(() -> {
				task.put("id", nextId++);
				w.tasks.add(task);
				w.pending = true;
				return task;
			})));
		}
		case "PATCH /workspaces/#/tasks/#": {
			Map<String, Object> change = json(body);
			int task_id = ids.get(1);
			return map("information", map("future_id", future(() -> {
				Map<String, Object> task = w.tasks.stream().filter(t -> t.get("id").equals(task_id)).findFirst()
						.orElseThrow(() -> new NoSuchElementException("No task " + task_id));
				task.putAll(change);
				w.pending = true;
				return task;
			})));
		}
		case "PATCH /workspaces/#/tasks": {
			List<Object> order = (List<Object>) json(body).get("order");
			w.tasks.sort(Comparator.comparingInt(t -> order.indexOf(t.get("id"))));
			w.pending = true;
			return map();
		}
		case "POST /workspaces/#/actions":
			w.actions.add(json(body));
			w.pending = true;
			return map();
		case "POST /workspaces/#/data/query":
			w.explore_cards.add(json(body));
			return map();
		}
		throw new NoSuchElementException("No route " + route);
	}

	private int future(Supplier<Object> work) {
		Future f = new Future();
		f.work = work;
		futures.put(nextId, f);
		return nextId++;
	}

	private static <T> T find(Map<Integer, T> map, int id) {
		T value = map.get(id);
		if (value == null) {
			throw new NoSuchElementException("No such id " + id);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(byte[] body) {
		return (Map<String, Object>) new JsonSlurper().parseText(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
