/*
 * Uploads a new theme's text together with the files at the given local paths in a single post to
 * cd/cof/addTheme. The response handler decodes the reply as UTF-8, reads header.result and only
 * logs it. Nothing is returned or broadcast to the caller.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.util.Log;

import com.belmenex.http.HttpUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddThemeTask extends Thread {

	private String TAG = "AddThemeTask";

	private String content;

	private List<String> ablumlist;

	private Context context;

	public interface onThemeFinishListener {
	}

	public AddThemeTask(Context c, List<String> list, String content) {
		this.context = c;
		this.content = content;
		this.ablumlist = list;
	}

	public void run() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		// The path list must not be null. An empty list sends a zero-length file array. Each path
		// is wrapped in a File without checking that it exists.
		int size = ablumlist.size();
		File[] f_params = new File[size];
		for (int i = 0; i < size; i++) {
			f_params[i] = new File(ablumlist.get(i));
		}
		HttpUtil httputil = new HttpUtil();
		httputil.ayanPost("cd/cof/addTheme", params, f_params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							String result = new String(arg2, "UTF-8");
							// Stays false when the body is not valid JSON or lacks header.result,
							// so the log then reports failure.
							boolean reg = false;
							Log.d(TAG, "上传结果：" + result);
							if (result != null) {
								JSONObject json;
								try {
									json = new JSONObject(result);
									JSONObject header = json
											.getJSONObject("header");
									reg = header.getBoolean("result");
								} catch (JSONException e) {
									Log.e(TAG, "json解析异常", e);
								}
							}
							Log.d(TAG, "上传是否成功：" + reg);
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "HTTP异常", e);
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {

					}
				});

	}

}
