/*
 * Fetches one page of the show feed, filtered by area and list choice, on a background thread. run
 * posts index, length, area and type, then builds each entry with getShow for type 0 and getShow_a
 * otherwise. The beans are collected in a static list, and run always broadcasts with the caller's
 * type; getResult then takes and clears the list.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.ShowBean;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowTask extends Thread {

	private Context context;
	private String TAG = "ShowTask";
	private int size;
	private String areaName;
	private int type;
	/**
	 * Shared across instances, so a newer task replaces any list that has not yet been collected.
	 */
	private static List<ShowBean> sblist;
	private String choose;
	private final int LEN = 15;

	public ShowTask(Context context, int type, int size, String areaName,
			String choose) {
		this.context = context;
		this.type = type;
		this.size = size;
		// The literal "全国" is sent as an empty area; any other name is sent as given.
		this.areaName = areaName.equals("全国") ? "" : areaName;
		this.choose = choose;
	}

	public static List<ShowBean> getResult() {
		List<ShowBean> data = sblist;
		sblist = null;
		return data;
	}

	@Override
	public void run() {
		sblist = new ArrayList<ShowBean>();
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		 Log.d(TAG, LEN+" 分页起始值:" + size + " 区域 " + areaName + " 榜单 " + choose);
		params.add(new BasicNameValuePair("index", size + ""));
		params.add(new BasicNameValuePair("len", LEN + ""));
		params.add(new BasicNameValuePair("area", areaName));
		params.add(new BasicNameValuePair("type", choose));
		String result = http.createPost("cd/album/getAll", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				boolean reg = json.getJSONObject("header").getBoolean("result");
				 Log.d(TAG, result+"");
				if (reg) {
					JSONArray slist = json.getJSONArray("result");
					int length = slist.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = slist.getJSONObject(i);
						ShowBean sb;
						int type = item.getInt("type");
						// setSt later records which of the two builders produced the bean.
						if (type == 0) {
							sb = getShow(item);
						} else {
							sb = getShow_a(item);
						}
						sb.setSt(type);
						sblist.add(sb);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "解析json异常", e);
			}
		}
		Intent intent = new Intent("com.belmenex.intent.ACTION_SHOW_PULL_COMPLETE");
		intent.putExtra("type", this.type);
		context.sendBroadcast(intent);
	}

	/**
	 * 单个
	 */
	private ShowBean getShow(JSONObject json) {
		// File ids from "albums" are joined with commas, and the type is that of the last file. If
		// a field is missing, the bean keeps whatever was set before the exception and is still
		// returned.
		ShowBean sb = new ShowBean();
		try {
			sb.setThemeid(json.getLong("id"));
			sb.setId(json.getLong("suserid"));
			sb.setCount(json.getLong("pnum"));
			JSONArray albums = json.getJSONArray("albums");
			int len = albums.length();
			String fileid = "";
			for (int i = 0; i < len; i++) {
				JSONObject album = albums.getJSONObject(i);
				String ftype = album.getString("filetype");
				fileid += album.getString("fileid") + ",";
				int ctype = isFileType(ftype);
				sb.setType(ctype);
			}
			if (fileid.length() > 0) {
				fileid = fileid.substring(0, fileid.length() - 1);
			}
			sb.setPath(fileid);
			sb.setContent(json.getString("name"));
			sb.setFace(json.getLong("face"));
			sb.setName(json.getString("nickname"));
			sb.setIsLike(json.getInt("p"));
		} catch (Exception e) {
			Log.e(TAG, "解析json对象错误", e);
		}
		return sb;
	}

	/**
	 * Used for non-zero entry types. The files arrive as one comma string, duplicate ids are
	 * removed, and the type is fixed at 2.
	 */
	private ShowBean getShow_a(JSONObject json) {
		ShowBean sb = new ShowBean();
		try {
			sb.setThemeid(json.getLong("id"));
			sb.setId(json.getLong("suserid"));
			sb.setCount(json.getLong("pnum"));
			sb.setPath(getPath(json.getString("files")));
			sb.setType(2);
			sb.setContent(json.getString("name"));
			sb.setFace(json.getLong("face"));
			sb.setName(json.getString("nickname"));
			sb.setIsLike(json.getInt("p"));
		} catch (Exception e) {
			Log.e(TAG, "解析json对象错误", e);
		}
		return sb;
	}

	/**
	 * Duplicates collapse into the HashMap keys, but the result follows hash order, not input
	 * order; "x,y,x" gives x and y once each, in either order. An empty input splits to one empty
	 * id, so "," is built and trimmed back to "".
	 */
	private String getPath(String files) {
		String f = "";
		String[] fs = files.split(",");
		int len = fs.length;
		// removes duplicate file ids
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < len; i++) {
			map.put(fs[i], fs[i]);
		}
		for (String key : map.keySet()) {
			f += key + ",";
		}
		if (f.length() > 0) {
			f = f.substring(0, f.length() - 1);
		}
		return f;
	}

	/**
	 * Returns 2 only for exactly jpeg, jpg, gif, bmp or png, with matching case, and 4 otherwise.
	 */
	private int isFileType(String ftype) {
		String reg = "^jpeg|jpg|gif|bmp|png$";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(ftype);
		return matcher.matches() == true ? 2 : 4;
	}

}
