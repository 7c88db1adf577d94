/*
 * Stand-in for the game engine's native library: a Robolectric shadow of EW6Activity whose
 * nativeDecryptText logs what the engine would receive.
 */
package com.lanmerix.stubs;

import android.util.Log;

import com.lanmerix.ew6.EW6Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@Implements(EW6Activity.class)
public class ShadowEW6Activity extends ShadowActivity {
    public static final String TAG = "Engine";

    @Implementation
    protected static void nativeDecryptText(String text, String orderNum, int productId) {
        Log.d(TAG, "nativeDecryptText(" + text + ", " + orderNum + ", " + productId + ")");
    }

    /** Waits a few seconds for the engine's n-th call, which runs on the GL thread, and gives its log line. */
    public static String awaitReceived(int n) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
            if (logs.size() >= n) return logs.get(n - 1).msg;
            Thread.sleep(100);
        }
        throw new AssertionError("the engine received no call " + n);
    }
}
