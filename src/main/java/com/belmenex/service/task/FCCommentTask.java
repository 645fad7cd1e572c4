/*
 * Loads all replies for one theme from the server on a background thread and hands them over
 * through a static list. run() replaces the list, fills it from the response and then broadcasts
 * completion. The receiver then calls getResult, which returns the list once and clears it.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.Reply;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FCCommentTask extends Thread {
	private String TAG = "FCCommentTask";
	private Context context;
	private long themeid;
	/**
	 * Static, so every instance shares it: a second task started before getResult is called
	 * replaces the first task's list.
	 */
	private static List<Reply> list;
	private JsonUtil jutil;
	
	
	public FCCommentTask(Context context,long themeid){
		this.context = context;
		this.themeid=themeid;
		jutil = new JsonUtil();
	}
	
	/**
	 * Returns null if called a second time for the same run or before any run has started.
	 */
	public static List<Reply>getResult(){
		List<Reply> data = list;
		list = null;
		return data;
	}

	@Override
	public void run() {
		// The list is created before the request, so a null response or a false header still
		// yields an empty list; a parse error part way through leaves the replies read before it.
		list = new ArrayList<Reply>();
		HttpUtil httputil = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("themeid", themeid+""));
		String result = httputil.createGet("cd/cof/getReplyById", params);
		if(result!=null){
			try{
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");	//头部
				boolean success = header.getBoolean("result");
				Log.d(TAG, " FC评论 "+result);
				if(success){
					JSONArray repleys = json.getJSONArray("result");
					int size = repleys.length();
					for(int j=0;j<size;j++){
						JSONObject rjson = repleys.getJSONObject(j);
						Reply r = new Reply();
						r.setId(rjson.getLong("id"));
						r.setThemeId(rjson.getLong("fid"));
						r.setS_id(rjson.getLong("suserid"));
						r.setS_name(rjson.getString("nickname"));
						r.setS_face(rjson.getLong("face"));
						r.setP_id(rjson.getLong("pid"));
						r.setP_name(rjson.getString("pnickname"));
						r.setP_face(rjson.getLong("pface"));
						String content = jutil.parseString(0, rjson.getString("content"));
						r.setContent(content);
						r.setTime(rjson.getString("createtime"));
						r.setTimestamp(rjson.getLong("timestamp"));
						list.add(r);				
					}

				}
			}catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}

		}
		// Sent on every path, including failures, so receivers cannot treat it as success.
		Intent intent = new Intent("com.belmenex.intent.ACTION_FC_COMMENT_COMPLETE");
		context.sendBroadcast(intent);
	}
	
}
