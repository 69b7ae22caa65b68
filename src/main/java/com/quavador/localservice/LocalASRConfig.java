/*
 * Settings for the local recognition core "cn.asr.rec": a resource directory plus paths for the
 * net binary and the English and Chinese sentence files, each stored as one key in the inherited
 * config.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

/**
 * 本地识别配置 使用方法：
 * LocalASRConfig config = new LocalASRConfig();
 * config.setResDir("directory path"); config.setNetBinFile("bin file path"); config.setChnSntFile("snt file path");
 */
public class LocalASRConfig extends BaseLocalConfig {

    public static final String KEY_ENGSNT_FILE = "engsntFile";
    public static final String KEY_CHNSNT_FILE = "chnSntFile";

    /**
     * LocalWakeupLocalASRConfig replaces this core type with "asrJson" when it nests the config.
     */
    public LocalASRConfig() {
        setCoreType("cn.asr.rec");
    }

    public void setNetBinFile(String netBinFilePath) {
        JSONUtil.putQuietly(config, "netBinFile", netBinFilePath);
    }

    public void setEngsntFile(String engsntFilePath) {
        JSONUtil.putQuietly(config, KEY_ENGSNT_FILE, engsntFilePath);
    }

    public void setChnSntFile(String chnSntFilePath) {
        JSONUtil.putQuietly(config, KEY_CHNSNT_FILE, chnSntFilePath);
    }
}
