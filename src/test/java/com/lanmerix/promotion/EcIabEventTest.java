/*
 * Tests the promotion check against the local HTTPS server, which serves a fresh temporary folder
 * in each test. Each test first starts the game. Its silent check finds nothing served and hands
 * "error" to the engine, so later engine calls are counted from 2. A silent check caches a
 * non-empty reply in iab_event.cfg and falls back to that cache when the server gives nothing. A
 * purchase check shows a loading dialog and passes "error" instead. The expired-sale dialog and
 * the time helpers are also covered.
 */
package com.lanmerix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.lanmerix.ew6.EW6Activity;
import com.lanmerix.stubs.PromotionServer;
import com.lanmerix.stubs.ShadowEW6Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EcIabEventTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private EW6Activity activity;
    private Path config;
    private Path cache;

    /** Starts the game with nothing served, so that its own silent check hands "error" on. */
    @Before
    public void startGame() throws Exception {
        PromotionServer.serve(served.getRoot().toPath());
        // The server answers game=ew6 with this file. Writing it, emptying it or deleting it
        // changes the reply.
        config = served.getRoot().toPath().resolve("ew6");
        activity = Robolectric.setupActivity(EW6Activity.class);
        // The cache lives under the app's data directory, in ecPromotion/iab_event.cfg.
        cache = Path.of(activity.getApplicationInfo().dataDir, "ecPromotion", "iab_event.cfg");
        assertEquals("nativeDecryptText(error, , 0)", ShadowEW6Activity.awaitReceived(1));
    }

    /**
     * Builds a fresh check with order number order-7 and product id 3, so each call is independent
     * of the others.
     */
    private void check(boolean isPurchase) {
        ecIabEvent event = new ecIabEvent(activity.getApplicationInfo(), "ew6");
        event.SetOrderNum("order-7");
        event.SetProductId(3);
        event.CheckIabEventFromServer(isPurchase);
    }

    @Test
    public void silentCheckCachesTheReplyAndFallsBackToTheCache() throws Exception {
        Files.writeString(config, "{\"sale\":1}");
        check(false);
        // In a silent check the order number passes through but the product id comes out as 0,
        // even though it was set to 3.
        assertEquals("nativeDecryptText({\"sale\":1}, order-7, 0)", ShadowEW6Activity.awaitReceived(2));
        assertEquals("{\"sale\":1}", Files.readString(cache));

        // With the file gone the server returns 404, yet the engine still gets the cached reply.
        Files.delete(config);
        check(false);
        assertEquals("nativeDecryptText({\"sale\":1}, order-7, 0)", ShadowEW6Activity.awaitReceived(3));

        // An empty file gives a 200 with no body. This is treated like no reply: the cached text
        // is sent, and the cache keeps its old content.
        Files.writeString(config, "");
        check(false);
        assertEquals("nativeDecryptText({\"sale\":1}, order-7, 0)", ShadowEW6Activity.awaitReceived(4));
        assertEquals("{\"sale\":1}", Files.readString(cache));
    }

    @Test
    public void purchaseCheckShowsLoadingDialogAndNeverUsesTheCache() throws Exception {
        Files.writeString(config, "{\"sale\":2}");
        check(true);
        // A purchase check passes the product id 3 through.
        assertEquals("nativeDecryptText({\"sale\":2}, order-7, 3)", ShadowEW6Activity.awaitReceived(2));
        // Runs the tasks posted to the main looper so the loading dialog gets shown.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // Advancing the main looper's clock by one second is enough for the dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(loading.isShowing());

        Files.delete(config);
        check(true);
        // A cache file is present, yet the purchase check hands "error" to the engine.
        assertEquals("nativeDecryptText(error, order-7, 3)", ShadowEW6Activity.awaitReceived(3));
        assertTrue(Files.exists(cache));
    }

    @Test
    public void expiredDialogCannotBeCancelledAndConfirmClosesIt() {
        // The dialog is only posted to the main looper, so nothing shows until the looper is
        // idled.
        ecIabEvent.ShowExpiredDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("\"假日特惠\"活动已经结束！", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, so only the positive button closes it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void currentTimeIsBeijingTimeAndCompareTimeIsStrict() throws Exception {
        SimpleDateFormat beijing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        beijing.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // Expected in the form yyyy-MM-dd HH:mm:ss, in Asia/Shanghai time, and within 5 s of the
        // clock.
        String now = ecIabEvent.getCurrentTime();
        assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(now, Math.abs(beijing.parse(now).getTime() - new Date().getTime()) < 5000);

        // true only when the first time is strictly later: one second after gives true, while
        // equal or earlier gives false. Text that cannot be parsed also gives false rather than an
        // exception.
        assertTrue(ecIabEvent.compareTime("2026-12-20 00:00:01", "2026-12-20 00:00:00"));
        assertFalse(ecIabEvent.compareTime("2026-12-19 23:59:59", "2026-12-20 00:00:00"));
        assertFalse(ecIabEvent.compareTime("2026-12-20 00:00:00", "2026-12-20 00:00:00"));
        assertFalse(ecIabEvent.compareTime("holiday", "2026-12-20 00:00:00"));
    }
}
