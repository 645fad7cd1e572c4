/*
 * Refreshes cached like counts from the server, starting from the last stored time. The
 * constructor loads that time into the static User.LIKETimestamp only when it is 0. run posts the
 * time and maps each returned ID to its PNUM count. It writes the map and the new time to the
 * database and sends no broadcast.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.util.Log;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.Sqlite3;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ConstantUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateLikeTask extends Thread {

	private Context context;
	private String TAG = "UpdateLikeTask";
	private User user;

	public UpdateLikeTask(Context context) {
		this.context = context;
		JpushApplication jpushApp = (JpushApplication) this.context
				.getApplicationContext();
		user = jpushApp.getUser_2();
		if (User.LIKETimestamp == 0) {
			Sqlite3 sql3 = new Sqlite3(context);
			User.LIKETimestamp = sql3.getTime(ConstantUtil.LIKETIME);
			sql3.closeDB();
		}
	}

	@Override
	public void run() {
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		long d = 0;
		Log.d(TAG, " 获取点赞实时数据:" + User.LIKETimestamp);
		params.add(new BasicNameValuePair("timestamp", User.LIKETimestamp + ""));
		String result = http.createPost("cd/cof/getPraise", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				Log.d(TAG, "  " + result);
				if (reg) {
					JSONObject data = json.getJSONObject("result");
					JSONArray ps = data.getJSONArray("ps");
					d = data.getLong("timestamp");
					int length = ps.length();
					// Keyed by ID, so a repeated id keeps the last count in the array.
					Map<Long, String> map = new HashMap<Long, String>();
					for (int i = 0; i < length; i++) {
						JSONObject item = ps.getJSONObject(i);
						long id = item.getLong("ID");
						String count = item.getString("PNUM");
						map.put(id, count);
					}
					Sqlite3 sql3 = new Sqlite3(context);
					sql3.updateLike(map);
					// The new time is stored only after the counts are written, so a failure
					// before this point leaves the old time in the database.
					sql3.UpadteTime(ConstantUtil.LIKETIME, d);
					sql3.closeDB();
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
		// On failure d is 0, so the next task's constructor rereads the saved time from the
		// database.
		User.LIKETimestamp = d;
	}
}
