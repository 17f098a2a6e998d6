package com.vivo.push.restructure.a.a;

/**
 * Told how a chain of message nodes ended: stopped at a node with its non-zero code, or run
 * through with the data.
 */
interface i {
    void a(a node, Object data, int code);

    void a(Object data);
}
