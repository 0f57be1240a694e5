/*
 * Downloads a whole BIF file on a daemon thread started by the constructor, checks its signature,
 * and parses the little-endian index into timestamps and image start offsets. Both arrays are
 * published before the bytes. getImage reads each volatile field once, finds the image by a linear
 * scan, and decodes the JPEG slice between two neighbouring offsets. close sets the flag that both
 * the download loop and getImage check.
 */
package com.telrorix.player.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the preview thumbnails of a BIF file (an index of timestamps and JPEG offsets). The file
 * is fetched off the UI thread; until it is there getImage returns null.
 */
public class BIFReader {

    private static final String TAG = BIFReader.class.getSimpleName();
    private static final byte[] MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};
    private static final int INDEX_OFFSET = 64;

    private final Thread loader;
    /**
     * Written last by load, so a reader that sees data as non-null also sees both index arrays.
     */
    private volatile byte[] data;
    private volatile long[] timestampsMs;
    private volatile int[] offsets;
    private volatile boolean closed;

    public BIFReader(final String url) {
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load(url);
                } catch (Exception e) {
                    Log.w(TAG, "Can not read BIF file " + url, e);
                }
            }
        }, TAG);
        // A daemon thread, so a pending download does not keep the JVM running.
        loader.setDaemon(true);
        loader.start();
    }

    private void load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            // closed is checked between chunks, so after a close the copy stops after at most one
            // more read.
            while (!closed && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        // A close during the download drops the partial bytes before any parsing.
        if (closed) {
            return;
        }
        byte[] bytes = out.toByteArray();
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[i] != MAGIC[i]) {
                throw new IllegalArgumentException("Not a BIF file");
            }
        }
        int count = buffer.getInt(12);
        // Read as unsigned. A zero multiplier falls back to 1000, so a stored timestamp of 5 means
        // 5000 ms.
        long multiplier = buffer.getInt(16) & 0xffffffffL;
        if (multiplier == 0) {
            multiplier = 1000;
        }
        long[] timestamps = new long[count];
        // Holds one more offset than there are images: the entry at count gives only the end of
        // the last image.
        int[] imageOffsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            // Index entries are 8 bytes each, starting at byte 64: a timestamp, then an offset.
            int entry = INDEX_OFFSET + i * 8;
            if (i < count) {
                timestamps[i] = (buffer.getInt(entry) & 0xffffffffL) * multiplier;
            }
            imageOffsets[i] = buffer.getInt(entry + 4);
        }
        offsets = imageOffsets;
        timestampsMs = timestamps;
        data = bytes;
    }

    /**
     * The last thumbnail whose timestamp is not after the position.
     */
    public Bitmap getImage(long positionMs) {
        byte[] bytes = data;
        long[] timestamps = timestampsMs;
        int[] imageOffsets = offsets;
        // Null before loading finishes, after close, or for a file with no images.
        if (closed || bytes == null || timestamps.length == 0) {
            return null;
        }
        int index = 0;
        // For example, timestamps 0, 10000 and 20000 with position 15000 stop at index 1. A
        // position before the first timestamp still gives index 0.
        while (index + 1 < timestamps.length && timestamps[index + 1] <= positionMs) {
            index++;
        }
        int start = imageOffsets[index];
        // The JPEG length is the gap to the next offset; for the last image, the extra index entry
        // provides that end.
        return BitmapFactory.decodeByteArray(bytes, start, imageOffsets[index + 1] - start);
    }

    public void close() {
        closed = true;
        // Dropping data lets its bytes be collected.
        data = null;
        loader.interrupt();
    }
}
