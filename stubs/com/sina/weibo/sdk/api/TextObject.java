package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's text part of a post (the SDK can't be had).
 */
public class TextObject {

    public String text;
}
