/*
 * Packs a user id and token into a JSON object under the keys ursId and ursToken, turns it into
 * bytes with ByteUtils and Base64-encodes them. Base64.DEFAULT wraps long output into lines and
 * adds a line break at the end.
 */
package com.netease.luobo.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class TokenEncoder {

    public static String encodeToken(String userId, String token) {
        Map<String, String> tokenSeed = new HashMap<>();
        tokenSeed.put("ursId", userId);
        tokenSeed.put("ursToken", token);

        String jsonSeed = JSON.toJSONString(tokenSeed);
        LogUtils.logDebug("encodeToken json", "" + jsonSeed);
        byte[] seedData = ByteUtils.toBytes(jsonSeed);
        return Base64.encodeToString(seedData, Base64.DEFAULT);
    }
}
