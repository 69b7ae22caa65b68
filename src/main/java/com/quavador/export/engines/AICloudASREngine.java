/*
 * Wraps one AsrProcessor for cloud speech recognition and renames its callbacks for an
 * AIASRListener. Five holder objects are built in the private constructor. The server and resource
 * configs are handed to the processor in init, and the recognition and VAD params are handed to it
 * on every start. Before handing anything over, init fills in a default server list when none is
 * set and works out the VAD model path. A session then runs start, feedData, and stopRecording or
 * cancel; destroy releases the processor. Several setters have empty bodies and change nothing.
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
import com.quavador.params2.CloudAsrParams;
import com.quavador.params2.VadParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

/**
 * Cloud speech recognition engine. It keeps server, resource, model and VAD settings and hands
 * them to an AsrProcessor at init and at start. Setters only fill these objects, so any setting that
 * init reads must be made before init.
 */
public class AICloudASREngine {
    /**
     * Log tag used when a VAD model file given with a directory part is not found.
     */
    public static final String TAG = "AICloudASREngine";
    /**
     * Created together with the engine; init, start, feed, stop, cancel and destroy all forward to
     * this one processor.
     */
    private AsrProcessor speechCore = new AsrProcessor();
    /**
     * Holds the server address, connect and transfer timeouts, the wave save path and the
     * custom-feed flag, and is passed to the processor only in init.
     */
    private AIConfig serverConfig;
    /**
     * Per-request options passed on every start; because the same object is reused, a value set
     * once stays in effect for later sessions until it is set again.
     */
    private CloudAsrParams asrParams;
    /**
     * Carries the record-enabled flag, the VAD resource name list and the attached model settings,
     * and is passed to the processor in init.
     */
    private AIConfig resourceConfig ;
    /**
     * VadParams from the older params package; it holds only the resolved model file path and is
     * attached to resourceConfig in init.
     */
    private com.quavador.params.VadParams modelConfig ;
    /**
     * VadParams from the params2 package, holding the enabled flag and pause time; it is passed to
     * the processor with each start.
     */
    private VadParams vadConfig ;
    /**
     * Null until setVadResource is called, and read only by init.
     */
    private String vadResourcePath;


    /**
     * Forwards AsrProcessor events to the caller's AIASRListener under the listener's names. One
     * adapter lives for the whole engine, and every event is dropped until init sets the listener.
     */
    final class AsrListenerAdapter implements SpeechEventListener {
        /**
         * Written by init; a later init overwrites it, so events from then on go to the newest
         * listener.
         */
        AIASRListener listener = null;

        /**
         * The names cross here: onBegin becomes onReadyForSpeech while onReady becomes
         * onBeginningOfSpeech, so keep this pairing when editing either method.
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
         * Cancel is not forwarded, so the listener gets no callback from this adapter when a
         * session is cancelled.
         */
        @Override
        public final void onCancel() {
        }

        /**
         * The processor's close event reaches the caller as onNotOneShot.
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
         * The processor's state code is handed to onInit unchanged.
         */
        @Override
        public final void onState(int state) {
            if (listener != null) {
                listener.onInit(state);
            }
        }

        /**
         * The processor's stop event is reported to the caller as the recorder being released.
         */
        @Override
        public final void onStop() {
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }

        @Override
        public final void onAudioData(byte[] data) {
            if (listener != null) {
                listener.onBufferReceived(data);
            }
        }

        @Override
        public final void onVolumeChanged(float volume) {
            if (listener != null) {
                listener.onRmsChanged(volume);
            }
        }
    }

    /**
     * A single adapter is made along with the engine and passed to the processor in every init; a
     * second init only swaps its listener.
     */
    private AsrListenerAdapter listenerAdapter = new AsrListenerAdapter();

    /*
     * 构造函数
     */
    private AICloudASREngine() {
        serverConfig = new AIConfig();
        asrParams = new CloudAsrParams();
        resourceConfig = new AIConfig();
        modelConfig = new com.quavador.params.VadParams();
        vadConfig = new VadParams();
    }

    /**
     * 获取引擎对象
     *
     * @return {@link AICloudASREngine}对象
     */
    @Deprecated
    public static AICloudASREngine getInstance() {
        return new AICloudASREngine();
    }

