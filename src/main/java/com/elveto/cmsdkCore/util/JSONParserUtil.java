/*
 * Parses JSON text with org.json and then converts the tree with toJava, so callers never see
 * JSONObject or JSONArray. A parse failure is logged and reported as null rather than thrown.
 */
package com.elveto.cmsdkCore.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns JSON text into plain collections: objects become HashMaps, arrays ArrayLists and integers Longs.
 */
public class JSONParserUtil {

    private static final String TAG = "JSONParserUtil";

    /**
     * @return the parsed object, or null when the text is not a JSON object
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> parse(String json) {
        // Text that is valid JSON but not an object, such as an array, also fails here and gives
        // null.
        try {
            return (Map<Object, Object>) toJava(new JSONObject(json));
        } catch (JSONException e) {
            Logger.log(TAG, "parse failed: " + json, e);
            return null;
        }
    }

    /**
     * Parses the stored extra data of an event; "" and null give null.
     */
    public static HashMap<String, String> parseEventExtra(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            HashMap<String, String> extra = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only the top level is read, and every value becomes its string form, so a nested
                // object becomes its JSON text. Example: {"n":5,"s":"x","z":null} gives {n="5",
                // s="x", z=null}.
                extra.put(key, object.isNull(key) ? null : String.valueOf(object.get(key)));
            }
            return extra;
        } catch (JSONException e) {
            Logger.log(TAG, "parseEventExtra failed: " + json, e);
            return null;
        }
    }

    /**
     * Works recursively. Example: {"a":1,"b":[2.5,null]} becomes {a=1L, b=[2.5, null]}.
     */
    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // Integers are widened to Long so callers can cast every whole number one way. Decimals
        // stay Double.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        // JSONObject.NULL becomes a Java null. Strings and booleans pass unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
