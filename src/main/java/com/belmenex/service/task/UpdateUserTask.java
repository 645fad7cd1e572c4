/*
 * Refreshes a user's profile from the server and passes it on to local storage and to the shared
 * User held by the application. The constructor takes that shared User from
 * JpushApplication.getUser_2(), and run() fetches "cd/user/get". On a true header.result, run()
 * rewrites face columns only when the face changed, updates nickname and signature, and stores the
 * whole User. It then copies the fields into the shared object when the ids match. A completion
 * broadcast follows in every case, success or failure.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateUserTask extends Thread {
	private User user;
	private Context context;
	private String TAG = "UpdateUserTask";
	private long id;

	public UpdateUserTask(Context context, long id) {
		this.context = context;
		// The application context must be a JpushApplication, or this cast throws before the
		// thread exists.
		JpushApplication jpushApplication = (JpushApplication) context.getApplicationContext();
		this.user = jpushApplication.getUser_2();
		this.id = id;
	}

	@Override
	public void run() {
	
		HttpUtil hu = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id + ""));
		String jsonstring = hu.createGet("cd/user/get", params);
		Log.d(TAG, id + " result  " + jsonstring);
		if (jsonstring != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonstring);
				JSONObject header = jsonObject.getJSONObject("header");
				boolean result = header.getBoolean("result");
				if (result) {
					JSONObject resultObject = jsonObject.getJSONObject("result");
					// This local User holds the fetched data; this.user below is the shared copy,
					// still unchanged at this point.
					User user = new User();
					user.setId(resultObject.getInt("id"));
					user.setLoginname(resultObject.getString("logname"));
					user.setNickname(resultObject.getString("nickname"));
					user.setPhone(resultObject.getString("phone"));
					user.setEmail(resultObject.getString("email"));
					user.setSex(resultObject.getString("sex"));
					user.setPhone_confirm(resultObject.getString("phone_confirm"));
					user.setEmail_confirm(resultObject.getString("email_confirm"));
					user.setFace(resultObject.getInt("face"));
					user.setAreaid(resultObject.getString("areaid"));
					user.setContent(resultObject.getString("signature"));
					SQLiteUtil sqLiteUtil = new SQLiteUtil(context);
					// 用户更新
					if (this.user.getFace() != user.getFace()) {
						// The comparison above reads the shared user before update() overwrites
						// it, so a changed face is caught here. An unchanged face skips all five
						// face updates.
						sqLiteUtil.updateFace_N(user.getId(), user.getFace());
						sqLiteUtil.updateFace_C(user.getId(), user.getFace());
						sqLiteUtil.updateFace_AB(user.getId(), user.getFace());
						sqLiteUtil.updateFace_FC(user.getId(), user.getFace());
						sqLiteUtil.updateFace_G(user.getId(), user.getFace());
					}
					sqLiteUtil.updateInfo_AB(user.getId(), user.getNickname(), user.getContent());
					// A second helper, built with the 0L argument, writes the full User; both
					// helpers are closed after all writes.
					SQLiteUtil userDbUtil = new SQLiteUtil(context, 0L);
					userDbUtil.updateUser(user);
					sqLiteUtil.closeBd();
					userDbUtil.closeBd();
					this.update(user);
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
		// 更新之后给系统广播
		Intent intent = new Intent();
		// Sent even when the fetch returned null or parsing failed, so receivers learn only that
		// the attempt ended.
		intent.setAction("com.belmenex.intent.ACTION_USER_UPDATE_COMPLETE");
		context.sendBroadcast(intent);
	}

	/**
	 * 更新到对象池里面
	 * 
	 * @param user
	 */

	private void update(User user) {
		// A fetched id that names another user leaves the shared object as it was; the id itself
		// is never copied.
		if (this.user.getId() == user.getId()) {
			this.user.setLoginname(user.getLoginname());
			this.user.setNickname(user.getNickname());
			this.user.setPhone(user.getPhone());
			this.user.setAreaid(user.getAreaid());
			this.user.setEmail(user.getEmail());
			this.user.setPhone_confirm(user.getPhone_confirm());
			this.user.setEmail_confirm(user.getEmail_confirm());
			this.user.setFace(user.getFace());
			this.user.setSex(user.getSex());
			this.user.setContent(user.getContent());
		}

	}
}
