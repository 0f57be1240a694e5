/*
 * Tracks seeks. A seeking event remembers its time and emits a playback event once per run of
 * seeks. The next seeked event closes the run, updates the seek count, the total seek time and the
 * longest seek, and sends them as a new view data event. A viewend event only clears the in-seek
 * flag.
 */
package com.mux.stats.sdk;

public class f1 extends w0 {
    private long c;
    private boolean d;
    private int e;
    private long f;
    private long g;

    public f1(f eventSink) {
        super(eventSink);
        c = 0L;
        d = false;
        e = 0;
        f = 0L;
        g = 0L;
    }

    private void a(Long time) {
        // A run is closed only if a start time was recorded; for example, seeking at 1000 and
        // seeked at 1600 adds 600 ms, and a second seeked with no new seeking adds nothing.
        if (c > 0L) {
            e++;
            long seekTime = time - c;
            f += seekTime;
            g = seekTime > g ? seekTime : g;
            com.mux.stats.sdk.core.model.f data = new com.mux.stats.sdk.core.model.f();
            data.g(Integer.valueOf(e));
            data.m(Long.valueOf(f));
            data.g(Long.valueOf(g));
            b(new k(data));
        }
        d = false;
        c = 0L;
    }

    private void a(Long time, h0 event) {
        // Repeated seeking events before a seeked emit a single playback event, but each one moves
        // the start time to its own time.
        if (!d) {
            d = true;
            p0 playbackEvent = new p0(event.a());
            playbackEvent.a(false);
            playbackEvent.a(event.c());
            b(playbackEvent);
        }
        c = time;
    }

    @Override
    protected void a(h0 event) {
        String eventType = event.d();
        String seekingEventType = "seeking";
        String seekedEventType = "seeked";
        String viewendEventType = "viewend";
        if (eventType == seekingEventType) {
            a(event.c().a0(), event);
        } else if (eventType == seekedEventType) {
            a(event.c().a0());
        } else if (eventType == viewendEventType) {
            d = false;
        }
    }
}
