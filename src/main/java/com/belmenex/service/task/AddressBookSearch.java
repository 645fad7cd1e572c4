/*
 * Searches the server for users and groups matching a keyword and search type. On success it
 * merges both arrays into one SearchResult list, stores it in a static slot that getResult reads
 * once, and broadcasts ACTION_ADB_SEARCH_COMPLETE. A null reply or a false header broadcasts
 * ACTION_ADB_SEARCH_FAILURE instead.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.addressbook.entity.SearchResult;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookSearch extends Thread {

	private static final String tag = "child-ABST";

	private static List<SearchResult> srs;

	private Context context;
	private String abs;
	private long stype;

	public AddressBookSearch(Context context, String abs, long stype) {
		this.context = context;
		this.abs = abs;
		this.stype = stype;
	}

	/**
	 * Returns the latest results and clears them, so each result set can be taken only once.
	 */
	public static List<SearchResult> getResult() {
		List<SearchResult> cp = srs;
		srs = null;
		return cp;
	}

	public void run() {
		try {
			HttpUtil http = new HttpUtil();
			Map<String, String> params = new TreeMap<String, String>();
			params.put("key", abs);
			params.put("stype", Long.toString(stype));
			String rsStr = http.createPost("cd/addressbook/search/", params);
			if (rsStr != null) {
				JSONObject rs = new JSONObject(rsStr);
				JSONObject header = rs.getJSONObject("header");
				if (header.getBoolean("result")) {//成功
					Log.d(tag, "搜索好友OK");
					JSONObject result = rs.getJSONObject("result");
					JSONArray user = result.getJSONArray("user");
					JSONArray group = result.getJSONArray("group");
					// Built locally and assigned to srs only after both arrays parse, so a parse
					// error never publishes a partial list. Users get type 1 and groups type 2,
					// with users first: two users and one group give three results typed 1, 1, 2.
					List<SearchResult> temp = new ArrayList<SearchResult>();
					for (int i = 0; i < user.length(); i++) {
						JSONObject u = user.getJSONObject(i);
						SearchResult sr = new SearchResult();
						sr.setId(u.getLong("id"));
						sr.setName(u.getString("name"));
						sr.setFace(u.getLong("face"));
						sr.setType(1);
						temp.add(sr);
					}
					// 圈子
					for (int i = 0; i < group.length(); i++) {
						JSONObject u = group.getJSONObject(i);
						SearchResult sr = new SearchResult();
						sr.setId(u.getLong("id"));
						sr.setName(u.getString("name"));
						sr.setFace(u.getLong("face"));
						sr.setType(2);
						temp.add(sr);
					}
					srs = temp;
					Intent intent = new Intent(
							"com.belmenex.intent.ACTION_ADB_SEARCH_COMPLETE");
					context.sendBroadcast(intent);
					return;
				} else {
					Log.d(tag, "查询结果错误" + header.getString("reason"));
				}
			}
			Log.d(tag, "搜索好友失败");
			Intent intent = new Intent("com.belmenex.intent.ACTION_ADB_SEARCH_FAILURE");
			context.sendBroadcast(intent);
		} catch (Throwable tr) {
			Log.e(tag, "好友查询错误", tr);
		}
	}
}
