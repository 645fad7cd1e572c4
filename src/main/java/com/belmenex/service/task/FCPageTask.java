/*
 * Fetches one page of a given user's friend-circle themes on a background thread. run() asks for
 * LEN items starting at offset size and converts each theme into a FriendsCricle bean, splitting
 * the raw content through JsonUtil into a type, a path and display text. The page goes into a
 * static list. A completion broadcast carries the caller's type so the receiver can tell requests
 * apart, and getResult hands the page over once and clears it.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.FriendsCricle;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FCPageTask extends Thread{
	private String TAG = "FCPageTask";
	private Context context;
	private long id;
	private int type;
	private int size;
	/**
	 * Page length is fixed, so a task built with size 20 asks for index 20 with len 10.
	 */
	private final int LEN=10;
	/**
	 * Static and shared by all instances: a new run replaces an unread page, and getResult returns
	 * null after the page has been taken once.
	 */
	private static List<FriendsCricle> data;
	private JsonUtil jutil;
	
	public FCPageTask(Context context,long id,int type,int size){
		this.context = context;
		this.id = id;
		this.type = type;
		this.size = size;
		jutil = new JsonUtil();
	}
	
	public static List<FriendsCricle> getResult(){
		List<FriendsCricle> ndata = data;
		data = null;
		return ndata;
	}

	@Override
	public void run() {
		data = new ArrayList<FriendsCricle>();
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		Log.d(TAG, "分页起始值:"+size + " id  "+id);
		params.add(new BasicNameValuePair("index", size+""));
		params.add(new BasicNameValuePair("len",LEN+""));
		params.add(new BasicNameValuePair("userid", id+""));
		String result = http.createGet("cd/cof/getFCByUserid", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header"); // 头部
				boolean success = header.getBoolean("result");
				Log.d(TAG, " 朋友圈主页   "+result);
				if (success) {
					JSONObject slist=json.getJSONObject("result");
					JSONArray themes = slist.getJSONArray("themes");
					int length = themes.length();
					Log.d(TAG, "数据条数:"+length);
					for(int i=0;i<length;i++){
						JSONObject fcjson = themes.getJSONObject(i);
						FriendsCricle fc = new FriendsCricle();
						fc.setThemeId(fcjson.getLong("id"));
						fc.setId(fcjson.getLong("suserid"));
						fc.setName(fcjson.getString("nickname"));
						fc.setFace(fcjson.getLong("face"));
						fc.setIsLike(fcjson.getInt("cof"));
						String content = fcjson.getString("content");
						// This local type shadows the field: it is the per-theme content type,
						// while the broadcast below uses the field passed to the constructor.
						int type = jutil.parse2(content);
						String path = jutil.parseString(type, content);
						content = jutil.parseString(0, content);
						fc.setType(type);
						// Likes always start as the string 0 here; the count comes from pnum.
						fc.setLikes("0");
						fc.setContent(content);
						fc.setPath(path);
						fc.setCount(fcjson.getLong("pnum"));
						fc.setTime(fcjson.getString("createtime"));
						fc.setTimestamp(fcjson.getLong("timestamp"));
						data.add(fc);
					}
					
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
		
		// Broadcast on success and failure alike; failure shows up only as an empty or partial
		// list from getResult.
		Intent intent = new Intent("com.belmenex.intent.ACTION_FCPAGE_COMPLETE");
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}
}
