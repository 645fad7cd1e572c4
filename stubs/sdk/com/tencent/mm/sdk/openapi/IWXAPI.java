package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's IWXAPI, which can't be had here (no WeChat app). The instance from
 * WXAPIFactory sends nothing: sendReq returns false.
 */
public interface IWXAPI {

	boolean sendReq(SendMessageToWX.Req req);
}
