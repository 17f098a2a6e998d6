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
    private final b a;
    private final Activity b;
    private final IPushActionListener c;
    private final long d;

    e(b manager, Activity activity, IPushActionListener listener, long time) {
        this.a = manager;
        this.b = activity;
        this.c = listener;
        this.d = time;
    }

    @Override
    public void run() {
        int code = com.vivo.push.d.b.access$4600(b);
        if (code != 0) {
            c.onStateChanged(code);
            return;
        }
        t.c("NotifyGuideDialogManage", "showGuideDialog, time: " + d);
        b.runOnUiThread(() -> {
            new AlertDialog.Builder(b)
                    .setTitle("开启通知")
                    .setMessage("打开通知，及时收到消息提醒")
                    .setPositiveButton("去开启", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, b.getPackageName());
                        b.startActivity(intent);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            c.onStateChanged(0);
        });
    }
}
