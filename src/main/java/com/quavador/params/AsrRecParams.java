package com.quavador.params;

import com.quavador.QuavaDorUtil;

/**
 * The <code>AsrRecParams</code> class contains parameters
 * used to config the ASR rec.
 *
 * use {@link #setCoreType(String)} to set the coreType of {@link CoreParams}<br>
 * 
 * use {@link #setResBinPath(String)} to alter the default value of resBinPath<br>
 * 
 * use {@link #setNetBinPath(String)} to set the netBinPath of ASR<br>
 * 
 * use {@link #setCmdNetBinPath(String)} to set the cmdNetBinPath for
 * command recognition<br>
 * 
 * @see QuavaDor
 */
public final class AsrRecParams extends CoreParams {

    /**
     * The core type is fixed to cn.asr.rec here; setCoreType can still override it later.
     */
    public AsrRecParams() {
        setCoreType("cn.asr.rec");
    }

    /**
     * Sets the netBinPath of ASR.
     *
     * @param path the netBinPath
     */
    public final void setNetBinPath(String path) {
        // Written into json at once, unlike resBinPath, which is only added in toJson. Calling
        // this again replaces the earlier value.
        QuavaDorUtil.putJson(json, "netBinPath", path);
    }

    /**
     * Sets the cmdNetBinPath used for command recognition.
     *
     * @param path the cmdNetBinPath
     */
    public final void setCmdNetBinPath(String path) {
        // Same as netBinPath: the value is stored immediately and the last call wins.
        QuavaDorUtil.putJson(json, "cmdNetBinPath", path);
    }
}
