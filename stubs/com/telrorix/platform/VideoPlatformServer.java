// Stand-in for the video platform's API server and its media host (not reachable here): a plain JDK
// HTTP server on 127.0.0.1 that answers from what it was given (VODs, files, the accepted token).
package com.telrorix.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Endpoints are routes: a method and a path prefix with a handler (see {@link #route}); the longest
 * matching prefix answers. A GET that no route takes is answered with the file put at that path.
 * Each request is kept, in order, for {@link #received}. The port is the system property
 * {@value #PORT_SETTING} (0, the default, takes a free one).
 */
public class VideoPlatformServer {
    public static final String PORT_SETTING = "videoplatform.port";

    /** Answers one request. */
    public interface Route {
        Response handle(Request request) throws IOException, JSONException;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
                }
            }
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
            }
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }

        /** The header's value (names ignore case), or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The path's segment after the route's prefix, e.g. the id in /api/v2/download/track/{id}. */
        public String[] segmentsAfter(String prefix) {
            return path.substring(prefix.length()).replaceAll("^/", "").split("/");
        }
    }

    public static class Response {
        final int code;
        final String contentType;
        final byte[] body;

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int code, Object json) {
            return new Response(code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int code) {
            return new Response(code, "text/plain", new byte[0]);
        }
    }

    private static class Vod {
        final String accessLevel;
        final String dashJson;

        Vod(String accessLevel, String dashJson) {
            this.accessLevel = accessLevel;
            this.dashJson = dashJson;
        }
    }

    private final HttpServer server;
    private final List<String[]> routeKeys = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Vod> vods = new ConcurrentHashMap<>();
    /** Download id to the VOD it downloads. */
    private final Map<String, String> downloads = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> tracked = new ConcurrentHashMap<>();
    private volatile String acceptedToken;
    /** Beacon and token service: refresh token to the auth token of its session. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> blockedVideos = new ConcurrentHashMap<>();
    /** Heartbeat cid to the time of its last heartbeat. */
    private final Map<String, Long> streams = new ConcurrentHashMap<>();
    private volatile int heartbeatInterval = 30;
    private volatile int maxStreams;

    public VideoPlatformServer() throws IOException {
        int port = Integer.parseInt(System.getProperty(PORT_SETTING, "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        route("GET", "/api/v2/accesscheck", this::accessCheck);
        route("GET", "/api/v2/download/vod/", this::downloadUrl);
        route("GET", "/api/v2/download/dash/", this::dashInfo);
        route("POST", "/api/v2/download/track/", this::track);
        route("POST", "/api/v2/beacon", this::heartbeat);
        route("POST", "/api/v2/token/refresh", this::refreshToken);
    }

    public VideoPlatformServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The full URL of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Adds (or replaces) the endpoint for requests of this method whose path starts with the prefix. */
    public void route(String method, String pathPrefix, Route route) {
        routeKeys.add(new String[]{method, pathPrefix});
        routes.put(method + " " + pathPrefix, route);
    }

    /** Serves the content at the path (GET). */
    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** Makes a VOD known: its access level and the JSON with its DASH URL, DRM and subtitles. */
    public void putVod(String id, String accessLevel, String dashJson) {
        vods.put(id, new Vod(accessLevel, dashJson));
    }

    /** The bearer token that the API endpoints accept; others get 401. */
    public void acceptToken(String token) {
        acceptedToken = token;
    }

    /** Pairs a refresh token with the accepted token's session; a refresh renews that token. */
    public void acceptRefreshToken(String refreshToken) {
        sessions.put(refreshToken, acceptedToken);
    }

    /** The seconds that a heartbeat's answer asks the player to wait before the next one. */
    public void setHeartbeatInterval(int seconds) {
        heartbeatInterval = seconds;
    }

    /** Heartbeats for this video get 403: it may not be watched in this territory. */
    public void blockVideo(int videoId) {
        blockedVideos.put(videoId, true);
    }

    /** At most this many streams (cids heard from in the last two intervals) at once; more get 409. */
    public void limitStreams(int max) {
        maxStreams = max;
    }

    /** The requests received so far whose path starts with the prefix. */
    public List<Request> received(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The actions posted to the tracking endpoint for a download id. */
    public List<JSONObject> tracked(String downloadId) {
        List<JSONObject> actions = tracked.get(downloadId);
        return actions != null ? actions : Collections.<JSONObject>emptyList();
    }

    /** True when the request carries the accepted token as "Authorization: Bearer ...". */
    public boolean isAuthorized(Request request) {
        return acceptedToken != null && ("Bearer " + acceptedToken).equals(request.header("Authorization"));
    }

    private Response accessCheck(Request request) throws JSONException {
        if (!isAuthorized(request)) {
            return Response.status(401);
        }
        Vod vod = vods.get(request.query.get("vodId"));
        JSONArray levels = new JSONArray();
        if (vod != null) {
            levels.put(new JSONObject().put("accessLevel", vod.accessLevel));
        }
        return Response.json(200, new JSONObject().put("accessLevels", levels));
    }

    /** /api/v2/download/vod/{id}/{quality}/{language}?sessionId=[&downloadId=] */
    private Response downloadUrl(Request request) throws JSONException {
        if (!isAuthorized(request)) {
            return Response.status(401);
        }
        String vodId = request.segmentsAfter("/api/v2/download/vod/")[0];
        if (!vods.containsKey(vodId)) {
            return Response.status(404);
        }
        String downloadId = request.query.get("downloadId");
        if (downloadId == null || !downloads.containsKey(downloadId)) {
            downloadId = UUID.randomUUID().toString();
            downloads.put(downloadId, vodId);
        }
        return Response.json(200, new JSONObject()
                .put("playerUrlCallback", url("/api/v2/download/dash/" + downloadId))
                .put("downloadId", downloadId));
    }

    /** /api/v2/download/dash/{downloadId}: the DASH JSON of the download's VOD. */
    private Response dashInfo(Request request) {
        if (!isAuthorized(request)) {
            return Response.status(401);
        }
        String vodId = downloads.get(request.segmentsAfter("/api/v2/download/dash/")[0]);
        if (vodId == null) {
            return Response.status(404);
        }
        return Response.json(200, vods.get(vodId).dashJson);
    }

    /** /api/v2/download/track/{downloadId} with {action, sessionId} */
    private Response track(Request request) throws JSONException {
        if (!isAuthorized(request)) {
            return Response.status(401);
        }
        String downloadId = request.segmentsAfter("/api/v2/download/track/")[0];
        if (!downloads.containsKey(downloadId)) {
            return Response.status(404);
        }
        List<JSONObject> actions = tracked.get(downloadId);
        if (actions == null) {
            actions = new CopyOnWriteArrayList<>();
            tracked.put(downloadId, actions);
        }
        actions.add(new JSONObject(request.body));
        return Response.status(204);
    }

    /** /api/v2/beacon with {action, startedAt, video, cid, progress}: answers {heartbeatInterval}. */
    private Response heartbeat(Request request) throws JSONException {
        if (!isAuthorized(request)) {
            return Response.status(401);
        }
        JSONObject body = new JSONObject(request.body);
        if (blockedVideos.containsKey(body.getInt("video"))) {
            return Response.status(403);
        }
        String cid = body.getString("cid");
        long now = System.currentTimeMillis();
        int others = 0;
        for (Map.Entry<String, Long> stream : streams.entrySet()) {
            if (!stream.getKey().equals(cid) && now - stream.getValue() < 2000L * heartbeatInterval) {
                others++;
            }
        }
        if (maxStreams > 0 && others >= maxStreams) {
            return Response.status(409);
        }
        streams.put(cid, now);
        return Response.json(200, new JSONObject().put("heartbeatInterval", heartbeatInterval));
    }

    /**
     * /api/v2/token/refresh with {refreshToken} and the old token as bearer: a new accepted token
     * {authorisationToken}; 404 for an unknown refresh token, 401 for a bearer of another session.
     */
    private Response refreshToken(Request request) throws JSONException {
        String refreshToken = new JSONObject(request.body).optString("refreshToken");
        if (!sessions.containsKey(refreshToken)) {
            return Response.status(404);
        }
        if (!("Bearer " + sessions.get(refreshToken)).equals(request.header("Authorization"))) {
            return Response.status(401);
        }
        acceptedToken = UUID.randomUUID().toString();
        sessions.put(refreshToken, acceptedToken);
        return Response.json(200, new JSONObject().put("authorisationToken", acceptedToken));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            requests.add(request);
            response = answer(request);
        } catch (JSONException | RuntimeException e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        boolean empty = response.body.length == 0;
        exchange.sendResponseHeaders(response.code, empty ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response answer(Request request) throws IOException, JSONException {
        String[] best = null;
        for (String[] key : routeKeys) {
            if (key[0].equals(request.method) && request.path.startsWith(key[1])
                    && (best == null || key[1].length() > best[1].length())) {
                best = key;
            }
        }
        if (best != null) {
            return routes.get(best[0] + " " + best[1]).handle(request);
        }
        byte[] file = files.get(request.path);
        if (!"GET".equals(request.method) || file == null) {
            return Response.status(404);
        }
        return new Response(200, "application/octet-stream", file);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
