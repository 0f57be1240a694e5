/*
 * Exposes the package-private MediaServer to tests in other packages. It owns one server from
 * construction, forwards put and await to it, and stops it on close.
 */
package com.alletec.doris;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The test media server for tests in the library's other packages. */
public final class MediaServerAccess implements AutoCloseable {
    private final MediaServer server = new MediaServer();

    public MediaServerAccess() throws IOException {
    }

    /**
     * Regenerates the tone and stores it at /tone.wav, replacing any earlier copy.
     */
    public String wavUrl() {
        return server.put("/tone.wav", MediaServer.wav());
    }

    public String put(String path, byte[] body) {
        return server.put(path, body);
    }

    public boolean await(BooleanSupplier condition) throws InterruptedException {
        return MediaServer.await(condition);
    }

    @Override
    public void close() {
        server.close();
    }
}
