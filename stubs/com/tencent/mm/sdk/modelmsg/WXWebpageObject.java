package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's shared web page (the SDK can't be had).
 */
public class WXWebpageObject {

    public String webpageUrl;
}
