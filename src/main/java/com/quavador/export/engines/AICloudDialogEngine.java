/*
 * Runs cloud dialog sessions through one AsrProcessor, started either from microphone audio or
 * from a text string. Settings build up in server, dialog, resource, model and VAD holder objects
 * that the private constructor creates. init resolves the VAD model path, attaches the model
 * settings to the resource config, and gives the processor the server and resource configs along
 * with a fresh listener adapter. Both start methods then send the same dialogParams and vadConfig
 * and differ only in the reference text, so every other value persists between sessions until it
 * is overwritten. init sets no default server, so setServer decides the server address.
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
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.params2.DialogParams;
import com.quavador.params2.VadParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

/**
 * 对话识别引擎
 * <p>
 * 提供对话识别及设置内部参数的接口。
 * </p>
 *
 * 支持语音输入的识别交互以及文本输入的对话。
 */
public class AICloudDialogEngine {
    /** 用于建立对话识别基础参数 */
    private AIConfig serverConfig;
    /** 用于建立云端识别参数 */
    private DialogParams dialogParams;
    /** 用于建立本地识别基础参数,VAD功能配置参数 */
    private AIConfig resourceConfig;
    /** VAD 模型文件参数配置 */
    private com.quavador.params.VadParams modelConfig;
    /** VAD 功能配置 */
    private com.quavador.params2.VadParams vadConfig;
    /** VAD资源名 */
    private String vadResourcePath;
    /** 对话识别内核 */
    private AsrProcessor dialogCore;

    /**
     * Forwards AsrProcessor events to the AIDialogListener given at construction. Each init makes a
     * new adapter bound to its own listener, and a null listener drops all events.
     */
    final class DialogListenerAdapter implements SpeechEventListener {

        /**
         * May be null, in which case every event is dropped.
         */
        private AIDialogListener listener;

        /**
         * Fixed at construction; a different listener needs a new adapter, which init creates on
         * each call.
         */
        public DialogListenerAdapter(AIDialogListener outListener) {
            this.listener = outListener;
        }

        /**
         * onReady is reported as onBeginningOfSpeech, while onBegin below is reported as
         * onReadyForSpeech; the names are deliberately paired across.
         */
        @Override
        public final void onReady() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEnd() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        /**
         * Cancellation is not passed on to the listener.
         */
        @Override
        public final void onCancel() {

        }

        /**
         * The processor's close event is reported as onNotOneShot.
         */
        @Override
        public final void onClose() {
            if (listener != null) {
                listener.onNotOneShot();
            }
        }

        @Override
        public final void onResult(AIResult result) {
            if (listener != null) {
                listener.onResults(result);
            }
        }

        /**
         * The processor's stop event reaches the caller as onRecorderReleased.
         */
        @Override
        public final void onStop() {
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }

        @Override
        public final void onBegin() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onAudioData(byte[] data) {
            if (listener != null) {
                listener.onBufferReceived(data);
            }
        }

        @Override
        public final void onVolumeChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }

