/*
 * Wraps two HttpManager requests and turns their callbacks into handler messages, so the screen
 * that owns the handler does all the UI work. A new HttpManager is made for each call. getResult
 * gives null until the first list has loaded.
 */
package com.netease.luobo.login;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.socket.entity.User;

import common.http.ErrorMessages;
import common.http.HttpManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the users recommended to follow and follows the checked ones. Answers go to the handler:
 * 0 list loaded (getResult() is then set), 1 list error, 2 follow done, 3 follow error; an error's
 * obj is its message.
 */
public class RecommendAttachModule {
    private Handler handler;
    /**
     * Replaced on every successful load; an error leaves the previous list in place.
     */
    private Result result;

    public RecommendAttachModule(Handler handler) {
        this.handler = handler;
    }

    public Result getResult() {
        return result;
    }

    public void loadRecommendList() {
        new HttpManager().enqueue(HttpManager.URL.RECOMMEND_LIST, null, Result.class, new Response.Listener<Result>() {
            @Override
            public void onResponse(Result response) {
                // Set before the message is sent, so a handler reacting to message 0 reads this
                // response and not an older one or null.
                result = response;
                handler.sendEmptyMessage(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The text from ErrorMessages travels as the message's obj.
                handler.obtainMessage(1, ErrorMessages.fromError(error)).sendToTarget();
            }
        });
    }

    /**
     * userIds is a comma separated list such as "3,9"; all of them are followed in one request.
     */
    public void follow(String userIds) {
        Map<String, String> params = new HashMap<>();
        // All the ids go under the single followedId key.
        params.put("followedId", userIds);
        new HttpManager().enqueue(HttpManager.URL.FOLLOW, params, Object.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                // The response body is ignored; only success matters.
                handler.sendEmptyMessage(2);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.obtainMessage(3, ErrorMessages.fromError(error)).sendToTarget();
            }
        });
    }

    public static class Result implements Serializable {
        private List<CheckableUser> list;

        public List<CheckableUser> getList() {
            return list;
        }

        public void setList(List<CheckableUser> list) {
            this.list = list;
        }

        /**
         * A recommended user; each one starts checked, as the "all" box does.
         */
        public static class CheckableUser extends User {
            private boolean check = true;

            public boolean isCheck() {
                return check;
            }

            public void setCheck(boolean check) {
                this.check = check;
            }
        }
    }
}
