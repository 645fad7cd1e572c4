/*
 * Runs on its own thread to fetch every group and group member from the server path cd/group/get.
 * It turns the two JSON arrays into Groups and GroupsUser lists and passes both to
 * Sqlite2.updateGroups in a single call. The outcome is reported only by broadcast: a completion
 * intent after the database write, or a failure intent when the response is null, the header
 * result is false, or any Throwable is thrown while parsing or saving.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.addressbook.entity.Groups;
import com.belmenex.addressbook.entity.GroupsUser;
import com.belmenex.db.Sqlite2;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsUpdate extends Thread {
	private final static String tag = "children-updateGroup";
	private Context context;
	
	public GroupsUpdate(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Sends one of two actions with no extras, so receivers learn only whether the update
	 * succeeded.
	 */
	private void sendBoradcast(boolean isOK){
		if (isOK) {
			Intent intent = new Intent("com.belmenex.intent.ACTION_GROUPS_UPDATE_COMPLETE");
			context.sendBroadcast(intent);
		}else {
			Intent intent = new Intent("com.belmenex.intent.ACTION_GROUPS_UPDATE_FAILURE");
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void run() {
		// Declared outside the try so the finally block can close it; it is still null when run
		// returns before the database step.
		Sqlite2 db = null;
		try {
			Log.d(tag, "更新群组信息");
			HttpUtil http = new HttpUtil();
			String rsStr = http.createGet("cd/group/get", null);
			if (rsStr == null) {
				sendBoradcast(false);
				Log.d(tag, "群组更新获取信息失败");
				return;
			}
			JSONObject rs = new JSONObject(rsStr);
			JSONObject header = rs.getJSONObject("header");
			if (!header.getBoolean("result")) {
				sendBoradcast(false);
				Log.d(tag, "群组更新结果错误："+header.getString("reason"));
				return;
			}
			JSONObject result = rs.getJSONObject("result");
			JSONArray _gs = result.getJSONArray("group");
			JSONArray _gus = result.getJSONArray("groupUser");
			List<Groups> gs = new ArrayList<Groups>();
			for (int i = 0; i < _gs.length(); i++) {
				JSONObject _g = _gs.getJSONObject(i);
				Groups g = new Groups();
				g.setId(_g.getLong("id"));
				g.setName(_g.getString("name"));
				g.setFace(_g.getLong("face"));
				g.setGid(_g.getString("gid"));
				g.setPro(_g.getString("profile"));
				g.setCreatetime(_g.getString("createtime"));
				g.setCreateuser(_g.getInt("createuser"));
				g.setOwner(_g.getInt("owner"));
				gs.add(g);
			}
			List<GroupsUser> gus = new ArrayList<GroupsUser>();
			for (int i = 0; i < _gus.length(); i++) {
				JSONObject _gu = _gus.getJSONObject(i);
				GroupsUser gu = new GroupsUser();
				gu.setGroupsid(_gu.getLong("groupsid"));
				gu.setNickname(_gu.getString("nickname"));
				gu.setUserid(_gu.getLong("suserid"));
				gu.setRemark(_gu.getString("remark"));
				gu.setIsManager(_gu.getString("ismanager"));
				gu.setFace(_gu.getLong("face"));
				gus.add(gu);
			}
			// The database is opened only after both arrays have parsed, so a missing JSON key
			// ends the run before anything is written.
			db = new Sqlite2(context, true);
			db.updateGroups(gs, gus);
			sendBoradcast(true);
		} catch (Throwable e) {
			sendBoradcast(false);
			Log.e("child-GroupsUpdate", "更新数据错误", e);
		}finally{
			if (db!=null) db.close();
		}
	}
	
	
}
