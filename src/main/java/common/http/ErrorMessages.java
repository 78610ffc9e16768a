/*
 * Turns Volley failures and server error codes into display text. A static table maps Volley error
 * class names and server codes, stored as string keys, to string resource ids. fromError picks a
 * key from the error's type, and fromCode picks one from the code alone. Resources are taken from
 * the application instance once, when the class is first loaded, so that instance must exist
 * before either method is called.
 */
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
import com.netease.luobo.R;
import com.netease.luobo.application.LuoboApplication;

public class ErrorMessages {
    /**
     * The table is built by concatenating compiled resource ids into JSON text, and several
     * network-type keys share one message. Codes not listed here fall through to the generic texts
     * below.
     */
    private static JSONObject errorCodeMap = JSON.parseObject("{"
            + "\"TimeoutError\":" + R.string.e_TimeoutError + ","
            + "\"AuthFailureError\":" + R.string.e_AuthFailureError + ","
            + "\"NoConnectionError\":" + R.string.e_NetworkError + ","
            + "\"NetworkError\":" + R.string.e_NetworkError + ","
            + "\"RedirectError\":" + R.string.e_NetworkError + ","
            + "\"ServerError\":" + R.string.e_ServerError + ","
            + "\"ParseError\":" + R.string.e_ParseError + ","
            + "\"100\":" + R.string.e_100 + ","
            + "\"101\":" + R.string.e_101 + ","
            + "\"103\":" + R.string.e_103 + ","
            + "\"104\":" + R.string.e_104 + ","
            + "\"105\":" + R.string.e_105 + ","
            + "\"106\":" + R.string.e_106 + ","
            + "\"107\":" + R.string.e_107 + ","
            + "\"108\":" + R.string.e_108 + ","
            + "\"109\":" + R.string.e_109 + ","
            + "\"110\":" + R.string.e_110 + ","
            + "\"111\":" + R.string.e_111 + ","
            + "\"112\":" + R.string.e_112 + ","
            + "\"113\":" + R.string.e_113 + ","
            + "\"114\":" + R.string.e_114 + ","
            + "\"115\":" + R.string.e_115 + ","
            + "\"116\":" + R.string.e_116 + ","
            + "\"124\":" + R.string.e_124 + ","
            + "\"500\":" + R.string.e_500 + ","
            + "\"10001\":" + R.string.e_custom_nodata + ","
            + "}");
    private static Resources resources;

    static {
        resources = LuoboApplication.getInstance().getResources();
    }

    public static String fromError(VolleyError error) {
        int rId = 0;
        String msg;

        // fastjson's getIntValue yields 0 for a missing key, which serves as the "no resource"
        // marker checked below. NoConnectionError is tested before NetworkError because Volley
        // makes it a subclass, so its branch would otherwise be unreachable.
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

        // A non-empty server message always wins over the table. For BError(104, "") the table
        // text for 104 is used, and for BError(999, "") the result is "error code: 999".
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

    /**
     * Unlike fromError, this checks containsKey first and has no server message to prefer, so any
     * unlisted code gives the fixed fallback text.
     */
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
