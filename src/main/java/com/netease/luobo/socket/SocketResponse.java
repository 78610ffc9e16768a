/*
 * Holds one decoded server line: respType names the action, respCode gives its status, respBody
 * holds the payload, and respNo and a header come alongside; the JSON parser fills it through the
 * setters.
 */
package com.netease.luobo.socket;

import java.io.Serializable;

public class SocketResponse<T> implements Serializable {
    private String respType;

    /**
     * dispatch treats 200 as success and any other value as an error for onRequestError.
     */
    private int respCode;

    /**
     * T is erased at runtime, and SocketHandler parses with the raw class, so handlers cannot rely
     * on T for the body's actual type.
     */
    private T respBody;

    private int respNo;

    private SocketHeader respHeader;

    public String getRespType() {
        return respType;
    }

    public void setRespType(String respType) {
        this.respType = respType;
    }

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    public T getRespBody() {
        return respBody;
    }

    public void setRespBody(T respBody) {
        this.respBody = respBody;
    }

    public int getRespNo() {
        return respNo;
    }

    public void setRespNo(int respNo) {
        this.respNo = respNo;
    }

    public SocketHeader getRespHeader() {
        return respHeader;
    }

    public void setRespHeader(SocketHeader respHeader) {
        this.respHeader = respHeader;
    }

    public static class SocketHeader implements Serializable{
        private String type;
        private long actionTime;
        private long broadcastTime;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getActionTime() {
            return actionTime;
        }

        public void setActionTime(long actionTime) {
            this.actionTime = actionTime;
        }

        public long getBroadcastTime() {
            return broadcastTime;
        }

        public void setBroadcastTime(long broadcastTime) {
            this.broadcastTime = broadcastTime;
        }
    }
}
