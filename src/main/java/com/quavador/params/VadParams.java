package com.quavador.params;

/**
 * The <code>VadParams</code> class contains parameters
 * used to vad.
 *
 */
public final class VadParams extends CoreParams {

    /**
     * Only coreType "vad" and an optional resBinPath reach the JSON.
     */
    public VadParams() {
        setCoreType("vad");
    }
}
