/*
 * Holds an engine or SDK error in a form that can be rebuilt from the native engine's error JSON
 * and written back in that same shape. The int constructors set the id directly. The JSON
 * constructor searches the root and then the nested "result" object. Its private find helper makes
 * every key lookup case-insensitive. The error text and recordId are never null, so toString can
 * always write them.
 */
package com.quavador;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the SDK or by the native engine: an error id, its text, and the recordId
 * of the session it belongs to (empty when there is none).
 */
public class AIError {

    /**
     * Stays 0 when the JSON gives no id or an id that does not parse as an integer.
     */
    private int errId;
    private String error = "";
    private String recordId = "";

    public AIError(int errId) {
        this.errId = errId;
    }

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error == null ? "" : error;
    }

    /**
     * Builds the error from the native engine's error JSON, e.g.
     * {"recordId":id,"errId":70902,"error":"text"}. errId and error are read from the root or,
     * failing that, from "result"; key case is ignored, as QuavaDorUtil.isErrorResponse matches
     * them ("errorId" is accepted inside "result" too). Text that is not JSON becomes the error text.
     */
    public AIError(String json, String recordId) {
        this.recordId = recordId == null ? "" : recordId;
        if (json == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            // A "result" that is not an object, such as a string, is ignored, and only the root is
            // searched.
            Object result = find(root, "result");
            JSONObject inner = result instanceof JSONObject ? (JSONObject) result : null;
            Object id = find(root, "errid");
            // An id at the root wins over one inside "result"; for example
            // {"errId":1,"result":{"errId":2}} gives 1.
            if (id == null && inner != null) {
                id = find(inner, "errid");
                if (id == null) {
                    id = find(inner, "errorid");
                }
            }
            Object text = find(root, "error");
            if (text == null && inner != null) {
                text = find(inner, "error");
            }
            if (id instanceof Number) {
                errId = ((Number) id).intValue();
            } else if (id != null) {
                try {
                    errId = Integer.parseInt(id.toString().trim());
                } catch (NumberFormatException e) {
                    // the id stays 0
                }
            }
            // An "error" that is JSON null keeps the empty text rather than the word "null".
            if (text != null && text != JSONObject.NULL) {
                error = text.toString();
            }
        } catch (JSONException e) {
            // The whole input becomes the error text and errId stays 0; for example "timeout"
            // gives {"errId":0,"error":"timeout"}.
            error = json;
        }
    }

    /** Returns the value of the first key equal to name, ignoring case, or null. */
    private static Object find(JSONObject json, String name) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // When two keys differ only in case, the one the iterator yields first is used.
            if (key.equalsIgnoreCase(name)) {
                return json.opt(key);
            }
        }
        return null;
    }

    public int getErrId() {
        return errId;
    }

    /**
     * The error as JSON, in the native engine's shape: {"errId":N,"error":"text","recordId":id}
     * (recordId only when there is one).
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        QuavaDorUtil.putJson(json, "errId", errId);
        QuavaDorUtil.putJson(json, "error", error);
        // An empty recordId is left out, so an error built without a session writes only errId and
        // error.
        if (!recordId.isEmpty()) {
            QuavaDorUtil.putJson(json, "recordId", recordId);
        }
        return json.toString();
    }
}
