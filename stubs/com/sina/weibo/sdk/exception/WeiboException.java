package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo SDK's error (the SDK can't be had).
 */
public class WeiboException extends RuntimeException {
}
