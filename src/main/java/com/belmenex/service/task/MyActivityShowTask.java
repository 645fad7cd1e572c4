/*
 * Fetches one page of the activities the user has joined from cd/activity/joinList, ten items
 * starting at the index passed as size. Each item is parsed into an ActivityBean, with an optional
 * child bean built from its "ap" object. Results go into a static list that getResult hands out
 * once. The completion broadcast carries only the caller's type and is sent whether or not the
 * request or parsing succeeded, so receivers learn the outcome only through getResult.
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
import java.util.Map.Entry;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyActivityShowTask extends Thread {
	private String TAG = "ActivityUpdateTask";
	private Context context;
	private int type;
	private int size;
	/**
	 * Shared by all instances: each run replaces it with a new list at its start, and getResult
	 * clears it.
	 */
	private static List<ActivityBean> data;

	public MyActivityShowTask(Context context, int type, int size) {
		super();
		this.context = context;
		this.type = type;
		this.size = size;
	}

	/**
	 * Returns the list and nulls the field, so a second call before another run returns null. If
	 * parsing throws midway, the list holds the items parsed before the error.
	 */
	public static List<ActivityBean> getResult() {
		List<ActivityBean> ndata = data;
		data = null;
		return ndata;
	}

	/**
	 * Sent as len on every request, independent of the starting index.
	 */
	private final int LEN = 10;

	@Override
	public void run() {
		data = new ArrayList<ActivityBean>();
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		Log.d(TAG, "分页起始值:" + size);
		params.add(new BasicNameValuePair("index", "" + size));
		params.add(new BasicNameValuePair("len", "" + LEN));
		String result = http.createGet("cd/activity/joinList", params);
		Log.d(TAG, " 我的活动结果：" + result);

		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");

				if (reg) {
					// Here "result" is read as an array, not as an object.
					JSONArray slist = json.getJSONArray("result");
					int length = slist.length();
					for (int i = 0; i < length; i++) {
						ActivityBean ab = new ActivityBean();
						JSONObject obj = slist.getJSONObject(i);
						ab.setId(obj.getLong("id"));
						ab.setTitle(obj.getString("title"));
						ab.setContent(obj.getString("bewrite"));
						ab.setStarttime(obj.getString("stime"));
						ab.setEndtime(obj.getString("etime"));
						ab.setTheme(obj.getString("theme"));
						ab.setIsJoin(obj.getInt("aj"));
						ab.setIsSend(obj.getInt("ys"));
						ab.setRemake(obj.getString("remark"));
						ab.setRules(obj.getString("rule"));
						ab.setReward(obj.getString("prize"));
						ab.setIsJoin(1);// 默认为1
						ab.setCounts(0L);
						ab.setStatus(obj.getInt("status"));
						ab.setPath(obj.getString("poster"));

						if (obj.has("ap")) { // 添加子对象
							JSONObject ujo = obj.getJSONObject("ap");
							ActivityBean ab_child = new ActivityBean();
							ab_child.setPid(ujo.getLong("activityid"));
							ab_child.setPid(ujo.getLong("suserid"));
							ab_child.setCounts(ujo.getLong("pnum"));
							ab_child.setMost(ujo.getLong("ranking"));
							ab_child.setContent(ujo.getString("bewrite"));
							ab_child.setPath(getPath(ujo.getString("files")));

							ab.setChildList(ab_child);
						}

						data.add(ab);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}

		Intent intent = new Intent(
				"com.belmenex.intent.ACTION_MY_ACTIVITY_SHOW_COMPLETE");
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}

	/**
	 * Removes duplicate entries from a comma-separated list by keying a HashMap on each entry,
	 * then rejoins the keys with commas. The output follows HashMap iteration order, not input
	 * order: "a.jpg,b.jpg,a.jpg" yields a.jpg and b.jpg once each, in either order. An empty input
	 * splits into one empty entry, which builds "," and trims back to "".
	 */
	private String getPath(String files) {
		String f = "";
		String[] fs = files.split(",");
		int len = fs.length;
		Map<String, String> mp = new HashMap<String, String>();
		for (int i = 0; i < len; i++) {
			mp.put(fs[i], fs[i]);
		}

		// 遍历map中所有的元素
		for (Entry<String, String> entry : mp.entrySet()) {
			String key = entry.getKey();
			f += (key + ",");
		}

		// Removes the trailing comma the loop leaves after the last key.
		if (f.length() > 0) {
			f = f.substring(0, f.length() - 1);
		}
		return f;
	}
}
