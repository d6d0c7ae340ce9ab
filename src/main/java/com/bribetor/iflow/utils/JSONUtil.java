/*
 * Converts between JSON text and Maps with org.json; reading recurses into nested objects, while
 * arrays stay JSONArray values.
 */
package com.bribetor.iflow.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtil {

    /**
     * JSON对象转Map，嵌套对象也转为Map
     */
    public static Map<String, Object> readJsonMapObject(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                // Nested objects are re-parsed from their text, so {"a":{"b":1}} gives a Map whose
                // "a" entry is itself a Map holding b=1.
                map.put(key, value instanceof JSONObject ? readJsonMapObject(value.toString()) : value);
            }
            return map;
        } catch (JSONException e) {
            // Malformed text surfaces as an unchecked IllegalArgumentException, so callers need no
            // JSONException handling.
            throw new IllegalArgumentException(e);
        }
    }

    public static String writeMapJSON(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
