package com.vivo.push.restructure.a.a;

import com.vivo.push.restructure.a.a_2;
import com.vivo.push.util.t;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class a<T> {
    private a g_3;
    private long c = -1;
    private String b_3;
    protected T a_5;
    private int d_3 = -1;
    private i e;
    private boolean f = false;

    /**
     * data is stored by unchecked cast to T; a mismatched subclass only fails later when a(T) uses
     * it.
     */
    public a(String nodeName, a_2 data, j listener) {
        this.b_3 = nodeName;
        this.a_5 = (T) data;
        this.e = listener;
    }

    public final void a() {
        // When f is true the node runs on the shared executor instead of the caller's thread; f
        // starts false and nothing here sets it.
        if (f) {
            com.vivo.push.util.g.a().execute(new b(this));
        } else {
            d();
        }
    }

    // Runs this node, then either continues with the next node or reports the result.
    final void d() {
        long currentTimeMillis = System.currentTimeMillis();
        // Result 0 means continue; any other value stops the chain and is passed to the listener
        // with this node.
        this.d_3 = a(this.a_5);
        // Cost is wall-clock milliseconds of a(T) only, so a later a(long) call can overwrite it.
        c = System.currentTimeMillis() - currentTimeMillis;

        if (d_3 != 0) {
            if (e != null) {
                e.a(this, this.a_5, this.d_3);
            }
        } else if (g_3 != null) {
            g_3.a();
        } else if (e != null) {
            e.a(this.a_5);
        }
    }

    public synchronized String b() {
        JSONObject res = new JSONObject();
        try {
            res.put("name", b_3);
            res.put("code", d_3);
            res.put("cost", c);
        } catch (Exception e) {
            t.a("AbstractMessageNodeMoni", e);
        }

        return res.toString();
    }

    protected abstract int a(T data);

    public final void a(a node) {
        // Refuses to link a node to itself, which would make d() and c() loop forever; longer
        // cycles are not checked.
        if (this != node) {
            this.g_3 = node;
        }
    }

    public final void a(long value) {
        this.c = value;
    }

    public final JSONArray c() {
        JSONArray chain = new JSONArray();

        try {
            a node = this;

            // Walks next links from this node, one JSON string per node; a node that never ran
            // reports code -1 and cost -1.
            while (node != null) {
                chain.put(node.b());
                node = node.g_3;
            }
        } catch (Exception e) {
            t.a("AbstractMessageNodeMoni", e);
        }

        return chain;
    }
}
