/*
 * Fetches one page of activities from cd/activity/list, fills an ActivityBean from each JSON item,
 * and keeps the beans in a static list that getResult hands over once. When the header reports
 * success it also records the activity update time through SQLiteUtil. It ends by broadcasting
 * ACTION_ACTIVITY_PULL_COMPLETE with the caller's type, whether or not the request worked.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.ActivityBean;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ConstantUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUpdateTask extends Thread {
	private String TAG = "ActivityUpdateTask";
	private final int LEN = 10;
	/**
	 * Static and replaced with a new empty list at the start of each run, so repeated or
	 * overlapping runs share one slot and the last writer wins.
	 */
	private static List<ActivityBean> data;
	private Context context;
	private int type = 0;

	private int size = 0;

	public ActivityUpdateTask(Context context, int type, int size) {
		this.context = context;
		this.type = type;
		this.size = size;
	}

	/**
	 * Hands over the list and clears the slot; later calls return null until run stores a new
	 * list.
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

		Log.d(TAG, "分页起始值:" + size);
		// Paging: size is the start offset and LEN is the page length, so size 20 sends index=20
		// and len=10.
		params.add(new BasicNameValuePair("index", size + ""));
		params.add(new BasicNameValuePair("len", LEN + ""));

		String result = http.createGet("cd/activity/list", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				Log.d(TAG, " 活动数据 " + result);
				if (reg) {
					JSONArray slist = json.getJSONArray("result");
					int length = slist.length();
					for (int i = 0; i < length; i++) {
						JSONObject obj = slist.getJSONObject(i);
						ActivityBean ab = new ActivityBean();
						ab.setId(obj.getLong("id"));
						ab.setTitle(obj.getString("title"));
						ab.setContent(obj.getString("bewrite"));
						ab.setStarttime(obj.getString("stime"));
						ab.setEndtime(obj.getString("etime"));
						ab.setTheme(obj.getString("theme"));
						// The server's integer flags are copied exactly as received, with no
						// mapping to 0 or 1.
						ab.setIsJoin(obj.getInt("aj"));
						ab.setIsSend(obj.getInt("ys"));
						ab.setRemake(obj.getString("remark"));
						ab.setRules(obj.getString("rule"));
						ab.setReward(obj.getString("prize"));
						ab.setCounts(obj.getLong("pnum"));
						ab.setStatus(obj.getInt("status"));
						ab.setPath(obj.getString("poster"));
						data.add(ab);
					}
					// 保存更新时间
					SQLiteUtil su = new SQLiteUtil(context);
					su.UpadteTime(ConstantUtil.ACTIVITYTIME, 0L);
					su.closeBd();
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
		// Sent on failure too, in which case getResult yields an empty list or only the items
		// parsed before the error.
		Intent intent = new Intent("com.belmenex.intent.ACTION_ACTIVITY_PULL_COMPLETE");
		intent.putExtra("type", type);
		context.sendBroadcast(intent);

	}

	private List<ActivityBean> test() {
		List<ActivityBean> list = new ArrayList<ActivityBean>();
		for (int i = 0; i < 10; i++) {
			ActivityBean ab = new ActivityBean();
			ab.setCounts(i * 100);
			ab.setId(i);
			ab.setPath("https://img.alicdn.com/tps/TB1sXGYIFXXXXc5XpXXXXXXXXXX.jpg");
			ab.setStarttime("05.11");
			ab.setEndtime("09.11");
			ab.setTitle("2015 集结号!");
			ab.setRemake("注意：11111111111111111111111111111；");
			ab.setRules("1.重庆晨报记者报道 。\n2.重庆晨报记者报道 。\n3.重庆晨报记者报道 。");
			ab.setReward("1.重庆晨报记者报道 。\n2.重庆晨报记者报道 。\n3.重庆晨报记者报道 。");
			ab.setContent("集结号  会顶顶顶顶顶顶");
			list.add(ab);
		}
		return list;
	}
}
