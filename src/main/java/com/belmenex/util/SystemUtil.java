package com.belmenex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Settings and the URL builders of the backend. HTTP comes from the system property
 * "belmenex.http" (default this machine, port 8088) and ends in "/". The fields are not final, so
 * tests may point them elsewhere.
 */
public class SystemUtil {
	public static String HTTP = System.getProperty("belmenex.http", "http://127.0.0.1:8088/");
	public static int DB_VSESION = 1;	//数据库版本
	public static String DOWNLOAD = "/liuyihui/";	//外部存储下的应用目录
	public static String QQ_APP_ID = "0";
	public static String WECHAT_APP_KEY = "0";

	/** 缩略图 */
	public static String getImageUrl(String id) {
		return HTTP + "cd/image/s/" + id;
	}

	/** 中图 */
	public static String getImageUrl_m(String id) {
		return HTTP + "cd/image/m/" + id;
	}

	/** 原图(头像,背景) */
	public static String getOImageUrl(String id) {
		return HTTP + "cd/image/o/" + id;
	}

	/** "local": id is a local path; otherwise a server file of that mode */
	public static String getAlbumUrl(String mode, String id) {
		if ("local".equals(mode))
			return "file://" + id;
		return HTTP + "cd/album/" + mode + "/" + id;
	}

	public static String getVideoPlay(String id) {
		return HTTP + "cd/video/" + id + ".mp4";
	}

	/** 视频截图, suffix e.g. "_1" */
	public static String getVideoImageUrl(String id, String suffix) {
		return HTTP + "cd/video/img/" + id + suffix;
	}

	/** 分享页 */
	public static String getUrl(String kind, String themeId) {
		return HTTP + "cd/page/share?type=" + kind + "&id=" + themeId;
	}

	/** 活动分享页 */
	public static String getActiviyUrl(long aid, long uid, String nickname) {
		String name = "";
		if (nickname != null) {
			try {
				name = URLEncoder.encode(nickname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				name = nickname;
			}
		}
		return HTTP + "cd/page/activity?id=" + aid + "&uid=" + uid + "&name=" + name;
	}

	/** 推荐页 */
	public static String getRecommend(long uid) {
		return HTTP + "cd/page/recommend?uid=" + uid;
	}

	/** 使用条款 */
	public static String getUseUrl() {
		return HTTP + "cd/page/terms";
	}

	/** 关于我们 */
	public static String getAboutUsUrl() {
		return HTTP + "cd/page/about";
	}

	public static String getlogo() {
		return HTTP + "cd/page/logo.png";
	}
}
