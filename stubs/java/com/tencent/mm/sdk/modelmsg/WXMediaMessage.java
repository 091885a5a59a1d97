/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXMediaMessage (the SDK is not
 * available here). A message to share: its content object and a description.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public IMediaObject mediaObject;
	public String description;

	/**
	 * Content of a message (text, ...).
	 */
	public interface IMediaObject {
	}
}
