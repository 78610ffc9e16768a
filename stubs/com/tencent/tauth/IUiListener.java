package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's callback (the SDK can't be had).
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
