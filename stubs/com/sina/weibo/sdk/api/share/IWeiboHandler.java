package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's callbacks (the SDK can't be had).
 */
public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
