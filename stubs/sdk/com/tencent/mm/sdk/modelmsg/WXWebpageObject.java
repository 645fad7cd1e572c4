package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXWebpageObject, which can't be had here (no WeChat app):
 * the address of the shared web page.
 */
public class WXWebpageObject {

	public String webpageUrl;
}
