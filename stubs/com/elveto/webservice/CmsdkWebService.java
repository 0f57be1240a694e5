// Stand-in for the analytics SDK's JSON-RPC web service (the server behind com.elveto.cmsdkCore), which
// can't be had here: a plain JDK HTTP server on 127.0.0.1 that stores what the SDK sends and answers from it.
package com.elveto.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CmsdkWebService {

    private static final String PATH = "/web_services/apps/";
    private static final String JSONRPC = "/jsonrpc/";

    /** One request as received: web service, method, credentials and descriptor. */
    public static class Call {
        public final String ws;
        public final String method;
        public final JSONObject credentials;
        public final JSONObject descriptor;

        Call(String ws, String method, JSONObject credentials, JSONObject descriptor) {
            this.ws = ws;
            this.method = method;
            this.credentials = credentials;
            this.descriptor = descriptor;
        }

        public String name() {
            return ws + "." + method;
        }
    }

    private static class Consumer {
        final long id;
        final long householdId;
        final String username;
        final JSONObject extraData = new JSONObject();
        final Map<String, String> tags = new LinkedHashMap<>();
        final Map<String, JSONObject> consumptionStates = new LinkedHashMap<>();

        Consumer(long id, String username) {
            this.id = id;
            // The household id is fixed at the consumer id plus 1000 in this stub, so consumer 1
            // is always in household 1001.
            this.householdId = id + 1000;
            this.username = username;
        }
    }

    private final HttpServer server;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Map<String, Consumer> consumersByUsername = new HashMap<>();
    private final Map<String, String> deviceIdsByHardwareId = new HashMap<>();
    private final Map<String, JSONObject> deviceExtraData = new HashMap<>();
    private final Map<String, Consumer> consumersByPasskey = new HashMap<>();
    private final Map<String, Consumer> consumersBySession = new HashMap<>();
    /** Media tags of all consumers: consumer_id, media_id, media_kind, tag, value, time. */
    private final List<JSONObject> mediaTags = new ArrayList<>();
    private final List<JSONObject> campaigns = new ArrayList<>();
    private JSONObject appConfig = new JSONObject();
    private long lastId;

    /**
     * @param hostAndPort the SDK's web_service_url setting, e.g. "127.0.0.1:18791"
     */
    public CmsdkWebService(String hostAndPort) throws IOException {
        int port = Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name().equals(name)) found.add(call);
        }
        return found;
    }

    /** Events received, each with the web service it came to ("ws") and its consumer ("consumer_id"). */
    public List<JSONObject> events() {
        return events;
    }

    /** The partner app configuration that PartnerAppConfig.Read answers with, as its operator sets it. */
    public synchronized void setAppConfig(JSONObject config) {
        appConfig = config;
    }

    public synchronized void addCampaign(JSONObject campaign) {
        campaigns.add(campaign);
    }

    /** Forgets every session, as the service does when sessions expire. */
    public synchronized void expireSessions() {
        consumersBySession.clear();
    }

    public synchronized JSONObject consumerExtraData(String sessionId) {
        Consumer consumer = consumersBySession.get(sessionId);
        return consumer == null ? null : consumer.extraData;
    }

    public synchronized JSONObject deviceExtraData(String hardwareId) {
        return deviceExtraData.get(hardwareId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String ws = path.substring(path.indexOf(JSONRPC) + JSONRPC.length());
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            JSONArray params = request.getJSONArray("params");
            Call call = new Call(ws, request.getString("method"), params.getJSONObject(0), params.getJSONObject(1));
            calls.add(call);
            answer.put("id", request.opt("id"));
            answer.put("result", answer(call));
        } catch (JSONException | RuntimeException e) {
            // A body that does not parse, a params array without two objects, or any failure
            // inside answer all end the same way: a bare HTTP 400 with no JSON-RPC error object.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json-rpc");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(Call call) throws JSONException {
        JSONObject d = call.descriptor;
        JSONObject data = new JSONObject();
        Consumer consumer = null;
        if (call.credentials.has("session_id")) {
            consumer = consumersBySession.get(call.credentials.getString("session_id"));
            // Every request that carries a session_id is checked before its method is looked at:
            // an id not issued since the last expireSessions call answers code 503 with no data.
            if (consumer == null) return result(503, null);
        }
        switch (call.name()) {
            case "ConsumerDevice.RegisterSDK": {
                String hardwareId = d.getString("hardware_id");
                String username = d.optString("username", hardwareId);
                boolean existing = deviceIdsByHardwareId.containsKey(hardwareId);
                boolean newConsumer = !consumersByUsername.containsKey(username);
                consumer = consumer(username);
                merge(consumer.extraData, d.optJSONObject("consumer_extra_data"));
                merge(deviceExtra(hardwareId), d.optJSONObject("device_extra_data"));
                data.put("existing_device", existing).put("new_consumer", newConsumer);
                return result(200, credentials(data, consumer, deviceId(hardwareId)));
            }
            case "ConsumerDevice.LoginSDK": {
                consumer = consumer(d.getString("username"));
                merge(consumer.extraData, d.optJSONObject("consumer_extra_data"));
                String deviceId = d.optString("device_id", null);
                // Without a device_id, each login mints a new device id that is never stored, so
                // it is not tied to any hardware id.
                return result(200, credentials(data, consumer, deviceId != null ? deviceId : newId("device")));
            }
            case "Session.Create": {
                consumer = consumersByPasskey.get(d.optString("passkey"));
                if (consumer == null || consumer.id != d.optLong("consumer_id")) return result(654, null);
                return result(200, data.put("session_id", session(consumer)).put("consumer_id", consumer.id)
                        .put("household_id", consumer.householdId).put("app_code", d.optString("app_code")));
            }
            case "Consumer.Update":
                merge(consumer.extraData, d.optJSONObject("extra_data"));
                return result(200, data);
            case "Device.Create":
                merge(deviceExtra(d.getString("hardware_id")), d.optJSONObject("extra_data"));
                return result(200, data);
            case "AppEvent.Create":
            case "MediaEvent.Create":
            case "PlayEvent.Create":
            case "CampaignPlayEvent.Create": {
                JSONArray batch = d.optJSONArray("event_data_arr");
                if (batch == null) batch = new JSONArray().put(d);
                for (int i = 0; i < batch.length(); i++) {
                    events.add(new JSONObject(batch.getJSONObject(i).toString()).put("ws", call.ws)
                            .put("consumer_id", consumer == null ? -1 : consumer.id));
                }
                return result(200, data);
            }
            case "PartnerAppConfig.Read":
                return result(200, data.put("config_obj", appConfig));
            case "CampaignList.Read":
                return result(200, data.put("result_items", new JSONArray(campaigns)));
            case "ConsumerTag.Create":
                consumer.tags.put(d.getString("tag"), d.getString("value"));
                return result(200, data);
            case "ConsumerTag.Delete":
                consumer.tags.remove(d.getString("tag"));
                return result(200, data);
            case "ConsumerTag.ReadAll": {
                JSONObject tags = new JSONObject();
                List<Object> names = list(d.optJSONArray("tags"));
                for (Map.Entry<String, String> tag : consumer.tags.entrySet()) {
                    if (names.isEmpty() || names.contains(tag.getKey())) tags.put(tag.getKey(), tag.getValue());
                }
                return result(200, data.put("result_items", new JSONArray().put(new JSONObject().put("tags", tags))));
            }
            case "MediaTag.Create":
                removeMediaTag(consumer, d);
                mediaTags.add(new JSONObject(d.toString()).put("consumer_id", consumer.id)
                        .put("time", call.credentials.getString("timestamp")));
                return result(200, data);
            case "MediaTag.Delete":
                removeMediaTag(consumer, d);
                return result(200, data);
            case "MediaTag.Read":
                return result(200, data.put("result_items", readMediaTag(consumer, d)));
            case "MediaTag.ReadAll":
                return result(200, data.put("result_items", readAllMediaTags(consumer, d)));
            case "MediaTag.ReadTags": {
                JSONArray items = new JSONArray();
                List<String> names = new ArrayList<>();
                for (JSONObject tag : mediaTags) {
                    String name = tag.getString("tag");
                    if ((consumer == null || tag.getLong("consumer_id") == consumer.id) && !names.contains(name)) {
                        names.add(name);
                        items.put(new JSONObject().put("name", name));
                    }
                }
                return result(200, data.put("result_items", items));
            }
            case "ConsumptionState.Update":
                consumer.consumptionStates.put(d.getString("media_kind") + "/" + d.getString("media_id"),
                        new JSONObject(d.toString()));
                return result(200, data);
            case "ConsumptionState.Read": {
                JSONArray items = new JSONArray();
                for (JSONObject state : consumer.consumptionStates.values()) {
                    if (matches(d, state, "media_id") && matches(d, state, "media_kind")) items.put(state);
                }
                return result(200, data.put("result_items", items));
            }
            default:
                // Any web service and method pair not listed above answers code 400 with no data.
                return result(400, null);
        }
    }

    private JSONArray readMediaTag(Consumer consumer, JSONObject d) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String start = d.optString("start_datetime", null);
        String end = d.optString("end_datetime", null);
        for (JSONObject tag : mediaTags) {
            String time = tag.getString("time");
            if (tag.getLong("consumer_id") == consumer.id && tag.getString("tag").equals(d.getString("tag"))
                    && (start == null || time.compareTo(start) >= 0) && (end == null || time.compareTo(end) <= 0)) {
                found.add(tag);
            }
        }
        if ("desc".equals(d.optString("order"))) Collections.reverse(found);
        int from = Math.min(d.optInt("offset", 0), found.size());
        int to = d.has("limit") ? Math.min(from + d.getInt("limit"), found.size()) : found.size();
        return new JSONArray(found.subList(from, to));
    }

    private JSONArray readAllMediaTags(Consumer consumer, JSONObject d) throws JSONException {
        JSONArray items = new JSONArray();
        List<Object> names = list(d.optJSONArray("tags"));
        JSONArray media = d.getJSONArray("media_list");
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            JSONObject user = new JSONObject();
            Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
            for (JSONObject tag : mediaTags) {
                String name = tag.getString("tag");
                if (!matches(item, tag, "media_id") || !matches(item, tag, "media_kind")
                        || (!names.isEmpty() && !names.contains(name))) continue;
                if (tag.getLong("consumer_id") == consumer.id) user.put(name, tag.get("value"));
                if (!counts.containsKey(name)) counts.put(name, new LinkedHashMap<String, Integer>());
                Map<String, Integer> byValue = counts.get(name);
                String value = tag.getString("value");
                byValue.put(value, byValue.containsKey(value) ? byValue.get(value) + 1 : 1);
            }
            JSONObject totals = new JSONObject();
            for (Map.Entry<String, Map<String, Integer>> count : counts.entrySet()) {
                JSONArray values = new JSONArray();
                for (Map.Entry<String, Integer> value : count.getValue().entrySet()) {
                    values.put(new JSONObject().put("value", value.getKey()).put("count", value.getValue()));
                }
                totals.put(count.getKey(), values);
            }
            items.put(new JSONObject(item.toString()).put("user", user).put("totals", totals));
        }
        return items;
    }

    private void removeMediaTag(Consumer consumer, JSONObject d) throws JSONException {
        for (Iterator<JSONObject> it = mediaTags.iterator(); it.hasNext(); ) {
            JSONObject tag = it.next();
            if (tag.getLong("consumer_id") == consumer.id && matches(d, tag, "media_id")
                    && matches(d, tag, "media_kind") && matches(d, tag, "tag")) {
                it.remove();
            }
        }
    }

    /** True when the filter does not name the key or names the same value. */
    private static boolean matches(JSONObject filter, JSONObject item, String key) {
        return !filter.has(key) || filter.optString(key).equals(item.optString(key));
    }

    private Consumer consumer(String username) {
        Consumer consumer = consumersByUsername.get(username);
        if (consumer == null) {
            consumer = new Consumer(++lastId, username);
            consumersByUsername.put(username, consumer);
        }
        return consumer;
    }

    private String deviceId(String hardwareId) {
        if (!deviceIdsByHardwareId.containsKey(hardwareId)) deviceIdsByHardwareId.put(hardwareId, newId("device"));
        return deviceIdsByHardwareId.get(hardwareId);
    }

    private JSONObject deviceExtra(String hardwareId) {
        if (!deviceExtraData.containsKey(hardwareId)) deviceExtraData.put(hardwareId, new JSONObject());
        return deviceExtraData.get(hardwareId);
    }

    /** Issues a passkey and a session for the consumer on the device. */
    private JSONObject credentials(JSONObject data, Consumer consumer, String deviceId) throws JSONException {
        String passkey = newId("passkey");
        consumersByPasskey.put(passkey, consumer);
        return data.put("device_id", deviceId).put("consumer_id", consumer.id).put("household_id", consumer.householdId)
                .put("passkey", passkey).put("session_id", session(consumer));
    }

    private String session(Consumer consumer) {
        String session = newId("session");
        consumersBySession.put(session, consumer);
        return session;
    }

    private static String newId(String kind) {
        return kind + "-" + UUID.randomUUID();
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        if (from == null) return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static List<Object> list(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.get(i));
        return list;
    }

    private static JSONObject result(int code, JSONObject data) throws JSONException {
        JSONObject result = new JSONObject().put("code", code);
        return data == null ? result : result.put("data", data);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
