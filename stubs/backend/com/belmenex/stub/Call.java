/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): one request as the
 * handlers see it — the path, the parameters from the query and the body, the caller (from the
 * "codec" header) and the uploaded file parts.
 */
package com.belmenex.stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Call {

	public final String path;
	public final Map<String, String> params;
	/** the caller, null when the codec is missing or unknown */
	public final Store.User me;
	private final Store store;
	/** the "file" parts in the order sent: {temp path, file name} */
	private final List<String[]> parts;
	private List<Store.FileRec> saved;

	Call(String path, Map<String, String> params, Store.User me, Store store, List<String[]> parts) {
		this.path = path;
		this.params = params;
		this.me = me;
		this.store = store;
		this.parts = parts;
	}

	/** the caller; a path that needs a login is refused ("请先登录") when there is none */
	public Store.User me() {
		if (me == null) throw new Backend.NoLogin();
		return me;
	}

	/** the parameter, "" when absent */
	public String s(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	/** the parameter as a number, def when absent or not a number */
	public long l(String name, long def) {
		try {
			return Long.parseLong(s(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int i(String name, int def) {
		return (int) l(name, def);
	}

	/** the uploaded files, copied into the store on the first call */
	public List<Store.FileRec> files() throws IOException {
		if (saved == null) {
			saved = new ArrayList<Store.FileRec>();
			for (String[] p : parts) {
				saved.add(store.saveFile(new File(p[0]), p[1]));
			}
		}
		return saved;
	}

	public int fileCount() {
		return parts.size();
	}
}
