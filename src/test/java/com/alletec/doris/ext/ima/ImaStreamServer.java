package com.alletec.doris.ext.ima;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local server of the IMA tests, on 127.0.0.1: serves what the test writes (HLS streams made
 * here, the stream answers that the IMA stand-in asks for) and records the requests it receives.
 */
public final class ImaStreamServer {
    /** Program date time of the first segment of every stream written here. */
    public static final long STREAM_START_MS = 1797206400000L;

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ImaStreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(AdsLoader.SERVER_URL_PROPERTY, url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        System.clearProperty(AdsLoader.SERVER_URL_PROPERTY);
        server.stop(0);
    }

    /** Writes an HLS stream of 10 s AAC segments, each carrying ID3 text "segment N". */
    public void writeHls(String name, int segments, boolean live) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PROGRAM-DATE-TIME:2026-12-14T00:00:00.000Z\n");
        for (int i = 0; i < segments; i++) {
            files.put("/" + name + i + ".aac", aacSegment("segment " + i));
            playlist.append("#EXTINF:9.984,\n").append(name).append(i).append(".aac\n");
        }
        playlist.append(live ? "" : "#EXT-X-ENDLIST\n");
        files.put("/" + name + ".m3u8", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** What the IMA stand-in is answered for a stream request: the stream and its ad breaks. */
    public void registerStream(String imaPath, String streamPath, String cuePointsJson) {
        String answer = "{\"streamUrl\": \"" + streamPath + "\", \"cuePoints\": " + cuePointsJson + "}";
        files.put(imaPath, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        byte[] data = files.get(exchange.getRequestURI().getPath());
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** 78 ADTS frames of 1024 samples at 8 kHz (about 10 s), with an ID3 TXXX tag after the third. */
    private static byte[] aacSegment(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 16;
        for (int i = 0; i < 78; i++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write(0x6C);
            out.write(0x40);
            out.write(length >> 3);
            out.write(((length & 7) << 5) | 0x1F);
            out.write(0xFC);
            out.write(new byte[length - 7], 0, length - 7);
            if (i == 2) {
                byte[] id3 = id3Text(text);
                out.write(id3, 0, id3.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] id3Text(String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        int frameSize = 2 + value.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + frameSize),
                'T', 'X', 'X', 'X', 0, 0, 0, (byte) frameSize, 0, 0, 3, 0};
        out.write(header, 0, header.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
