package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;

/**
 * Reports whether the notification guide can show on the activity.
 */
final class c implements Runnable {
    private final b a;
    private final Activity b;
    private final IPushActionListener c;

    c(b manager, Activity activity, IPushActionListener listener) {
        this.a = manager;
        this.b = activity;
        this.c = listener;
    }

    @Override
    public void run() {
        c.onStateChanged(com.vivo.push.d.b.access$4600(b));
    }
}
