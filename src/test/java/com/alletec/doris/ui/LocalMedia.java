/*
 * Encodes every file once in the constructor into a map from request path to bytes, then serves
 * that map from a JDK HttpServer on a loopback port the system picks; callers build links with url
 * and end with stop. Both Matroska files come from one writer and differ only in whether the cue
 * index is written. Every Matroska element goes through element, which always spends eight bytes
 * on the size, and numbers always take eight bytes, so an element's length never depends on the
 * values it holds.
 */
package com.alletec.doris.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Media for the TV view's example, made at run time and served on 127.0.0.1: a 60 s Matroska file
 * with two PCM audio tracks (English, Spanish) and cues (without them it can't be seeked), two
 * WebVTT subtitles and a PNG image.
 */
final class LocalMedia {
    /**
     * Sets the Info duration and the cluster count, 60000 / 1000 = 60; the WebVTT cue's written
     * end of 01:00.000 matches it.
     */
    static final int DURATION_MS = 60000;
    /**
     * Each block holds SAMPLE_RATE * 2 zero bytes, so at two bytes per sample one block spans one
     * second, the length of one cluster.
     */
    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;

    LocalMedia() throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/video.mkv", matroska(true));
        files.put("/unseekable.mkv", matroska(false));
        files.put("/en.vtt", webVtt("Hello"));
        files.put("/fr.vtt", webVtt("Bonjour"));
        files.put("/image.png", png());
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 asks for the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which tells HttpServer that no body
            // follows; a known path sends its whole array with a fixed length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private static byte[] webVtt(String text) {
        return ("WEBVTT\n\n00:00.000 --> 01:00.000\n" + text + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** One cluster per second, each with a one-second block of silence per track. */
    private static byte[] matroska(boolean withCues) {
        byte[] info = element(0x1549A966, concat(uint(0x2AD7B1, 1000000), floatElement(0x4489, DURATION_MS)));
        byte[] tracks = element(0x1654AE6B, concat(track(1, "eng"), track(2, "spa")));
        int seconds = DURATION_MS / 1000;
        byte[][] clusters = new byte[seconds][];
        for (int i = 0; i < seconds; i++) {
            clusters[i] = element(0x1F43B675, concat(uint(0xE7, i * 1000L), block(1), block(2)));
        }
        // Cues use fixed-size numbers, so their length is known before the cluster positions.
        long position = info.length + tracks.length + cues(new long[seconds]).length;
        // position starts after info, tracks and cues and counts from the segment's data, so the
        // EBML header and the segment's own id and size are left out. The cues take 12 + 60 * 69 =
        // 4152 bytes whatever the positions: each point is three 17-byte numbers, a 43-byte
        // positions element and 9 bytes of its own id and size.
        long[] clusterPositions = new long[seconds];
        for (int i = 0; i < seconds; i++) {
            clusterPositions[i] = position;
            position += clusters[i].length;
        }
        byte[] header = element(0x1A45DFA3, concat(string(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2)));
        // Without cues the computed positions go unused and the segment holds only info, tracks
        // and clusters.
        byte[] cues = withCues ? cues(clusterPositions) : new byte[0];
        return concat(header, element(0x18538067, concat(info, tracks, cues, concat(clusters))));
    }

    private static byte[] track(int number, String language) {
        byte[] audio = element(0xE1, concat(floatElement(0xB5, SAMPLE_RATE), uint(0x9F, 1), uint(0x6264, 16)));
        return element(0xAE, concat(uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2),
                string(0x86, "A_PCM/INT/LIT"), string(0x22B59C, language), audio));
    }

    private static byte[] block(int track) {
        // The first byte is the track number as a one-byte EBML number (0x81, 0x82). Bytes 1 and 2
        // stay 0, so the block starts at its cluster's time. Byte 3 sets the top flag bit.
        byte[] data = new byte[4 + SAMPLE_RATE * 2];
        data[0] = (byte) (0x80 | track);
        data[3] = (byte) 0x80;
        return element(0xA3, data);
    }

    private static byte[] cues(long[] clusterPositions) {
        byte[][] points = new byte[clusterPositions.length][];
        for (int i = 0; i < points.length; i++) {
            points[i] = element(0xBB, concat(uint(0xB3, i * 1000L),
                    element(0xB7, concat(uint(0xF7, 1), uint(0xF1, clusterPositions[i])))));
        }
        return element(0x1C53BB6B, concat(points));
    }

    private static byte[] uint(int id, long value) {
        // Always eight big-endian bytes, even for small values: uint(0xE7, 5000) is 1 id byte + 8
        // size bytes + 8 data bytes = 17 bytes.
        return element(id, ByteBuffer.allocate(8).putLong(value).array());
    }

    private static byte[] floatElement(int id, double value) {
        return element(id, ByteBuffer.allocate(8).putDouble(value).array());
    }

    private static byte[] string(int id, String value) {
        return element(id, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** An EBML element: its id, an eight-byte size and the data. */
    private static byte[] element(int id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the id bytes starting at the first non-zero one: 0xE7 gives one byte, 0x4489
        // gives 0x44 0x89, 0x1A45DFA3 gives all four.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) {
                out.write(id >>> shift);
            }
        }
        // 0x01 as the first size byte marks an eight-byte EBML size, and the seven bytes after it
        // hold the length big-endian, so 8 data bytes give 01 00 00 00 00 00 00 08.
        out.write(0x01);
        for (int shift = 48; shift >= 0; shift -= 8) {
            out.write((int) ((long) data.length >>> shift));
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
