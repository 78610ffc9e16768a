/*
 * Writes the object with ObjectOutputStream and Base64-encodes the bytes on a single line;
 * deserialize undoes both steps in reverse order. Any exception, such as an object that is not
 * Serializable or text that is not valid Base64, is caught and becomes null.
 */
package com.netease.luobo.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a Serializable object (such as a list of camera sizes) as text in the settings, and gives it
 * back with its own classes; null when the text can't be read back.
 */
public class JsonUtils {

    public static String serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the text on one line, with no line breaks.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object deserialize(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                // The caller casts the result, and the stored classes must still be loadable for
                // readObject to succeed.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
