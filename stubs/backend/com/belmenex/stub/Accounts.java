/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): accounts — register
 * (the phone is the login name), login (gives the login code sent back as "codec"), profile,
 * another user's page, update, face, password change and reset, feedback, gold and the daily
 * sign-in.
 */
package com.belmenex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

class Accounts implements Backend.Area {

	/** gold given for a sign-in */
	static final int SIGNIN_GOLD = 5;

	private final Store store;

	Accounts(Store store) {
		this.store = store;
	}

	public Response serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("cd/lg/login")) return login(c);
		if (p.equals("cd/lg/register")) return register(c);
		if (p.equals("cd/user/get")) return get(c);
		if (p.equals("cd/user/other")) return other(c);
		if (p.equals("cd/user/update")) return update(c);
		if (p.equals("cd/user/updateFace")) return updateFace(c);
		if (p.equals("cd/user/updatePwd")) return updatePwd(c);
		if (p.equals("cd/user/restPwd")) return restPwd(c);
		if (p.equals("cd/user/addFeedback")) return feedback(c);
		if (p.equals("cd/user/signin")) return signin(c);
		if (p.equals("cd/user/isSignin")) return Backend.ok(signedToday(c.me()) ? 1 : 0);
		if (p.equals("cd/gold/")) return Backend.ok(c.me().gold);
		return null;
	}

	static JSONObject profile(Store.User u) {
		return Backend.obj("id", u.id, "logname", u.logname, "nickname", u.nickname, "phone", u.phone, "email", u.email,
				"phone_confirm", u.phoneConfirm, "email_confirm", u.emailConfirm, "face", u.face, "areaid", u.areaid,
				"sex", u.sex, "signature", u.signature, "usertype", u.usertype);
	}

	/** LoginActivity sends logname, PLoginActivity loginname */
	private Response login(Call c) {
		String name = (c.has("logname") ? c.s("logname") : c.s("loginname")).trim();
		Store.User u = store.userByLogname(name);
		if (u == null || !u.password.equals(c.s("password"))) return Backend.fail("用户名或密码错误");
		String codec = UUID.randomUUID().toString().replace("-", "");
		store.codecs.put(codec, u.id);
		JSONObject r = profile(u);
		Backend.put(r, "codec", codec);
		return Backend.ok(r);
	}

	private Response register(Call c) {
		String phone = c.s("phone").trim();
		if (phone.length() == 0) return Backend.fail("请输入手机号");
		if (c.s("password").length() == 0) return Backend.fail("请输入密码");
		if (store.userByLogname(phone) != null) return Backend.fail("该手机号已注册");
		Store.User u = new Store.User();
		u.id = store.nextId("user");
		u.logname = phone;
		u.phone = phone;
		u.password = c.s("password");
		u.nickname = c.s("nickname").trim().length() > 0 ? c.s("nickname").trim() : phone;
		u.sex = c.s("sex");
		u.areaid = c.s("areaid");
		if (c.has("phone_confirm")) u.phoneConfirm = c.s("phone_confirm");
		if (c.has("email_confirm")) u.emailConfirm = c.s("email_confirm");
		u.usertype = store.publishers.contains(phone) ? Campaigns.PUBLISHER : 0;
		store.users.put(u.id, u);
		store.addGroup(u.id, "我的好友", true);
		return Backend.ok(Backend.obj("id", u.id));
	}

	/** cd/user/get?id= : a profile (the caller's own when id is missing) */
	private Response get(Call c) {
		Store.User u = store.user(c.l("id", c.me().id));
		if (u == null) return Backend.fail("用户不存在");
		return Backend.ok(profile(u));
	}

	/** cd/user/other?puserid= : another user's page as the caller sees it */
	private Response other(Call c) {
		Store.User me = c.me();
		Store.User u = store.user(c.l("puserid", 0));
		if (u == null) return Backend.fail("用户不存在");
		JSONObject r = Backend.obj("id", u.id, "logname", u.logname, "nickname", u.nickname, "sex", u.sex,
				"areaid", u.areaid, "face", u.face, "signature", u.signature, "isFriend", store.isFriend(me.id, u.id));
		Store.Contact ct = store.contact(me.id, u.id);
		if (ct != null) {
			Backend.put(r, "remark", ct.remark);
			Store.AbGroup g = store.abGroups.get(ct.abg);
			if (g != null) {
				Backend.put(r, "groupname", g.name);
				Backend.put(r, "groupid", g.id);
			}
		}
		// the pictures of his show albums, newest first
		JSONArray albums = new JSONArray();
		List<Store.AlbumGroup> gs = new ArrayList<Store.AlbumGroup>(store.albumGroups.values());
		for (int i = gs.size() - 1; i >= 0; i--) {
			if (gs.get(i).userId != u.id) continue;
			for (Store.AlbumFile a : gs.get(i).albums) {
				if (Store.isImage(a.ftype)) albums.put(Backend.obj("fileid", Long.toString(a.fileId)));
			}
		}
		Backend.put(r, "albums", albums);
		return Backend.ok(r);
	}

	private Response update(Call c) {
		Store.User u = c.me();
		if (c.has("phone")) {
			String phone = c.s("phone").trim();
			if (phone.length() == 0) return Backend.fail("手机号不能为空");
			for (Store.User o : store.users.values()) {
				if (o != u && (o.phone.equals(phone) || o.logname.equals(phone))) return Backend.fail("该手机号已被使用");
			}
			u.phone = phone;
		}
		if (c.has("nickname")) {
			if (c.s("nickname").trim().length() == 0) return Backend.fail("昵称不能为空");
			u.nickname = c.s("nickname").trim();
		}
		if (c.has("email")) u.email = c.s("email");
		if (c.has("areaid")) u.areaid = c.s("areaid");
		if (c.has("signature")) u.signature = c.s("signature");
		if (c.has("sex")) u.sex = c.s("sex");
		tellFriends(u);
		return Backend.ok(profile(u));
	}

	private Response updateFace(Call c) throws Exception {
		Store.User u = c.me();
		if (c.fileCount() == 0) return Backend.fail("请选择头像");
		u.face = c.files().get(0).id;
		tellFriends(u);
		return Backend.ok(Backend.obj("face", u.face));
	}

	/** friends pull the new name, face and signature (cd/msg/pullReq type 19) */
	private void tellFriends(Store.User u) {
		for (Long f : store.friendsOf(u.id)) {
			store.notice(f, 19, u.id, Backend.obj("userid", u.id, "face", u.face, "nickname", u.nickname, "signature", u.signature));
		}
	}

	private Response updatePwd(Call c) {
		Store.User u = c.me();
		if (!u.password.equals(c.s("old_pwd"))) return Backend.fail("原密码错误");
		if (c.s("new_pwd").length() == 0) return Backend.fail("新密码不能为空");
		u.password = c.s("new_pwd");
		return Backend.ok();
	}

	private Response restPwd(Call c) {
		Store.User u = c.me();
		if (c.s("new_pwd").length() == 0) return Backend.fail("新密码不能为空");
		u.password = c.s("new_pwd");
		return Backend.ok();
	}

	private Response feedback(Call c) {
		Store.User u = c.me();
		if (c.s("content").trim().length() == 0) return Backend.fail("内容不能为空");
		Store.Feedback f = new Store.Feedback();
		f.userId = u.id;
		f.type = c.s("type");
		f.content = c.s("content");
		f.time = System.currentTimeMillis();
		store.feedbacks.add(f);
		return Backend.ok();
	}

	private boolean signedToday(Store.User u) {
		return Store.day(System.currentTimeMillis()).equals(u.signinDay);
	}

	/** one sign-in a day, each gives SIGNIN_GOLD gold */
	private Response signin(Call c) {
		Store.User u = c.me();
		if (signedToday(u)) return Backend.fail("今天已经签到过了");
		u.signinDay = Store.day(System.currentTimeMillis());
		u.gold += SIGNIN_GOLD;
		return Backend.ok(u.gold);
	}
}
