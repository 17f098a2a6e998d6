/*
 * A single Robolectric test calls b.a().a on one activity under several successive conditions and
 * checks the code each call reports through its callback. The conditions are: notifications on; a
 * stored switch set false; notifications off; two quick calls with a 3000 ms argument; and a
 * finished activity. Codes are collected in arrival order, and await polls for them while running
 * the main looper.
 */
package com.vivo.push.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.push.restructure.a_2;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotifyGuideTest {
    /**
     * A copy-on-write list lets the callback add codes from any thread while the test reads them.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();

    /**
     * This makes up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all,
     * then returns the nth code (1-based). If the code never arrives, get throws
     * IndexOutOfBoundsException.
     */
    private int await(int n) throws InterruptedException {
        for (int i = 0; i < 500 && codes.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return codes.get(n - 1);
    }

    @Test
    public void theGuideShowsOnlyWhenItMay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        a_2.a().a(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(true);

        b.a().a(activity, codes::add);
        assertEquals(8107, await(1));

        // Storing false under key "16384" in the switches preferences is the only change from the
        // previous call, and it moves the expected code from 8107 to 8106.
        activity.getSharedPreferences(a_2.Switches.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("16384", false).commit();
        b.a().a(activity, codes::add);
        assertEquals(8106, await(2));

        // Clearing the preferences removes that switch, so this case differs only in notifications
        // being disabled.
        activity.getSharedPreferences(a_2.Switches.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(manager).setNotificationsEnabled(false);
        b.a().a(activity, codes::add);
        assertEquals(0, await(3));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        b.a().a(activity, codes::add, 3000L);
        b.a().a(activity, codes::add, 3000L);
        // Both calls are made before any result is read. The test expects the fourth code to
        // arrive as 1002 and the fifth as 0.
        assertEquals(1002, await(4));
        assertEquals(0, await(5));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing the dialog's positive button must start the app-notification-settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the activity is finished, the call is expected to report 8105.
        activity.finish();
        b.a().a(activity, codes::add);
        assertEquals(8105, await(6));
    }
}
