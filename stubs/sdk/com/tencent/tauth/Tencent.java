package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the QQ open SDK (com.tencent.tauth.Tencent), which can't be had here: the QQ app
 * and its share service are not there. Every share answers its listener (on the main looper)
 * with onError(UiError -1 "QQ not installed"), so the callers' own failure path runs.
 */
public class Tencent {

	private static final String TAG = "Tencent";
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		notInstalled("shareToQQ", listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		notInstalled("shareToQzone", listener);
	}

	/**
	 * No QQ screen is ever started, so no result belongs to it: returns false and calls nothing.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	private void notInstalled(String call, final IUiListener listener) {
		Log.w(TAG, call + " (appid " + appId + "): QQ is not installed, nothing was shared");
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(-1, "QQ not installed", "The QQ app is not on this device; nothing was shared."));
			}
		});
	}
}
