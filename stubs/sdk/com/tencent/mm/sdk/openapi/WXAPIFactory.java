package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory, which can't be had here: the WeChat app is not
 * there. Its IWXAPI reports that honestly: sendReq sends nothing and returns false.
 */
public class WXAPIFactory {

	private static final String TAG = "WXAPI";

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Log.w(TAG, "sendReq (appid " + appId + "): WeChat is not installed, nothing was sent");
				return false;
			}
		};
	}
}
