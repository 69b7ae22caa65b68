package com.quavador.params;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

/**
 * The <code>EchoParams</code> class contains parameters
 * used to config the echo core: channels, micNum and sampleFormat.
 *
 */
public final class EchoParams extends CoreParams {

    /**
     * Defaults: 2 channels, 1 microphone and sample format 16.
     */
    private int channels = 2;
    private int micNum = 1;
    private int sampleFormat = 16;

    public EchoParams() {
        setCoreType("echo");
    }

    @Override
    public final JSONObject toJson() {
        // These keys go in first; super.toJson then adds resBinPath and coreType to the same
        // object.
        QuavaDorUtil.putJson(json, "channels", channels);
        QuavaDorUtil.putJson(json, "micNum", micNum);
        QuavaDorUtil.putJson(json, "sampleFormat", sampleFormat);
        return super.toJson();
    }
}
