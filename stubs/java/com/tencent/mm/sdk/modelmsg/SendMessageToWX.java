/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.SendMessageToWX (the SDK is not
 * available here). Holds the "send a message to WeChat" request.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	private SendMessageToWX() {
	}

	/**
	 * Request to share message into a chat (scene 0) or elsewhere.
	 */
	public static class Req extends BaseReq {

		public WXMediaMessage message;
		public int scene;
	}
}
