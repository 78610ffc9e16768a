/*
 * Reads device and app facts from the platform: app version name, Wi-Fi MAC address, device and
 * model names, screen size and ANDROID_ID.
 */
package com.netease.loginapi.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * The device facts sent with every login request.
 */
public class DeviceInfo {

	public static String getPdtVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getMac(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// With no Wi-Fi service or no connection info the result is ""; otherwise it is whatever
		// the platform reports.
		return info == null ? "" : info.getMacAddress();
	}

	public static String getDeviceType() {
		return Build.DEVICE;
	}

	public static String getSystemName() {
		return "android";
	}

	public static String getResolution(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Width comes first: 1080 by 1920 pixels gives "1080x1920".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getUniqueId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getModel() {
		return Build.MODEL;
	}
}
