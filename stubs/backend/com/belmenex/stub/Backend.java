/*
 * Stand-in for the app's backend, which can't be had. A small HTTP server (NanoHTTPD) on
 * 127.0.0.1 that answers every path the app calls, with the envelope
 * {"header":{"result":bool,"reason":str},"result":...} and the reply keys the callers read. All
 * data is kept in memory (Store), uploaded files in a folder (system property backend.dir,
 * default a new folder under java.io.tmpdir). Every reply is computed from what earlier requests
 * stored. It pushes nothing.
 *
 * Start: Backend.start(port) in-process (0 = a free port), or main with -Dbackend.port (8088).
 * Users register with usertype 0; setUsertype(phone, 5), or -Dbackend.publishers=phone,... for
 * phones registered later, lets them publish campaigns.
 */
package com.belmenex.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.ResponseException;

public class Backend {

	public final Store store;
	private final Server server;
	private final Files files;
	private final List<Area> areas;

	/** one part of the API; serve returns null for a path that isn't its own */
	interface Area {
		Response serve(Call c) throws Exception;
	}

	/**
	 * thrown by Call.me() when a path needs a login and the codec is missing or unknown; only
	 * login, register, the show feed, hot areas and comments, and the campaign lists answer
	 * without one
	 */
	static class NoLogin extends RuntimeException {
		NoLogin() {
			super("请先登录");
		}
	}

	/** the HTTP server; every request goes to Backend.serve */
	private class Server extends NanoHTTPD {
		Server(int port) {
			super("127.0.0.1", port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			return Backend.this.serve(session);
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}
	}

	private Backend(int port, File dir) {
		server = new Server(port);
		store = new Store(dir);
		files = new Files(store);
		areas = Arrays.<Area>asList(new Accounts(store), new Social(store), new Chat(store), new Circle(store),
				new Show(store), new Campaigns(store));
	}

	/** starts a stand-in on 127.0.0.1:port (0 = a free port) with daemon threads, for tests */
	public static Backend start(int port) throws IOException {
		return start(port, true);
	}

	private static Backend start(int port, boolean daemon) throws IOException {
		String d = System.getProperty("backend.dir");
		File dir = d != null && d.length() > 0 ? new File(d)
				: java.nio.file.Files.createTempDirectory("belmenex-backend").toFile();
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't make " + dir);
		Backend b = new Backend(port, dir);
		for (String phone : System.getProperty("backend.publishers", "").split(",")) {
			if (phone.trim().length() > 0) b.store.publishers.add(phone.trim());
		}
		b.server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, daemon);
		return b;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("backend.port", 8088);
		Backend b = start(port, false);
		System.out.println("Backend stand-in listening on " + b.baseUrl() + " (files in " + b.store.dir + ")");
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getListeningPort();
	}

