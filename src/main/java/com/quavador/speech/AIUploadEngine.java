/*
 * Keeps one shared upload engine whose configuration has cloud access disabled. postJSON only logs
 * the object, or logs a warning when the engine or the object is missing.
 */
package com.quavador.speech;

import android.content.Context;

import com.quavador.AIConfig;
import com.quavador.AIEngine;
import com.quavador.common.Logger;

import org.json.JSONObject;

public class AIUploadEngine {
    public final static String TAG = "AIUploadEngine";
    private AIEngine engine;
    private AIConfig uploadLog;
    private static AIUploadEngine uploadEngine;

    private AIUploadEngine() {
        uploadLog = new AIConfig();
    }

    /**
     * The first call builds the instance, disables cloud on its config and creates the engine;
     * later calls return that same instance.
     */
    public static AIUploadEngine getInstance(Context context) {
        if (uploadEngine == null) {
            uploadEngine = new AIUploadEngine();
            uploadEngine.uploadLog.disableCloud();
            uploadEngine.engine = new AIEngine();
            Logger.d(TAG, uploadEngine.uploadLog.toString());
        }
        return uploadEngine;
    }

    public void postJSON(JSONObject jsonObject) {
        if (engine == null || jsonObject == null) {
            Logger.w(TAG, "post log failed!");
        } else {
            Logger.d(TAG, "post:" + jsonObject.toString());
        }
    }

    public String getDeviceId() {
        return "";
    }

    public String getAiengineVersion() {
        return "";
    }
}
