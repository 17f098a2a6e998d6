package com.vivo.push.restructure;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push SDK's core: its feature switches and the app's notification state. The app that uses
 * the SDK hands it its Context through a(Context) when it starts.
 */
public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private Context context;

    private a_2() {
    }

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(Context context) {
        // Keeps the application context, so the singleton holds on to no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * A new Switches each call, over the context as it is then; before a(Context) that is null.
     */
    public Switches g() {
        return new Switches(context);
    }

    public Notifications f() {
        return new Notifications();
    }

    /**
     * The SDK's feature switches, kept in the app's SharedPreferences under their flag. A switch
     * never stored is on.
     */
    public static final class Switches {
        public static final String PREFS_NAME = "push_feature_switches";
        private final Context context;

        Switches(Context context) {
            this.context = context;
        }

        public boolean a(int flag) {
            if (context == null) {
                // Before a(Context) every flag reads as on.
                return true;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The key is the flag in decimal, e.g. flag 12 is stored as "12".
            return prefs.getBoolean(String.valueOf(flag), true);
        }
    }

    public static final class Notifications {
        /** Whether the app's notifications are already enabled. */
        public boolean b(Activity activity) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager notifications count as not enabled.
            return manager != null && manager.areNotificationsEnabled();
        }
    }
}
