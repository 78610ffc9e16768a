package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's error (the SDK can't be had).
 */
public class UiError {

    /**
     * These fields are private here, unlike the SDK's public fields.
     */
    private final int errorCode;
    private final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "errorCode: " + errorCode + ", errorMsg: " + errorMessage;
    }
}
