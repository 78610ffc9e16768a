/*
 * Builds the room socket's token by hashing the saved redisToken with the timestamp and random
 * text into 32 lower-case hex characters.
 */
package com.netease.luobo.utils;

import java.security.MessageDigest;

/**
 * The room socket's token: MD5 (lower-case hex) of the redisToken the login gave, the timestamp and
 * the random text sent beside it.
 */
public class TokenUtils {

    public static String generateToken(String timestamp, String random) {
        String seed = PrefUtils.getString("redisToken", "") + timestamp + random;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(ByteUtils.toBytes(seed))) {
                // Masking widens the signed byte to 0..255, so a byte of -1 prints as "ff"; the 16
                // digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
