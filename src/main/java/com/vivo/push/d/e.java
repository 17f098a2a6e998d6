/*
 * Runnable that reads b.guideDialogState for its activity and, when the code is non-zero, passes
 * it to the listener and stops. On zero it logs the time through t.c, then on the activity's UI
 * thread shows a dialog whose positive button opens the app's notification settings.
 */
package com.vivo.push.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.t;

/**
 * Shows the notification guide dialog on the activity when it may show, and reports the code.
 */
final class e implements Runnable {
    private final b manager;
    private final Activity activity;
    private final IPushActionListener listener;
    private final long time;

    e(b manager, Activity activity, IPushActionListener listener, long time) {
        this.manager = manager;
        this.activity = activity;
        this.listener = listener;
        this.time = time;
    }

    @Override
    public void run() {
        int code = b.guideDialogState(activity);
        if (code != 0) {
            listener.onStateChanged(code);
            return;
        }
        t.c("NotifyGuideDialogManage", "showGuideDialog, time: " + time);
        // The dialog is built on the UI thread because this Runnable may run elsewhere; 0 is
        // reported right after show, before the user picks a button.
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle("开启通知")
                    .setMessage("打开通知，及时收到消息提醒")
                    .setPositiveButton("去开启", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        activity.startActivity(intent);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            listener.onStateChanged(0);
        });
    }
}
