/*
 * Drives the analytics wrapper's stage, item and purchase calls on a started activity. It then
 * pauses the activity and reads the events that the SDK stored in its ua.db database, comparing
 * their types and JSON bodies.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmerix.ew6.EW6Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcUmengTest {
    /**
     * Each test gets its own instance, so every test starts from an activity that is freshly
     * created, started and resumed.
     */
    private final ActivityController<EW6Activity> controller =
            Robolectric.buildActivity(EW6Activity.class).setup();

    /** Pauses the activity and waits for the SDK to store the recorded events, as "event json". */
    private List<String> pauseAndReadEvents(int count) throws InterruptedException {
        controller.pause();
        File file = controller.get().getDatabasePath("ua.db");
        List<String> events = new ArrayList<>();
        // Polls up to 100 times, 100 ms apart (about 10 s), until the table holds count rows; a
        // missing file only means the SDK has not written yet.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(100);
            if (!file.exists()) continue;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                 Cursor cursor = db.rawQuery("select __e, __s from __et order by id", null)) {
                // Each pass rereads every row from scratch, so rows are not counted twice.
                events.clear();
                while (cursor.moveToNext()) events.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        // On failure the message lists the rows that were read.
        assertEquals(events.toString(), count, events.size());
        return events;
    }

    @Test
    public void stageItemAndPurchaseEventsAreRecordedOnPause() throws Exception {
        // The SDK drops a finished or failed level that lasted 0 ms.
        ecUmeng.StartStage(12);
        Thread.sleep(5);
        ecUmeng.FinishStage(12);
        ecUmeng.StartStage(13);
        Thread.sleep(5);
        ecUmeng.FailStage(13);
        ecUmeng.BuyItem(7);
        ecUmeng.Purchase(6.0, "gems", 60, 0.1, ecUmeng.PLATFORM_TENPAY);

        // Seven rows in order: level 12 started and finished, then one row left unchecked, level
        // 13 failed, item 7 bought, the payment, and the bought gems.
        List<String> events = pauseAndReadEvents(7);
        assertTrue(events.get(0), events.get(0).matches("level .*\"level\":\"12\",\"status\":0}"));
        assertTrue(events.get(1), events.get(1).matches("level .*\"level\":\"12\",\"status\":1}"));
        assertTrue(events.get(3), events.get(3).matches("level .*\"level\":\"13\",\"status\":-1}"));
        assertTrue(events.get(4), events.get(4).matches("buy .*\"item\":\"7\",\"amount\":1,.*"));
        // Price 6.0 is stored as cash 600, and PLATFORM_TENPAY as source 4.
        assertTrue(events.get(5), events.get(5).matches("pay .*\"source\":4,\"cash\":600,.*"));
        assertTrue(events.get(6), events.get(6).matches("buy .*\"item\":\"gems\",\"amount\":60,.*"));
    }
}
