/*
 * Makes sure a video file is present under the shared download folder, fetching it over HTTP when
 * missing, and reports the file through a listener. When the file is there, isExists() reports
 * state 2 at once, on the calling thread. Otherwise down() fetches the file on a new thread and
 * reports state 1 from that thread. A failed download reports nothing.
 */
package com.belmenex.speech;

import android.os.Environment;
import android.util.Log;

import com.belmenex.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoUtil {

	/**
	 * 创建监听接口
	 */
	public interface onLoadingListener {
		/**
		 * 加载完成，state为1时下载成功，为2时本地已有
		 * 
		 * @param file
		 * @param state
		 */
		public void onLoadFinish(File file, int state);
	}

	private static final String TAG = "Video";

	// 媒体资源判断
	public static void isExists(String fileid,
			onLoadingListener onloadingListener) {

		// This is the same path VideoPalyer builds, so a file downloaded through either class is
		// found by both.
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File path = new File(sdcard + SystemUtil.DOWNLOAD + "video/" + fileid
				+ ".mp4");
		// 本地没有该文件时联网下载
		if (path != null && !path.exists()) {
			down(fileid, onloadingListener);
		} else {
			if (onloadingListener != null) {
				// Runs synchronously, before isExists() returns.
				onloadingListener.onLoadFinish(path, 2);
			}
		}
	}

	// 下载
	private static void down(final String fileid,
			final onLoadingListener onloadingListener) {

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		final File dir = new File(sdcard + SystemUtil.DOWNLOAD + "video/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				String url = SystemUtil.getVideoPlay(fileid);
				HttpGet httpGet = new HttpGet(url);
				File part = null;
				try {
					HttpResponse hResponse = httpClient.execute(httpGet);
					// 只保存成功的响应, 错误页不当作视频
					if (hResponse.getStatusLine().getStatusCode() != 200) {
						// Error pages are rejected before any file is made, so the handler below
						// has no partial file to delete.
						throw new IOException("HTTP " + hResponse.getStatusLine().getStatusCode());
					}
					HttpEntity httpEntity = hResponse.getEntity();
					InputStream in = httpEntity.getContent();
					FileOutputStream fos = null;
					// Same path that isExists checks, so a later call finds the file and reports
					// state 2. It is written under a name of its own and renamed once whole, so a
					// call during the download, or after a broken one, does not find it.
					File path = new File(dir, fileid + ".mp4");
					part = File.createTempFile(fileid + ".mp4", ".part", dir);
					if (in != null) {
						fos = new FileOutputStream(part);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					}
					fos.flush();
					if (fos != null) {
						fos.close();
					}
					part.renameTo(path);
					if (onloadingListener != null) {
						// Called only after the rename, so the file passed is complete; the
						// listener runs on this download thread.
						onloadingListener.onLoadFinish(path, 1);
					}
				} catch (ClientProtocolException e) {
					// The listener is not called on failure, so callers waiting for onLoadFinish
					// get nothing.
					Log.e(TAG, "视频下载", e);
				} catch (IOException e) {
					Log.e(TAG, "视频下载IO错误", e);
					if (part != null) {
						part.delete();
					}
				}

			}
		}.start();
	}
}
