/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): chat messages (send to
 * a friend or a group one belongs to, pull by time stamp) and chat groups (create with a face,
 * mine, one group, invite, apply, agree).
 */
package com.belmenex.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

class Chat implements Backend.Area {

	private final Store store;

	Chat(Store store) {
		this.store = store;
	}

	public Response serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("cd/msg/send")) return send(c);
		if (p.equals("cd/msg/pull")) return pull(c);
		if (p.equals("cd/group/get")) return mine(c);
		if (p.equals("cd/group/getSingle")) return single(c);
		if (p.equals("cd/group/create")) return create(c);
		if (p.equals("cd/group/invite/")) return invite(c);
		if (p.equals("cd/group/apply/")) return apply(c);
		if (p.equals("cd/group/agree")) return agree(c);
		return null;
	}

	/* ---------------- messages ---------------- */

	/**
	 * type "chats" (p = the friend) or "group" (p = the group); ctype "t" text, "p" picture or
	 * "s" voice (the file part); ct the client's own time, echoed back.
	 */
	private Response send(Call c) throws Exception {
		Store.User me = c.me();
		boolean group = "group".equals(c.s("type"));
		long p = c.l("p", 0);
		if (group) {
			Store.ChatGroup g = store.chatGroups.get(p);
			if (g == null) return Backend.fail("群组不存在");
			if (!g.members.containsKey(me.id)) return Backend.fail("你不是该群成员");
		} else {
			if (store.user(p) == null) return Backend.fail("用户不存在");
			if (!store.isFriend(me.id, p)) return Backend.fail("对方不是你的好友");
			Store.Setting muted = store.settings.get(p + ":" + me.id);
			if (store.blocked(p, me.id) || muted != null && muted.ischat == 0) return Backend.fail("对方拒收你的消息");
		}
		String ctype = c.s("ctype");
		JSONObject content;
		if (ctype.equals("p") || ctype.equals("s")) {
			if (c.fileCount() == 0) return Backend.fail("缺少文件");
			content = Backend.obj("type", ctype, ctype, new JSONArray().put(Long.toString(c.files().get(0).id)));
		} else {
			if (c.s("text").length() == 0) return Backend.fail("内容不能为空");
			content = Backend.obj("type", "t", "t", new JSONArray().put(c.s("text")));
		}
		Store.Msg m = new Store.Msg();
		m.timestamp = store.stamp();
		m.ct = c.l("ct", 0);
		m.type = group ? "group" : "chats";
		m.from = me.id;
		if (group) m.groupId = p;
		else m.to = p;
		m.content = content.toString();
		store.messages.add(m);
		return Backend.ok(Backend.obj("ct", m.ct, "timestamp", m.timestamp));
	}

	/** the messages to and from the caller later than timestamp, and the last one of each talk */
	private Response pull(Call c) {
		Store.User me = c.me();
		long since = c.l("timestamp", 0);
		JSONArray msgs = new JSONArray();
		// talk key -> {last message, count of those received}
		Map<String, Object[]> talks = new LinkedHashMap<String, Object[]>();
		for (Store.Msg m : store.messages) {
			if (m.timestamp <= since || !sees(me.id, m)) continue;
			msgs.put(item(m, me.id, false));
			String key = m.type.equals("group") ? "g" + m.groupId : "c" + (m.from == me.id ? m.to : m.from);
			Object[] t = talks.get(key);
			if (t == null) {
				t = new Object[] { m, 0 };
				talks.put(key, t);
			}
			t[0] = m;
			if (m.from != me.id) t[1] = (Integer) t[1] + 1;
		}
		JSONArray lasts = new JSONArray();
		for (Object[] t : talks.values()) {
			lasts.put(Backend.obj("last", item((Store.Msg) t[0], me.id, true), "count", t[1]));
		}
		return Backend.ok(Backend.obj("msgs", msgs, "lasts", lasts, "timestamp", store.lastStamp()));
	}

	private boolean sees(long me, Store.Msg m) {
		if (m.type.equals("chats")) return m.from == me || m.to == me;
		Store.ChatGroup g = store.chatGroups.get(m.groupId);
		Store.GroupMember gm = g == null ? null : g.members.get(me);
		return gm != null && m.timestamp > gm.joinStamp;
	}

	/**
	 * psuserid is the other side of a talk (the sender in a group); pnickname and pface are the
	 * sender's, or for the last message of a talk with a user, that user's; dir "G" marks the
	 * caller's own messages.
	 */
	private JSONObject item(Store.Msg m, long me, boolean last) {
		boolean group = m.type.equals("group");
		boolean mine = m.from == me;
		long peer = group ? m.from : mine ? m.to : m.from;
		long named = last && !group ? peer : m.from;
		return Backend.obj("psuserid", peer, "groupid", m.groupId, "content", m.content, "timestamp", m.timestamp,
				"sendtime", Store.time(m.timestamp), "type", m.type, "dir", mine ? "G" : "R",
				"pnickname", store.nickname(named), "pface", store.face(named));
	}

	/* ---------------- groups ---------------- */

	private JSONObject group(Store.ChatGroup g) {
		return Backend.obj("id", g.id, "name", g.name, "face", g.face, "gid", g.gid, "profile", g.profile,
				"createtime", Store.time(g.createtime), "createuser", g.createuser, "owner", g.owner);
	}

	/** cd/group/get : the groups the caller is in, and all their members */
	private Response mine(Call c) {
		Store.User me = c.me();
		JSONArray gs = new JSONArray(), gus = new JSONArray();
		for (Store.ChatGroup g : store.chatGroups.values()) {
			if (!g.members.containsKey(me.id)) continue;
			gs.put(group(g));
			for (Store.GroupMember gm : g.members.values()) {
				gus.put(Backend.obj("groupsid", g.id, "suserid", gm.userId, "nickname", store.nickname(gm.userId),
						"face", store.face(gm.userId), "remark", gm.remark, "ismanager", gm.ismanager));
			}
		}
		return Backend.ok(Backend.obj("group", gs, "groupUser", gus));
	}

	/** cd/group/getSingle?id= : one group; mgr (owner "OW", managers "Y") and gen as "uid-face-role,..." */
	private Response single(Call c) {
		c.me();
		Store.ChatGroup g = store.chatGroups.get(c.l("id", 0));
		if (g == null) return Backend.fail("群组不存在");
		List<String> mgr = new ArrayList<String>(), gen = new ArrayList<String>();
		Store.GroupMember owner = g.members.get(g.owner);
		if (owner != null) mgr.add(g.owner + "-" + store.face(g.owner) + "-OW");
		for (Store.GroupMember gm : g.members.values()) {
			if (gm.userId == g.owner) continue;
			String s = gm.userId + "-" + store.face(gm.userId) + "-" + gm.ismanager;
			if ("Y".equals(gm.ismanager)) mgr.add(s);
			else gen.add(s);
		}
		return Backend.ok(Backend.obj("group", group(g), "mgr", joinStr(mgr), "gen", joinStr(gen), "mgrc", mgr.size(),
				"genc", gen.size()));
	}

	private static String joinStr(List<String> l) {
		StringBuilder s = new StringBuilder();
		for (String x : l) {
			if (s.length() > 0) s.append(',');
			s.append(x);
		}
		return s.toString();
	}

	/** gname, pro and the face as the file part; the caller owns the group */
	private Response create(Call c) throws Exception {
		Store.User me = c.me();
		if (c.s("gname").trim().length() == 0) return Backend.fail("请输入群名称");
		if (c.fileCount() == 0) return Backend.fail("请选择群头像");
		Store.ChatGroup g = new Store.ChatGroup();
		g.id = store.nextId("group");
		g.name = c.s("gname").trim();
		g.gid = Long.toString(10000 + g.id);
		g.profile = c.s("pro");
		g.face = c.files().get(0).id;
		g.owner = me.id;
		g.createuser = me.id;
		g.createtime = System.currentTimeMillis();
		store.chatGroups.put(g.id, g);
		join(g, me.id);
		return Backend.ok(Backend.obj("group", group(g)));
	}

	private void join(Store.ChatGroup g, long userId) {
		Store.GroupMember gm = new Store.GroupMember();
		gm.userId = userId;
		gm.joinStamp = store.stamp();
		g.members.put(userId, gm);
	}

	/** a member invites users (userids "3,7"); each pulls a type 11 invitation */
	private Response invite(Call c) {
		Store.User me = c.me();
		Store.ChatGroup g = store.chatGroups.get(c.l("groupid", 0));
		if (g == null) return Backend.fail("群组不存在");
		if (!g.members.containsKey(me.id)) return Backend.fail("你不是该群成员");
		int n = 0;
		for (Long id : Social.ids(c.s("userids"))) {
			if (store.user(id) == null || g.members.containsKey(id) || pending(11, id, g.id) != null) continue;
			Store.Request r = store.notice(id, 11, me.id, Backend.obj("groupid", g.id, "groupface", g.face, "groupname", g.name));
			r.groupId = g.id;
			n++;
		}
		if (n == 0) return Backend.fail("没有可邀请的用户");
		return Backend.ok(n);
	}

	private Store.Request pending(int type, long user, long groupId) {
		for (Store.Request r : store.requests.values()) {
			if (r.type == type && r.groupId == groupId && r.rs == 0 && (type == 11 ? r.to : r.from) == user) return r;
		}
		return null;
	}

	/** asks to join a group; the owner or a manager agrees through cd/group/agree */
	private Response apply(Call c) {
		Store.User me = c.me();
		Store.ChatGroup g = store.chatGroups.get(c.l("groupid", 0));
		if (g == null) return Backend.fail("群组不存在");
		if (g.members.containsKey(me.id)) return Backend.fail("你已是群成员");
		if (pending(12, me.id, g.id) != null) return Backend.fail("已申请，请等待审核");
		Store.Request r = store.notice(g.owner, 12, me.id, Backend.obj("groupid", g.id, "groupname", g.name, "apply", c.s("apply")));
		r.groupId = g.id;
		return Backend.ok(Backend.obj("timestamp", r.timestamp));
	}

	/**
	 * timestamp: an invitation to the caller (he joins) or an application to a group he owns or
	 * manages (the applicant joins)
	 */
	private Response agree(Call c) {
		Store.User me = c.me();
		Store.Request r = store.requests.get(c.l("timestamp", 0));
		Store.ChatGroup g = r == null ? null : store.chatGroups.get(r.groupId);
		long joiner;
		if (r != null && r.type == 11 && r.to == me.id) {
			joiner = me.id;
		} else if (r != null && r.type == 12 && g != null && g.members.containsKey(me.id)
				&& (g.owner == me.id || "Y".equals(g.members.get(me.id).ismanager))) {
			joiner = r.from;
		} else {
			return Backend.fail("邀请不存在");
		}
		if (g == null) return Backend.fail("群组不存在");
		if (r.rs == 1) return Backend.fail("已经同意过了");
		r.rs = 1;
		if (!g.members.containsKey(joiner)) join(g, joiner);
		return Backend.ok();
	}
}
