/*
 * Pulls pending friend and group requests and account-change notices from the server, starting
 * from the last stored time, writes them to the local database and broadcasts when done. The
 * constructor loads the saved time into the static User.otherTimestamp only when that value is 0.
 * run sends that time as the "timestamp" query value and turns each "lasts" entry into a summary
 * row for its request type. It dispatches each "msgs" entry to a handler by request type, then
 * stores the server's new time. Each handler catches its own exceptions, so a bad entry is logged
 * and skipped while the rest still run.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.Friends;
import com.belmenex.bean.MsgBen;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.db.Sqlite3;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ConstantUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtherPullTask extends Thread {
	private Context context;
	private String TAG = "OtherPullTask";
	private int class_type;
	private User user;
	/**
	 * Holds the request type of the last "lasts" entry and is sent as the broadcast's "type"
	 * extra; it stays 0 when "lasts" is empty or the pull fails.
	 */
	private int TYPE=0;

	public OtherPullTask(Context context, int class_type) {
		this.context = context;
		this.class_type = class_type;
		JpushApplication jpushApp = (JpushApplication) this.context
				.getApplicationContext();
		user = jpushApp.getUser_2();

		// The static time outlives each task, so the database is read only when it is 0, which
		// means first use or a reset after a failed pull.
		if (User.otherTimestamp == 0) {
			Sqlite3 sql3 = new Sqlite3(context);
			User.otherTimestamp = sql3.getTime(ConstantUtil.OTHERTIME);
			sql3.closeDB();
		}
	}

	@Override
	public void run() {
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Stays 0 unless the response parses far enough to read the server timestamp; it is copied
		// into the static time on every path.
		long d = 0;
		Log.d(TAG," 时间戳 " + User.otherTimestamp);
		params.add(new BasicNameValuePair("timestamp", User.otherTimestamp
				+ ""));
		String result = http.createGet("cd/msg/pullReq", params);
		Log.d(TAG, " 其他拉去结果  " + result);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				// When the header result is false, nothing is written and the time stored in the
				// database is left as it was.
				if (reg) {
					JSONObject root = json.getJSONObject("result");
					JSONArray lasts = root.getJSONArray("lasts");
					JSONArray msgs = root.getJSONArray("msgs");
					d = root.getLong("timestamp");
					int lsize = lasts.length();
					int msize = msgs.length();

					SQLiteUtil su = new SQLiteUtil(context);
					// Each "lasts" entry carries the latest request of one type plus its unread
					// count. Friend and group applies become conversation summary rows; other
					// types are skipped.
					for (int i = 0; i < lsize; i++) {
						JSONObject jo = lasts.getJSONObject(i);
						JSONObject last = jo.getJSONObject("last");
						long count = jo.getLong("count");
						int type = last.getInt("requesttype");
						TYPE=type;
						switch (type) {
						case ConstantUtil.FRIEND_APPLY_TYPE:
							msgLast(su, last, count);
							break;

						case ConstantUtil.GROUP_APPLY_TYPE:
							groupRequest(su, last, count);// 群邀请的最后一条消息
						default:
							break;
						}
					}
					// Types 4 and 17 to 20 are handled only in this loop, as single events;
					// unknown types are ignored.
					for (int i = 0; i < msize; i++) {
						JSONObject jo = msgs.getJSONObject(i);
						int type = jo.getInt("requesttype");
						switch (type) {
						case ConstantUtil.FRIEND_APPLY_TYPE:
							msgS(su, jo); // 消息通知
							break;
						case ConstantUtil.GROUP_APPLY_TYPE:
							groupList(su, jo);
							break;
						case 4:
							deleteFriends(su, jo);// 删除好友
							break;
						case 17:
							deleteTheme(su, jo);// 删除主题
							break;
						case 18:
							deleteReply(su, jo);// 删除回复
							break;
						case 19:
							updateInfo(su, jo);// 更新用户信息（头像，昵称,个性签名）
							break;
						case 20:
							updateUt(jo);
							break;
						default:
							break;
						}
					}
					// The new time is saved only after both loops finish, so an exception earlier
					// in this block leaves the old stored time in place.
					su.UpadteTime(ConstantUtil.OTHERTIME, d);
					su.closeBd();

				}
			} catch (Exception e) {
				Log.e(TAG, "jsonobjcet", e);
			}
		}
		// On any failure d is 0, so the static time becomes 0 and the next task's constructor
		// reloads the last saved time from the database instead of sending 0.
		User.otherTimestamp = d;
		Intent intent = new Intent();
		// class_type 0 selects the JPULL completion action and any other value the plain pull
		// action, so the action a receiver sees depends on how the task was created.
		if(class_type==0){
			intent.setAction("com.belmenex.intent.ACTION_OTHER_JPULL_COMPLETE");
		}else{
			intent.setAction("com.belmenex.intent.ACTION_OTHER_PULL_COMPLETE");
		}
		intent.putExtra("type", TYPE);
		context.sendBroadcast(intent);
	}

	/**
	 * Builds the conversation summary for a friend request. Both the id and the message type come
	 * from requesttype, the title from getTitleByType, and the text from the "apply" field of the
	 * request content.
	 */
	private void msgLast(SQLiteUtil su, JSONObject last, long count) {
		try {
			MsgBen mb = new MsgBen();
			int type = last.getInt("requesttype");
			mb.p_id = type;
			mb.face = 0;
			mb.mtype = type;
			String title = getTitleByType(mb.mtype);
			mb.name = title;
			// parse returns "" when the content is not JSON or has no "apply" key, and the summary
			// then carries an empty text.
			String content = parse(mb.mtype, last.getString("content"));
			// The text is wrapped in the message JSON form, quoted as a JSON string. For example,
			// apply "hi" gives {"t":["hi"],"type":"t"}.
			mb.content = "{\"t\":[" + JSONObject.quote(content) + "],\"type\":\"t\"}";
			mb.timestamp = last.getLong("timestamp");
			mb.time = last.getString("reqtime");
			mb.ctype = 0;
			mb.istop = 0;
			mb.datetime = 0;
			mb.dir = 0;
			mb.count = count;
			su.updateMsg(mb);
		} catch (Exception e) {
			Log.e(TAG, "消息通知", e);
		}
	}

	private void deleteTheme(SQLiteUtil su, JSONObject jo) {
		try {
			long themeid = jo.getJSONObject("content").getLong("themeid");
			su.deleteThemeById(themeid);
		} catch (Exception e) {
			Log.e(TAG, "主题删除", e);
		}
	}

	private void deleteReply(SQLiteUtil su, JSONObject jo) {
		try {
			long replyid = jo.getJSONObject("content").getLong("replyid");
			su.deleteReplyById(replyid);
		} catch (Exception e) {
			Log.e(TAG, "回复删除", e);
		}

	}

	/**
	 * Stores one friend request as a Friends row: the server timestamp becomes its id, requestid
	 * the peer id, and the "apply" text its content.
	 */
	private void msgS(SQLiteUtil su, JSONObject jo) {
		try {
			Friends fs = new Friends();
			fs.setP_name(jo.getString("name"));
			fs.setIsagrees(jo.getInt("rs"));
			int type = jo.getInt("requesttype");
			fs.setFace(jo.getLong("face"));
			fs.setId(jo.getLong("timestamp"));
			fs.setP_id(jo.getLong("requestid"));
			String content = parse(type, jo.getString("content"));
			fs.setContent(content);
			fs.setType(type);
			su.insertFriends(fs);
		} catch (Exception e) {
			Log.e(TAG, "消息通知", e);
		}
	}

	/**
	 * Builds the same summary row as msgLast, but the text comes from the inviter and group names.
	 * For example, name "Ann" and group "Club" give "Ann邀请你加入 Club" inside the t array.
	 */
	private void groupRequest(SQLiteUtil su, JSONObject last, long count) {
		try {
			MsgBen mb = new MsgBen();
			int type = last.getInt("requesttype");
			mb.p_id = type;
			mb.face = 0;
			mb.mtype = type;
			String title = getTitleByType(mb.mtype);
			mb.name = title;
			JSONObject contentJson = last.getJSONObject("content");
			String nickname = last.getString("name");
			String groupname = contentJson.getString("groupname");
			mb.content = "{\"t\":[" + JSONObject.quote(nickname + "邀请你加入 " + groupname)
					+ "],\"type\":\"t\"}";
			mb.timestamp = last.getLong("timestamp");
			mb.time = last.getString("reqtime");
			mb.ctype = 0;
			mb.istop = 0;
			mb.datetime = 0;
			mb.dir = 0;
			mb.count = count;
			su.updateMsg(mb);
		} catch (Exception e) {
			Log.e(TAG, "群邀请的通知", e);
		}
	}

	/**
	 * Stores one group invitation as a Friends row keyed by the group id, with the group face and
	 * name and the same inviter text as groupRequest.
	 */
	private void groupList(SQLiteUtil su, JSONObject jo) {
		try {
			Friends fs = new Friends();
			fs.setIsagrees(jo.getInt("rs"));
			int type = jo.getInt("requesttype");
			fs.setId(jo.getLong("timestamp"));
			JSONObject contentJson = jo.getJSONObject("content");
			fs.setP_id(contentJson.getLong("groupid"));
			fs.setFace(contentJson.getLong("groupface"));
			String groupname = contentJson.getString("groupname");
			fs.setP_name(groupname);
			String nickname = jo.getString("name");
			fs.setContent(nickname + "邀请你加入 " + groupname);
			fs.setType(type);
			su.insertFriends(fs);
		} catch (Exception e) {
			Log.e(TAG, " 新群邀请列表的通知", e);
		}
	}

	private void deleteFriends(SQLiteUtil su, JSONObject jo) {
		try {
			long id = jo.getJSONObject("content").getLong("userid");
			su.deleteAddressBookById(id);
		} catch (Exception e) {
			Log.e(TAG, " 删除好友通知", e);
		}
	}

	/**
	 * Copies a changed face and nickname into every local table that holds them. The signature
	 * falls back to "" when absent and is written only to the address book.
	 */
	private void updateInfo(SQLiteUtil su, JSONObject jo) {

		try {
			JSONObject contentJson = jo.getJSONObject("content");
			long id = contentJson.getLong("userid");
			long face = contentJson.getLong("face");
			String nickname = contentJson.getString("nickname");
			String signature = "";
			if (contentJson.has("signature")) {
				signature = contentJson.getString("signature");
			}
			su.updateInfo_AB(id, face, nickname, signature);// 通讯录
			su.updateInfo_N(id, face, nickname);
			su.updateInfo_C(id, face, nickname);// C消息列表
			su.updateInfo_FC(id, face, nickname);// FC消息列表
			su.updateInfo_AF(id, face, nickname);// AF关注列表
			su.updateInfo_G(id, face, nickname);// Group 群列表
		} catch (Exception e) {
			Log.e(TAG, " 更新用户信息(头像，昵称,个性签名) ", e);
		}

	}

	/**
	 * Changes the account type in two places: the in-memory user taken from the application and
	 * the database row for "sid".
	 */
	private void updateUt(JSONObject jo) {

		try {
			SQLiteUtil su = new SQLiteUtil(context, 0L);
			JSONObject contentJson = jo.getJSONObject("content");
			long id = contentJson.getLong("sid");
			int usertype = contentJson.getInt("usertype");
			Log.d("xxxxxxxxxxxxxxxxxxxxxxxxxxxxx" + user.getUsertype(), id
					+ "dfdfdsfdsfdsfdsf" + usertype);
			user.setUsertype(usertype);
			su.updateUsertype(id, usertype);

		} catch (Exception e) {
			Log.e(TAG, " 更新用户信息(头像，昵称,个性签名) ", e);
		}

	}

	/**
	 * Returns "" for any type other than a friend or group apply.
	 */
	private String getTitleByType(int type) {
		String title = "";
		switch (type) {
		case ConstantUtil.FRIEND_APPLY_TYPE:
			title = "新朋友";
			break;
		case ConstantUtil.GROUP_APPLY_TYPE:
			title = "群邀请";
			break;
		default:
			break;
		}
		return title;
	}

	/**
	 * Both handled types read the same "apply" field; any other type, a parse error or a missing
	 * key yields "".
	 */
	private String parse(int type, String content) {
		String c = "";
		JSONObject json;
		switch (type) {
		case ConstantUtil.GROUP_APPLY_TYPE:
			try {
				json = new JSONObject(content);
				c = json.getString("apply");
			} catch (Exception e) {
				Log.e("解析", "json", e);
			}
			break;
		case ConstantUtil.FRIEND_APPLY_TYPE:

			try {
				json = new JSONObject(content);
				c = json.getString("apply");
			} catch (Exception e) {
				Log.e("解析", "json", e);
			}
			break;
		default:
			break;
		}
		return c;
	}

}
