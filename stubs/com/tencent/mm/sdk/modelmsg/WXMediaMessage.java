package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's shared message (the SDK can't be had).
 */
public class WXMediaMessage {

    /**
     * Typed WXWebpageObject here, while the SDK's field takes any IMediaObject.
     */
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
