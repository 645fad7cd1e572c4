/*
 * Loads the comments on one show theme on a background thread into a static list and broadcasts
 * when done. getResult takes that list and clears it. run always broadcasts, leaving an empty list
 * when the request fails or the header result is false.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.Reply;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowCommentTask extends Thread {
	private Context context;
	private String TAG = "ShowCommentTask";
	private long themeid;
	/**
	 * One list is shared by all instances, so overlapping tasks overwrite each other's results.
	 */
	private static List<Reply> list;

	public ShowCommentTask(Context context, long themeid) {
		this.context = context;
		this.themeid = themeid;
	}

	/**
	 * Returns null if called again before the next run.
	 */
	public static List<Reply> getResult() {
		List<Reply> data = list;
		list = null;
		return data;
	}

	@Override
	public void run() {
		list = new ArrayList<Reply>();
		HttpUtil httputil = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", themeid + ""));
		String result = httputil.createGet("cd/show/getReview", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				boolean reg = json.getJSONObject("header").getBoolean("result");
				Log.d(TAG, " 秀场评论 " + result);
				if (reg) {
					JSONArray repleys = json.getJSONArray("result");
					int size = repleys.length();
					for (int j = 0; j < size; j++) {
						JSONObject replyJson = repleys.getJSONObject(j);
						Reply r = new Reply();
						r.setThemeId(themeid);
						r.setId(replyJson.getLong("id"));
						r.setS_id(replyJson.getLong("suserid"));
						r.setS_name(replyJson.getString("nickname"));
						r.setS_face(replyJson.getLong("face"));
						r.setP_id(replyJson.getLong("parentid"));
						r.setContent(replyJson.getString("content"));
						list.add(r);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
		Intent intent = new Intent(
				"com.belmenex.intent.ACTION_SHOW_COMMENT_COMPLETE");
		context.sendBroadcast(intent);
	}
}
