/*
 * Syncs the friend-circle feed incrementally into the local Sqlite3 store on a background thread.
 * The constructor seeds the static User.FCTimestamp from the database when it is 0. run() sends
 * that timestamp, writes the returned themes, replies and unread markers, saves the new server
 * timestamp in the database and in User.FCTimestamp, and broadcasts. The stored timestamp is the
 * shared state that links one run to the next.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.bean.User;
import com.belmenex.db.Sqlite3;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ConstantUtil;
import com.belmenex.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 功能说明：朋友圈任务
 */
public class FriendsCricleTask extends Thread {
	private String TAG = "FriendsCricleTask";
	
	private Context context;
	/**
	 * Only the value 2 is tested in run(); any other value takes the regular completion action.
	 */
	private int class_type;	//类型：0，通知同步。2，推送
	private User user;
	private JsonUtil jutil;
	private long sid;
	
	public FriendsCricleTask(Context context,int type,long sid){
		this.context = context;
		JpushApplication app = (JpushApplication) context.getApplicationContext();
		user = app.getUser_2();
		jutil = new JsonUtil();
		class_type = type;
		this.sid = sid;
		
		// A zero timestamp in memory means no sync has succeeded in this process yet, or the last
		// one failed, so the last saved value is read back from the database before the request.
		if(User.FCTimestamp==0){
			Sqlite3 db = new Sqlite3(context);
			User.FCTimestamp = db.getTime(ConstantUtil.FCTIME);
			db.closeDB();
		}
	}
	

	
	@Override
	public void run() {
		// d stays 0 unless a successful response is parsed; after a null body, a false header or a
		// parse error, 0 is written to User.FCTimestamp, which makes the next constructor reload
		// the value from the database.
		long d=0;
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		Log.d(TAG, " 朋友圈时间戳  "+User.FCTimestamp);
		params.add(new BasicNameValuePair("timestamp", User.FCTimestamp+""));
		String result = http.createGet("cd/cof/get", params);
		if(result!=null){
			try{
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");	//头部
				boolean success = header.getBoolean("result");
				Log.d(TAG, " 朋友圈 "+result);
				if(success){
					JSONObject resultJson = json.getJSONObject("result");
					JSONArray themes = resultJson.getJSONArray("themes");
					JSONArray replys = resultJson.getJSONArray("replys");
					JSONArray userReplies=resultJson.getJSONArray("userReply");
					// The server's new timestamp is read before any rows are written but is saved
					// only after all three arrays have been stored.
					d = resultJson.getLong("timestamp");
					int t_size = themes.length();
					int r_size = replys.length();
					int un_size=userReplies.length();
					Sqlite3 db = new Sqlite3(context);
					for(int i=0;i<t_size;i++){
						JSONObject fcjson = themes.getJSONObject(i);
						FriendsCricle fc = new FriendsCricle();
						fc.setThemeId(fcjson.getLong("id"));
						fc.setId(fcjson.getLong("suserid"));
						fc.setName(fcjson.getString("nickname"));
						fc.setFace(fcjson.getLong("face"));	
						fc.setIsLike(fcjson.getInt("cof"));
						String content = fcjson.getString("content");
						// The content type is taken first because it decides which part
						// parseString returns as the path; the call with 0 then gives the display
						// text.
						int type = jutil.parse2(content);
						String path = jutil.parseString(type, content);
						content = jutil.parseString(0, content);
						fc.setType(type);
						fc.setLikes("0");
						fc.setContent(content);
						fc.setPath(path);
						fc.setTime(fcjson.getString("createtime"));
						fc.setTimestamp(fcjson.getLong("timestamp"));
						db.addFCTheme(fc);
					}
					for(int i=0;i<r_size;i++){
						JSONObject rjson = replys.getJSONObject(i);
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
						db.addFCReply(r);
					}
					for(int i=0;i<un_size;i++){
						JSONObject unread = userReplies.getJSONObject(i);
						long themeid = unread.getLong("fid");
						long t = unread.getLong("timestamp");
						db.addUnread(themeid,t,1L,0);
					}
					// Because the timestamp is saved last, an exception in any row above leaves
					// the database on its old value, and the next sync asks for the same range
					// again.
					db.UpadteTime(ConstantUtil.FCTIME, d);
					db.closeDB();
				}
			}catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
				d=0;
			}
		}
		User.FCTimestamp = d;
		
		Intent intent = new Intent();
		// Push-triggered syncs use their own action and pass sid back as id; both actions carry
		// the new timestamp, which is 0 after a failure.
		if(class_type==2){
			intent.setAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMPLETE");
			intent.putExtra("id", sid);
		}else{
			intent.setAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
		}
		intent.putExtra("time", d);
		context.sendBroadcast(intent);
	}
}
