/*
 * Supplies a native engine's settings as JSON.
 */
package com.quavador.localservice;

import org.json.JSONObject;

/**
 * A local (native) engine configuration; AIEngineConfig writes its JSON under "native".
 */
public interface LocalConfig {

    JSONObject toJSON();
}
