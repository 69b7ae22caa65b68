/*
 * Holds the settings of a speech engine and turns them into the JSON object the engine is
 * configured with. Settings come either from setters, after the Context-and-VAD-flag constructor,
 * or from a JSON string that the second constructor parses once. toJSON writes them back out and
 * decides, section by section, what to include. A local config set through setLocalConfig makes
 * isOffline true, replaces any raw native section in the output and drops the cloud section. The
 * Context and the auto-check flag are static, so every instance shares them, and the most recently
 * constructed config decides what getContext returns.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.localservice.LocalConfig;
import com.quavador.localservice.LocalWakeupConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AIEngineConfig {

    public static final String KEY_APPKEY = "appKey";
    public static final String KEY_SECKEY = "secretKey";
    public static final String KEY_PROVISION = "provision";
    public static final String KEY_SERIALNUM = "serialNumber";

    public static final String KEY_LOG = "log";
    public static final String KEY_LOG_SERVER = "server";
    public static final String KEY_LOG_ENABLE = "enable";

    public static final String KEY_NATIVE = "native";
    public static final String KEY_NATIVE_ENABLE = "enable";

    public static final String KEY_VAD = "vad";

    public static final String KEY_CLOUD = "cloud";
    public static final String KEY_CLOUD_ENABLE = "enable";
    public static final String KEY_CLOUD_SERVER = "server";

    public static final String KEY_CLOUD_CONNTIMEOUT = "connectTimeout";
    public static final String KEY_CLOUD_SERVERTIMEOUT = "serverTimeout";
    /**
     * These defaults are used when a timeout is missing from the cloud section, and the getters
     * also return them in place of a stored value of zero or less.
     */
    public static final int DEFAULT_HTTPCONNECTION_TIMEOUT = 20;
    public static final int DEFAULT_HTTPTRANSFER_TIMEOUT = 60;
    public static final String KEY_DEBUG = "prof";
    public static final String KEY_DEBUG_ENABLE = "enable";
    public static final String KEY_DEBUG_LOGFILE = "output";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_ENGINE_TYPE = "engineType";
    public static final String KEY_PKG_NAME = "pkgName";
    private VadConfig vadConfig;

    private boolean useService = false;

    private static boolean autoCheckService = true;
    private LocalConfig localConfig = null;
    private JSONObject nativeConfig = null;
    private static Context context;
    private String appKey = "";
    private String secretKey = "";
    private ProvisionFile provisionConfig;
    private String serialNum = "";
    private boolean logEnable = false;
    private String logServer = "http://log.speechsdk.example/sdk-monitor/sdklog";
    private boolean profEnable = false;
    private String profOutput = "";
    private boolean cloudEnable = true;
    private String server = "http://api.speechsdk.example/api/v3.0/score";
    private int httpConnectTimeout = DEFAULT_HTTPCONNECTION_TIMEOUT;
    private int httpTransferTimeout = DEFAULT_HTTPTRANSFER_TIMEOUT;
    private String useEngineType;
    private String pkgName;

    public AIEngineConfig(Context context, boolean vadEnable) {
        this.context = context;
        if (vadEnable) {
            applyVadConfig(new VadConfig());
        }
        // Created after the VAD step. setProvisionName does nothing while this is null, and toJSON
        // dereferences it to get the provision path.
        provisionConfig = new ProvisionFile();
    }

    public AIEngineConfig(Context ctx, String engineConfig) {
        this.context = ctx;
        // This must exist before the setProvisionName call below, which skips its work when
        // provisionConfig is null.
        provisionConfig = new ProvisionFile();
        // Sections are read in order inside one try. A non-JSON string leaves every field at its
        // default. A section key whose value is not an object makes getJSONObject throw, which
        // ends parsing at that point: earlier sections keep what was read and later ones keep
        // their defaults.
        try {
            JSONObject config = new JSONObject(engineConfig);

            setAppKey(config.optString(KEY_APPKEY, ""));
            setSecretKey(config.optString(KEY_SECKEY, ""));
            setSerialNum(config.optString(KEY_SERIALNUM, ""));
            setProvisionName(config.optString(KEY_PROVISION, ""));

            if (config.has(KEY_DEBUG)) {
                profEnable = config.getJSONObject(KEY_DEBUG).optBoolean(KEY_DEBUG_ENABLE, false);
                // Without an explicit output path, profiling writes to aiengine.log in the
                // available external data directory.
                profOutput = config.getJSONObject(KEY_DEBUG).optString(KEY_DEBUG_LOGFILE,
                        Util.getAvaiableExternalDataDir(getContext()) + File.separator + "aiengine.log");
            }

            if (config.optJSONObject(KEY_VAD) != null) {
                // A VAD object without a resource is disabled and not stored, so vadConfig stays
                // null. A "vad" entry that is not an object is skipped the same way.
                applyVadConfig(new VadConfig(config.optJSONObject(KEY_VAD).toString()));
            }

            if (config.has(KEY_LOG)) {
                // A log section that is present but has no enable entry turns logging on, unlike
                // the field default of false.
                logEnable = config.getJSONObject(KEY_LOG).optBoolean(KEY_LOG_ENABLE, true);
                logServer = config.getJSONObject(KEY_LOG).optString(KEY_LOG_SERVER, "http://log.speechsdk.example/sdk-monitor/sdklog");
            }

            if (config.has(KEY_CLOUD)) {
                // Timeouts missing from the section fall back to the defaults. Values of zero or
                // below are stored as they are and only replaced by the defaults when read through
                // the getters.
                setHttpConnectTimeout(config.getJSONObject(KEY_CLOUD).optInt(KEY_CLOUD_CONNTIMEOUT, DEFAULT_HTTPCONNECTION_TIMEOUT));
                setHttpTransferTimeout(config.getJSONObject(KEY_CLOUD).optInt(KEY_CLOUD_SERVERTIMEOUT, DEFAULT_HTTPTRANSFER_TIMEOUT));
                setServer(config.getJSONObject(KEY_CLOUD).optString(KEY_CLOUD_SERVER, "http://api.speechsdk.example/api/v3.0/score"));
            }

            if (config.has(KEY_NATIVE)) {
                JSONObject native_config = config.getJSONObject(KEY_NATIVE);
                // The whole native object is kept so that toJSON can pass it through when no local
                // config is set.
                nativeConfig = native_config;
                // A cn.wakeup entry becomes a LocalWakeupConfig. That config takes precedence over
                // the raw native object in toJSON and makes isOffline true. Missing wakeup fields
                // arrive as the org.json opt defaults: an empty string, 0 and false.
                if (native_config.has("cn.wakeup")) {
                    // A failure here is caught locally, so the extra section below is still read.
                    // In that case setLocalConfig is never reached and localConfig stays null.
                    try {
                        LocalWakeupConfig localWakeupConfig = new LocalWakeupConfig();
                        localWakeupConfig.setNetBinFile(native_config.getJSONObject("cn.wakeup").optString("netBinFile"));
                        localWakeupConfig.setResBinFile(native_config.getJSONObject("cn.wakeup").optString("resBinFile"));
                        localWakeupConfig.setResDir(native_config.getJSONObject("cn.wakeup").optString("dir"));
                        localWakeupConfig.setSampleRate(AISampleRate.toAISampleRate(native_config.getJSONObject("cn.wakeup").optInt("sampleRate")));
                        localWakeupConfig.setStopAudioOnWakeUpSuccess(native_config.getJSONObject("cn.wakeup").optBoolean("stopOnWakeup"));
                        localWakeupConfig.setWakeUpRetMode(native_config.getJSONObject("cn.wakeup").optInt("wakeupRetMode"));
                        setLocalConfig(localWakeupConfig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (config.has(KEY_EXTRA)) {
                // Both extra values become null when they are absent.
                setUseEngineType(config.getJSONObject(KEY_EXTRA).optString(KEY_ENGINE_TYPE, null));
                setPkgName(config.getJSONObject(KEY_EXTRA).optString(KEY_PKG_NAME, null));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new object on each call. The keys, serial number and provision path are always
     * written, and the path is resolved against the static Context. The extra section is always
     * added, even when both of its values are unset.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        JSONUtil.putQuietly(object, KEY_APPKEY, appKey);
        JSONUtil.putQuietly(object, KEY_SECKEY, secretKey);
        JSONUtil.putQuietly(object, KEY_PROVISION, provisionConfig.getProvisionPath(context));
        JSONUtil.putQuietly(object, KEY_SERIALNUM, serialNum);

        // A local config leaves the "cloud" section out of this JSON only; it is written again
        // once the local config is cleared.
        boolean writeCloud = cloudEnable;
        if (localConfig != null) {
            writeCloud = false;
        }

        if (localConfig != null) {
            JSONObject localJson = localConfig.toJSON();
            // The enable flag is added to the object returned by the local config before that
            // object is nested under native.
            JSONUtil.putQuietly(localJson, KEY_NATIVE_ENABLE, 1);
            JSONUtil.putQuietly(object, KEY_NATIVE, localJson);
        } else if (nativeConfig != null) {
            JSONUtil.putQuietly(object, KEY_NATIVE, nativeConfig);
        }

        if (vadConfig != null) {
            JSONUtil.putQuietly(object, KEY_VAD, vadConfig.toJSON());
        }

        if (writeCloud) {
            JSONObject cloud = new JSONObject();
            JSONUtil.putQuietly(cloud, KEY_CLOUD_ENABLE, cloudEnable ? 1 : 0);
            JSONUtil.putQuietly(cloud, KEY_CLOUD_SERVER, server);
            JSONUtil.putQuietly(cloud, KEY_CLOUD_SERVERTIMEOUT, httpTransferTimeout);
            JSONUtil.putQuietly(cloud, KEY_CLOUD_CONNTIMEOUT, httpConnectTimeout);
            JSONUtil.putQuietly(object, KEY_CLOUD, cloud);
        }

        // The log and profiling sections are written only when enabled, so their enable values
        // always come out as 1.
        if (logEnable) {
            JSONObject log = new JSONObject();
            JSONUtil.putQuietly(log, KEY_LOG_ENABLE, logEnable ? 1 : 0);
            JSONUtil.putQuietly(log, KEY_LOG_SERVER, logServer);
            JSONUtil.putQuietly(object, KEY_LOG, log);
        }

        if (profEnable) {
            JSONObject debug = new JSONObject();
            JSONUtil.putQuietly(debug, KEY_DEBUG_ENABLE, profEnable ? 1 : 0);
            JSONUtil.putQuietly(debug, KEY_DEBUG_LOGFILE, profOutput);
            JSONUtil.putQuietly(object, KEY_DEBUG, debug);
        }

        JSONObject extra = new JSONObject();
        JSONUtil.putQuietly(extra, KEY_ENGINE_TYPE, getUseEngineType());
        JSONUtil.putQuietly(extra, KEY_PKG_NAME, getPkgName());
        JSONUtil.putQuietly(object, KEY_EXTRA, extra);

        return object;
    }

    @Override
    public String toString() {
        // Builds a fresh toJSON result, so the string reflects the settings at the time of the
        // call.
        return this.toJSON().toString();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Only a key equal to the fixed passphrase has any effect. It turns on profiling to
     * aiengine.log in the external data directory and switches Log to verbose file logging in
     * log.txt. Any other key is ignored, and a null key throws NullPointerException.
     */
    public void setDBable(String key) {
        if (key.equals("YOUR_DEBUG_PASSPHRASE")) {
            profEnable = true;
            profOutput = Util.getAvaiableExternalDataDir(getContext()) +
                    File.separator + "aiengine.log";
            Log.LOGFILE_DEBUGABLE = true;
            Log.init(android.util.Log.VERBOSE, getContext(), "log.txt");
        }
    }

    /**
     * Keeps a VAD config and marks it enabled only when it has a non-empty resource. Otherwise a
     * given config is marked disabled and dropped, and any vadConfig stored earlier stays in
     * place.
     */
    private void applyVadConfig(VadConfig config) {
        if (config == null || TextUtils.isEmpty(config.getResource())) {
            if (config != null) {
                config.setEnable(0);
            }
            return;
        }
        vadConfig = config;
        config.setEnable(1);
    }

    public VadConfig getVadConfig() {
        return vadConfig;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public void setLocalConfig(LocalConfig config) {
        localConfig = config;
    }

    public LocalConfig getLocalConfig() {
        return localConfig;
    }

    /**
     * True exactly when a local config is set, for example from a cn.wakeup entry in the parsed
     * JSON.
     */
    public boolean isOffline() {
        if (localConfig == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the useService
     */
    public boolean getUseService() {
        return useService;
    }

    /**
     * @param useService the useService to set
     */
    public void setUseService(boolean useService) {
        this.useService = useService;
    }

    public void setHttpConnectTimeout(int timeout) {
        this.httpConnectTimeout = timeout;
    }

    public int getHttpConnectTimeout() {
        // A stored value of zero or less reads back as the default: a stored 0 or -5 returns 20.
        return httpConnectTimeout <= 0 ? DEFAULT_HTTPCONNECTION_TIMEOUT : httpConnectTimeout;
    }

    public void setHttpTransferTimeout(int timeout) {
        this.httpTransferTimeout = timeout;
    }

    public int getHttpTransferTimeout() {
        // Follows the same rule as the connect timeout: a stored 0 returns 60.
        return httpTransferTimeout <= 0 ? DEFAULT_HTTPTRANSFER_TIMEOUT : httpTransferTimeout;
    }

    public boolean isDebug() {
        // Always reports false, whatever the profiling settings are.
        return false;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * 设置SecretKey
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * 设置SDK 授权文件
     */
    public void setProvisionName(String provisionName) {
        if (provisionConfig != null) {
            provisionConfig.setProvisionName(provisionName);
        }
    }

    public ProvisionFile getProvisionConfig() {
        return provisionConfig;
    }

    /**
     * 获取SDK唯一标示
     */
    public String getSerialNum() {
        return serialNum;
    }

    /**
     * 设置SDK 唯一标示
     *
     * @param serialNum
     */
    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    /**
     * 配置vad是否开启
     *
     * @param vadEnable
     */
    public void setVadEnable(boolean vadEnable) {

        // When no VAD config is stored, for example because no resource was given, the flag is
        // recorded nowhere.
        if (vadConfig != null) {
            vadConfig.setEnable(vadEnable ? 1 : 0);
        }
    }

    public boolean getVadEnable() {

        // True only when a VAD config is stored and its enable value is 1. After
        // setVadEnable(false) the config is kept, but this returns false.
        return vadConfig != null && vadConfig.getEnable() == 1;
    }

    /**
     * 设置vad的speechLowSeek参数
     *
     * @param speech_low_seek
     */
    public void setSpeechLowSeek(int speech_low_seek) {

        // Like setVadEnable, this has no effect while there is no VAD config.
        if (vadConfig != null) {
            vadConfig.setSpeechLowSeek(speech_low_seek);
        }
    }

    public void setStrip(boolean strip) {

        if (vadConfig != null) {
            vadConfig.setStrip(strip);
        }
    }


    public String getServer() {
        return server;
    }


    public void setServer(String server) {
        this.server = server;
    }

    /**
     * 云端引擎类型
     *
     * @param engineType
     */
    public void setUseEngineType(String engineType) {
        useEngineType = engineType;
    }

    public String getUseEngineType() {
        return useEngineType;
    }

    /**
     * 设置应用程序包名
     *
     * @param pkgName
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }

    /**
     * 设置是否自动检查引擎服务开启
     *
     * @param autoCheckService
     */
    public void setAutoCheckService(boolean autoCheckService) {
        // Writes a static field, so the value is shared by every instance and outlives this one.
        this.autoCheckService = autoCheckService;
    }

    public boolean isAutoCheckService() {
        return autoCheckService;
    }

}