    /**
     * 创建引擎对象
     *
     * @return {@link AICloudASREngine}对象
     */
    public static AICloudASREngine createInstance() {
        return new AICloudASREngine();
    }

    /**
     * 初始化引擎
     *
     * @param initListener 监听器，具体实现{@link AIASRListener}
     */
    public void init(AIASRListener initListener) {
        // The listener is assigned before speechCore.init, so any event the processor raises
        // during init already finds it.
        listenerAdapter.listener = initListener;

        // A server set with setServer before init is kept; otherwise a built-in list of two
        // comma-separated addresses is written into serverConfig.
        if (TextUtils.isEmpty(serverConfig.getServer())) {
            serverConfig.setServer("ws://s.api.quavador.com:1028,ws://s.api.quavador.com:80");
        }

        // When no VAD resource was set this whole block is skipped, and modelConfig is still
        // attached below with no model path.
        if (!TextUtils.isEmpty(vadResourcePath)) {
            Context context = QuavaDor.getContext();
            String modelPath = null;
            // 含目录的路径直接使用该文件，否则视为资源目录下的文件名
            if (new File(vadResourcePath).getParent() != null) {
                if (new File(vadResourcePath).exists()) {
                    modelPath = vadResourcePath;
                } else {
                    // The file is missing, so modelPath stays null and that null is what gets
                    // written into modelConfig.
                    Logger.d(TAG, "Model file :" + vadResourcePath + " not found !!");
                }
            } else {
                if (TextUtils.isEmpty(vadResourcePath)) {
                    Logger.d("QuavaDor Error", "res file name not set!");
                }
                // For a bare name such as "vad.bin", the resource server list becomes {"vad.bin"}
                // and the model path becomes the resource directory plus "/vad.bin". This branch
                // does not check that the file exists.
                resourceConfig.setServerList(new String[]{vadResourcePath});
                modelPath = Util.getResourceDir(context) + File.separator + vadResourcePath;
            }
            modelConfig.setResBinPath(modelPath);
        }

        // The model settings are attached on every init, whether or not a VAD path was resolved.
        resourceConfig.setNativeConfig(modelConfig);
        // The processor receives the shared adapter plus the two configs built above, so any
        // setting meant for these configs belongs before this call.
        speechCore.init(listenerAdapter, serverConfig, resourceConfig);
    }

    /**
     * 设置连接服务器的超时时间
     *
     * @param timeout
     */
    public void setServerConnectTimeout(int timeout) {
        serverConfig.setConnectTimeout(timeout);
    }

    /**
     * 设置存储录音文件的路径
     *
     * @param path 录音本地路径
     */
    public void setSaveWavePath(String path) {
        serverConfig.setUserData(path);
    }

    /**
     * 记录唤醒时间
     */
    public void notifyWakeup() {
        // Stores the current wall-clock time in asrParams, where the next start passes it on; call
        // it between the wakeup and start.
        asrParams.setTimestamp(System.currentTimeMillis());
    }

    /**
     * 设置单次阈值时间
     *
     * @param time 阈值时间
     */
    public void setOneShotIntervalTimeThreshold(int time) {
        asrParams.setOneShotIntervalTime(time);
    }

    /**
     * 是否获取单次阈值时间内是否有音频输入
     *
     * @param criterion 为true 表示获取，false为不获取
     */
    public void setUseOneShotFunction(boolean criterion) {
        // The one-shot switch is carried by the params' verbose flag.
        asrParams.setVerbose(criterion);
    }

    /**
     * 开始识别
     */
    public void start() {
        if (speechCore != null) {
            // The same asrParams and vadConfig objects go in on each start, so setter calls made
            // between sessions apply to the next start.
            speechCore.start(asrParams, vadConfig);
        }
    }

    /**
     * 停止录音、本次识别结束
     */
    public void stopRecording() {
        if (speechCore != null) {
            speechCore.stop();
        }
    }

    /**
     * 传递录音数据
     */
    public void feedData(byte[] data) {
        if (speechCore != null) {
            speechCore.feed(data);
        }
    }

    /**
     * 取消本次识别
     */
    public void cancel() {
        if (speechCore != null) {
            speechCore.cancel();
        }
    }

    /**
     * 销毁识别使用的资源
     */
    public void destroy() {
        if (speechCore != null) {
            speechCore.release();
        }
    }

