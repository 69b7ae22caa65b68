/*
 * Collects native voiceprint settings in a separate map, params2, rather than in params. Setters
 * put mode, threshold and model files there, and toJSON hands the map to JSONUtil.putQuietly with
 * params before delegating to SpeechParams. setSVModeAndSpkModelFile validates the file count per
 * mode, while setSVMode and setThreshold store values unchecked.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地声纹识别的请求参数类. <br/>
 * 本地声纹识别引擎用于设定训练模式或识别模式，并传入相应的声纹模型文件。
 * */
public class LocalSVParams extends SpeechParams {

    public static final String TAG = LocalSVParams.class.getCanonicalName();
    private String[] spkModelFiles;

    private Map<String, Object> params2 = new HashMap<>();

    public LocalSVParams() {
        setType("native");
        setCoreType("cn.sv");
        setCallbackType(6);
    }

    public void setSVMode(int svMode) {
        // Writes the same key as setSVModeAndSpkModelFile, so whichever runs later wins.
        params2.put("svMode", svMode);
    }

    public void setThreshold(float threshold) {
        params2.put("threshold", threshold);
    }

    /**
     * 设置声纹模式与声纹模型文件。svMode为0时只能传入一个模型文件，为2时可传入多个模型文件，其他取值无效。
     *
     * @param svMode            声纹模式，取值为0或2
     * @param spkModelFileNames 声纹模型文件数组
     */
    public void setSVModeAndSpkModelFile(int svMode, String[] spkModelFileNames) {

        if (spkModelFileNames == null) return;

        // The array is kept before validation, so it stays set even when the checks below reject
        // it.
        this.spkModelFiles = spkModelFileNames;
        // Errors are thrown and caught within this method, so a rejected call only logs and leaves
        // params2 unchanged.
        try {
            if (spkModelFiles.length == 0) {
                throw new Exception("please set model file correct!\n");
            }
            if (svMode == 0) {
                if (spkModelFiles.length > 1) {
                    throw new Exception(
                            "spkModelFiles only support one model file in SV_MODE_TRAIN \n");
                }
                params2.put("svMode", svMode);
                params2.put("spkrModelFile", spkModelFiles[0]);
            } else if (svMode == 2) {
                // Example: svMode 2 with {"a.bin", "b.bin"} stores spkrModelFile as the JSON array
                // ["a.bin","b.bin"], while svMode 0 stores a single file name string.
                ArrayList<String> mList = new ArrayList<String>();
                for (int i = 0; i < spkModelFileNames.length; i++) {
                    mList.add(spkModelFileNames[i]);
                }

                JSONArray mJSONArray = new JSONArray(mList);
                params2.put("svMode", svMode);
                params2.put("spkrModelFile", mJSONArray);
            } else {
                throw new Exception(
                        "svMode is incorrect, svMode must be SVParams.SV_MODE_TRAIN or SVParams.SV_MODE_DETECT in this method!\n");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public JSONObject toJSON() {
        JSONUtil.putQuietly(params, params2);
        return super.toJSON();
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
