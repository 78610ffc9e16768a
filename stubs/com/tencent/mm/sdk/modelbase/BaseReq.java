package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (the SDK can't be had).
 */
public abstract class BaseReq {

    public String transaction;
}
