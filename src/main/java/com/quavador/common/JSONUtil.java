/*
 * Provides JSONObject writes that go through QuavaDorUtil.putJson, for one key, for a whole JSON
 * object, or for a map.
 */
package com.quavador.common;

import com.quavador.QuavaDorUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON puts that never throw.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    /** Puts one key, as {@link QuavaDorUtil#putJson(JSONObject, String, Object)}. */
    public static void putQuietly(JSONObject json, String key, Object value) {
        QuavaDorUtil.putJson(json, key, value);
    }

    /** Copies every key of source into json, replacing keys json already has. */
    public static void putQuietly(JSONObject json, JSONObject source) {
        // A null source adds nothing.
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Later values overwrite earlier ones. For example, {"a":1} merged with {"a":2,"b":3}
            // becomes {"a":2,"b":3}.
            QuavaDorUtil.putJson(json, key, source.opt(key));
        }
    }

    /** Copies every entry of map into json, replacing keys json already has. */
    public static void putQuietly(JSONObject json, Map<String, ?> map) {
        // A null map adds nothing.
        if (map == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            QuavaDorUtil.putJson(json, entry.getKey(), entry.getValue());
        }
    }
}
