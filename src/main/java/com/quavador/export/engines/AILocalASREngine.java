/*
 * Wraps an AsrProcessor for on-device speech recognition. The setters collect resource names and
 * options into several parameter objects. init resolves the resource files under the resource
 * directory and hands the ASR and VAD configs to the processor together with an EngineCallback.
 * start, feedData, stopRecording, cancel and destroy then drive a session. The bin names must be
 * set before init, while engineOptions and pauseConfig are passed again on every start.
 * EngineCallback turns processor events into AIASRListener calls and clears the busy flag on
 * errors and final results.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.QuavaDor;
import com.quavador.asr.AsrProcessor;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.AsrRecParams;
import com.quavador.params.VadParams;
import com.quavador.params2.LocalAsrParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

import org.json.JSONObject;

/**
 * 本地语音识别
 */

public class AILocalASREngine {
    public static final String TAG = "AILocalASREngine";
    private AsrProcessor recognizer;
    /**
     * Set true by start and cleared by cancel, destroy, an error, or a result marked last;
     * stopRecording leaves it unchanged.
     */
    boolean busy;
    // 识别资源参数
    private AIConfig asrParams = new AIConfig();
    // 模型文件路径
    private AsrRecParams modelPaths = new AsrRecParams();
    // 引擎配置参数
    private LocalAsrParams engineOptions = new LocalAsrParams();

    /**
     * vadParams is given to the processor in init, while pauseConfig goes with each start;
     * setVadEnable writes both.
     */
    private AIConfig vadParams = new AIConfig();
    private VadParams vadResource = new VadParams();
    private com.quavador.params2.VadParams pauseConfig = new com.quavador.params2.VadParams();

    // vad 模型
    private String vadResourcePath;

    // net.bin
    private String netBinPath;
    // cmdnet.bin
    private String cmdNetBinPath;

    /**
     * Together with a net.bin name this is required for init to build a server list, and it is
     * always the last entry of that list.
     */
    private String resBinPath;

    /**
     * A disabled bin keeps its name and still gets its full path resolved in init, but it is left
     * out of the server list.
     */
    private boolean netBinDisabled, cmdNetBinDisabled;

    private AILocalASREngine() {
        recognizer = new AsrProcessor();
    }

    /**
     * 获取实例对象
     *
     * @return 返回新的 AILocalASREngine 对象
     */
    @Deprecated
    public static AILocalASREngine getInstance() {
        return new AILocalASREngine();
    }

    /**
     * 获取实例对象
     */
    public static AILocalASREngine createInstance() {
        return new AILocalASREngine();
    }

