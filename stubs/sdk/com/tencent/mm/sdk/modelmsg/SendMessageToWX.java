package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX, which can't be had here (no WeChat app):
 * the request that IWXAPI.sendReq takes.
 */
public class SendMessageToWX {

	public static class Req {
		// 发给微信好友
		public static final int WXSceneSession = 0;
		// 发到朋友圈
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
