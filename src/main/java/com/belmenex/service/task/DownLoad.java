/*
 * Fetches one file by id from the server into the image directory, names the local file after the
 * id, and announces completion with the caller's request id so the receiver can match it to its
 * request.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.http.HttpUtil;
import com.belmenex.util.FileUtils;

import java.io.File;

/**
 * 
 * 功能说明：下载文件
 */
public class DownLoad extends Thread {
	private static final String tag = "child-Download";
	
	private Context context;
	
	private long fid;
	private int requestId;
	
	public DownLoad(Context context, long fid, int requestId){
		this.context = context;
		this.fid = fid;
		this.requestId = requestId;
	}
	
	/**
	 * Only success is broadcast; when the download result is anything but ok, or an exception is
	 * logged, no intent goes out at all.
	 */
	private void sendBroadcast(boolean isOK){
		if(isOK){
			Intent intent = new Intent("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE");
			intent.putExtra("requestID", requestId);
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void run() {
		try{
			HttpUtil http = new HttpUtil();
			String rs = http.down("cd/r/"+fid, new File(FileUtils.getImageDir(), Long.toString(fid)));
			Log.d(tag, fid+"=="+rs);
			if("ok".equals(rs)){
				sendBroadcast(true);
			}
		}catch(Throwable tr){
			Log.e(tag, "下载异常", tr);
		}
	}
}
