/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq (the SDK is not available
 * here). Base of the requests passed to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/**
	 * Caller-chosen id of the request.
	 */
	public String transaction;
}
