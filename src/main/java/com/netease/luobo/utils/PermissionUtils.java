/*
 * Runtime-permission helpers for API 23 and above. requestPermissions asks only for the
 * permissions not yet granted. checkPermissions names a denied camera or microphone permission in
 * a toast. Below API 23, or with a null or empty array, both return true and do nothing.
 */
package com.netease.luobo.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.netease.luobo.R;

import java.io.File;

public class PermissionUtils {
    public static boolean requestPermissions(AppCompatActivity context, String[] permissions, int requestCode) {
        String deniedPermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // Denied names are joined with File.separator and split back into an array
                    // below, e.g. CAMERA and RECORD_AUDIO become a two-element array. This only
                    // works while no permission name contains the separator.
                    deniedPermissions = deniedPermissions == null ? permission : deniedPermissions + File.separator + permission;
                }
            }

            if (deniedPermissions != null) {
                context.requestPermissions(deniedPermissions.split(File.separator), requestCode);
            }
        }

        // True means everything was already granted and nothing was asked; false means the user's
        // answer arrives later in the activity's onRequestPermissionsResult.
        return deniedPermissions == null;
    }

    public static boolean checkPermissions(AppCompatActivity context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length > 0) {
            StringBuilder deniedPermissionMsg = new StringBuilder();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // only a name that follows is joined on
                    if (!TextUtils.isEmpty(deniedPermissionMsg) && (permission.equals(Manifest.permission.CAMERA)
                            || permission.equals(Manifest.permission.RECORD_AUDIO))) {
                        deniedPermissionMsg.append(context.getString(R.string.and));
                    }
                    switch (permission) {
                        case Manifest.permission.CAMERA:
                            deniedPermissionMsg.append(context.getString(R.string.camera));
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            deniedPermissionMsg.append(context.getString(R.string.audio));
                            break;
                        // Other denied permissions add nothing to the message, so if only those
                        // are denied the method still returns true.
                        default:

                            break;

                    }

                }
            }

            if (!TextUtils.isEmpty(deniedPermissionMsg)) {
                // With both denied, the message holds the camera text, the "and" text and the
                // audio text, inserted into the permission_denied format.
                String msg = String.format(context.getString(R.string.permission_denied), deniedPermissionMsg.toString());
                ToastUtils.showToast(context, msg);
                return false;
            }
        }

        return true;
    }
}
