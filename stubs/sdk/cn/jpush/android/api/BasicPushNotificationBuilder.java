package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush SDK's BasicPushNotificationBuilder, which can't be had here (no push service).
 * It only holds the style of a notification; JPushInterface.addLocalNotification reads it for the
 * notifications whose builder id it was registered under.
 */
public class BasicPushNotificationBuilder {

	// 状态栏小图标(应用的 R.drawable)，0 表示没有
	public int statusBarDrawable;
	// 加到 Notification.flags 上
	public int notificationFlags;
	// Notification.defaults (声音、振动等)
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
