/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXTextObject (the SDK is not
 * available here). Text content of a WXMediaMessage.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;
}
