/*
 * Static helpers that turn an ActionToken or a scheme name into what a licence request needs: its
 * headers, the DRM system UUID and the X-DRM-INFO JSON.
 */
package com.telrorix.shield.drm.utils;

import com.telrorix.shield.drm.entity.ActionToken;
import com.google.android.exoplayer2.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Headers of the API and licence requests.
 */
public class Utils {

    public static final String DRM_SCHEME = "widevine";

    private Utils() {
    }

    /**
     * The headers that a licence request carries for this token.
     */
    public static HashMap<String, String> getParams(ActionToken actionToken) {
        // Copies into a new HashMap, so callers may add headers without touching the map the token
        // returned.
        return new HashMap<>(actionToken.getHeaders());
    }

    /**
     * The DRM system of a scheme name; only Widevine is known.
     */
    public static UUID getSystem(String scheme) {
        // Any other scheme, or null, gives null, since equalsIgnoreCase is false for null.
        return DRM_SCHEME.equalsIgnoreCase(scheme) ? C.WIDEVINE_UUID : null;
    }

    /**
     * The X-DRM-INFO header: the DRM system and the key ids that the licence is asked for, as JSON.
     */
    public static String createXDrmInfoHeader(UUID system, List<String> kIds) {
        try {
            // For Widevine and one key id this gives {"system":"<uuid>","key_ids":["<kid>"]}. A
            // null system is written as the text "null".
            return new JSONObject()
                    .put("system", String.valueOf(system))
                    .put("key_ids", new JSONArray(kIds))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getAuthorisation(String token) {
        return "Bearer " + token;
    }
}
