/*
 * Pulls messages newer than a stored timestamp from cd/msg/pull. Each message is written through
 * SQLiteUtil.updateChatMsg and each conversation summary in "lasts" through updateMsg, after which
 * the server's new timestamp is saved. That timestamp lives in the static User.MsgTimestamp: the
 * constructor seeds it from Sqlite3 when it is zero, and run overwrites it at the end. Runs are
 * serialized on one static lock, so overlapping tasks cannot read and advance the timestamp at the
 * same time. A broadcast follows every run, successful or not, with its action chosen by
 * class_type.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.addressbook.entity.Groups;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.MsgBen;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.db.Sqlite2;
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
 * 更新消息数据或者加载新消息
 */
public class MessageTask extends Thread {

	private String TAG = "MessageTask";
	private Context context;
	private User user;
	/**
	 * Used only as the monitor that run synchronizes on; being static, it is shared by every
	 * instance.
	 */
	private static String SYNCH = "qwertyuiopahdgfhjfkglzbnmm";
	private int class_type;
	private JsonUtil jutil;
	public MessageTask(Context context, int class_type) {
		super();
		this.context = context;
		JpushApplication app = (JpushApplication) context
				.getApplicationContext();
		user = app.getUser_2();
		jutil = new JsonUtil();
		this.class_type = class_type;
		// Zero means the timestamp is not loaded yet; once it holds a nonzero value, later tasks
		// skip the Sqlite3 read.
		if (User.MsgTimestamp == 0) {
			Sqlite3 sql3 = new Sqlite3(context);
			User.MsgTimestamp = sql3.getTime(ConstantUtil.MSGTIME);
			sql3.closeDB();
		}
	}

	@Override
	public void run() {
		synchronized (SYNCH) {
			HttpUtil http = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("timestamp", ""
					+ User.MsgTimestamp));
			String result = http.createGet("cd/msg/pull", params);

			Log.d(TAG, " 结果  " + result);
			// Stays 0 when the request returns null, the header result is false, or parsing throws
			// before the timestamp is read. The end of run then stores this value in
			// User.MsgTimestamp, so the next pull sends timestamp 0.
			long d = 0;
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject header = json.getJSONObject("header");
					if (header.getBoolean("result")) {
						JSONObject root = json.getJSONObject("result");
						JSONArray mlist = root.getJSONArray("msgs");
						JSONArray llist = root.getJSONArray("lasts");
						d = root.getLong("timestamp");

						int msize = mlist.length();
						int lsize = llist.length();

						SQLiteUtil su = new SQLiteUtil(context);
						Sqlite2 sql = new Sqlite2(context, false);

						for (int i = 0; i < msize; i++) {
							JSONObject jo = mlist.getJSONObject(i);

							MsgBen mb = new MsgBen();
							mb.s_id = user.getId();
							mb.p_id = jo.getLong("psuserid");
							mb.content = jo.getString("content");
							mb.timestamp = jo.getLong("timestamp");
							mb.time = jo.getString("sendtime");
							mb.mtype = getType(jo.getString("type"));
							mb.ctype = jutil.parse(jo.getString("content"));
							// dir "G" maps to 1 and anything else to 0; for dir 1 the face is the
							// current user's own, otherwise the peer's pface.
							mb.dir = jo.getString("dir").equals("G") ? 1 : 0;
							mb.status = 0;
							mb.belongid = jo.getLong("groupid");
							mb.name = jo.getString("pnickname");

							if (mb.dir == 1)
								mb.face = user.getFace();
							else
								mb.face = jo.getLong("pface");
							su.updateChatMsg(mb);
						}

						for (int i = 0; i < lsize; i++) {
							JSONObject jo = llist.getJSONObject(i);
							JSONObject last = jo.getJSONObject("last");
							MsgBen mb = new MsgBen();
							int type = getType(last.getString("type"));

							String content = last.getString("content");
							int ctype = jutil.parse(content);
							// Group summaries (type 1) use the group id as both peer and owner id.
							// Name and face are copied from the local group table only when no
							// message row for that group exists yet; otherwise they stay unset in
							// this bean.
							if (type == 1) {
								long g = last.getLong("groupid");
								mb.p_id = g;
								mb.belongid = g;
								boolean isExist = su.isMsgExist(g);
								if (!isExist) {
									Groups groups = sql.getGroups(g);
									if (groups != null) {
										mb.name = groups.getName();
										mb.face = groups.getFace();
									}
								}
							} else {
								mb.p_id = last.getLong("psuserid");
								mb.name = last.getString("pnickname");
								mb.face = last.getLong("pface");
							}
							mb.content = content;
							mb.timestamp = last.getLong("timestamp");
							mb.time = last.getString("sendtime");
							mb.mtype = type;
							mb.ctype = ctype;
							mb.istop = 0;
							mb.datetime = 0;
							mb.dir = last.getString("dir").equals("G") ? 1 : 0;
							// The unread count is taken from the server only for dir 0; summaries
							// with dir G get 0.
							mb.count = (mb.dir == 0) ? jo.getInt("count") : 0;
							su.updateMsg(mb);
						}

						// The time is persisted only after every message and summary has been
						// written, so an exception in either loop skips this and the stored time
						// keeps its old value.
						su.UpadteTime(ConstantUtil.MSGTIME, d);
						su.closeBd();
						sql.close();
					}
				} catch (Exception e) {
					Log.e("消息列表获取", "jsonobjcet", e);
				}
			}

			Intent intent = new Intent();
			// class_type 1 selects the pull-complete action; 0 and every other value give the
			// new-message action.
			if (class_type == 0) {
				intent.setAction("com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE");
			} else if (class_type == 1) {
				intent.setAction("com.belmenex.intent.ACTION_MESSAGE_PULL_COMPLETE");
			} else {
				intent.setAction("com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE");
			}
			intent.putExtra("time", d);
			User.MsgTimestamp = d;
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 获取消息的类型
	 */
	private int getType(String type) {
		// Maps chats to 0, group to 1 and sysmg to 4; any other string leaves -1.
		int i = -1;
		if (type.equals("chats"))
			i = 0;

		if (type.equals("group"))
			i = 1;

		if (type.equals("sysmg"))
			i = 4;
		return i;
	}
}
