package com.vivo.push.restructure.a.a;

/**
 * Runs a message node on the shared executor.
 */
final class b implements Runnable {
    private final a node;

    b(a node) {
        this.node = node;
    }

    @Override
    public void run() {
        node.d();
    }
}
