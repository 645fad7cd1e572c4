package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the JPush SDK, which can't be had here: there is no push service behind it, so
 * nothing is ever pushed. It keeps the alias and tags that are set and answers their callbacks with
 * 0, keeps the notification builders, and posts local notifications through NotificationManager
 * (a tap broadcasts ACTION_NOTIFICATION_OPENED to the app, as JPush does). A push reaches the app
 * as JPush would hand it on: a broadcast of ACTION_MESSAGE_RECEIVED with EXTRA_EXTRA.
 */
public class JPushInterface {

	// JPush 发给应用的广播
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
	// 广播里的附加数据
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPushInterface";
	private static final String CHANNEL_ID = "jpush_local";

	private static boolean debugMode;
	private static String alias;
	private static Set<String> tags;
	// builder id -> 通知样式
	private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		log("init: no push service here, nothing will be pushed");
	}

	public static void onResume(Context context) {
		log("onResume");
	}

	public static void onPause(Context context) {
		log("onPause");
	}

	/**
	 * Keeps the alias ("" clears it) and answers the callback with 0.
	 */
	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		log("alias = " + alias);
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	/**
	 * Keeps a copy of the tags and answers the callback with 0.
	 */
	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		tags = newTags == null ? null : new LinkedHashSet<String>(newTags);
		log("tags = " + tags);
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	/** The alias last set, null if none was. */
	public static String getAlias() {
		return alias;
	}

	/** The tags last set, null if none were. */
	public static Set<String> getTags() {
		return tags;
	}

	public static void setPushNotificationBuilder(int builderId, BasicPushNotificationBuilder builder) {
		builders.put(builderId, builder);
	}

	/**
	 * Posts the notification now, in the style of the builder registered under its builder id
	 * (none: the system chat icon, cancelled on tap).
	 */
	public static void addLocalNotification(Context context, JPushLocalNotification ln) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		BasicPushNotificationBuilder style = builders.get((int) ln.getBuilderId());
		int id = (int) ln.getNotificationId();
		int icon = android.R.drawable.stat_notify_chat;
		if (style != null && style.statusBarDrawable != 0) {
			icon = style.statusBarDrawable;
		}
		// 点击通知时像 JPush 一样向本应用广播 NOTIFICATION_OPENED
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED);
		opened.addCategory(context.getPackageName());
		opened.setPackage(context.getPackageName());
		opened.putExtra(EXTRA_NOTIFICATION_ID, id);
		int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			piFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pi = PendingIntent.getBroadcast(context, id, opened, piFlags);

		Notification.Builder nb;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT));
			nb = new Notification.Builder(context, CHANNEL_ID);
		} else {
			nb = new Notification.Builder(context);
		}
		nb.setSmallIcon(icon)
			.setContentTitle(ln.getTitle())
			.setContentText(ln.getContent())
			.setWhen(ln.getBroadcastTime())
			.setContentIntent(pi);
		if (style != null) {
			nb.setDefaults(style.notificationDefaults);
		} else {
			nb.setAutoCancel(true);
		}
		Notification n = nb.build();
		if (style != null) {
			n.flags |= style.notificationFlags;
		}
		nm.notify(id, n);
		log("local notification " + id + ": " + ln.getTitle() + " / " + ln.getContent());
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d(TAG, msg);
		}
	}
}
