/*
 * Stand-in for the WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPI (the SDK is not
 * available here and WeChat sharing is not rebuilt). Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/**
	 * Registers the app id with WeChat; false when WeChat is not installed.
	 */
	boolean registerApp(String appId);

	/**
	 * Sends a request to WeChat; false when it could not be sent.
	 */
	boolean sendReq(BaseReq req);
}
