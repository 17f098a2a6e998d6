package com.vivo.push.d;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.vivo.push.IPushActionListener;
import com.vivo.push.m;
import com.vivo.push.restructure.a_2;
import com.vivo.push.util.g;
import com.vivo.push.util.t;

public final class b {

    /**
     * Holder class so the single instance is created on first call to a(), relying on class
     * initialisation for thread safety.
     */
    private static final class Holder {
        private static final b INSTANCE = new b();
    }

    public static b a() {
        return Holder.INSTANCE;
    }

    private long lastCallTime = 0L;

    private b() {

    }

    public final void a(Activity activity, IPushActionListener iPushActionListener) {
        if (iPushActionListener == null) {
            return;
        }

        g.a().execute(new c(this, activity, iPushActionListener));
    }

    public final void a(Activity activity, IPushActionListener iPushActionListener, long time) {
        if (iPushActionListener == null) {
            return;
        }

        m.a();
        // Throttle: lastCallTime holds the elapsed-realtime of the last accepted call; a rejected call
        // reports 1002 to the listener and does not update lastCallTime.
        if (!m.a(this.lastCallTime)) {
            t.c("NotifyGuideDialogManage", "tryShowGuideDialog: isCallingTooQuick, return");
            iPushActionListener.onStateChanged(1002);
            return;
        }

        // Timestamp is taken before the task is queued, so a second call arriving while the first
        // task still runs is judged against this time.
        this.lastCallTime = SystemClock.elapsedRealtime();
        g.a().execute(new e(this, activity, iPushActionListener, time));
    }

    // Returns 0 when the activity is visible and the dialog may be shown, otherwise an error code.
    static int guideDialogState(Activity activity) {
        // A null, finishing or hidden activity yields 8105 before any other check.
        if (activity != null && !activity.isFinishing() && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
            if (!a_2.a().g().a(16384)) {
                return 8106;
            }
            if (a_2.a().f().b(activity)) {
                return 8107;
            }
            return 0;
        }
        return 8105;
    }
}