    /**
     * 初始化引擎资源
     */
    public void init(AIASRListener listener) {
        // 根据已设置且未禁用的 net.bin 组装资源列表
        String[] serverList = null;
        // A server list is built only when both the net.bin and res.bin names are set; otherwise
        // it stays null and an error is logged, even if a cmdnet.bin name was given.
        if (!TextUtils.isEmpty(netBinPath) && !TextUtils.isEmpty(resBinPath)) {
            // netBinPath is already non-empty here, so this holds when net.bin is disabled and
            // cmdnet.bin is disabled or unset, and only res.bin is listed.
            if ((netBinDisabled || TextUtils.isEmpty(netBinPath)) && (cmdNetBinDisabled || TextUtils.isEmpty(cmdNetBinPath))) {
                serverList = new String[]{resBinPath};
            } else if (!netBinDisabled && !TextUtils.isEmpty(netBinPath)) {
                if (cmdNetBinDisabled || TextUtils.isEmpty(cmdNetBinPath)) {
                    // net.bin is enabled but cmdnet.bin is disabled or unset.
                    serverList = new String[]{netBinPath, resBinPath};
                } else  {
                    // Both extra bins are enabled: for example net "a", cmdnet "b" and res "r"
                    // give {"a", "b", "r"}.
                    serverList = new String[]{netBinPath, cmdNetBinPath, resBinPath};
                }
            } else {
                // This is reached only when net.bin is disabled while cmdnet.bin is set and
                // enabled.
                serverList = new String[]{cmdNetBinPath, resBinPath};
            }
        } else {
            Logger.error("QuavaDor Error", "asr res/net bin file name not set!");
        }

        asrParams.setServerList(serverList);
        if (!TextUtils.isEmpty(netBinPath)) {
            // A full path is the resource directory plus the name. The cmdnet.bin path is filled
            // in only when a net.bin name is also set, and the disabled flags do not affect these
            // paths.
            modelPaths.setNetBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + netBinPath);
            if (!TextUtils.isEmpty(cmdNetBinPath)) {
                modelPaths.setCmdNetBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + cmdNetBinPath);
            }
        }
        // The res.bin path is set whether or not a name was given.
        modelPaths.setResBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + resBinPath);
        asrParams.setNativeConfig(modelPaths);

        if (!TextUtils.isEmpty(vadResourcePath)) {
            Context context = QuavaDor.getContext();
            String vadResPath;
            // A value with a parent directory is treated as a full path and used only if the file
            // exists. A bare name is added to the VAD server list and resolved under the resource
            // directory.
            if (new File(vadResourcePath).getParent() != null) {
                if (new File(vadResourcePath).exists()) {
                    vadResPath = vadResourcePath;
                } else {
                    vadResPath = null;
                    // When the file is missing, the VAD res path becomes null and init carries on.
                    Logger.error(TAG, "Model file :" + vadResourcePath + " not found !!");
                }
            } else {
                if (TextUtils.isEmpty(vadResourcePath)) {
                    Logger.error("QuavaDor Error", "res file name not set!");
                }
                vadParams.setServerList(new String[]{vadResourcePath});
                vadResPath = Util.getResourceDir(context) + File.separator + vadResourcePath;
            }
            vadResource.setResBinPath(vadResPath);
        }

        // This is set even when no VAD resource was given, so the processor always receives a VAD
        // native config object.
        vadParams.setNativeConfig(vadResource);

        // Each init wraps the given listener in a new EngineCallback.
        recognizer.init(new EngineCallback(listener), asrParams, vadParams);
    }

    /**
     * 开始录音识别
     */
    public void start() {
        busy = true;
        // The packet duration is reset on every start so that each session begins from the same
        // value.
        engineOptions.resetPacketDuration();
        if (recognizer != null) {
            recognizer.start(engineOptions, pauseConfig);
        }
    }

    /**
     * 真实时音频数据输入,客户可以自己控制从自己的录音机中获取数据
     */
    public void feedData(byte[] audio) {
        if (recognizer != null) {
            recognizer.feed(audio);
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (recognizer != null) {
            // This ends audio input without touching busy, which drops only when a last result, an
            // error or cancel arrives.
            recognizer.stop();
        }
    }

    /**
     * 取消语音识别
     */
    public void cancel() {
        busy = false;
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    /**
     * 销毁引擎
     */
    public void destroy() {
        busy = false;
        if (recognizer != null) {
            recognizer.release();
        }
        // Only the bin names and disabled flags are cleared; the VAD path, engine options and
        // pause config survive, so a reused instance needs its bin names set again before init.
        netBinPath = null;
        cmdNetBinPath = null;
        resBinPath = null;
        netBinDisabled = false;
        cmdNetBinDisabled = false;
    }

    /**
     * 代码方式设置 net.bin 资源名称,没有可添 null
     */
    public void setNetBin(String netBin) {
        setNetBin(netBin, false);
    }

    /**
     * With disabled true the name is still resolved to a path but left out of the server list.
     */
    public void setNetBin(String netBin, boolean disabled) {
        netBinPath = netBin;
        netBinDisabled = disabled;
    }

    /**
     * 设置 cmdnet.bin
     */
    public void setCmdNetBin(String cmdNetBin) {
        setCmdNetBin(cmdNetBin, false);
    }

    public void setCmdNetBin(String cmdNetBin, boolean disabled) {
        cmdNetBinPath = cmdNetBin;
        cmdNetBinDisabled = disabled;
    }

    /**
     * 设置 res.bin
     */
    public void setResBin(String resBin) {
        resBinPath = resBin;
    }

    /**
     * 设置采样率（本引擎中无实际作用）
     */
    public void setSampleRate(AISampleRate sampleRate) {}

    public void setDBable(String string) {
    }

    /**
     * 设置音频保存路径（本引擎中无实际作用）
     */
    public void setSaveAudioPath(String string) {
    }

    /**
     * 设置用户 ID
     */
    public void setUserId(String userId) {
        engineOptions.setUserId(userId);
    }

    /**
     * 设置是否开启 vad 功能
     */
    public void setVadEnable(boolean enable) {
        // The first object is handed to the processor in init and the second in start.
        vadParams.setRecordEnabled(enable);
        pauseConfig.setEnabled(enable);
    }

    /**
     * 设置音频保存地址（本引擎中无实际作用）
     */
    public void setEchoWavePath(String path) {
    }

    /**
     * 设置网络状态（本引擎中无实际作用）
     */
    public void setNetWorkState(String state) {

    }

    /**
     * 无实际作用
     * @deprecated
     */
    @Deprecated
    public void setVolEnable(boolean enable) {}

    /**
     * 设置静音超时时间
     */
    public void setNoSpeechTimeOut(int time){
        engineOptions.setNoSpeechTimeout(time);
    }

    /**
     * 通知引擎已唤醒，记录当前时间戳
     */
    public void notifyWakeup(){
        // Stores wall-clock milliseconds in the engine options sent with the next start.
        engineOptions.setTimestamp(System.currentTimeMillis());
    }

    /**
     * 设置 one shot 间隔时间阈值
     */
    public void setOneShotIntervalTimeThreshold(int threshold) {
        engineOptions.setOneShotIntervalTime(threshold);
    }

    /**
     * 设置 one shot 功能开关
     */
    public void setUseOneShotFunction(boolean isUseOneShotFunction) {
        // The flag is stored through setVerbose on the engine options.
        engineOptions.setVerbose(isUseOneShotFunction);
    }

    /**
     * 设置最大录音时长
     */
    public void setMaxSpeechTimeS(int time) {
        engineOptions.setMaxSpeechTimeout(time);
    }

    /**
     * 设置是否使用 xbnf 识别结果
     */
    public void setUseXbnfRec(boolean useXbnfRec) {
        engineOptions.setUseXbnfRec(useXbnfRec);
    }

    /**
     * 设置实时识别模式
     */
    public void setRTMode(int rtmode) {
        engineOptions.setVadMode(rtmode);
    }

    /**
     * 设置是否返回识别结果置信度
     */
    public void setUseConf(boolean value) {
        engineOptions.setUseConfDnn(value);
    }

    /**
     * 设置是否返回拼音结果
     */
    public void setUsePinyin(boolean usePinyin) {
        engineOptions.setUsePinyin(usePinyin);
    }

    /**
     * 设置置信度阈值
     */
    public void setConfirmScore(float confirmScore) {
        engineOptions.setConfirmScore(confirmScore);
    }

    /**
     * 设置资源名称
     */
    public void setResName(String resName) {
        engineOptions.setResName(resName);
    }

    /**
     * 是否禁用通信
     */
    public void setDisableComm(boolean disableComm) {
        engineOptions.setDisableComm(disableComm);
    }

    /**
     * 设置 vad 资源路径
     */
    public void setVadResource(String resource) {
        vadResourcePath = resource;
    }

    /**
     * 设置静音判停时长
     */
    public void setPauseTime(int time) {
        pauseConfig.setPauseTime(time);
    }

    /**
     * 设置 N Best 个数
     */
    public void setNBest(int nbest) {
        engineOptions.setNbest(nbest);
    }

    /**
     * 设置 hyps 参数
     * @deprecated
     */
    @Deprecated
    public void setHyps(int hyps) {
        engineOptions.setHyps(hyps);
    }

    /**
     * 设置 beam 参数
     * @deprecated
     */
    @Deprecated
    public void setBeam(int beam) {
        engineOptions.setBeam(beam);
    }

    /**
     * 设置临时目录（本引擎中无实际作用）
     */
    public void setTmpDir(String tempDir) {
    }

    /**
     * 无实际作用
     * @deprecated
     */
    @Deprecated
    public void setTmpDirMaxSize(int tmpDirMaxSize) {
    }

    /**
     * 是否开启上传（本引擎中无实际作用）
     */
    public void setUploadEnable(boolean enable) {
    }

    /**
     * 设置上传地址（本引擎中无实际作用）
     */
    public void setUploadServer(String uploadServer) {

    }

    /**
     * 无实际作用
     * @deprecated
     */
    @Deprecated
    public void setUploadInterval(int uploadTime){
    }

    /**
     * 设置是否使用 forceout 识别
     */
    public void setUseForceout(boolean forceoutRec) {
        engineOptions.setUseForceOut(forceoutRec);
    }

    /**
     * 是否使用独立线程（本引擎中无实际作用）
     */
    public void setUseIndividualThread(boolean sync) {}

    /**
     * 设置是否由调用方自行传入音频
     */
    public void setUseCustomFeed(boolean enabled) {
        // This goes into the ASR config passed in init rather than into the per-start options.
        asrParams.setUseCustomFeed(enabled);
    }

    public void setGrammarId(String recordId) {
        engineOptions.setGrammarRecordId(recordId);
    }

    /**
     * 设置 contextId
     */
    public void setContextId(String contextId) {
        engineOptions.setContextId(contextId);
    }

    /**
     * 设置设备信息
     */
    public void setDeviceInfo(JSONObject deviceInfo){
        engineOptions.setAppInfo(deviceInfo);
    }

    public void setDeviceId(String deviceId) {
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * This is an inner class so it can clear the engine's busy flag; each forwarded event is
     * skipped when no listener was given.
     */
    final class EngineCallback implements SpeechEventListener {

        private AIASRListener listener;

        public EngineCallback(AIASRListener listener) {
            this.listener = listener;
        }

        /**
         * The processor's onBegin is reported as onReadyForSpeech, and its onReady as
         * onBeginningOfSpeech.
         */
        @Override
        public final void onBegin() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onReady() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onAudioData(byte[] audio) {
            if (listener != null) {
                listener.onBufferReceived(audio);
            }
        }

        @Override
        public final void onEnd() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        /**
         * Cancel and close events are not forwarded to the listener.
         */
        @Override
        public final void onCancel() {

        }

        @Override
        public final void onClose() {
        }

        @Override
        public final void onError(AIError error) {
            // busy is cleared before the listener runs, so isBusy reads false inside the
            // listener's onError.
            busy = false;
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onVolumeChanged(float vol) {
            if (listener != null) {
                listener.onRmsChanged(vol);
            }
        }

        @Override
        public final void onResult(AIResult result) {
            // Partial results keep busy set; only the result flagged last clears it, and it does
            // so before the listener sees that result.
            if (result.last) {
                busy = false;
            }
            if (listener != null) {
                listener.onResults(result);
            }
        }

        @Override
        public final void onState(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public final void onStop() {
            // A processor stop is reported to the listener as the recorder being released.
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }
    }
}
