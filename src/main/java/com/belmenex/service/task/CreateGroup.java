/*
 * Creates a group on the server and records it locally on a background thread. run() posts the
 * name and profile text as form fields together with the image file. On a successful header it
 * builds a Groups bean from the returned group and a GroupsUser for the current user, saves both
 * through Sqlite2 and moves the uploaded image into the image directory. sendBroadcast turns the
 * outcome into intents, and success and each handled failure end in a call to it.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.addressbook.entity.Groups;
import com.belmenex.addressbook.entity.GroupsUser;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.Sqlite2;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能说明：创建群组任务
 */
public class CreateGroup extends Thread {
	private static final String tag = "child-CGT";
	
	private Context context;
	
	private String gname;
	private String pro;
	private String imgPath;
	
	public CreateGroup(Context context, String gname, String pro,
					String imgPath){
		this.context = context;
		this.gname = gname;
		this.pro = pro;
		this.imgPath = imgPath;
	}
	
	/**
	 * Success fires two intents, add-complete and then update-complete; failure fires only
	 * add-failure, so listeners on the update action hear nothing when creation fails.
	 */
	private void sendBroadcast(boolean isOk){
		if(isOk){
			Intent intent = new Intent("com.belmenex.intent.ACTION_GROUPS_ADD_COMPLETE");
			context.sendBroadcast(intent);
			intent = new Intent("com.belmenex.intent.ACTION_GROUPS_UPDATE_COMPLETE");
			context.sendBroadcast(intent);
		}else{
			Intent intent = new Intent("com.belmenex.intent.ACTION_GROUPS_ADD_FAILURE");
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void run() {
		HttpUtil http = new HttpUtil();
		// A TreeMap keeps the form fields ordered by key, gname before pro.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("gname", gname);
		params.put("pro", pro);
		File file = new File(imgPath);
		File[] files = new File[]{file};
		String rsStr = http.createPost("cd/group/create", params, files);
		if(rsStr==null){
			sendBroadcast(false);
			return ;
		}
		try{
			JSONObject rs = new JSONObject(rsStr);
			JSONObject header = rs.getJSONObject("header");
			boolean bool = header.getBoolean("result");
			if(bool){
				JSONObject result = rs.getJSONObject("result");
				JSONObject _g = result.getJSONObject("group");
				Groups g = new Groups();
				g.setId(_g.getLong("id"));
				g.setName(_g.getString("name"));
				g.setGid(_g.getString("gid"));
				g.setFace(_g.getLong("face"));
				g.setPro(_g.getString("profile"));
				g.setOwner(_g.getInt("owner"));
				g.setCreateuser(_g.getInt("createuser"));
				g.setCreatetime(_g.getString("createtime"));
				
				//群成员信息
				GroupsUser gu = new GroupsUser();
				JpushApplication appc = (JpushApplication) context.getApplicationContext();
				User user = appc.getUser_2();
				gu.setFace(user.getFace());
				gu.setGroupsid(g.getId());
				// The creator is stored as a plain member with isManager set to N and an empty
				// remark; face, nickname and id come from the logged-in user held by the
				// application.
				gu.setIsManager("N");
				gu.setNickname(user.getNickname());
				gu.setRemark("");
				gu.setUserid(user.getId());
				
				//保存到数据库
				Sqlite2 sqlite = new Sqlite2(context, true);
				sqlite.addGroups(g);
				sqlite.addGroupsUser(gu);
				// After the database is closed, the local image is renamed into the image
				// directory under the server-assigned face id, so face 42 becomes the file named
				// 42 there; the boolean from renameTo does not affect the success broadcast that
				// follows.
				sqlite.close();
				
				//完成改名
				file.renameTo(new File(FileUtils.getImageDir(), Long
						.toString(g.getFace())));
				sendBroadcast(true);
			}else{
				sendBroadcast(false);
				Log.d(tag, header.getString("reason"));
			}
		}catch(JSONException e){
			// A malformed response and any other throwable are handled alike apart from the log
			// message: both report failure.
			Log.e(tag, "创建群组返回格式异常", e);
			sendBroadcast(false);
		}catch(Throwable tr){
			Log.e(tag, "创建群组异常", tr);
			sendBroadcast(false);
		}
	}

}
