/*
 * Drives cloud SDS sessions through one AsrProcessor, either from recorded audio or from a text
 * string. The private constructor creates the server, SDS, resource, model and VAD holder objects,
 * and the setters write into them. init resolves the VAD model path and gives the processor the
 * server and resource configs with a new listener adapter. Each start passes the same sdsParams
 * and vadConfig objects. As a result, conversation state such as the context id, previous domain
 * and last service type stays set across sessions until the caller changes it.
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
import com.quavador.export.listeners.AISdsListener;
import com.quavador.params2.CloudSdsParams;
import com.quavador.params2.VadParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

/**
 * SDS
 * <p>
 * 提供SDS识别及设置内部参数的接口。
 */
public class AICloudSdsEngine {
    /** 基础参数 */
    private AIConfig serverConfig;
    /** SDS参数 */
    private CloudSdsParams sdsParams;
    /** 本地配置参数 */
    private AIConfig resourceConfig;
    /** 本地模型配置参数 */
    private com.quavador.params.VadParams modelConfig;
    /** VAD 配置参数 */
    private com.quavador.params2.VadParams vadConfig;
    /** vad 资源 */
    private String vadResourcePath;
    /** SDS执行核心 */
    private AsrProcessor sdsCore;

    /**
     * Forwards AsrProcessor events to the AISdsListener given at construction. Each init makes a new
     * adapter, and a null listener drops all events.
     */
    final class SdsListenerAdapter implements SpeechEventListener {

        /**
         * A null listener makes every event a no-op.
         */
        private AISdsListener listener;

        /**
         * Bound once at construction; init makes a new adapter on each call.
         */
        public SdsListenerAdapter(AISdsListener outListener) {
            this.listener = outListener;
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        /**
         * The processor's state code is forwarded unchanged to onInit.
         */
        @Override
        public final void onState(int state) {
            if (listener != null) {
                listener.onInit(state);
            }
        }

        @Override
        public final void onResult(AIResult result) {
            if (listener != null) {
                listener.onResults(result);
            }
        }

        /**
         * onReady maps to onBeginningOfSpeech, while onBegin maps to onReadyForSpeech; the names
         * cross.
         */
        @Override
        public final void onReady() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onAudioData(byte[] data) {
            if (listener != null) {
                listener.onBufferReceived(data);
            }
        }

        @Override
        public final void onEnd() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        /**
         * Cancellation is not passed on to the listener.
         */
        @Override
        public final void onCancel() {

        }

        @Override
        public final void onBegin() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onVolumeChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }

        /**
         * The processor's stop event is reported as the recorder being released.
         */
        @Override
        public final void onStop() {
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }

        /**
         * Close is reported to the caller as onNotOneShot.
         */
        @Override
        public final void onClose() {
            if (listener != null) {
                listener.onNotOneShot();
            }
        }
    }
    /**
     * All holders exist from construction on, so any setter may be called before init.
     */
    private AICloudSdsEngine() {
        serverConfig = new AIConfig();
        sdsParams = new CloudSdsParams();
        resourceConfig = new AIConfig();
        modelConfig = new com.quavador.params.VadParams();
        vadConfig = new com.quavador.params2.VadParams();
        sdsCore = new AsrProcessor();

    }

    /**
     * 创建一个SDS识别引擎
     *
     * @return SDS 识别处理引擎
     */
    public static AICloudSdsEngine createInstance() {
        return new AICloudSdsEngine();
    }

