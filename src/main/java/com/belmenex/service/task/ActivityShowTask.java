/*
 * Fetches one page of entries for a given activity from cd/activity/listPP, turns each JSON item
 * into an ActivityBean, and publishes the list in a static field. When run finishes it broadcasts
 * ACTION_ACTIVITY_SHOW_PULL_COMPLETE with the caller's type, and getResult then hands over that
 * list once.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.ActivityBean;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityShowTask extends Thread {
	private String TAG = "ActivityUpdateTask";
	private final int LEN = 10;
	/**
	 * Shared by every instance; each run replaces it with a new empty list before the request, so
	 * only the latest run's result is kept.
	 */
	private static List<ActivityBean> data;
	private Context context;
	private int type = 0;
	// 活动ID
	private long id = 0;
	private int size = 0;

	public ActivityShowTask(Context context, long id, int type, int size) {
		this.context = context;
		this.id = id;
		this.type = type;
		this.size = size;
	}

	/**
	 * Returns the stored list and clears it, so a second call returns null until another run
	 * stores a list.
	 */
	public static List<ActivityBean> getResult() {
		List<ActivityBean> ndata = data;
		data = null;
		return ndata;
	}

	public void run() {
		data = new ArrayList<ActivityBean>();
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// size 条目起始值
		params.add(new BasicNameValuePair("index", size + ""));
		// 每次查询的长度
		params.add(new BasicNameValuePair("len", LEN + ""));
		// 参与活动的ID
		params.add(new BasicNameValuePair("id", id + ""));
		String result = http.createGet("cd/activity/listPP", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				if (reg) {
					JSONArray slist = json.getJSONArray("result");
					int length = slist.length();
					for (int i = 0; i < length; i++) {
						ActivityBean ab = new ActivityBean();
						JSONObject obj = slist.getJSONObject(i);
						ab.setId(obj.getLong("activityid"));
						ab.setPid(obj.getLong("suserid"));
						ab.setCounts(obj.getLong("pnum"));
						ab.setContent(obj.getString("bewrite"));
						ab.setIsLike((obj.getInt("ispraise") > 0 ? 1 : 0));
						ab.setPath(getPath(obj.getString("files")));
						// Position within this page, starting at 1, so the third item gets 3
						// whatever index was requested.
						ab.setMost((i + 1));
						data.add(ab);
					}

				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}

		// The broadcast goes out even when the request fails or parsing throws, leaving the list
		// empty or holding only the items read before the error.
		Intent intent = new Intent(
				"com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL_COMPLETE");
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}

	/**
	 * Splits the comma list, removes duplicates by using each path as a HashMap key, and joins the
	 * keys again. For a,b,a the result holds a and b once each, in HashMap order rather than input
	 * order. An empty input yields an empty string.
	 */
	private String getPath(String files) {
		String f = "";
		String[] fs = files.split(",");
		int len = fs.length;
		Map<String, String> mp = new HashMap<String, String>();
		for (int i = 0; i < len; i++) {
			mp.put(fs[i], fs[i]);
		}
		for (String key : mp.keySet()) {
			f = f + key + ",";
		}
		if (f.length() > 0) {
			f = f.substring(0, f.length() - 1);
		}
		return f;
	}

}
