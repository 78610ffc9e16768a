/*
 * Loads a native library by its plain name and falls back to ABI-suffixed variants if that fails.
 * If every attempt fails, it throws an UnsatisfiedLinkError that lists the device ABIs and the
 * matching files in the app's private lib directory.
 */
package com.netease.LSMediaCapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LibraryLoader {
    @SuppressLint({"NewApi"})
    public static void loadLibrary(Context context, String library) throws UnsatisfiedLinkError {
        try {
            System.loadLibrary(library);
        } catch (UnsatisfiedLinkError e) {
            boolean loaded = false;
            String[] ABIs = null;
            // SUPPORTED_ABIS is only read on Lollipop and later, so older devices fall back to the
            // single CPU_ABI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ABIs = Build.SUPPORTED_ABIS;
            }

            if(ABIs == null) {
                ABIs = new String[]{Build.CPU_ABI};
            }

            int count = ABIs.length;

            int index;
            String ABI;
            // Tries library_ABI in the device's preference order and stops at the first success.
            // For example, "foo" with ABIs arm64-v8a and armeabi-v7a tries foo_arm64-v8a, then
            // foo_armeabi-v7a, and finally foo_armeabi below.
            for(index = 0; index < count; ++index) {
                ABI = ABIs[index];

                try {
                    System.loadLibrary(library + "_" + ABI);
                    loaded = true;
                } catch (UnsatisfiedLinkError error2) {
                    error2.printStackTrace();
                }

                if(loaded) {
                    break;
                }
            }

            if(!loaded) {
                try {
                    System.loadLibrary(library + "_" + "armeabi");
                } catch (UnsatisfiedLinkError e1) {
                    StringBuilder msg = new StringBuilder(" Supported ABI[ ");
                    count = ABIs.length;

                    for(index = 0; index < count; ++index) {
                        ABI = ABIs[index];
                        msg.append(ABI).append(" ");
                    }

                    msg.append("]");
                    msg.append(" Available library[ ");
                    Iterator<String> libraries = listAvailableLibraries(context, library).iterator();

                    while(libraries.hasNext()) {
                        String l = libraries.next();
                        msg.append(l).append(" ");
                    }

                    msg.append("]");
                    // The message names every ABI tried and every file found, so a missing variant
                    // can be seen at once.
                    throw new UnsatisfiedLinkError("Can not load " + library + " library. \n" + msg + "\n" + "Please use " + "lib" + library + "_{@link #Build.SUPPORTED_ABIS}" + ".so");
                }
            }
        }

    }

    /**
     * Returns the names of files in the app's private lib directory that start with library. The
     * set is empty when the directory is missing or unreadable, or when an error occurs. Matching
     * is by prefix, so "foo" also picks up files starting with "foobar".
     */
    private static Set<String> listAvailableLibraries(Context context, String library) {
        HashSet<String> ret = new HashSet<>();

        try {
            String libraryPath = context.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
            if(!TextUtils.isEmpty(libraryPath)) {
                File dir = new File(libraryPath);
                if(dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if(files != null) {
                        int count = files.length;

                        for(int index = 0; index < count; ++index) {
                            File file = files[index];
                            String name = file.getName();
                            if(name.startsWith(library)) {
                                ret.add(name);
                            }
                        }

                        return ret;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
