/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): follow and fans, the
 * address book (friend apply and agree, remark, friend groups, delete, blacklist, the per-friend
 * switches, search of people and groups) and the requests and notices pulled by cd/msg/pullReq.
 */
package com.belmenex.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Answers the follow, address book, settings and request-pull routes by reading and changing the
 * shared Store. Follows sit in an ordered list that is read backward to give the newest first. A
 * friendship is a pair of contacts, one on each side: agree writes both and delete removes both.
 * Requests and notices are Store records that cd/msg/pullReq filters by receiver and time stamp.
 * The handlers check their input and return Backend.fail with a message before changing anything,
 * and paths this class does not handle give null.
 */
class Social implements Backend.Area {

	private final Store store;

	Social(Store store) {
		this.store = store;
	}

	public Response serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("cd/attention/check")) return Backend.ok(store.follow(c.me().id, c.l("puserid", 0)) != null);
		if (p.equals("cd/attention/add")) return follow(c);
		if (p.equals("cd/attention/remove")) return unfollow(c);
		if (p.equals("cd/attention/getFans")) return Backend.ok(users(c.l("id", c.me().id), false).size());
		if (p.equals("cd/attention/getAttentions")) return Backend.ok(users(c.l("id", c.me().id), true).size());
		if (p.equals("cd/attention/getAttentionsUser") || p.equals("cd/attention/getFansUser")) return followList(c);
		if (p.equals("cd/addressbook/get")) return addressBook(c);
		if (p.equals("cd/addressbook/friend/apply")) return apply(c);
		if (p.equals("cd/addressbook/friend/agree")) return agree(c);
		if (p.equals("cd/addressbook/updateRemark")) return remark(c);
		if (p.equals("cd/addressbook/updateAB")) return move(c);
		if (p.equals("cd/addressbook/createABG")) return createGroup(c);
		if (p.equals("cd/addressbook/updateAGBName")) return renameGroup(c);
		if (p.equals("cd/addressbook/delABG")) return deleteGroup(c);
		if (p.equals("cd/addressbook/updateABGDir")) return orderGroup(c);
		if (p.equals("cd/addressbook/del")) return delete(c);
		if (p.equals("cd/addressbook/defriend")) return blacklist(c);
		if (p.equals("cd/addressbook/search/")) return search(c);
		if (p.equals("cd/seeting/")) return setting(c);
		if (p.equals("cd/msg/pullReq")) return pullReq(c);
		return null;
	}

	/* ---------------- follow ---------------- */

	private Response follow(Call c) {
		Store.User me = c.me();
		long pid = c.l("puserid", 0);
		if (store.user(pid) == null) return Backend.fail("用户不存在");
		if (pid == me.id) return Backend.fail("不能关注自己");
		if (store.follow(me.id, pid) != null) return Backend.fail("已经关注了");
		Store.Follow f = new Store.Follow();
		f.from = me.id;
		f.to = pid;
		f.time = System.currentTimeMillis();
		store.follows.add(f);
		return Backend.ok();
	}

	private Response unfollow(Call c) {
		Store.Follow f = store.follow(c.me().id, c.l("puserid", 0));
		if (f == null) return Backend.fail("还未关注该用户");
		store.follows.remove(f);
		return Backend.ok();
	}

	/** the users id follows (following) or who follow him, newest first */
	private List<Store.User> users(long id, boolean following) {
		List<Store.User> l = new ArrayList<Store.User>();
		for (int i = store.follows.size() - 1; i >= 0; i--) {
			Store.Follow f = store.follows.get(i);
			if (following ? f.from == id : f.to == id) l.add(store.user(following ? f.to : f.from));
		}
		return l;
	}

	private Response followList(Call c) {
		boolean following = c.path.endsWith("getAttentionsUser");
		JSONArray a = new JSONArray();
		for (Store.User u : Backend.page(users(c.me().id, following), c, 20)) {
			a.put(Backend.obj("id", u.id, "face", u.face, "nickname", u.nickname));
		}
		return Backend.ok(Backend.obj("users", a));
	}

	/* ---------------- address book ---------------- */

	/** cd/addressbook/get : the caller's friend groups in order, each with its friends */
	private Response addressBook(Call c) {
		Store.User me = c.me();
		JSONArray abgs = new JSONArray();
		for (Store.AbGroup g : store.groupsOf(me.id)) {
			JSONArray abs = new JSONArray();
			for (Long f : store.friendsOf(me.id)) {
				if (store.contact(me.id, f).abg != g.id) continue;
				Store.User u = store.user(f);
				abs.put(Backend.obj("psuserid", u.id, "pnickname", u.nickname, "pface", u.face, "pcontent", u.signature,
						"remark", store.contact(me.id, f).remark));
			}
			abgs.put(Backend.obj("id", g.id, "abgname", g.name, "dir", g.dir, "addressBooks", abs));
		}
		return Backend.ok(Backend.obj("abgs", abgs, "timestamp", store.lastStamp()));
	}

	/** a friend request, pulled by the one asked (type 9) */
	private Response apply(Call c) {
		Store.User me = c.me();
		long pid = c.l("puserid", 0);
		if (store.user(pid) == null) return Backend.fail("用户不存在");
		if (pid == me.id) return Backend.fail("不能添加自己为好友");
		if (store.isFriend(me.id, pid)) return Backend.fail("你们已经是好友了");
		if (store.blocked(pid, me.id)) return Backend.fail("对方拒绝接收你的请求");
		for (Store.Request r : store.requests.values()) {
			if (r.type == 9 && r.from == me.id && r.to == pid && r.rs == 0) return Backend.fail("已发送过请求，请等待对方验证");
		}
		Store.Request r = store.notice(pid, 9, me.id, Backend.obj("apply", c.s("apply")));
		r.abg = c.l("abg", 0);
		r.remark = c.s("remark");
		return Backend.ok(Backend.obj("timestamp", r.timestamp));
	}

	/** agrees to the request whose time stamp is given: both become friends */
	private Response agree(Call c) {
		Store.User me = c.me();
		Store.Request r = store.requests.get(c.l("timestamp", 0));
		if (r == null || r.type != 9 || r.to != me.id || store.user(r.from) == null) return Backend.fail("请求不存在");
		if (r.rs == 1) return Backend.fail("已经同意过了");
		r.rs = 1;
		if (!store.isFriend(me.id, r.from)) {
			store.putContact(me.id, r.from, c.l("abg", 0), c.s("remark"));
			store.putContact(r.from, me.id, r.abg, r.remark);
		}
		return Backend.ok();
	}

	private Response remark(Call c) {
		Store.User me = c.me();
		long pid = c.l("puserid", 0);
		if (!store.isFriend(me.id, pid)) return Backend.fail("不是好友");
		store.contact(me.id, pid).remark = c.s("remark");
		return Backend.ok();
	}

	/** moves a friend to another of the caller's groups */
	private Response move(Call c) {
		Store.User me = c.me();
		long pid = c.l("puserid", 0);
		if (!store.isFriend(me.id, pid)) return Backend.fail("不是好友");
		Store.AbGroup g = myGroup(c);
		if (g == null) return Backend.fail("分组不存在");
		store.contact(me.id, pid).abg = g.id;
		return Backend.ok();
	}

	private Store.AbGroup myGroup(Call c) {
		Store.AbGroup g = store.abGroups.get(c.l("abg", 0));
		return g != null && g.owner == c.me().id ? g : null;
	}

	private String groupName(Call c, Store.AbGroup except) {
		String name = c.s("abgname").trim();
		if (name.length() == 0) return "分组名称不能为空";
		for (Store.AbGroup g : store.groupsOf(c.me().id)) {
			if (g != except && g.name.equals(name)) return "分组已存在";
		}
		return null;
	}

	private Response createGroup(Call c) {
		String bad = groupName(c, null);
		if (bad != null) return Backend.fail(bad);
		Store.AbGroup g = store.addGroup(c.me().id, c.s("abgname").trim(), false);
		return Backend.ok(Backend.obj("id", g.id, "abgname", g.name, "dir", g.dir));
	}

	private Response renameGroup(Call c) {
		Store.AbGroup g = myGroup(c);
		if (g == null) return Backend.fail("分组不存在");
		String bad = groupName(c, g);
		if (bad != null) return Backend.fail(bad);
		g.name = c.s("abgname").trim();
		return Backend.ok();
	}

	/** deletes a group; its friends go to the default group, which can't be deleted */
	private Response deleteGroup(Call c) {
		Store.User me = c.me();
		Store.AbGroup g = myGroup(c);
		if (g == null) return Backend.fail("分组不存在");
		if (g.isDefault) return Backend.fail("默认分组不能删除");
		long def = store.defaultGroup(me.id).id;
		Map<Long, Store.Contact> m = store.contacts.get(me.id);
		if (m != null) {
			for (Store.Contact ct : m.values()) {
				if (ct.abg == g.id) ct.abg = def;
			}
		}
		store.abGroups.remove(g.id);
		renumber(store.groupsOf(me.id));
		return Backend.ok();
	}

	/** moves a group to the 0-based position dir */
	private Response orderGroup(Call c) {
		Store.AbGroup g = myGroup(c);
		if (g == null) return Backend.fail("分组不存在");
		List<Store.AbGroup> l = store.groupsOf(g.owner);
		l.remove(g);
		int to = Math.max(0, Math.min(l.size(), c.i("dir", 0)));
		l.add(to, g);
		renumber(l);
		return Backend.ok();
	}

	private static void renumber(List<Store.AbGroup> l) {
		for (int i = 0; i < l.size(); i++) l.get(i).dir = i;
	}

	/** deletes a friend on both sides; the other side pulls a type 4 notice */
	private Response delete(Call c) {
		Store.User me = c.me();
		long pid = c.l("puserid", 0);
		if (!store.isFriend(me.id, pid)) return Backend.fail("不是好友");
		store.removeContact(me.id, pid);
		store.removeContact(pid, me.id);
		store.notice(pid, 4, me.id, Backend.obj("userid", me.id));
		return Backend.ok();
	}

	/** puts a user on the caller's blacklist: his friend requests and chat messages are refused */
	private Response blacklist(Call c) {
		Store.User me = c.me();
		long pid = c.l("puserid", 0);
		if (store.user(pid) == null || pid == me.id) return Backend.fail("用户不存在");
		Set<Long> s = store.blacklist.get(me.id);
		if (s == null) {
			s = new java.util.LinkedHashSet<Long>();
			store.blacklist.put(me.id, s);
		}
		s.add(pid);
		return Backend.ok();
	}

	/** stype 0: people and groups, -1: people, -2: groups */
	private Response search(Call c) {
		Store.User me = c.me();
		String key = c.s("key").trim().toLowerCase(Locale.ROOT);
		if (key.length() == 0) return Backend.fail("请输入关键字");
		int stype = c.i("stype", 0);
		JSONArray user = new JSONArray(), group = new JSONArray();
		if (stype != -2) {
			for (Store.User u : store.users.values()) {
				if (u.id != me.id && (u.nickname.toLowerCase(Locale.ROOT).contains(key) || u.phone.equals(key)
						|| u.logname.equals(key) || Long.toString(u.id).equals(key))) {
					user.put(Backend.obj("id", u.id, "name", u.nickname, "face", u.face));
				}
			}
		}
		if (stype != -1) {
			for (Store.ChatGroup g : store.chatGroups.values()) {
				if (g.name.toLowerCase(Locale.ROOT).contains(key) || g.gid.equals(key)) {
					group.put(Backend.obj("id", g.id, "name", g.name, "face", g.face));
				}
			}
		}
		return Backend.ok(Backend.obj("user", user, "group", group));
	}

	/** the switches of the personal settings page for one user (pid) */
	private Response setting(Call c) {
		Store.User me = c.me();
		long pid = c.l("pid", 0);
		if (store.user(pid) == null) return Backend.fail("用户不存在");
		Store.Setting s = store.settings.get(me.id + ":" + pid);
		if (s == null) {
			s = new Store.Setting();
			store.settings.put(me.id + ":" + pid, s);
		}
		s.isfc = c.i("isfc", s.isfc);
		s.ischat = c.i("ischat", s.ischat);
		return Backend.ok();
	}

	/* ---------------- cd/msg/pullReq ---------------- */

	/** the requests and notices to the caller later than timestamp, and the last one of each kind */
	private Response pullReq(Call c) {
		Store.User me = c.me();
		long since = c.l("timestamp", 0);
		List<Store.Request> mine = new ArrayList<Store.Request>();
		for (Store.Request r : store.requests.values()) {
			if (r.to == me.id && r.timestamp > since && r.type != 12) mine.add(r);
		}
		JSONArray msgs = new JSONArray(), lasts = new JSONArray();
		for (Store.Request r : mine) msgs.put(item(r));
		for (int type : new int[] { 9, 11 }) {
			Store.Request last = null;
			int count = 0;
			for (Store.Request r : mine) {
				if (r.type == type) {
					last = r;
					count++;
				}
			}
			if (last != null) lasts.put(Backend.obj("last", item(last), "count", count));
		}
		return Backend.ok(Backend.obj("lasts", lasts, "msgs", msgs, "timestamp", store.lastStamp()));
	}

	private static JSONObject item(Store.Request r) {
		return Backend.obj("requesttype", r.type, "timestamp", r.timestamp, "reqtime", Store.time(r.timestamp),
				"requestid", r.from, "name", r.name, "face", r.face, "rs", r.rs, "content", r.content);
	}

	static List<Long> ids(String s) {
		List<Long> l = new ArrayList<Long>();
		for (String p : s.split(",")) {
			try {
				l.add(Long.parseLong(p.trim()));
			} catch (NumberFormatException e) {
				// skipped
			}
		}
		return Collections.unmodifiableList(l);
	}
}
