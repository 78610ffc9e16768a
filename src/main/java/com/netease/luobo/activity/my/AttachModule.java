/*
 * Sends paged GET requests for the followed-accounts list through the shared Volley queue, ten
 * items per page. currentPage holds the page to ask for. loadNextPage moves it forward before each
 * request, and the error listener moves it back and shows the error in a toast on the owning
 * AttachActivity. GuanzhuVO and its nested types give the shape the JSON response is parsed into.
 */
package com.netease.luobo.activity.my;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.utils.ToastUtils;

import common.http.ErrorMessages;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachModule {
    private AttachActivity activity;
    /**
     * Starts at 0, so the first loadNextPage call requests page 1.
     */
    private int currentPage = 0;
    public AttachModule(AttachActivity activity){
        this.activity = activity;
    }

    public void loadData(){
        String url = "/api/list/starList";
        Map<String,String> params = new HashMap<>();
        params.put("userId", "");
        params.put("currpage", String.valueOf(currentPage));
        // Page size 10; the server's currpage and num parameters together pick the slice.
        params.put("num", String.valueOf(10));
        HttpRequestManager.getInstance().add(new ObjectRequest<GuanzhuVO>(Request.Method.GET, url, GuanzhuVO.class, params, new Response.Listener<GuanzhuVO>() {
            @Override
            public void onResponse(GuanzhuVO response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                currentPage -= 1;
                // ErrorMessages.fromError turns the Volley error into the text shown in the toast.
                ToastUtils.showToast(activity, ErrorMessages.fromError(error));
            }
        }));
    }

    public void loadNextPage() {
        // The page advances before the request and is rolled back if it fails, so the next call
        // asks for it again.
        currentPage+=1;
        loadData();
    }


    /**
     * Response shape: a state code and a result whose stars list holds one GuanzhuBean per
     * followed account.
     */
    public static class GuanzhuVO implements Serializable{
        private static final long serialVersionUID = 3312484721199677126L;

        public ResultBean result;
        public int state;

        public static class ResultBean implements Serializable{
            private static final long serialVersionUID = 521111425919561634L;

            public List<GuanzhuBean> stars;

            public static class GuanzhuBean implements Serializable {
                private static final long serialVersionUID = -1125004079850403071L;
                public int id;
                public String name;
                public String nickname;
                public String avatar;
                public int confirm;
                public int age;
                public int sex;
                public int vip;
                public int intro;
                public boolean isGuanzhu;
                public boolean follow_status;
                public int status;
                public int followed_count;
                public int follow_count;

            }
        }
    }
}
