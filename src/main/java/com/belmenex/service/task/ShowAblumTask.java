/*
 * Fetches one page of album groups on a background thread and hands it over through a static list.
 * run replaces the list, asks for up to LEN groups starting at index size, turns each group into a
 * ShowBean and broadcasts with the caller's type. getData then takes the list and clears it, so it
 * is meant to be read once after the broadcast.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.bean.ShowBean;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowAblumTask extends Thread {
	private Context context;
	private String TAG = "ShowAblumTask";
	/**
	 * Shared by every instance, so a second task started before getData is called replaces the
	 * first task's list.
	 */
	private static List<ShowBean> data;
	private int size;
	private final int LEN = 10;
	private int type;

	public ShowAblumTask(Context context, int type, int size) {
		this.context = context;
		this.type = type;
		this.size = size;
	}

	/**
	 * Returns null when called a second time or before any run.
	 */
	public static List<ShowBean> getData() {
		List<ShowBean> m = data;
		data = null;
		return m;
	}

	@Override
	public void run() {
		data = new ArrayList<ShowBean>();
		HttpUtil http = new HttpUtil();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("index", size + ""));
		params.add(new BasicNameValuePair("len", LEN + ""));
		String result = http.createGet("cd/album/get", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				Log.d(TAG, "-----------------" + result);
				if (reg) {
					JSONObject resultJson = json.getJSONObject("result");
					if (resultJson != null) {
						JSONArray salist = resultJson.getJSONArray("ags");
						int size = salist.length();
						for (int i = 0; i < size; i++) {
							ShowBean sa = new ShowBean();
							JSONObject jsa = salist.getJSONObject(i);
							JSONArray albums = jsa.getJSONArray("albums");
							String content = jsa.getString("name");
							sa.setContent(content);
							sa.setTime(jsa.getString("createtime"));
							sa.setId(jsa.getLong("id"));
							sa.setCount(jsa.getLong("pnum"));
							int ctype = 0;
							String path = "";
							// File ids are joined with commas, e.g. "a" and "b" give "a,b". The
							// type is that of the last file, or 0 for a group with no files.
							int len = albums.length();
							for (int j = 0; j < len; j++) {
								JSONObject album = albums.getJSONObject(j);
								String ftype = album.getString("ftype");
								ctype = isFileType(ftype);
								String fileid = album.getString("fileid");
								path += fileid + ",";
							}
							if (path.length() > 0) {
								path = path.substring(0, path.length() - 1);
							}
							sa.setPath(path);
							sa.setType(ctype);
							data.add(sa);
						}
					}
				}
			} catch (Exception e) {
				// On a parse error the entries added so far stay in the list, and the broadcast is
				// still sent.
				Log.e(TAG, "解析json异常", e);
			}
		}
		Intent intent = new Intent(
				"com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE");
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns 2 only when ftype is exactly jpeg, jpg, gif, bmp or png, with matching case, and 4
	 * for anything else.
	 */
	private int isFileType(String ftype) {
		String reg = "^jpeg|jpg|gif|bmp|png$";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(ftype);
		return matcher.matches() == true ? 2 : 4;
	}

}
