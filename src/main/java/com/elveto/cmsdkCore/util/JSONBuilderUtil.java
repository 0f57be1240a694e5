/*
 * Turns lists of maps into a JSONArray by walking each value recursively, so nested maps and
 * collections become nested JSON.
 */
package com.elveto.cmsdkCore.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds JSON arrays from the maps that events and requests describe themselves with.
 */
public class JSONBuilderUtil {

    /**
     * One element per map, in list order. A null map in the list becomes JSONObject.NULL.
     */
    public static JSONArray createJSONArray(List<Map<Object, Object>> list) {
        JSONArray array = new JSONArray();
        for (Map<Object, Object> map : list) {
            array.put(toJson(map));
        }
        return array;
    }

    private static Object toJson(Object value) {
        // Keys are written with String.valueOf, so 1 and "1" land on the same name and the later
        // entry in iteration order wins. An entry that put rejects is logged and skipped, and the
        // rest of the object is still built.
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    Logger.log("JSONBuilderUtil", "skipped " + entry.getKey(), e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Enums are written as their toString text.
        if (value instanceof Enum) {
            return value.toString();
        }
        // Other values, such as strings, numbers and booleans, are passed through for org.json to
        // store.
        return value == null ? JSONObject.NULL : value;
    }
}
