package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXMediaMessage, which can't be had here (no WeChat app):
 * a plain holder of the shared page, its title, description and thumbnail.
 */
public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
