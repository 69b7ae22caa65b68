/*
 * Contract for parameter objects that serialize to a JSONObject.
 */
package com.quavador.params;

import org.json.JSONObject;

public interface JsonParams {
    public JSONObject toJson();
}