        /**
         * The state code passes unchanged to onInit.
         */
        @Override
        public final void onState(int state) {
            if (listener != null) {
                listener.onInit(state);
            }
        }
    }

    /**
     * Every holder is created here, so setters called before init never meet a null field.
     */
    private AICloudDialogEngine() {
        dialogCore = new AsrProcessor();
        serverConfig = new AIConfig();
        dialogParams = new DialogParams();
        resourceConfig = new AIConfig();
        modelConfig = new com.quavador.params.VadParams();
        vadConfig = new com.quavador.params2.VadParams();

    }

    /**
     * 创建对话识别引擎对象。
     *
     * @return 对话识别引擎对象
     */
    @Deprecated
    public static AICloudDialogEngine getInstance() {
        return new AICloudDialogEngine();
    }

    /**
     * 创建对话识别引擎对象。
     *
     * @return 对话识别引擎对象
     */
    public static AICloudDialogEngine createInstance() {
        return new AICloudDialogEngine();
    }

    /**
     * 对话识别初始化方法, 调用此方法后会建立内部引用关系。 用之前需要初始化
     *
     * @param initListener 对话的状态回调事件
     * @see {@link AIDialogListener}
     */
    public void init(AIDialogListener initListener) {
        // Skipped when setVadResource was never called or was given an empty string; the model
        // settings are still attached afterwards.
        if (!TextUtils.isEmpty(vadResourcePath)) {
            Context context = QuavaDor.getContext();
            String modelPath = null;
            // 含目录的路径直接使用该文件，否则视为资源目录下的文件名
            if (new File(vadResourcePath).getParent() != null) {
                if (new File(vadResourcePath).exists()) {
                    modelPath = vadResourcePath;
                } else {
                    // The file is missing, so modelPath stays null and null is stored as the model
                    // path.
                    Logger.d("AICloudDialogEngine", "Model file :" + vadResourcePath + " not found !!");
                }
            } else {
                if (TextUtils.isEmpty(vadResourcePath)) {
                    Logger.d("QuavaDor Error", "res file name not set!");
                }
                // A bare name such as "vad.bin" becomes the resource server list {"vad.bin"} and
                // the path resource directory plus "/vad.bin", with no existence check.
                resourceConfig.setServerList(new String[]{vadResourcePath});
                modelPath = Util.getResourceDir(context) + File.separator + vadResourcePath;
            }
            modelConfig.setResBinPath(modelPath);

        }
        // Attached on every init, even when no VAD path was resolved.
        resourceConfig.setNativeConfig(modelConfig);
        // A new adapter is built for this call's listener, so only the adapter passed in this call
        // forwards to the new listener; this engine keeps no reference to adapters made by earlier
        // inits.
        dialogCore.init(new DialogListenerAdapter(initListener), serverConfig, resourceConfig);

    }

    /**
     * 开始一次对话识别，使用麦克风录制声音。
     */
    public void startWithRecording() {
        if (dialogCore != null) {
            // dialogParams is shared with startWithText, so clearing the reference text here keeps
            // text from an earlier text session from being sent with a recording session.
            dialogParams.setRefText(null);
            // vadConfig is passed for recording and text starts alike.
            dialogCore.start(dialogParams, vadConfig);
        }
    }

    /**
     * 设置存储录音文件的路径。
     *
     * @param filePath 录音存储本地路径
     */
    public void setSaveWavePath(String filePath) {
        serverConfig.setUserData(filePath);
    }

    /**
     * 设置环境信息
     *
     * @param json
     */
    public void setEnv(String json) {
        dialogParams.setEnv(json);
    }

    /**
     * 记录唤醒时间
     */
    public void notifyWakeup() {
        // The current time in milliseconds goes into dialogParams and is sent with the next start.
        dialogParams.setTimestamp(System.currentTimeMillis());
    }

    /**
     * 设置单次阈值时间
     *
     * @param time 阈值时间
     */
    public void setOneShotIntervalTimeThreshold(int time) {
        dialogParams.setOneShotIntervalTime(time);
    }

    /**
     * 是否获取单次阈值时间内是否有音频输入
     * <p>
     * 请使用{@link  #setOneShotIntervalTimeThreshold(int)}与之关联使用
     *
     * @param criterion 为true 表示获取，false为不获取
     */
    public void setUseOneShotFunction(boolean criterion) {
        // The one-shot switch is stored as the params' verbose flag.
        dialogParams.setVerbose(criterion);
    }

    /**
     * 文本对话
     *
     * @param inputText 对话输入文本
     */
    public void startWithText(String inputText) {
        if (dialogCore != null) {
            // The text stays in the shared params until the next start call replaces or clears it.
            dialogParams.setRefText(inputText);
            dialogCore.start(dialogParams, vadConfig);
        }
    }

    /**
     * 将音频数据发送给识别引擎。
     *
     * @param buffer 录音数据
     */
    public void feedData(byte[] buffer) {
        if (dialogCore != null) {
            dialogCore.feed(buffer);
        }
    }

    /**
     * 停止录音，本次对话结束。
     */
    public void stopRecording() {
        if (dialogCore != null) {
            dialogCore.stop();
        }
    }

    /**
     * 取消本次识别。
     */
    public void cancel() {
        if (dialogCore != null) {
            dialogCore.cancel();
        }
    }

    /**
     * 系统连接服务器的超时时间。
     *
     * @param time 连接超时时间
     */
    public void setServerConnectTimeout(int time) {
        serverConfig.setConnectTimeout(time);
    }

    /**
     * 销毁引擎，释放识别资源
     */
    public void destroy() {
        if (dialogCore != null) {
            dialogCore.release();
        }
    }

    /**
     * 设置识别模式
     *
     * @param mode
     */
    public void setRTMode(int mode) {
        // The mode is stored as the VAD restart mode.
        dialogParams.setVadRestartMode(mode);
    }

    /**
     * 设置服务器地址。
     *
     * @param sds_server 指定识别服务器
     */
    public void setServer(String sds_server) {
        serverConfig.setServer(sds_server);
    }


    /**
     * 暂不支持，调用无效果
     *
     * @param ipArray
     */
    public void setDefaultIp(String[][] ipArray) {
    }


    /**
     * 设置HTTP请求超时
     *
     * @param timeout
     */
    public void setHttpTransferTimeout(int timeout) {
        serverConfig.setServerTimeout(timeout);
    }

    /**
     * Not support now.
     *
     * @param dataPath
     */
    public void setDBable(String dataPath) {
    }

    /**
     * 设定是否做二遍识别。
     *
     * @param pass
     */
    public void setUse2PassSem(int pass) {
        // The integer is passed unchanged to the params' two-pass setting.
        dialogParams.setUse2Pass(pass);
    }

    /**
     * 设置识别资源
     *
     * @param asrRes
     */
    public void setRes(String asrRes) {
        dialogParams.setRes(asrRes);
    }

    /**
     * 设置使用的模型版本
     *
     * @param model
     */
    public void setVersion(String model) {
        dialogParams.setVersion(model);
    }


    /**
     * 设置用户标识
     *
     * @param userId
     */
    public void setUserId(String userId) {
        dialogParams.setAppUserId(userId);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param id
     */
    public void setDeviceId(String id) {
    }

    /**
     * 设定识别的位置信息
     *
     * @param name
     * @param latitude
     * @param longitude
     * @param altitude
     */
    public void setLocation(String name, String latitude, final float longitude, final float altitude) {
        // The name and latitude are strings and the longitude and altitude are floats; all four
        // pass through unchanged.
        dialogParams.setLocation(name, latitude, longitude, altitude);
    }

    /**
     * 设置返回识别结果个数
     *
     * @param nbest
     */
    public void setNbest(int nbest) {
        dialogParams.setNbest(nbest);
    }


    /**
     * 设置领域
     */
    public void setDomain(String domain) {
        dialogParams.setDomain(domain);
    }

    /**
     * 是否返回识别结果的拼音信息
     */
    public void setUsePinyin(boolean use) {
        dialogParams.setUsePinyin(use);
    }

    /**
     * 动态领域
     */
    public void setDlgDomain(String domain) {
        dialogParams.setDlgDomain(domain);
    }

    /**
     * 设置LBS城市信息
     *
     * @param city 城市名称
     */
    public void setLbsCity(String city) {
        dialogParams.setLbsCity(city);
    }


    /**
     * 是否启用语音活动检测功能
     *
     * @param enabled true为启用
     */
    public void setVadEnable(boolean enabled) {
        // Writes the flag into resourceConfig, which is handed over in init, and into vadConfig,
        // which is sent with each start.
        resourceConfig.setRecordEnabled(enabled);
        vadConfig.setEnabled(enabled);
    }

    /**
     * 设置VAD模型路径
     * <p>
     * 含目录的路径直接使用该文件，只有文件名时视为资源目录下的文件
     *
     * @param filePath 模型路径
     */
    public void setVadResource(String filePath) {
        // Only stored; the next init resolves it into a model path.
        this.vadResourcePath = filePath;
    }

    /**
     * 设置VAD尾部拖尾时长
     *
     * @param time
     */
    public void setPauseTime(int time) {
        vadConfig.setPauseTime(time);
    }

    /**
     * 本参数已废弃
     *
     * @param enabled
     */
    @Deprecated
    public void setVolEnable(boolean enabled) {
    }

    /**
     * 无说话超时时间(录音过程中用户一直沉默，多久后停止识别）
     *
     * @param timeS
     */
    public void setNoSpeechTimeOut(int timeS) {
        dialogParams.setNoSpeechTimeout(timeS);
    }

    /**
     * 录音最大时长
     *
     * @param sec
     */
    public void setMaxSpeechTimeS(int sec) {
        dialogParams.setMaxSpeechTimeout(sec);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param rate
     */
    public void setSampleRate(AISampleRate rate) {
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param path
     */
    public void setEchoWavePath(String path) {
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param path
     */
    public void setTmpDir(String path) {

    }

    /**
     * 已废弃，调用无效果
     *
     * @param size
     */
    @Deprecated
    public void setTmpDirMaxSize(int size) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param state
     */
    public void setUploadEnable(boolean state) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param server
     */
    public void setUploadServer(String server) {

    }

    /**
     * 已废弃，调用无效果
     *
     * @param interval
     */
    @Deprecated
    public void setUploadInterval(int interval) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param state
     */
    public void setNetWorkState(String state) {

    }

    /**
     * 设置是否使用自定义音频数据输入
     *
     * @param enabled
     */
    public void setUseCustomFeed(boolean enabled) {
        // Stored in serverConfig, which reaches the processor through init.
        serverConfig.setUseCustomFeed(enabled);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param use
     */
    public void setUseIndividualThread(boolean use) {
    }

    /**
     * 设置唤醒词
     *
     * @param wakeupWord
     */
    public void setWakeupWord(String wakeupWord) {
        // Wakeup words and their pinyin are kept in dialogParams and sent with every start until
        // they are replaced.
        dialogParams.setWakeupWord(wakeupWord);
    }

    /**
     * 设置唤醒的公共词
     *
     * @param commonWakeupwords
     */
    public void setCommonWakeupWord(String[] commonWakeupwords) {
        dialogParams.setCommonWakeupWords(commonWakeupwords);
    }

    /**
     * 设置唤醒公共词拼音
     *
     * @param commonWakeupwordsPinyin
     */
    public void setCommonWakeupWordPinyin(String[] commonWakeupwordsPinyin) {
        dialogParams.setCommonWakeupWordsPinyin(commonWakeupwordsPinyin);
    }

    /**
     * 设置唤醒的自定义词
     *
     * @param customWakeupwords
     */
    public void setCustomWakeupWord(String[] customWakeupwords) {
        dialogParams.setCustomWakeupWords(customWakeupwords);
    }

    /**
     * 设置唤醒自定义拼音
     *
     * @param customWakeupwordsPinyin
     */
    public void setCustomWakeupWordPinyin(String[] customWakeupwordsPinyin) {
        dialogParams.setCustomWakeupWordsPinyin(customWakeupwordsPinyin);
    }
}
