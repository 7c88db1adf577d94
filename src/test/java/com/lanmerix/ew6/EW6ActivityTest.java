/*
 * Starts the game under Robolectric and checks its start-up: the static accessors, the GL view
 * shown as content, the analytics key saved to shared preferences, and the silent promotion reply
 * reaching the engine.
 */
package com.lanmerix.ew6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lanmerix.stubs.PromotionServer;
import com.lanmerix.stubs.ShadowEW6Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EW6ActivityTest {
    @Test
    public void startShowsTheGameInitialisesAnalyticsAndChecksSilently() throws Exception {
        // Sends Robolectric's log output to standard output so the engine calls show in the test
        // run.
        ShadowLog.stream = System.out;
        // The file ew6 in this folder is what the server answers for game=ew6.
        PromotionServer.serve(Paths.get("stubs", "promotion"));
        EW6Activity activity = Robolectric.setupActivity(EW6Activity.class);

        assertEquals("com.lanmerix.ew6", activity.getPackageName());
        assertSame(activity, EW6Activity.GetActivity());
        assertSame(EW6Activity.mGLView, shadowOf(activity).getContentView());
        String appKey = activity.getSharedPreferences("umeng_common_config", Context.MODE_PRIVATE)
                .getString("appkey", null);
        System.out.println("Umeng SDK initialised with app key " + appKey);
        assertEquals("YOUR_UMENG_APPKEY", appKey);
        String served = new String(Files.readAllBytes(Paths.get("stubs", "promotion", "ew6"))).trim();
        // No order or product was set, so the silent check passes an empty order number and
        // product id 0. It waits because the call runs on the GL thread.
        assertEquals("nativeDecryptText(" + served + ", , 0)", ShadowEW6Activity.awaitReceived(1));
    }
}
