/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): the friends circle —
 * themes with files, the pull by time stamp (themes of the caller and his friends), likes (cd/praise/
 * toggles a like, also for show albums and campaign entries) and their counts, replies, deletes
 * (only one's own; the theme's owner may also delete replies to it) and one user's page.
 */
package com.belmenex.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

class Circle implements Backend.Area {

	private final Store store;

	Circle(Store store) {
		this.store = store;
	}

	public Response serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("cd/cof/addTheme")) return addTheme(c);
		if (p.equals("cd/cof/get")) return get(c);
		if (p.equals("cd/cof/getPraise")) return praises(c);
		if (p.equals("cd/cof/getReplyById")) return repliesOf(c);
		if (p.equals("cd/cof/getFCByUserid")) return page(c);
		if (p.equals("cd/cof/addReply")) return addReply(c);
		if (p.equals("cd/cof/deleteTheme")) return deleteTheme(c);
		if (p.equals("cd/cof/deleteReply")) return deleteReply(c);
		if (p.equals("cd/praise/")) return praise(c);
		return null;
	}

	/** the text t[0] of a theme or message JSON, "" when none */
	static String text(String content) {
		try {
			return new JSONObject(content).getJSONArray("t").getString(0);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Builds the content JSON of a theme: {"type":"t","t":[text]} for text alone,
	 * {"type":"tp","t":[text],"p":[ids]} with pictures, {"type":"tv","t":[text],"v":[id]} with a
	 * video (an image sent along becomes the video's cover at cd/video/img/<id>_1).
	 */
	static JSONObject content(String text, String type, List<Store.FileRec> fs) {
		JSONObject o = Backend.obj("type", "t", "t", new JSONArray().put(text));
		if (fs.isEmpty()) return o;
		Store.FileRec video = null, image = null;
		for (Store.FileRec f : fs) {
			if (Store.isImage(f.ext)) {
				if (image == null) image = f;
			} else if (video == null) {
				video = f;
			}
		}
		boolean v = "v".equals(type) || !"p".equals(type) && video != null;
		JSONArray ids = new JSONArray();
		if (v) {
			Store.FileRec main = video != null ? video : fs.get(0);
			if (image != null && image != main) main.imageId = image.id;
			ids.put(Long.toString(main.id));
		} else {
			for (Store.FileRec f : fs) ids.put(Long.toString(f.id));
		}
		Backend.put(o, "type", v ? "tv" : "tp");
		Backend.put(o, v ? "v" : "p", ids);
		return o;
	}

	/** t (or content) text, type "p"/"v", other, and the file parts */
	private Response addTheme(Call c) throws Exception {
		Store.User me = c.me();
		String text = c.has("t") ? c.s("t") : c.s("content");
		if (text.trim().length() == 0 && c.fileCount() == 0) return Backend.fail("内容不能为空");
		Store.Theme t = new Store.Theme();
		t.id = store.nextId("theme");
		t.userId = me.id;
		t.content = content(text, c.s("type"), c.files()).toString();
		t.other = c.has("other") ? c.s("other") : "0";
		t.timestamp = store.stamp();
		t.likeStamp = t.timestamp;
		store.themes.put(t.id, t);
		return Backend.ok(Backend.obj("id", t.id, "timestamp", t.timestamp));
	}

	private JSONObject theme(Store.Theme t, long me) {
		return Backend.obj("id", t.id, "suserid", t.userId, "nickname", store.nickname(t.userId), "face", store.face(t.userId),
				"cof", t.likes.contains(me) ? 1 : 0, "content", t.content, "pnum", t.likes.size(),
				"createtime", Store.time(t.timestamp), "timestamp", t.timestamp);
	}

	private JSONObject reply(Store.Reply r) {
		return Backend.obj("id", r.id, "fid", r.themeId, "suserid", r.userId, "nickname", store.nickname(r.userId),
				"face", store.face(r.userId), "rid", r.rid, "pid", r.pid, "pnickname", store.nickname(r.pid),
				"pface", store.face(r.pid), "content", r.content, "createtime", Store.time(r.timestamp), "timestamp", r.timestamp);
	}

	/**
	 * cd/cof/get?timestamp= : the themes of the caller and his friends and their replies later than
	 * timestamp, and the replies to the caller (userReply)
	 */
	private Response get(Call c) {
		long me = c.me().id;
		long since = c.l("timestamp", 0);
		JSONArray themes = new JSONArray(), replys = new JSONArray(), userReply = new JSONArray();
		for (Store.Theme t : store.themes.values()) {
			if (t.timestamp > since && store.canSee(me, t)) themes.put(theme(t, me));
		}
		for (Store.Reply r : store.replies.values()) {
			Store.Theme t = store.themes.get(r.themeId);
			if (r.timestamp <= since || t == null || !store.canSee(me, t)) continue;
			replys.put(reply(r));
			if (r.userId != me && (t.userId == me || r.pid == me)) {
				userReply.put(Backend.obj("fid", r.themeId, "timestamp", r.timestamp));
			}
		}
		return Backend.ok(Backend.obj("themes", themes, "replys", replys, "userReply", userReply, "timestamp", store.lastStamp()));
	}

	/** cd/cof/getPraise : the like counts that changed after timestamp */
	private Response praises(Call c) {
		long me = c.me().id;
		long since = c.l("timestamp", 0);
		JSONArray ps = new JSONArray();
		for (Store.Theme t : store.themes.values()) {
			if (t.likeStamp > since && store.canSee(me, t)) ps.put(Backend.obj("ID", t.id, "PNUM", t.likes.size()));
		}
		return Backend.ok(Backend.obj("ps", ps, "timestamp", store.lastStamp()));
	}

	private Response repliesOf(Call c) {
		c.me();
		long id = c.l("themeid", 0);
		if (!store.themes.containsKey(id)) return Backend.fail("主题不存在");
		JSONArray a = new JSONArray();
		for (Store.Reply r : store.replies.values()) {
			if (r.themeId == id) a.put(reply(r));
		}
		return Backend.ok(a);
	}

	/** cd/cof/getFCByUserid : one user's themes, newest first */
	private Response page(Call c) {
		long me = c.me().id;
		long uid = c.l("userid", me);
		List<Store.Theme> l = new ArrayList<Store.Theme>();
		for (Store.Theme t : store.themes.values()) {
			if (t.userId == uid) l.add(0, t);
		}
		JSONArray a = new JSONArray();
		for (Store.Theme t : Backend.page(l, c, 10)) a.put(theme(t, me));
		return Backend.ok(Backend.obj("themes", a));
	}

	/** fid the theme, t the text, rid the reply answered and pid its author (0 for none) */
	private Response addReply(Call c) {
		Store.User me = c.me();
		Store.Theme t = store.themes.get(c.l("fid", 0));
		if (t == null) return Backend.fail("主题不存在");
		if (!store.canSee(me.id, t)) return Backend.fail("不是好友，不能评论");
		if (c.s("t").trim().length() == 0) return Backend.fail("内容不能为空");
		Store.Reply r = new Store.Reply();
		r.id = store.nextId("reply");
		r.themeId = t.id;
		r.userId = me.id;
		r.rid = c.l("rid", 0);
		r.pid = store.user(c.l("pid", 0)) == null ? 0 : c.l("pid", 0);
		r.content = Backend.obj("type", "t", "t", new JSONArray().put(c.s("t"))).toString();
		r.timestamp = store.stamp();
		store.replies.put(r.id, r);
		return Backend.ok(reply(r));
	}

	/** only the owner; the viewers pull a type 17 notice */
	private Response deleteTheme(Call c) {
		Store.User me = c.me();
		Store.Theme t = store.themes.get(c.l("themeid", 0));
		if (t == null) return Backend.fail("主题不存在");
		if (t.userId != me.id) return Backend.fail("只能删除自己发布的内容");
		store.themes.remove(t.id);
		List<Long> gone = new ArrayList<Long>();
		for (Store.Reply r : store.replies.values()) {
			if (r.themeId == t.id) gone.add(r.id);
		}
		for (Long id : gone) store.replies.remove(id);
		for (Long f : store.friendsOf(me.id)) store.notice(f, 17, me.id, Backend.obj("themeid", t.id));
		return Backend.ok();
	}

	/** the reply's author or the theme's owner; the other viewers pull a type 18 notice */
	private Response deleteReply(Call c) {
		Store.User me = c.me();
		Store.Reply r = store.replies.get(c.l("replyid", 0));
		if (r == null) return Backend.fail("回复不存在");
		Store.Theme t = store.themes.get(r.themeId);
		if (r.userId != me.id && (t == null || t.userId != me.id)) return Backend.fail("只能删除自己的回复");
		store.replies.remove(r.id);
		if (t != null) {
			List<Long> viewers = store.friendsOf(t.userId);
			viewers.add(t.userId);
			for (Long v : viewers) {
				if (v != me.id) store.notice(v, 18, me.id, Backend.obj("replyid", r.id));
			}
		}
		return Backend.ok();
	}

	/**
	 * cd/praise/ : id and type COF (a theme), ALBUMGROUP (a show album group) or ACTIVITY (the
	 * campaign entry holding file id); each call toggles the caller's like
	 */
	private Response praise(Call c) {
		Store.User me = c.me();
		String type = c.s("type");
		long id = c.l("id", 0);
		java.util.Set<Long> likes;
		if (type.equals("ALBUMGROUP")) {
			Store.AlbumGroup g = store.albumGroups.get(id);
			likes = g == null ? null : g.likes;
		} else if (type.equals("ACTIVITY")) {
			Store.Entry e = Campaigns.entryWithFile(store, id);
			likes = e == null ? null : e.likes;
		} else if (type.equals("COF")) {
			Store.Theme t = store.themes.get(id);
			likes = t == null ? null : t.likes;
			if (t != null) t.likeStamp = store.stamp();
		} else {
			return Backend.fail("类型错误");
		}
		if (likes == null) return Backend.fail("内容不存在");
		boolean liked = likes.remove(me.id) ? false : likes.add(me.id);
		return Backend.ok(Backend.obj("p", liked ? 1 : 0, "pnum", likes.size()));
	}
}
