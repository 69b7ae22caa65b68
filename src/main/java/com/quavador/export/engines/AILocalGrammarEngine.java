/*
 * Runs local grammar updates through a GrammarProcessor. init resolves the res file name under the
 * resource directory, initializes the processor with an EngineCallback, and fills in a default
 * output path if none was set. update then starts the processor with the stored grammar options.
 * EngineCallback forwards errors and init status, and turns a JSON result into onUpdateCompleted
 * with its record id and output path.
 */
package com.quavador.export.engines;

import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.AIConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.grammar.GrammarProcessor;
import com.quavador.params.GramParams;
import com.quavador.params2.GrammarOptions;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地语法引擎
 */

public class AILocalGrammarEngine {
    public static final String TAG = AILocalGrammarEngine.class.getName();

    /**
     * 默认输出文件名
     */
    public static final String OUTPUT_NAME = "local.net.bin";
    /**
     * res 资源名称
     */
    private String resFileName;

    private GrammarProcessor grammarProcessor;
    // EBNF res 参数
    private AIConfig ebnfResources = new AIConfig();

    private GramParams resourceConfig = new GramParams();

    private GrammarOptions grammarOptions = new GrammarOptions();

    private AILocalGrammarEngine() {
        grammarProcessor = new GrammarProcessor();
    }

    /**
     * 获取实例对象
     * @return 返回新的 AILocalGrammarEngine 对象
     * @deprecated
     */
    @Deprecated
    public static AILocalGrammarEngine getInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 获取实例对象
     */
    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }


    /**
     * 初始化引擎资源
     */
    public void init(AILocalGrammarListener listener) {
        String[] serverList = null;
        // A missing res name leaves the server list null and is only logged; init still continues.
        if (!TextUtils.isEmpty(resFileName)) {
            serverList = new String[]{resFileName};
        } else {
            Logger.error("QuavaDor Error", "ebnfc file name not set!");
        }
        ebnfResources.setServerList(serverList);
        // The res path is built even when no name was set.
        resourceConfig.setResBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + resFileName);
        ebnfResources.setNativeConfig(resourceConfig);
        grammarProcessor.initialize(new EngineCallback(listener), ebnfResources);
        // An output path set before init is kept, and setOutputPath after init replaces the
        // default.
        if (TextUtils.isEmpty(grammarOptions.getOutputPath())) {
            grammarOptions.setOutputPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + OUTPUT_NAME);
        }
    }

    /**
     * 开始语法更新
     */
    public void update() {
        if (grammarProcessor != null) {
            // The options are read at each update, so a userId, EBNF or output path set after init
            // applies to the next update.
            grammarProcessor.start(grammarOptions);
        }
    }

    /**
     * 取消语法更新
     */
    public void cancel() {
        if (grammarProcessor != null) {
            grammarProcessor.cancel();
        }
    }

    /**
     * 销毁引擎
     */
    public void destroy() {
        if (grammarProcessor != null) {
            grammarProcessor.release();
        }
    }

    /**
     * 代码方式设置 res 资源名称
     */
    public void setResFileName(String fileName) {
        this.resFileName = fileName;
    }

    /**
     * 设置输出文件的路径
     */
    public void setOutputPath(String path) {
        grammarOptions.setOutputPath(path);
    }

    /**
     * 无实际作用
     */
    public void setDBable(String path) {
    }

    /**
     * 设置 userId
     */
    public void setUserId(String userId) {
        grammarOptions.setUserId(userId);
    }

    public void setDeviceId(String s) {

    }

    /**
     * 设置 EBNF 语法
     */
    public void setEbnf(String ebnfFilepath){
        grammarOptions.setEbnf(ebnfFilepath);
    }

    /**
     * 无实际作用
     */
    public void setUseIndividualThread(boolean sync) {
    }

    /**
     * 获取输出文件的路径
     */
    public String getOutPutFilePath() {
        // After init this is either the caller's path or the resource directory joined with
        // OUTPUT_NAME.
        return grammarOptions.getOutputPath();
    }

    final class EngineCallback implements SpeechEventListener {

        private AILocalGrammarListener listener;

        public EngineCallback(AILocalGrammarListener listener) {
            this.listener = listener;
        }

        /**
         * Only error, result and state events are forwarded; the other events are ignored.
         */
        @Override
        public final void onBegin() {
        }

        @Override
        public final void onReady() {
        }

        @Override
        public final void onAudioData(byte[] audio) {
        }

        @Override
        public final void onEnd() {
        }

        @Override
        public final void onCancel() {
        }

        @Override
        public final void onClose() {
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onVolumeChanged(float vol) {
        }

        @Override
        public final void onResult(AIResult result) {
            if (result != null) {
                // Results that are not of the JSON type are ignored.
                if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    Logger.debug(TAG, "onResults");
                    try {
                        // The result object is parsed through its string form; optString gives an
                        // empty string when recordId or outputPath is absent.
                        JSONObject content = new JSONObject(result.getResultObject().toString());
                        JSONObject results;
                        String recordId = content.optString("recordId");
                        // getJSONObject throws when "result" is missing or is not an object, so
                        // that case ends in the catch and no completion is reported.
                        if ((results = content.getJSONObject("result")) != null) {
                            String path = results.optString("outputPath");
                            if (listener != null) {
                                listener.onUpdateCompleted(recordId, path);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are only printed, so the listener gets neither a
                        // completion nor an error.
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public final void onState(int status) {
            // The processor's state code is passed on as the listener's init status.
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public final void onStop() {

        }
    }

}
