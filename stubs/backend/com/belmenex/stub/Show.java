/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): the show — album
 * groups with files, the caller's albums, the feed by type (today, star, lucky) and area, the hot
 * areas, comments, and deleting one's own album group.
 */
package com.belmenex.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

class Show implements Backend.Area {

	private final Store store;

	Show(Store store) {
		this.store = store;
	}

	public Response serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("cd/album/addAlbumCGS")) return add(c);
		if (p.equals("cd/album/get")) return mine(c);
		if (p.equals("cd/album/getAll")) return feed(c);
		if (p.equals("cd/album/delGroup")) return delete(c);
		if (p.equals("cd/show/getArea")) return Backend.ok(Backend.arr(hotAreas()));
		if (p.equals("cd/show/review")) return review(c);
		if (p.equals("cd/show/getReview")) return reviews(c);
		return null;
	}

	/** groupname (the text), type "p"/"v", other, and the file parts */
	private Response add(Call c) throws Exception {
		Store.User me = c.me();
		if (c.s("groupname").trim().length() == 0 && c.fileCount() == 0) return Backend.fail("内容不能为空");
		Store.AlbumGroup g = new Store.AlbumGroup();
		g.id = store.nextId("album");
		g.userId = me.id;
		g.name = c.s("groupname");
		g.other = c.has("other") ? c.s("other") : "0";
		g.area = me.areaid;
		g.timestamp = store.stamp();
		// the same files as a circle theme would list: the pictures, or the video alone
		JSONObject content = Circle.content(g.name, c.s("type"), c.files());
		JSONArray ids = content.has("p") ? content.getJSONArray("p") : content.has("v") ? content.getJSONArray("v") : new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			Store.FileRec f = store.files.get(Long.parseLong(ids.getString(i)));
			Store.AlbumFile a = new Store.AlbumFile();
			a.fileId = f.id;
			a.ftype = f.ext.length() > 0 ? f.ext : content.has("v") ? "mp4" : "jpg";
			g.albums.add(a);
		}
		store.albumGroups.put(g.id, g);
		return Backend.ok(Backend.obj("id", g.id));
	}

	private static JSONArray albums(Store.AlbumGroup g, String typeKey) {
		JSONArray a = new JSONArray();
		for (Store.AlbumFile f : g.albums) a.put(Backend.obj(typeKey, f.ftype, "fileid", Long.toString(f.fileId)));
		return a;
	}

	private List<Store.AlbumGroup> newestFirst() {
		List<Store.AlbumGroup> l = new ArrayList<Store.AlbumGroup>(store.albumGroups.values());
		Collections.reverse(l);
		return l;
	}

	/** cd/album/get : the caller's album groups, newest first */
	private Response mine(Call c) {
		long me = c.me().id;
		List<Store.AlbumGroup> l = new ArrayList<Store.AlbumGroup>();
		for (Store.AlbumGroup g : newestFirst()) {
			if (g.userId == me) l.add(g);
		}
		JSONArray ags = new JSONArray();
		for (Store.AlbumGroup g : Backend.page(l, c, 10)) {
			ags.put(Backend.obj("id", g.id, "name", g.name, "createtime", Store.time(g.timestamp), "pnum", g.likes.size(),
					"albums", albums(g, "ftype")));
		}
		return Backend.ok(Backend.obj("ags", ags));
	}

	/**
	 * cd/album/getAll : type "today" (posted today, newest first), "star" (most liked first) or
	 * "lucky" (a shuffle that stays the same all day); area ("" for all) is matched in the
	 * poster's area text
	 */
	private Response feed(Call c) {
		long me = c.me == null ? 0 : c.me.id;
		String area = c.s("area").trim();
		String type = c.s("type");
		String today = Store.day(System.currentTimeMillis());
		List<Store.AlbumGroup> l = new ArrayList<Store.AlbumGroup>();
		for (Store.AlbumGroup g : newestFirst()) {
			if (area.length() > 0 && !g.area.contains(area)) continue;
			if (type.equals("today") && !Store.day(g.timestamp).equals(today)) continue;
			l.add(g);
		}
		if (type.equals("star")) {
			Collections.sort(l, new Comparator<Store.AlbumGroup>() {
				public int compare(Store.AlbumGroup a, Store.AlbumGroup b) {
					return b.likes.size() != a.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(b.timestamp, a.timestamp);
				}
			});
		} else if (type.equals("lucky")) {
			Collections.shuffle(l, new Random(today.hashCode()));
		}
		JSONArray a = new JSONArray();
		for (Store.AlbumGroup g : Backend.page(l, c, 15)) {
			a.put(Backend.obj("type", 0, "id", g.id, "suserid", g.userId, "pnum", g.likes.size(), "name", g.name,
					"face", store.face(g.userId), "nickname", store.nickname(g.userId), "p", g.likes.contains(me) ? 1 : 0,
					"createtime", Store.time(g.timestamp), "albums", albums(g, "filetype")));
		}
		return Backend.ok(a);
	}

	/** the city of an area text such as "广东省-深圳市-南山区" */
	static String city(String area) {
		String[] p = area.trim().split("[-\\s]+");
		return p.length >= 2 ? p[1] : p[0];
	}

	/** the cities of the show posts, the most posted first */
	private List<String> hotAreas() {
		final Map<String, Integer> n = new LinkedHashMap<String, Integer>();
		for (Store.AlbumGroup g : newestFirst()) {
			String city = city(g.area);
			if (city.length() == 0) continue;
			n.put(city, n.containsKey(city) ? n.get(city) + 1 : 1);
		}
		List<String> l = new ArrayList<String>(n.keySet());
		Collections.sort(l, new Comparator<String>() {
			public int compare(String a, String b) {
				return n.get(b) - n.get(a);
			}
		});
		return l;
	}

	private Response delete(Call c) {
		Store.User me = c.me();
		Store.AlbumGroup g = store.albumGroups.get(c.l("groupid", 0));
		if (g == null) return Backend.fail("相簿不存在");
		if (g.userId != me.id) return Backend.fail("只能删除自己的相簿");
		store.albumGroups.remove(g.id);
		List<Long> gone = new ArrayList<Long>();
		for (Store.Review r : store.reviews.values()) {
			if (r.groupId == g.id) gone.add(r.id);
		}
		for (Long id : gone) store.reviews.remove(id);
		return Backend.ok();
	}

	/** id the album group, content, parentid the comment answered (0 for none) */
	private Response review(Call c) {
		Store.User me = c.me();
		Store.AlbumGroup g = store.albumGroups.get(c.l("id", 0));
		if (g == null) return Backend.fail("相簿不存在");
		if (c.s("content").trim().length() == 0) return Backend.fail("内容不能为空");
		Store.Review r = new Store.Review();
		r.id = store.nextId("review");
		r.groupId = g.id;
		r.userId = me.id;
		r.parentid = c.l("parentid", 0);
		r.content = c.s("content");
		r.timestamp = store.stamp();
		store.reviews.put(r.id, r);
		return Backend.ok(Backend.obj("id", r.id));
	}

	private Response reviews(Call c) {
		long id = c.l("id", 0);
		if (!store.albumGroups.containsKey(id)) return Backend.fail("相簿不存在");
		JSONArray a = new JSONArray();
		for (Store.Review r : store.reviews.values()) {
			if (r.groupId != id) continue;
			a.put(Backend.obj("id", r.id, "suserid", r.userId, "nickname", store.nickname(r.userId), "face", store.face(r.userId),
					"parentid", r.parentid, "content", r.content, "createtime", Store.time(r.timestamp)));
		}
		return Backend.ok(a);
	}
}
