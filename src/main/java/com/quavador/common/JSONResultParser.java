/*
 * Reads the fields of one recognition result at construction and keeps them for the getters. Only
 * the root parse can fail, since every later lookup uses opt* defaults. So a null, malformed or
 * partial input always gives a usable object with defaults in place of missing parts.
 */
package com.quavador.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a recognition result such as {"recordId":id,"eof":1,"result":{"rec":text,"conf":c}}.
 * Missing fields give 0, "" or null; text that is not JSON reads as an empty result.
 */
public final class JSONResultParser {

    private int eof;
    private String rec = "";
    private double conf;
    private JSONObject sem;
    private JSONObject semantics;

    public JSONResultParser(String json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-numeric eof reads as 0, the same as a result that is not the last.
            eof = root.optInt("eof");
            JSONObject result = root.optJSONObject("result");
            if (result != null) {
                rec = result.optString("rec");
                // A missing or non-numeric conf reads as 0.
                conf = result.optDouble("conf", 0);
                // local results carry their semantics under post.sem, cloud ones under semantics
                JSONObject post = result.optJSONObject("post");
                // result.post.sem takes precedence. For example,
                // {"result":{"post":{"sem":{}},"sem":{"a":1}}} gives the empty post.sem, and
                // result.sem is used only when post.sem is absent.
                sem = post != null ? post.optJSONObject("sem") : null;
                if (sem == null) {
                    sem = result.optJSONObject("sem");
                }
                semantics = result.optJSONObject("semantics");
            }
        } catch (JSONException e) {
            // The warning logs the whole input text, and every field keeps its default.
            Logger.warn("JSONResultParser", "not a result: " + json);
        }
    }

    /** 1 for the session's last result, else 0. */
    public int getEof() {
        return eof;
    }

    /** The recognized text. */
    public String getRec() {
        return rec;
    }

    /** The confidence of the recognized text. */
    public double getConf() {
        return conf;
    }

    /** A local result's semantics (result.post.sem, or result.sem), or null. */
    public JSONObject getSem() {
        return sem;
    }

    /** A cloud result's semantics (result.semantics), or null. */
    public JSONObject getSemantics() {
        return semantics;
    }
}
