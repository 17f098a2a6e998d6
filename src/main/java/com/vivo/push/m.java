package com.vivo.push;

import android.os.SystemClock;

/**
 * The push client manager: its single instance, and the throttle for calls that must not come
 * too quickly one after another.
 */
public final class m {
    private static final long MIN_CALL_INTERVAL = 1000L;
    private static final m INSTANCE = new m();

    private m() {
    }

    public static m a() {
        return INSTANCE;
    }

    /**
     * False when the previous accepted call, at lastAcceptedElapsed (elapsed realtime, 0 for none),
     * is less than MIN_CALL_INTERVAL ms ago.
     */
    public static boolean a(long lastAcceptedElapsed) {
        // 0 or less counts as no earlier call. E.g. accepted at 5000 ms: at 5800 only 800 ms have
        // passed, so false; from 6000 on, true.
        return lastAcceptedElapsed <= 0
                || SystemClock.elapsedRealtime() - lastAcceptedElapsed >= MIN_CALL_INTERVAL;
    }
}
