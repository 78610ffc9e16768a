/*
 * Checks that application start-up copies the "curr_url" preference into the static
 * HttpRequestManager.baseUrl.
 */
package com.netease.luobo.application;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.http.HttpRequestManager;

@RunWith(RobolectricTestRunner.class)
public class LuoboApplicationTest {
    @Test
    public void startingRestoresTheBaseUrlFromTheCurrUrlSetting() {
        LuoboApplication app = (LuoboApplication) RuntimeEnvironment.getApplication();
        // baseUrl is static and outlives this test, so its value is kept here and restored in the
        // finally block.
        String defaultUrl = HttpRequestManager.baseUrl;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("curr_url", "http://test-api.example").commit();
        try {
            // The application already ran onCreate before the preference was written, so it runs
            // again here.
            app.onCreate();
            assertEquals("http://test-api.example", HttpRequestManager.baseUrl);
        } finally {
            HttpRequestManager.baseUrl = defaultUrl;
        }
    }
}
