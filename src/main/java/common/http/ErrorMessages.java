package common.http;

import android.content.res.Resources;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.netease.luobo.application.LuoboApplication;

public class ErrorMessages {
    private static JSONObject errorCodeMap = JSON.parseObject("{\"TimeoutError\":2131034200,\"AuthFailureError\":2131034196,\"NoConnectionError\":2131034197,\"NetworkError\":2131034197,\"RedirectError\":2131034197,\"ServerError\":2131034199,\"ParseError\":2131034198,\"100\":2131034178,\"101\":2131034179,\"103\":2131034180,\"104\":2131034181,\"105\":2131034182,\"106\":2131034183,\"107\":2131034184,\"108\":2131034185,\"109\":2131034186,\"110\":2131034187,\"111\":2131034188,\"112\":2131034189,\"113\":2131034190,\"114\":2131034191,\"115\":2131034192,\"116\":2131034193,\"124\":2131034194,\"500\":2131034195,\"10001\":2131034201,}");
    private static Resources resources;

    static {
        resources = LuoboApplication.getInstance().getResources();
    }

    public static String fromError(VolleyError error) {
        int rId = 0;
        String msg;

        if (error instanceof BError) {
            rId = errorCodeMap.getIntValue("" + ((BError)error).getErrorCode());
        }else if (error instanceof TimeoutError) {
            rId = errorCodeMap.getIntValue("TimeoutError");
        } else if (error instanceof AuthFailureError) {
            rId = errorCodeMap.getIntValue("AuthFailureError");
        } else if (error instanceof NoConnectionError) {
            rId = errorCodeMap.getIntValue("NoConnectionError");
        } else if (error instanceof NetworkError) {
            rId = errorCodeMap.getIntValue("NetworkError");
        } else if (error instanceof ServerError) {
            rId = errorCodeMap.getIntValue("ServerError");
        } else if (error instanceof ParseError) {
            rId = errorCodeMap.getIntValue("ParseError");
        }

        if (error instanceof BError) {
            msg = ((BError) error).getErrorMessage();
            if (msg != null && msg.length() > 0) {
                return msg;
            }
        }

        if (rId != 0) {
            msg = resources.getString(rId);
        } else {
            if (error instanceof BError) {
                msg = "error code: " + ((BError)error).getErrorCode();
            }else {
                msg = "unknown error !";
            }
        }
        return msg;
    }

    public static String fromCode(int code) {
        String msg;
        String strCode = "" + code;
        if (errorCodeMap.containsKey(strCode)) {
            msg = resources.getString(errorCodeMap.getIntValue(strCode));
        } else {
            msg = "unknown error!";
        }
        return msg;
    }
}
