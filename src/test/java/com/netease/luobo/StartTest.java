/*
 * Checks that the manifest makes LuoboApplication the application and LoginActivity the launcher
 * activity, and that after setup the login screen shows its five sign-in buttons.
 */
package com.netease.luobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherOpensTheLoginScreenWithItsSignInButtons() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LuoboApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Limiting the intent to the app's package keeps other launcher entries from matching.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        Activity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        for (int id : new int[]{R.id.netease_mail_login, R.id.phone_number_register,
                R.id.weixin_login, R.id.sina_login, R.id.qq_login}) {
            // isShown needs the view and every ancestor to be visible and attached; an id missing
            // from the layout gives null here and fails the test.
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
