package com.vivo.push.restructure.a.a;

/**
 * Runs a message node on the shared executor.
 */
final class b implements Runnable {
    private final a a;

    b(a node) {
        this.a = node;
    }

    @Override
    public void run() {
        a.d();
    }
}