	public void stop() {
		server.stop();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** public read access to what the stand-in holds */
	public Store store() {
		return store;
	}

	/**
	 * Sets the user type of the user whose login name is phone (5 may publish campaigns) and
	 * tells him through cd/msg/pullReq (type 20). False when there is no such user.
	 */
	public boolean setUsertype(String phone, int usertype) {
		synchronized (store) {
			Store.User u = store.userByLogname(phone);
			if (u == null) return false;
			u.usertype = usertype;
			store.notice(u.id, 20, u.id, obj("sid", u.id, "usertype", usertype));
			return true;
		}
	}

	/**
	 * Sets the version told by cd/sys/getVersion; apk (may be null) is stored and served at
	 * cd/vid/<id>. Returns that id, 0 without an APK.
	 */
	public long setVersion(double verNum, String ver, File apk) throws IOException {
		synchronized (store) {
			store.verNum = verNum;
			store.ver = ver;
			store.verFileId = apk == null ? 0 : store.saveFile(apk, apk.getName()).id;
			return store.verFileId;
		}
	}

	private Response serve(IHTTPSession session) {
		String path = session.getUri();
		while (path.startsWith("/")) path = path.substring(1);
		Map<String, String> tmp = new HashMap<String, String>();
		try {
			if (Method.POST.equals(session.getMethod()) || Method.PUT.equals(session.getMethod())) {
				continue100(session);
				// Text parts without a charset of their own are UTF-8 (NanoHTTPD would take ASCII).
				String ct = session.getHeaders().get("content-type");
				if (ct != null && ct.toLowerCase().startsWith("multipart/") && !ct.toLowerCase().contains("charset")) {
					session.getHeaders().put("content-type", ct + "; charset=UTF-8");
				}
				session.parseBody(tmp);
			}
		} catch (ResponseException e) {
			return NanoHTTPD.newFixedLengthResponse(e.getStatus(), NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
		} catch (IOException e) {
			return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
			if (isFilePart(e.getKey())) continue;
			for (String v : e.getValue()) {
				if (v != null) {
					params.put(e.getKey(), v);
					break;
				}
			}
		}
		// File parts come as "file", "file1", "file2" ... in the order sent; a text part that
		// carried a Content-Type is kept in a temp file too.
		TreeMap<Integer, String[]> parts = new TreeMap<Integer, String[]>();
		try {
			for (Map.Entry<String, String> e : tmp.entrySet()) {
				String k = e.getKey();
				if (isFilePart(k)) {
					List<String> names = session.getParameters().get(k);
					String name = names == null || names.isEmpty() ? "" : names.get(0);
					parts.put(k.length() == 4 ? 0 : Integer.parseInt(k.substring(4)), new String[] { e.getValue(), name });
				} else if (!"postData".equals(k) && !("content".equals(k) && Method.PUT.equals(session.getMethod()))) {
					// an empty part has no temp file
					String v = e.getValue().length() == 0 ? "" : new String(java.nio.file.Files.readAllBytes(new File(e.getValue()).toPath()), "UTF-8");
					params.put(k, v);
				}
			}
		} catch (IOException e) {
			return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
		}
		String codec = session.getHeaders().get("codec");
		if (path.startsWith("cd/vid/")) codec = params.get("codec");
		synchronized (store) {
			Call c = new Call(path, params, store.userByCodec(codec), store, new ArrayList<String[]>(parts.values()));
			try {
				Response r = route(c);
				if (r != null) return r;
				return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found: " + path);
			} catch (NoLogin e) {
				return fail(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
			}
		}
	}

	private Response route(Call c) throws Exception {
		if (c.path.startsWith("geocoder/")) return files.geocoder(c);
		if (!c.path.startsWith("cd/")) return null;
		Response r = files.serve(c);
		if (r != null) return r;
		for (Area a : areas) {
			r = a.serve(c);
			if (r != null) return r;
		}
		return null;
	}

	private static boolean isFilePart(String k) {
		return k.equals("file") || k.matches("file\\d+");
	}

	/** answers "Expect: 100-continue" at once, so the client needn't wait before it sends the body */
	private static void continue100(IHTTPSession s) {
		if (!"100-continue".equalsIgnoreCase(s.getHeaders().get("expect"))) return;
		try {
			Field f = s.getClass().getDeclaredField("outputStream");
			f.setAccessible(true);
			OutputStream out = (OutputStream) f.get(s);
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
		} catch (Exception e) {
			// the client then sends the body after its own wait
		}
	}

	/* ---------------- replies ---------------- */

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static void put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static Response json(JSONObject o) {
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", o.toString());
	}

	/** success with no payload */
	static Response ok() {
		return ok("");
	}

	/** success; result is the payload (object, array, number, boolean or string) */
	static Response ok(Object result) {
		return json(obj("header", obj("result", true, "reason", ""), "result", result));
	}

	/** refusal; the reason is given both in header.reason and at the top level */
	static Response fail(String reason) {
		return json(obj("header", obj("result", false, "reason", reason), "reason", reason, "result", ""));
	}

	/** the page index..index+len of l (index and len from the call) */
	static <T> List<T> page(List<T> l, Call c, int defLen) {
		int from = Math.max(0, c.i("index", 0));
		int len = c.i("len", defLen);
		if (len <= 0) len = defLen;
		if (from >= l.size()) return Collections.emptyList();
		return l.subList(from, Math.min(l.size(), from + len));
	}

	static JSONArray arr(List<?> l) {
		JSONArray a = new JSONArray();
		for (Object o : l) a.put(o);
		return a;
	}

	/** "1,2,3" from a list of ids */
	static String join(List<Long> ids) {
		StringBuilder s = new StringBuilder();
		for (Long id : ids) {
			if (s.length() > 0) s.append(',');
			s.append(id);
		}
		return s.toString();
	}
}
