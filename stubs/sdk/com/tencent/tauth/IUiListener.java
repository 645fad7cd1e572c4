package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's IUiListener, which can't be had here (no QQ app or service).
 * The share calls of the Tencent stand-in answer it with onError.
 */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
