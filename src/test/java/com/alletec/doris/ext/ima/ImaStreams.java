/*
 * Writes HLS playlists with their AAC segments, and JSON stream answers, onto a
 * VideoPlatformServer for the IMA tests. start launches the server, publishes its URL under
 * AdsLoader.SERVER_URL_PROPERTY and writes the content stream. stop clears that property before
 * stopping the server, so each start needs a matching stop. Segments are built byte by byte:
 * fixed-size ADTS frames plus one ID3 tag that carries the segment's text.
 */
package com.alletec.doris.ext.ima;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.telrorix.platform.VideoPlatformServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the IMA tests put on the local video platform server: HLS streams made here (10 s AAC
 * segments, each with ID3 text) and the answers that the IMA stand-in asks for.
 */
public final class ImaStreams {
    /** Program date time of the first segment of every stream written here. */
    public static final long STREAM_START_MS = 1797206400000L;

    private ImaStreams() {
    }

    /** Starts the server, points the IMA stand-in at it and writes the 60 s VOD "/content.m3u8". */
    public static VideoPlatformServer start() throws IOException {
        VideoPlatformServer server = new VideoPlatformServer().start();
        System.setProperty(AdsLoader.SERVER_URL_PROPERTY, server.url(""));
        // Six segments of about 10 s each make the 60 s VOD.
        writeHls(server, "content", 6, false);
        return server;
    }

    public static void stop(VideoPlatformServer server) {
        System.clearProperty(AdsLoader.SERVER_URL_PROPERTY);
        server.stop();
    }

    public static void writeHls(VideoPlatformServer server, String name, int segments, boolean live) {
        // Every playlist starts at media sequence 0 and has the same program date time on its
        // first segment.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PROGRAM-DATE-TIME:2026-12-14T00:00:00.000Z\n");
        for (int i = 0; i < segments; i++) {
            server.putFile("/" + name + i + ".aac", aacSegment("segment " + i));
            // 9.984 s matches one segment: 78 frames * 1024 samples / 8000 Hz = 9.984.
            playlist.append("#EXTINF:9.984,\n").append(name).append(i).append(".aac\n");
        }
        // Without ENDLIST the playlist reads as live and still open; with it, as a finished VOD.
        playlist.append(live ? "" : "#EXT-X-ENDLIST\n");
        // Written after the segments, so the playlist only names files that are already stored.
        server.putFile("/" + name + ".m3u8", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The IMA stand-in's answer to a stream request: the stream and its ad breaks (seconds). */
    public static void registerStream(VideoPlatformServer server, String imaPath, String streamPath,
                                      String cuePointsJson) {
        // cuePointsJson is pasted in as it is, so it must already be a JSON value such as an
        // array; streamPath is not escaped.
        String answer = "{\"streamUrl\": \"" + streamPath + "\", \"cuePoints\": " + cuePointsJson + "}";
        server.putFile(imaPath, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** 78 ADTS frames of 1024 samples at 8 kHz (about 10 s), with an ID3 TXXX tag after the third. */
    private static byte[] aacSegment(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every frame is 16 bytes: a 7-byte header and 9 zero payload bytes.
        int length = 16;
        for (int i = 0; i < 78; i++) {
            // The frame length is split over two header bytes: 16 >> 3 = 2 in the fifth, and (16 &
            // 7) << 5 = 0 ORed into the sixth.
            byte[] header = {(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
            out.write(header, 0, header.length);
            out.write(new byte[length - 7], 0, length - 7);
            // i == 2 places exactly one tag per segment, after the third frame.
            if (i == 2) {
                byte[] id3 = id3Text(text);
                out.write(id3, 0, id3.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] id3Text(String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        // The frame size counts the two bytes that end the header array plus the text; the tag
        // size adds 10 for the frame header.
        int frameSize = 2 + value.length;
        // Each size fills only the last byte of its field, so 12 plus the text length must fit in
        // one byte. For example, "segment 0" gives frame size 11 and tag size 21.
        byte[] header = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + frameSize),
                'T', 'X', 'X', 'X', 0, 0, 0, (byte) frameSize, 0, 0, 3, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
