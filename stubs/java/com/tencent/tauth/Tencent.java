/*
 * Stand-in for the QQ Open SDK class com.tencent.tauth.Tencent (the SDK is not available here and
 * QQ sharing is not rebuilt). Only the members the app calls; sharing reports that QQ is not
 * installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * Shares nothing; tells the listener that QQ is not installed.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ not installed", "stand-in SDK, app id " + appId));
		}
	}
}
