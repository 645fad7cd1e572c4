/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): campaigns — the list,
 * publishing with a poster (only a user whose usertype is 5), joining (refused once a campaign
 * has ended), sending one work with pictures, the entries ranked by likes, and my campaigns.
 */
package com.belmenex.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

class Campaigns implements Backend.Area {

	/** the user type that may publish campaigns */
	static final int PUBLISHER = 5;

	private final Store store;

	Campaigns(Store store) {
		this.store = store;
	}

	public Response serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("cd/activity/list")) return list(c);
		if (p.equals("cd/activity/listPP")) return entries(c);
		if (p.equals("cd/activity/joinList")) return joined(c);
		if (p.equals("cd/activity/join")) return join(c);
		if (p.equals("cd/activity/pa")) return publish(c);
		if (p.equals("cd/activity/publishPic")) return send(c);
		return null;
	}

	/** 0 not started, 1 running, 2 ended */
	static int status(Store.Campaign a) {
		long now = System.currentTimeMillis();
		return now < a.start ? 0 : now > a.end ? 2 : 1;
	}

	/**
	 * ms of a date and time written with any separators, e.g. "2024-05-01 10:30" or
	 * "2024年05月01日 10:30"; a date alone is the start of the day, or its end when end is true.
	 * -1 when there is no year, month and day.
	 */
	static long parseTime(String s, boolean end) {
		List<Integer> n = new ArrayList<Integer>();
		Matcher m = Pattern.compile("\\d+").matcher(s);
		while (m.find() && n.size() < 6) n.add(Integer.parseInt(m.group()));
		if (n.size() < 3) return -1;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		int y = n.get(0) < 100 ? 2000 + n.get(0) : n.get(0);
		if (n.size() == 3) {
			cal.set(y, n.get(1) - 1, n.get(2), end ? 23 : 0, end ? 59 : 0, end ? 59 : 0);
		} else {
			cal.set(y, n.get(1) - 1, n.get(2), n.get(3), n.size() > 4 ? n.get(4) : 0, n.size() > 5 ? n.get(5) : 0);
		}
		return cal.getTimeInMillis();
	}

	/** pnum: the likes of all its entries */
	private JSONObject item(Store.Campaign a, long me) {
		int likes = 0;
		for (Store.Entry e : a.entries.values()) likes += e.likes.size();
		return Backend.obj("id", a.id, "title", a.title, "bewrite", a.bewrite, "stime", a.stime, "etime", a.etime,
				"theme", a.theme, "aj", a.joined.containsKey(me) ? 1 : 0, "ys", a.entries.containsKey(me) ? 1 : 0,
				"remark", a.remark, "rule", a.rule, "prize", a.prize, "status", status(a), "poster", a.poster,
				"joins", a.joined.size(), "pnum", likes);
	}

	private static List<Store.Entry> ranking(Store.Campaign a) {
		List<Store.Entry> l = new ArrayList<Store.Entry>(a.entries.values());
		Collections.sort(l, new Comparator<Store.Entry>() {
			public int compare(Store.Entry x, Store.Entry y) {
				return x.likes.size() != y.likes.size() ? y.likes.size() - x.likes.size() : Long.compare(x.timestamp, y.timestamp);
			}
		});
		return l;
	}

	/** the entry one of whose pictures is fileId (cd/praise/ type ACTIVITY sends a picture id) */
	static Store.Entry entryWithFile(Store store, long fileId) {
		for (Store.Campaign a : store.campaigns.values()) {
			for (Store.Entry e : a.entries.values()) {
				if (e.files.contains(fileId)) return e;
			}
		}
		return null;
	}

	/** all campaigns, newest first */
	private Response list(Call c) {
		long me = c.me == null ? 0 : c.me.id;
		List<Store.Campaign> l = new ArrayList<Store.Campaign>(store.campaigns.values());
		Collections.reverse(l);
		JSONArray a = new JSONArray();
		for (Store.Campaign x : Backend.page(l, c, 10)) a.put(item(x, me));
		return Backend.ok(a);
	}

	/** cd/activity/listPP?id= : the entries of one campaign, most liked first */
	private Response entries(Call c) {
		long me = c.me == null ? 0 : c.me.id;
		Store.Campaign x = store.campaigns.get(c.l("id", 0));
		if (x == null) return Backend.fail("活动不存在");
		JSONArray a = new JSONArray();
		for (Store.Entry e : Backend.page(ranking(x), c, 10)) {
			a.put(Backend.obj("activityid", x.id, "suserid", e.userId, "pnum", e.likes.size(), "bewrite", e.bewrite,
					"ispraise", e.likes.contains(me) ? 1 : 0, "files", Backend.join(e.files)));
		}
		return Backend.ok(a);
	}

	/** cd/activity/joinList : the campaigns the caller joined, last joined first, with his entry (ap) */
	private Response joined(Call c) {
		long me = c.me().id;
		List<Store.Campaign> l = new ArrayList<Store.Campaign>();
		for (Store.Campaign x : store.campaigns.values()) {
			if (x.joined.containsKey(me)) l.add(x);
		}
		final long who = me;
		Collections.sort(l, new Comparator<Store.Campaign>() {
			public int compare(Store.Campaign x, Store.Campaign y) {
				return Long.compare(y.joined.get(who), x.joined.get(who));
			}
		});
		JSONArray a = new JSONArray();
		for (Store.Campaign x : Backend.page(l, c, 10)) {
			JSONObject o = item(x, me);
			Store.Entry e = x.entries.get(me);
			if (e != null) {
				Backend.put(o, "ap", Backend.obj("activityid", x.id, "suserid", me, "pnum", e.likes.size(),
						"ranking", ranking(x).indexOf(e) + 1, "bewrite", e.bewrite, "files", Backend.join(e.files)));
			}
			a.put(o);
		}
		return Backend.ok(a);
	}

	private Response join(Call c) {
		Store.User me = c.me();
		Store.Campaign x = store.campaigns.get(c.l("id", 0));
		if (x == null) return Backend.fail("活动不存在");
		if (status(x) == 2) return Backend.fail("该活动已经结束");
		if (x.joined.containsKey(me.id)) return Backend.fail("已经参与该活动");
		x.joined.put(me.id, store.stamp());
		return Backend.ok();
	}

	/** title, theme, bewrite, startTime, endTime, rule, prize, remark and the poster as the file part */
	private Response publish(Call c) throws Exception {
		Store.User me = c.me();
		if (me.usertype != PUBLISHER) return Backend.fail("没有发布活动的权限");
		if (c.s("title").trim().length() == 0) return Backend.fail("请输入活动标题");
		if (c.fileCount() == 0) return Backend.fail("请选择活动海报");
		long start = parseTime(c.s("startTime"), false), end = parseTime(c.s("endTime"), true);
		if (start < 0 || end < 0) return Backend.fail("活动时间格式不正确");
		if (end < start) return Backend.fail("结束时间不能早于开始时间");
		Store.Campaign x = new Store.Campaign();
		x.id = store.nextId("campaign");
		x.userId = me.id;
		x.title = c.s("title").trim();
		x.theme = c.s("theme");
		x.bewrite = c.s("bewrite");
		x.stime = c.s("startTime");
		x.etime = c.s("endTime");
		x.start = start;
		x.end = end;
		x.rule = c.s("rule");
		x.prize = c.s("prize");
		x.remark = c.s("remark");
		List<Long> ids = new ArrayList<Long>();
		for (Store.FileRec f : c.files()) ids.add(f.id);
		x.poster = Backend.join(ids);
		x.createtime = System.currentTimeMillis();
		store.campaigns.put(x.id, x);
		return Backend.ok(Backend.obj("id", x.id));
	}

	/** cd/activity/publishPic : id, bewrite and 0..n pictures; one work per user, while running */
	private Response send(Call c) throws Exception {
		Store.User me = c.me();
		Store.Campaign x = store.campaigns.get(c.l("id", 0));
		if (x == null) return Backend.fail("活动不存在");
		if (!x.joined.containsKey(me.id)) return Backend.fail("请先参与该活动");
		if (status(x) == 0) return Backend.fail("活动还未开始");
		if (status(x) == 2) return Backend.fail("该活动已经结束");
		if (x.entries.containsKey(me.id)) return Backend.fail("已经发送过作品");
		if (c.s("bewrite").trim().length() == 0 && c.fileCount() == 0) return Backend.fail("请输入内容");
		Store.Entry e = new Store.Entry();
		e.campaignId = x.id;
		e.userId = me.id;
		e.bewrite = c.s("bewrite");
		for (Store.FileRec f : c.files()) e.files.add(f.id);
		e.timestamp = store.stamp();
		x.entries.put(me.id, e);
		return Backend.ok();
	}
}
