/*
 * Checks that ErrorMessages turns a BError carrying server code 108, a Volley TimeoutError and the
 * bare code 10001 into their strings from the Robolectric application's resources.
 */
package common.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.TimeoutError;
import com.netease.luobo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {
    @Test
    public void mapsServerCodesAndVolleyErrorsToTheirPinnedStrings() {
        Context context = RuntimeEnvironment.getApplication();
        // ErrorMessages maps server codes and Volley errors to these R.string.e_* strings.
        assertEquals(context.getString(R.string.e_108), ErrorMessages.fromError(new BError(108, null)));
        assertEquals(context.getString(R.string.e_TimeoutError), ErrorMessages.fromError(new TimeoutError()));
        // fromCode takes a bare number with no error object; 10001 must resolve to
        // e_custom_nodata.
        assertEquals(context.getString(R.string.e_custom_nodata), ErrorMessages.fromCode(10001));
    }
}
