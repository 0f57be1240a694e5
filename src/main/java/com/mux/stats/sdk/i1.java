/*
 * For every incoming event except the two internal heartbeat types, sends a view data event
 * holding the current reading of a k1 timer. The constructor installs a new k1, which a(k1) can
 * replace.
 */
package com.mux.stats.sdk;

import java.util.HashSet;

public class i1 extends w0 implements g {
    private final HashSet<String> c;
    private k1 d;

    public i1(f eventSink) {
        super(eventSink);
        c = new HashSet();
        c.add("internalheartbeat");
        c.add("internalheartbeatend");
        a(new k1());
    }

    @Override
    protected void a(h0 event) {
        if (!c.contains(event.d())) {
            com.mux.stats.sdk.core.model.f data = new com.mux.stats.sdk.core.model.f();
            data.s(Long.valueOf(c()));
            b(new k(data));
        }
    }

    public void a(k1 timer) {
        d = timer;
    }

    public long c() {
        return d.a();
    }
}
