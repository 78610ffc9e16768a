/*
 * Encodes text as UTF-8 bytes; a null text throws.
 */
package com.netease.luobo.utils;

import java.nio.charset.Charset;

public class ByteUtils {

    public static byte[] toBytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }
}
