/*
 * Fetches one user's profile from the server on a background thread and writes the face and
 * nickname into several local SQLite tables. run() sends a GET to "cd/user/get" with the id and
 * parses the reply only when header.result is true. It builds a User from the "result" object and
 * hands its fields to seven updateInfo_ calls before closing the database. Nothing is returned or
 * broadcast, and a null reply or a parse failure is only logged.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.util.Log;

import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateUserInfoTask extends Thread {

	private Context context;
	private long id;
	private String TAG = "UpateUserInfoTask";

	public UpdateUserInfoTask(Context context, int type, long id) {
		this.context = context;
		this.id = id;
	}

	@Override
	public void run() {
		HttpUtil hu = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id + ""));
		// A null reply skips all parsing, so the tables keep their old values.
		String jsonstring = hu.createGet("cd/user/get", params);
		Log.d(TAG, id + " 更新用户资料 result  " + jsonstring);
		if (jsonstring != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonstring);
				JSONObject header = jsonObject.getJSONObject("header");
				boolean result = header.getBoolean("result");
				if (result) {
					JSONObject resultObject = jsonObject.getJSONObject("result");
					// Every field is read before the database is opened. One missing or mistyped
					// key therefore throws, lands in the catch below and leaves every table
					// untouched.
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
					// Only this table also gets the signature; the other six take face and
					// nickname.
					sqLiteUtil.updateInfo_AB(user.getId(), user.getFace(), user.getNickname(), user.getContent());
					sqLiteUtil.updateInfo_N(user.getId(), user.getFace(), user.getNickname());
					sqLiteUtil.updateInfo_C(user.getId(), user.getFace(), user.getNickname());
					sqLiteUtil.updateInfo_FC(user.getId(), user.getFace(), user.getNickname());
					sqLiteUtil.updateInfo_FCR(user.getId(), user.getFace(), user.getNickname());
					sqLiteUtil.updateInfo_AF(user.getId(), user.getFace(), user.getNickname());
					sqLiteUtil.updateInfo_G(user.getId(), user.getFace(), user.getNickname());
					sqLiteUtil.closeBd();
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
	}
}