    /**
     * 初始化一个SDS识别引擎
     *
     * @param sdsListener SDS 的状态监听器
     */
    public void init(AISdsListener sdsListener) {
        // Skipped when no VAD resource was set; modelConfig is still attached to resourceConfig
        // below.
        if (!TextUtils.isEmpty(vadResourcePath)) {
            Context context = QuavaDor.getContext();
            String modelPath = null;
            // 含目录的路径直接使用该文件，否则视为资源目录下的文件名
            if (new File(vadResourcePath).getParent() != null) {
                if (new File(vadResourcePath).exists()) {
                    modelPath = vadResourcePath;
                } else {
                    // The file is missing, so modelPath stays null and null becomes the model
                    // path.
                    Logger.d("AICloudSdsEngine", "Model file :" + vadResourcePath + " not found !!");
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
        // Attached on every init, with or without a resolved model path.
        resourceConfig.setNativeConfig(modelConfig);

        // Only the adapter created here carries this call's listener; configs changed after this
        // point have to reach the processor some other way.
        sdsCore.init(new SdsListenerAdapter(sdsListener), serverConfig, resourceConfig);
    }

    /**
     * 通过录音输入使用SDS
     */
    public void startWithRecording() {
        if (sdsCore != null) {
            // sdsParams is shared with startWithText, so clearing the text here keeps a previous
            // text request from being sent along with recorded audio.
            sdsParams.setRefText(null);
            sdsCore.start(sdsParams, vadConfig);
        }
    }

    /**
     * 直接使用文本进行SDS处理
     *
     * @param text 要处理的文本内容
     */
    public void startWithText(String text) {
        if (sdsCore != null) {
            // The text remains in sdsParams until the next start call replaces or clears it.
            sdsParams.setRefText(text);
            sdsCore.start(sdsParams, vadConfig);
        }
    }

    /**
     * 设置录音文件的存储路径
     *
     * @param path 存储路径
     */

    public void setSaveWavePath(String path) {
        serverConfig.setUserData(path);
    }

    /**
     * 将录音数据传递给SDS进行处理
     *
     * @param data 录音数据
     */
    public void feedData(byte[] data) {
        if (sdsCore != null) {
            sdsCore.feed(data);
        }
    }

    /**
     * SDS结束录音，并等待出结果
     */
    public void stopRecording() {
        if (sdsCore != null) {
            sdsCore.stop();
        }
    }

    /**
     * 设置连接超时时间
     *
     * @param timeout 连接超时时间
     */

    public void setServerConnectTimeout(int timeout) {
        serverConfig.setConnectTimeout(timeout);
    }

    /**
     * 取消SDS处理过程
     */
    public void cancel() {
        if (sdsCore != null) {
            sdsCore.cancel();
        }
    }

    /**
     * 销毁引擎，释放资源
     */
    public void destroy() {
        if (sdsCore != null) {
            sdsCore.release();
        }
    }

    /**
     * 设置识别模式
     *
     * @param mode 结束识别模式
     */
    public void setRTMode(int mode) {
        // Stored with setVadMode, unlike the dialog and recognition engines, which use
        // setVadRestartMode.
        sdsParams.setVadMode(mode);
    }

    /**
     * 设置服务器地址
     *
     * @param server 地址
     */
    public void setServer(String server) {
        serverConfig.setServer(server);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param ipArray 默认服务器地址列表
     */
    public void setDefaultIp(String[][] ipArray) {
    }

    /**
     * 设置HTTP超时时间
     *
     * @param timeout 设置HTTP 超时时间
     */
    public void setHttpTransferTimeout(int timeout) {
        serverConfig.setServerTimeout(timeout);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param dbable 是否进行数据纪录
     */
    public void setDBable(String dbable) {

    }

    /**
     * 设置上下文ID
     *
     * @param contextId 上下文ID
     */
    public void setContextId(String contextId) {
        // Like the other SDS fields, it stays in sdsParams and is sent on each later start until
        // it is set again.
        sdsParams.setContextId(contextId);
    }

    /**
     * 设置是否使用拼音
     *
     * @param enabled 是否启用拼音功能
     */
    public void setUsePinyin(boolean enabled) {
        sdsParams.setUsePinyin(enabled);
    }

    /**
     * 设置前一次服务的领域
     *
     * @param prevDomain 上一次服务的领域
     */
    public void setPrevDomain(String prevDomain) {
        sdsParams.setPrevDomain(prevDomain);
    }

    /**
     * 设置上一次服务类型
     *
     * @param serviceType 上一次服务类型
     */
    public void setLastServiceType(String serviceType) {
        // The last service type is stored as the params' service type.
        sdsParams.setServiceType(serviceType);
    }

    /**
     * 设置识别资源
     *
     * @param asrRes
     */
    public void setRes(String asrRes) {
        sdsParams.setRes(asrRes);
    }

    /**
     * 设置用户ID
     *
     * @param id 用户ID
     */
    public void setUserId(String id) {
        sdsParams.setAppUserId(id);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param id 设备ID
     */
    public void setDeviceId(String id) {
    }

    /**
     * 设置返回识别结果个数
     *
     * @param nbest
     */
    public void setNbest(int nbest) {
        sdsParams.setNbest(nbest);
    }

    /**
     * 设置配置领域
     *
     * @param domain 领域
     */
    public void setDomain(String domain) {
        sdsParams.setDomain(domain);
    }

    /**
     * 设置动态领域
     *
     * @param dlgDomain DLG 领域
     */
    public void setDlgDomain(String dlgDomain) {
        sdsParams.setDlgDomain(dlgDomain);
    }

    /**
     * 设置LBS城市信息
     *
     * @param city LBS城市信息
     */
    public void setLbsCity(String city) {
        sdsParams.setLbsCity(city);
    }

    /**
     * 静音检测启用
     *
     * @param bool 是否启用
     */
    public void setVadEnable(boolean bool) {
        // Sets the flag both in resourceConfig, which init hands over, and in vadConfig, which
        // goes out with each start.
        resourceConfig.setRecordEnabled(bool);
        vadConfig.setEnabled(bool);
    }

    /**
     * 设置vad资源
     *
     * @param path
     */
    public void setVadResource(String path) {
        // Only stored; the next init resolves it into a model path.
        this.vadResourcePath = path;
    }

    /**
     * 一段话结束后拖尾部分静音的时间。
     *
     * @param time
     */
    public void setPauseTime(int time) {
        vadConfig.setPauseTime(time);
    }

    /**
     * 设置无说话超时时间
     * <p>
     * 录音过程中用户一直沉默，多久后停止识别。
     *
     * @param timeS
     */
    public void setNoSpeechTimeOut(int timeS) {
        sdsParams.setNoSpeechTimeout(timeS);
    }

    /**
     * 设置最大的录音可录音时长
     *
     * @param sec
     */
    public void setMaxSpeechTimeS(int sec) {
        sdsParams.setMaxSpeechTimeout(sec);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param rate 采样率
     */
    public void setSampleRate(AISampleRate rate) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param path 临时录音存储路径
     */
    public void setTmpDir(String path) {

    }

    /**
     * 已废弃，调用无效果
     *
     * @param size 临时录音存储最大大小
     */
    @Deprecated
    public void setTmpDirMaxSize(int size) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param state 是否使用录音上传
     */
    public void setUploadEnable(boolean state) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param server 上传录音地址
     */
    public void setUploadServer(String server) {

    }

    /**
     * 已废弃，调用无效果
     *
     * @param interval 文件ID上传间隔
     */
    @Deprecated
    public void setUploadInterval(int interval) {

    }

    /**
     * 暂不支持，调用无效果
     *
     * @param state 网络状态
     */
    public void setNetWorkState(String state) {

    }

    /**
     * 设置是否使用自定义音频数据输入
     *
     * @param enabled 是否使用自定义音频数据输入
     */
    public void setUseCustomFeed(boolean enabled) {
        // Kept in serverConfig, which the processor receives in init.
        serverConfig.setUseCustomFeed(enabled);
    }

    /**
     * 记录唤醒时间
     */
    public void notifyWakeup() {
        // Records the current time in milliseconds for the next start to send.
        sdsParams.setTimestamp(System.currentTimeMillis());
    }

    /**
     * 设置单次阈值时间
     *
     * @param threshold 阈值时间
     */
    public void setOneShotIntervalTimeThreshold(int threshold) {
        sdsParams.setOneShotIntervalTime(threshold);
    }

    /**
     * 是否启用sdk 提供的单次响应功能
     *
     * @param useOneShotFunction 是否启用sdk 提供的单次响应功能
     */
    public void setUseOneShotFunction(boolean useOneShotFunction) {
        // The one-shot switch is stored as the params' verbose flag.
        sdsParams.setVerbose(useOneShotFunction);
    }

    /**
     * 设置唤醒词
     *
     * @param wakeupWord
     */
    public void setWakeupWord(String wakeupWord) {
        sdsParams.setWakeupWord(wakeupWord);
    }

    /**
     * 设置唤醒的公共词
     *
     * @param commonWakeupwords
     */
    public void setCommonWakeupWord(String[] commonWakeupwords) {
        sdsParams.setCommonWakeupWords(commonWakeupwords);
    }

    /**
     * 设置唤醒公共词拼音
     *
     * @param commonWakeupwordsPinyin
     */
    public void setCommonWakeupWordPinyin(String[] commonWakeupwordsPinyin) {
        sdsParams.setCommonWakeupWordsPinyin(commonWakeupwordsPinyin);
    }

    /**
     * 设置唤醒的自定义词
     *
     * @param customWakeupwords
     */
    public void setCustomWakeupWord(String[] customWakeupwords) {
        sdsParams.setCustomWakeupWords(customWakeupwords);
    }

    /**
     * 设置唤醒自定义拼音
     *
     * @param customWakeupwordsPinyin
     */
    public void setCustomWakeupWordPinyin(String[] customWakeupwordsPinyin) {
        sdsParams.setCustomWakeupWordsPinyin(customWakeupwordsPinyin);
    }
}
