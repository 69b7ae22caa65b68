package com.quavador.params;

/**
 * The <code>GramParams</code> class contains initializing parameters
 * used to config the Gram.
 *
 * use {@link #setCoreType(String)} to set the coreType of {@link CoreParams}<br>
 * 
 * use {@link #setResBinPath(String)} to alter the default value of resBinPath
 * 
 * @see QuavaDor
 */
public final class GramParams extends CoreParams {

    /**
     * Only coreType cn.gram and an optional resBinPath reach the JSON.
     */
    public GramParams() {
        setCoreType("cn.gram");
    }
}
