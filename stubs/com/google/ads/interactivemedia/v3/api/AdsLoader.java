// Stand-in for the IMA SDK's AdsLoader (the IMA SDK is an ad service that cannot run here). It asks
// the local server named by the system property "ima.server.url" for the requested stream:
// GET <url>/ima/vod/<contentSourceId>/<videoId> or <url>/ima/live/<assetKey>, answered with JSON
// {"streamUrl": ..., "streamId": ..., "cuePoints": [{"start": s, "end": s}, ...]}.
package com.google.ads.interactivemedia.v3.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AdsLoader {
    public static final String SERVER_URL_PROPERTY = "ima.server.url";

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final StreamDisplayContainer container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<>();
    private boolean released;

    AdsLoader(StreamDisplayContainer container) {
        this.container = container;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    /** Asks the server off the main thread; the listeners hear the answer on the main thread. */
    public void requestStream(final StreamRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StreamManager manager = null;
                AdError error = null;
                try {
                    manager = fetch(request);
                } catch (IOException | JSONException e) {
                    error = new AdError("Stream request failed: " + e.getMessage());
                }
                final StreamManager loaded = manager;
                final AdError failed = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once release has been called, an answer still in flight is dropped and
                        // no listener hears of it.
                        if (released) {
                            return;
                        }
                        if (loaded != null) {
                            for (AdsLoadedListener listener : new ArrayList<>(adsLoadedListeners)) {
                                listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(loaded));
                            }
                        } else {
                            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(adErrorListeners)) {
                                listener.onAdError(new AdErrorEvent(failed));
                            }
                        }
                    }
                });
            }
        }, "ima-stream-request").start();
    }

    private StreamManager fetch(StreamRequest request) throws IOException, JSONException {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server == null) {
            throw new IOException("no stream server set (" + SERVER_URL_PROPERTY + ")");
        }
        Uri.Builder uri = Uri.parse(server).buildUpon().appendPath("ima");
        if (request.assetKey != null) {
            uri.appendPath("live").appendPath(request.assetKey);
        } else {
            uri.appendPath("vod").appendPath(request.contentSourceId).appendPath(request.videoId);
        }
        uri.appendQueryParameter("format", request.format.name().toLowerCase(Locale.US));
        if (request.authToken != null) {
            uri.appendQueryParameter("auth-token", request.authToken);
        }
        if (request.apiKey != null) {
            uri.appendQueryParameter("api-key", request.apiKey);
        }
        if (request.adTagParameters != null) {
            for (Map.Entry<String, String> parameter : request.adTagParameters.entrySet()) {
                uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        URL url = new URL(uri.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            // A status other than 200 becomes an AdError such as "Stream request failed: HTTP
            // status code: 404", as does a JSON answer without streamUrl or a cue point without
            // start or end.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status code: " + code);
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            List<CuePoint> cuePoints = new ArrayList<>();
            JSONArray breaks = answer.optJSONArray("cuePoints");
            for (int i = 0; breaks != null && i < breaks.length(); i++) {
                JSONObject cuePoint = breaks.getJSONObject(i);
                cuePoints.add(new CuePoint(cuePoint.getDouble("start"), cuePoint.getDouble("end")));
            }
            // A relative streamUrl resolves against the request URL, so master.m3u8 answered for
            // /ima/vod/1/2 becomes /ima/vod/1/master.m3u8.
            String streamUrl = new URL(url, answer.getString("streamUrl")).toString();
            // Without streamId in the answer each request gets a fresh random UUID, where the IMA
            // SDK takes the id from its ad server.
            String streamId = answer.optString("streamId", UUID.randomUUID().toString());
            return new StreamManager(container.getVideoStreamPlayer(), streamUrl, streamId, cuePoints);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public void release() {
        released = true;
    }
}
