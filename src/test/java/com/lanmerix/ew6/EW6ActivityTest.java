package com.lanmerix.ew6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lanmerix.stubs.ShadowEW6Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EW6ActivityTest {
    @Test
    public void startShowsTheGameInitialisesAnalyticsAndChecksSilently() throws Exception {
        ShadowLog.stream = System.out;
        EW6Activity activity = Robolectric.setupActivity(EW6Activity.class);

        assertEquals("com.lanmerix.ew6", activity.getPackageName());
        assertSame(activity, EW6Activity.GetActivity());
        assertSame(EW6Activity.mGLView, shadowOf(activity).getContentView());
        String appKey = activity.getSharedPreferences("umeng_common_config", Context.MODE_PRIVATE)
                .getString("appkey", null);
        System.out.println("Umeng SDK initialised with app key " + appKey);
        assertEquals("YOUR_UMENG_APPKEY", appKey);
        assertEquals("nativeDecryptText(error, , 0)", ShadowEW6Activity.awaitReceived(1));
    }
}
