package com.netease.pushservice.event;

/**
 * Stand-in for the maker's push SDK (can't be had): whether a push call succeeded, and why not.
 */
public class Event {

    private final boolean success;
    private final String msg;

    public Event(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public ErrorInfo getError() {
        return success ? null : new ErrorInfo();
    }

    public class ErrorInfo {
        public String getErrorDes() {
            return msg;
        }
    }
}
