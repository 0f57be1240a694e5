/*
 * Accumulates statistics from events of type bandwidth and writes running figures into each
 * event's view data. Every such event increments c. Events that carry the first skip reason are
 * counted in e, and events that carry the second are counted in f. The remaining events are
 * measured only when both the byte count and the duration are positive. Each measured sample adds
 * to d (sample count), g (bytes) and h (milliseconds), and these totals feed the bit-rate and
 * latency values written back.
 */
package com.mux.stats.sdk;

public class d1 extends w0 {
    protected long c;
    protected long d;
    protected long e;
    protected long f;
    protected long g;
    protected long h;
    protected double i;

    public d1(f eventSink) {
        super(eventSink);
        c = 0L;
        d = 0L;
        e = 0L;
        f = 0L;
        g = 0L;
        h = 0L;
        i = 0.0D;
    }

    @Override
    protected void a(h0 event) {
        String str = event.d();
        switch (str) {
            case "bandwidth": {
                com.mux.stats.sdk.core.model.a bandwidthData = event.f();
                String firstSkipReason = bandwidthData.b();
                // Counted before the skip checks, so c includes skipped and unmeasurable requests.
                this.c++;
                if ((firstSkipReason != null) && (!firstSkipReason.isEmpty())) {
                    this.e++;
                    break;
                } else {
                    String secondSkipReason = bandwidthData.d();
                    if ((secondSkipReason != null) && (!secondSkipReason.isEmpty())) {
                        this.f++;
                        break;
                    } else {
                        Long referenceTime = bandwidthData.p();
                        long requestStartTimeMs = bandwidthData.o();
                        long requestEndTimeMs = bandwidthData.m();
                        long bytes = bandwidthData.a();
                        long durationMs = requestEndTimeMs - requestStartTimeMs;
                        if ((bytes > 0L) && (durationMs > 0L)) {
                            // Converts bytes per millisecond to bits per second; for example,
                            // 125000 bytes in 500 ms gives 125000 × 8000 / 500 = 2,000,000.
                            long bitRate = (long) (bytes * 8.0E3D / durationMs);
                            this.d += 1L;
                            this.g += bytes;
                            this.h = (long) (this.h + durationMs);
                            com.mux.stats.sdk.core.model.f viewData = event.c();
                            // Stores the smaller of this request's rate and the value already
                            // returned by viewData.v(), or just this rate when v() is null.
                            viewData.h(viewData.v() == null ? Long.valueOf(bitRate) : Long.valueOf(Math.min(bitRate, viewData.v().longValue())));
                            // Uses all measured bytes over all measured time; for example, 300000
                            // bytes over 1500 ms gives 1,600,000. Here h is positive because every
                            // measured sample adds a positive duration.
                            viewData.d(Long.valueOf((long) (this.g * 8.0E3D / this.h)));
                            double latency;
                            if (referenceTime != null) {
                                // Latency is the gap from the reference time to the request start;
                                // samples without a reference time still raise d, so i / d
                                // averages over all measured samples.
                                latency = requestStartTimeMs - referenceTime;
                                this.i += latency;
                                viewData.c(Double.valueOf(
                                        viewData.r() != null ?
                                                Math.max(latency, viewData.r().doubleValue()) :
                                                latency));
                                viewData.a(Double.valueOf(
                                        this.i / this.d));
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                }
            }
            default:
                break;
        }
    }
}
