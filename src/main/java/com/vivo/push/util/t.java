/*
 * Log wrapper: c writes an info line; a writes an error line with the throwable's message, or
 * "null" when it has none, plus its trace.
 */
package com.vivo.push.util;

import android.util.Log;

/**
 * The push SDK's log.
 */
public final class t {
    private t() {
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void a(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
