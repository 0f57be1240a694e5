/*
 * Runs a JDK HttpServer on a loopback port that the system picks and answers every path from two
 * maps that tests fill through put and status. Each request is recorded in requests before it is
 * answered. Tests hand the URL that put or status returns to the player, then poll with await,
 * which idles Robolectric's main looper. wav, vtt and dash build the bodies that get served. The
 * maps are concurrent because the handler runs on the server's thread while the test thread writes
 * them.
 */
package com.alletec.doris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Serves media that a test writes, on 127.0.0.1, and keeps the requests it received. */
final class MediaServer implements AutoCloseable {

    /**
     * One received request; headers is a HashMap copy taken when the request arrives.
     */
    static final class Request {
        final String method;
        final String path;
        final Map<String, List<String>> headers;

        Request(String method, String path, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /**
     * Appended on the server thread and read on the test thread; a copy-on-write list lets a test
     * iterate it while requests keep arriving.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();

    MediaServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the answer is sent, so a test that has seen a response can already
            // find its request here.
            requests.add(new Request(exchange.getRequestMethod(), path, new HashMap<>(exchange.getRequestHeaders())));
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() != -1) {
                    // drain
                }
            }
            byte[] body = files.get(path);
            Integer status = statuses.get(path);
            // A status set for the path wins over a stored body, and with neither the answer is
            // 404; length -1 sends headers and no body. For example, put("/a", ...) then
            // status("/a", 500) answers 500 with no body.
            if (status != null || body == null) {
                exchange.sendResponseHeaders(status != null ? status : 404, -1);
            } else {
                // The exact length is declared before the body is written, so exactly body.length
                // bytes must follow.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Replaces any earlier body for the same path; path must begin with "/" because url appends it
     * straight after the port.
     */
    String put(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every later request for path gets this status and no body, even when put has stored one;
     * nothing here removes it.
     */
    String status(String path, int status) {
        statuses.put(path, status);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Ten seconds of 16-bit mono PCM at 8 kHz in a WAV file. */
    static byte[] wav() {
        int rate = 8000;
        // Two bytes per sample, 8000 samples a second, for 10 s: 8000 * 2 * 10 = 160000 bytes of
        // samples.
        int dataLength = rate * 2 * 10;
        // 44 header bytes precede the samples; WAV fields are little-endian, which is why the
        // order is set.
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus the
        // data. The fmt chunk gives PCM format 1, one channel, the rate, a byte rate of rate * 2
        // and a block align of 2 at 16 bits.
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        // 80000 samples of a 440 Hz sine with amplitude 8000, well inside the 16-bit range.
        for (int i = 0; i < rate * 10; i++) {
            buffer.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / rate) * 8000));
        }
        // The buffer is filled to exactly its capacity, so its backing array is the whole file.
        return buffer.array();
    }

    static String vtt(String text) {
        // One cue from 0 to 1 s holding text; WebVTT requires the blank line after the header.
        return "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\n" + text + "\n";
    }

    /** A one-second static DASH manifest whose only representation is the given WebVTT file. */
    static String dash(String textUrl) {
        // textUrl is inserted without XML escaping, so it must not contain characters such as & or
        // <.
        return "<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT1S\""
                + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
                + " <Period><AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\">\n"
                + "  <Representation id=\"1\" bandwidth=\"100\"><BaseURL>" + textUrl + "</BaseURL></Representation>\n"
                + " </AdaptationSet></Period>\n</MPD>\n";
    }

    /**
     * Runs the main looper, and moves the clock the player's own thread schedules by, until the
     * condition holds, for at most ten seconds.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time, separate from the simulated looper clock that idleFor
        // advances.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock 50 ms and runs whatever is due, then checks
            // the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives other threads, such as the server's, time to work between
            // rounds.
            Thread.sleep(10);
        }
        return false;
    }
}
