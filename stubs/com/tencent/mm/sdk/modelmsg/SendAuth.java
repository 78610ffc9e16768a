package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's sign-in request (the SDK can't be had).
 */
public class SendAuth {

    public static class Req extends BaseReq {
        public String state;
        public String scope;
    }
}