    /**
     * 设置服务器地址
     *
     * @param ip
     */
    public void setServer(String ip) {
        serverConfig.setServer(ip);
    }

    /**
     * 设置使用的模型版本
     *
     * @param model
     */
    public void setVersion(String model) {
        asrParams.setVersion(model);

    }

    /**
     * 设置用户的key
     *
     * @param key
     */
    public void setUserKey(String key) {
        asrParams.setUserKey(key);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param ipArray
     */
    public void setDefaultIp(String[][] ipArray) {
    }

    /**
     * 设置用户id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        asrParams.setAppUserId(userId);
    }

    /**
     * 设备ID
     *
     * @param id
     */
    public void setDeviceId(String id) {
        asrParams.setAppDeviceId(id);
    }

    /**
     * 设置识别模式
     *
     * @param mode
     */
    public void setRTMode(int mode) {
        asrParams.setVadRestartMode(mode);
    }

    /**
     * 设置返回识别结果个数
     *
     * @param nbest
     */
    public void setNBest(int nbest) {
        asrParams.setNbest(nbest);
    }

    /**
     * 设置是否使用文本后处理
     *
     * @param enabled
     */
    public void setUseTxtPost(boolean enabled) {
        asrParams.setUseTxtPost(enabled);
    }

    /**
     * 设置是否使用情绪识别
     *
     * @param enabled
     */
    public void setUseEmotion(boolean enabled) {
        asrParams.setUseEmotion(enabled);
    }

    /**
     * 设置是否使用性别识别
     *
     * @param enabled
     */
    public void setUseSex(boolean enabled) {
        asrParams.setUseSex(enabled);
    }

    /**
     * 设置是否使用cnConf
     *
     * @param enabled
     */
    public void setUseCnConf(boolean enabled) {
        asrParams.setUseCnConf(enabled);
    }
    /**
     * 是否返回音频url
     *
     * @param value
     */
    public void setAttachAudioUrl(boolean value) {
        asrParams.setAttachAudioUrl(value);
    }

    /**
     * 是否返回拼音
     *
     * @param enabled
     */
    public void setUsePinyin(boolean enabled) {
        asrParams.setUsePinyin(enabled);
    }

    /**
     * 设置HTTP请求超时时间
     *
     * @param time
     */
    public void setHttpTransferTimeout(int time) {
        serverConfig.setServerTimeout(time);
    }

    /**
     * 设置是否启用VAD
     */
    public void setVadEnable(boolean state) {
        // Writes two places: resourceConfig, which is handed over in init, and vadConfig, which is
        // handed over on each start.
        resourceConfig.setRecordEnabled(state);
        vadConfig.setEnabled(state);
    }

    /**
     * 设置vad资源路径
     */
    public void setVadResource(String path) {
        // Only stored here; the path is resolved and applied by the next init.
        vadResourcePath = path;
    }


    public void setEchoWavePath(String filepath) {
    }


    public void setDBable(String appkey) {
    }

    /**
     * 设置VAD拖尾时间
     *
     * @param time
     */
    public void setPauseTime(int time) {
        vadConfig.setPauseTime(time);
    }

    /**
     * 已废弃，调用无效果
     *
     * @param state
     */
    @Deprecated
    public void setVolEnable(boolean state) {
        // Do Nothing
    }

    public void setUploadEnable(boolean state) {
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
     * @param path
     */
    public void setTmpDir(String path) {
    }

    /**
     * 无说话超时时间(录音过程中用户一直沉默，多久后停止识别）
     *
     * @param timeS
     */
    public void setNoSpeechTimeOut(int timeS) {
        asrParams.setNoSpeechTimeout(timeS);
    }

    /**
     * 录音最大时长
     *
     * @param sec
     */
    public void setMaxSpeechTimeS(int sec) {
        asrParams.setMaxSpeechTimeout(sec);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param rate
     */
    public void setSampleRate(AISampleRate rate) {
    }

    /**
     * 设置使用的识别资源
     *
     * @param asrRes
     */
    public void setRes(String asrRes) {
        asrParams.setRes(asrRes);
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
        // The flag lives in serverConfig, which reaches the processor in init.
        serverConfig.setUseCustomFeed(enabled);
    }

}
