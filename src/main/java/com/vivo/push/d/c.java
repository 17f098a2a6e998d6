/*
 * Runnable that passes the code b.guideDialogState gives for the stored activity straight to the
 * listener, on whichever thread runs it.
 */
package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;

/**
 * Reports whether the notification guide can show on the activity.
 */
final class c implements Runnable {
    private final b manager;
    private final Activity activity;
    private final IPushActionListener listener;

    c(b manager, Activity activity, IPushActionListener listener) {
        this.manager = manager;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onStateChanged(b.guideDialogState(activity));
    }
}
