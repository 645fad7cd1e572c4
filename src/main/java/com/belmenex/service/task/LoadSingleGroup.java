/*
 * Loads one group by id on a background thread and broadcasts it with a manager string, a general
 * member string and their two counts. When type is 1 the data comes from the local Sqlite2 store,
 * and groupsUser2String builds the strings from member lists. Any other type reads
 * cd/group/getSingle, where the strings and counts arrive ready-made. A null group, from a null or
 * rejected server response, leads to the failure broadcast with no extras; any Throwable does the
 * same.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.addressbook.entity.Groups;
import com.belmenex.addressbook.entity.GroupsUser;
import com.belmenex.db.Sqlite2;
import com.belmenex.http.HttpUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class LoadSingleGroup extends Thread {
	private static final String tag = "child-LSGT";
	private Context context;
	private long id;
	private int type; //1是从本地加载，其他从服务器加载
	
	
	public LoadSingleGroup(Context context, long id,int type) {
		super();
		this.context = context;
		this.id = id;
		this.type = type;
	}

	/**
	 * The group goes into the intent as an object extra, so Groups must be Serializable or
	 * Parcelable for putExtra to accept it.
	 */
	private void sendBroadcast(Groups g,String mgr,String gus,int mgrc,int genc){
		if (g != null) {
			Intent intent = new Intent("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_COMPLETE");
			intent.putExtra("groups", g);
			intent.putExtra("mgr", mgr);
			intent.putExtra("gus", gus);
			intent.putExtra("mgrc", mgrc);
			intent.putExtra("genc", genc);
			context.sendBroadcast(intent);
		}else {
			Intent intent = new Intent("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_FAILURE");
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sorts the list in place by ascending rank (ordinary 1, manager 3, owner 5), so the owner
	 * comes last, then joins each member as userid-face-flag separated by commas. For example,
	 * member 7 (flag Y, face 2) and owner 9 (face 4) give "7-2-Y,9-4-OW". Returns an empty string
	 * for a null or empty list. Both the caller's list order and the members' flags are changed.
	 */
	public static String groupsUser2String(List<GroupsUser> gus, final Groups g) {
		if (gus == null || gus.size() <= 0)
			return "";
		/**
		 *  排序（1普通，3管理员，5群主）
		 */
		Collections.sort(gus, new Comparator<GroupsUser>() {
			public int compare(GroupsUser o1, GroupsUser o2) {
				int l = translate(o1);
				int r = translate(o2);
				return l > r ? 1 : (l == r ? 0 : -1);
			}

			// Besides ranking, this sets the owner's flag to OW as a side effect.
			public int translate(GroupsUser gu) {
				if (gu.getUserid() == g.getOwner()) {
					gu.setIsManager("OW");
					return 5;
				}else if ("Y".equals(gu.getIsManager())) {
					return 3;
				}else{
					return 1;
				}
			}

		});

		StringBuilder s = new StringBuilder();
		for (GroupsUser gu : gus) {
			// The OW marking is repeated here because the sort may never call the comparator when
			// the list has a single member.
			if (gu.getUserid() == g.getOwner()) {
				gu.setIsManager("OW");
			}
			s.append(gu.getUserid()).append("-").append(gu.getFace())
					.append("-").append(gu.getIsManager()).append(",");
		}
		// The list is non-empty at this point, so there is always a trailing comma to remove.
		s.deleteCharAt(s.length() - 1);
		return s.toString();
	}
	
	@Override
	public void run() {
		Sqlite2 sqlite = null;
		Groups g = null;
		String mgr = null;
		String gen = null;
		int mgrc = 0;
		int genc = 0;
		try {
			
			// Every type other than 1, including 0, reads from the server.
			if (type != 1) {
				Log.d(tag, "加载服务器数据");
				HttpUtil http = new HttpUtil();
				String rsStr = http.createGet("cd/group/getSingle?id=" + id, null);
				if (rsStr != null) {
					JSONObject rs = new JSONObject(rsStr);
					JSONObject header = rs.getJSONObject("header");
					if (header.getBoolean("result")) {
						JSONObject result = rs.getJSONObject("result");
						JSONObject _g = result.getJSONObject("group");
						g = new Groups();
						g.setId(_g.getLong("id"));
						g.setFace(_g.getLong("face"));
						g.setCreateuser(_g.getLong("createuser"));
						g.setName(_g.getString("name"));
						g.setOwner(_g.getLong("owner"));
						g.setGid(_g.getString("gid"));
						g.setPro(_g.getString("profile"));
						g.setCreatetime(_g.getString("createtime"));
						mgr = result.getString("mgr");
						gen = result.getString("gen");
						mgrc = result.getInt("mgrc");
						genc = result.getInt("genc");
					}else{
						Log.d(tag, "查询失败+"+header.getString("reason"));
					}
				}
			}else{
				Log.d(tag, "加载本地数据");
				long t = System.nanoTime();
				sqlite = new Sqlite2(context,false);
				// The group is dereferenced on the next line, so a null from the local lookup
				// throws and ends in the failure broadcast through the catch.
				g = sqlite.getGroups(id);
				Log.d(tag, g.getOwner()+"++"+g.getCreateuser());
				List<GroupsUser> gus = sqlite.getGroupsUser_mgr(g, true);
				mgr = groupsUser2String(gus, g);
				mgrc = sqlite.getGroupsUser_count(g, true);
				List<GroupsUser> gus2 = sqlite.getGroupsUser_mgr(g, false);
				gen = groupsUser2String(gus2, g);
				genc = sqlite.getGroupsUser_count(g, false);
				Log.d(tag, "查询本地完毕"+(System.nanoTime()-t));
				Log.d(tag, "mgrc="+mgrc+";genc="+genc);
			}
			sendBroadcast(g,mgr,gen,mgrc,genc);
		} catch (Throwable e) {
			Log.e(tag, "加载单个群组异常", e);
			sendBroadcast(null, null, null, 0, 0);
		}finally{
			if (sqlite!=null) sqlite.close();
		}
	}
}
