package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's post with text and a web page (the SDK can't be had).
 */
public class WeiboMultiMessage {

    public TextObject textObject;
    public WebpageObject mediaObject;
}
