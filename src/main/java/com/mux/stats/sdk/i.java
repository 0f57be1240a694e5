/*
 * Passes each event on to the sink unless the event's i() returns true.
 */
package com.mux.stats.sdk;

public class i extends b {
    private final f b;

    public i(f sink) {
        this.b = sink;
    }

    @Override
    public void a(e event) {
        if (!event.i()) {
            b.dispatch(event);
        }
    }
}
