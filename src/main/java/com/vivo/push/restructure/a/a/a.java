/*
 * Runs one step of a linked chain of nodes over shared data and times it. A step returning 0
 * passes control to the next linked node or, at the end of the chain, hands the data to the
 * listener as done; any other code stops the chain and reports this node, the data and the code.
 * Nodes are linked with a(a) before a() starts the first one, and c() then gathers name, code and
 * cost as JSON from this node onward.
 */
package com.vivo.push.restructure.a.a;

import com.vivo.push.restructure.a.a_2;
import com.vivo.push.util.g;
import com.vivo.push.util.t;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class a<T> {
    private a next;
    private long cost = -1;
    private String name;
    protected T data;
    /**
     * Stays -1, like cost, until the node has run, so b() shows -1 for nodes the chain never
     * reached.
     */
    private int code = -1;
    private i listener;
    private boolean async = false;

    public a(String nodeName, a_2 data, j listener) {
        this.name = nodeName;
        this.data = (T) data;
        this.listener = listener;
    }

    public final void a() {
        // When async is true the node runs on the shared executor instead of the caller's thread;
        // it starts false and nothing here sets it.
        if (async) {
            g.a().execute(new b(this));
        } else {
            d();
        }
    }

    // Runs this node, then either continues with the next node or reports the result.
    final void d() {
        long currentTimeMillis = System.currentTimeMillis();
        this.code = a(this.data);
        cost = System.currentTimeMillis() - currentTimeMillis;

        if (code != 0) {
            if (listener != null) {
                listener.a(this, this.data, this.code);
            }
        } else if (next != null) {
            next.a();
        } else if (listener != null) {
            listener.a(this.data);
        }
    }

    public synchronized String b() {
        JSONObject res = new JSONObject();
        try {
            res.put("name", name);
            res.put("code", code);
            res.put("cost", cost);
        } catch (Exception e) {
            t.a("AbstractMessageNodeMoni", e);
        }

        return res.toString();
    }

    protected abstract int a(T data);

    /**
     * A node linked to itself is refused because d() would then restart it after every 0 result
     * without end; longer loops are not checked.
     */
    public final void a(a node) {
        if (this != node) {
            this.next = node;
        }
    }

    public final void a(long value) {
        this.cost = value;
    }

    public final JSONArray c() {
        JSONArray chain = new JSONArray();

        try {
            a node = this;

            while (node != null) {
                chain.put(node.b());
                node = node.next;
            }
        } catch (Exception e) {
            t.a("AbstractMessageNodeMoni", e);
        }

        return chain;
    }
}
