/*
 * Sends share requests to WeChat through its SDK, and to QQ and Qzone through the Tencent SDK. The
 * constructor sets each static field (the activity, the WeChat API object and the Tencent
 * instance) only while it is still null. So the first ShareUtil built decides them, and the static
 * share methods must run after it. The WeChat methods build the message on a new thread with a
 * 150x150 PNG logo thumbnail. The QQ methods pass a Bundle of title, link, summary and image URL
 * to the SDK along with the caller's listener.
 */
package com.belmenex.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.welrevel.jnwn.liuyihui.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class ShareUtil {
	
	private static IWXAPI api;
	private static final int THUMB_SIZE = 150;
	private static Tencent mTencent;
	private static Activity activity;
	public ShareUtil(Activity ac){
		if(null == activity){
			activity = ac;
		}
		if(null == api){
			api = WXAPIFactory.createWXAPI(ac, SystemUtil.WECHAT_APP_KEY);
		}
		if(mTencent==null){
			mTencent = Tencent.createInstance(SystemUtil.QQ_APP_ID,ac.getApplicationContext());
		}
	}
	
	
	
	 /**
	  * 分享到微信好友
	  * @param params
	  */
	 public static void shareWachat(final Map<String, String> params){
	     // Work runs off the calling thread, and failures there are only logged, so the caller
	     // gets no signal.
	     new Thread(new Runnable() {
	         public void run() {
	             try {
	                 WXWebpageObject webpage = new WXWebpageObject();
	                 webpage.webpageUrl = params.get("weburl");
	                 WXMediaMessage msg = new WXMediaMessage(webpage);
	                 msg.title = params.get("title");
	                 msg.description = params.get("description");
	                 // The logo is scaled to a THUMB_SIZE square and the full bitmap is recycled;
	                 // bmpToByteArray then recycles the thumbnail after writing its bytes.
	                 Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_logo);
	                 Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
	                 bitmap.recycle();
	                 msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图
	                 SendMessageToWX.Req req = new SendMessageToWX.Req();
	                 // The time suffix gives each request its own transaction string, one per
	                 // millisecond.
	                 req.transaction = "webpage" + System.currentTimeMillis();
	                 req.message = msg;
	                 // WXSceneSession sends to a chat. shareWechatMoments differs by using
	                 // WXSceneTimeline and by using the description as the title.
	                 req.scene = SendMessageToWX.Req.WXSceneSession;
	                 api.sendReq(req);
	             } catch (Exception e) {
	                 Log.e("shareWechatMoments", "微信好友分享异常", e);
	             }
	         }
	     }).start();
	 }
	
	 /**
	  * 分享到微信朋友圈
	  * @param params
	  */
	 public static void shareWechatMoments(final Map<String, String> params){
	     new Thread(new Runnable() {
	         public void run() {
	             try {
	                 WXWebpageObject webpage = new WXWebpageObject();
	                 webpage.webpageUrl = params.get("weburl");
	                 WXMediaMessage msg = new WXMediaMessage(webpage);
	                 msg.title = params.get("description");
	                 msg.description = params.get("description");
	                 Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_logo);
	                 Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
	                 bitmap.recycle();
	                 msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图
	                 SendMessageToWX.Req req = new SendMessageToWX.Req();
	                 req.transaction = "webpage" + System.currentTimeMillis();
	                 req.message = msg;
	                 req.scene = SendMessageToWX.Req.WXSceneTimeline;
	                 api.sendReq(req);
	             } catch (Exception e) {
	                 Log.e("shareWechatMoments", "微信朋友圈分享异常", e);
	             }
	         }
	     }).start();
	 }
	
	
	/**
	 * Tencent 分享QQ好友
	 * @param param
	 * @param BaseUiListener
	 */
	public static void shareQQ(Map<String, String> param,IUiListener BaseUiListener){
		// The bundle keys and the app name from resources are handed to shareToQQ as they are, and
		// results go to the caller's listener.
		Bundle params = new Bundle();  
		params.putInt("req_type", 1);  
		params.putString("title",param.get("title"));  
		params.putString("targetUrl",param.get("weburl"));  
		params.putString("summary",  param.get("description"));  
		params.putString("imageUrl",  SystemUtil.getlogo());  
		params.putString("appName",  activity.getResources().getString(R.string.app_name));  
		mTencent.shareToQQ(activity, params,BaseUiListener); 
	}
	
	
	/**
	 * Tencent 分享QQ空间
	 * @param param
	 * @param imgs
	 * @param BaseUiListener
	 */
	public static void shareQzone(Map<String, String> param,ArrayList<String> imgs, IUiListener BaseUiListener){
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", param.get("title"));
		params.putString("summary", param.get("description"));
		params.putString("targetUrl", param.get("weburl"));
		// An empty list gets the logo URL appended, so the caller's own list is changed; a
		// non-empty list is sent as it is.
		if(imgs.size()==0){
			imgs.add(SystemUtil.getlogo());
		}
		params.putStringArrayList("imageUrl", imgs);
		mTencent.shareToQzone(activity, params, BaseUiListener);
	}
	
	
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. Recycling comes after compress has
		// already written the bytes to the stream.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


}
