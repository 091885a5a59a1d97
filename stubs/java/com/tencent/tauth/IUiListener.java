/*
 * Stand-in for the QQ Open SDK interface com.tencent.tauth.IUiListener (the SDK is not available
 * here). Result callback of a QQ call.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
