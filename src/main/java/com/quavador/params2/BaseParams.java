/*
 * Abstract base that keeps a parameter set as a JSON object, plus a separate name that is never
 * written into that JSON. Subclasses fill the JSON through these setters.
 */
package com.quavador.params2;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

/**
 * 基础参数类。
 *
 */
public abstract class BaseParams {
    protected String name;
    protected JSONObject json;

    public BaseParams() {
        this.json = new JSONObject();
    }

    protected void setCoreType(String coreType) {
        QuavaDorUtil.putJson(this.json, "coreType", coreType);
    }

    protected void setVersion(String version) {
        QuavaDorUtil.putJson(this.json, "version", version);
    }

    public final void setRes(String val) {
        QuavaDorUtil.putJson(this.json, "res", val);
    }

    protected final void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public JSONObject getJson() {
        return this.json;
    }

    /**
     * Goes through getJson, so a subclass that overrides getJson also changes this output.
     */
    public String toString() {
        return getJson().toString();
    }
}
