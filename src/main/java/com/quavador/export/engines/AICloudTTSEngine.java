/*
 * Wraps a CloudTtsProcessor for cloud speech synthesis and reports its callbacks to an
 * AITTSListener, together with the tag given to the latest speak call. Server settings reach the
 * processor in init, while the synthesis params object is passed again on every speak. The
 * listener and the current tag live in engine fields, and the adapter reads them each time a
 * callback fires, so both can change after init.
 */
package com.quavador.export.engines;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params2.CloudTtsParams;
import com.quavador.tts.CloudTtsProcessor;
import com.quavador.tts.TtsListener;

/**
 * TTS 引擎
 * <p>
 * 提供TTS合成及设置内部参数的接口。
 * <br>
 * 本引擎是对 {@link CloudTtsProcessor} 的一层包装。
 */
public class AICloudTTSEngine {

    private AIConfig serverConfig;
    /**
     * One params object is reused for every speak call, so voice, speed and volume settings stay
     * in effect until they are set again.
     */
    private CloudTtsParams ttsParams;
    /**
     * Package-private so the inner adapter can read it; init replaces it.
     */
    AITTSListener listener;
    /**
     * Tag of the most recent speak call, read when each callback is delivered.
     */
    String speakTag;
    private CloudTtsProcessor synthesizer;

    /**
     * Non-static inner class, so each callback reads the engine's current listener and speakTag
     * rather than values captured at init.
     */
    final class TtsListenerAdapter implements TtsListener {

        @Override
        public final void onSpeakReady() {
            if (listener != null) {
                listener.onReady(speakTag);
            }
        }

        @Override
        public final void onCompleted() {
            if (listener != null) {
                listener.onCompletion(speakTag);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(speakTag, error);
            }
        }

        @Override
        public final void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        /**
         * All three progress values pass through unchanged, with no tag attached.
         */
        @Override
        public final void onProgress(int currentTime, int allTime, boolean isRefTextTTSFinished) {
            if (listener != null) {
                listener.onProgress(currentTime, allTime, isRefTextTTSFinished);
            }
        }
    }

    private AICloudTTSEngine() {
        serverConfig = new AIConfig();
        ttsParams = new CloudTtsParams();
        synthesizer = new CloudTtsProcessor();

    }

    /**
     * 获取一个引擎对象
     *
     * @return引擎对象
     */
    @Deprecated
    public static AICloudTTSEngine getInstance() {
        return new AICloudTTSEngine();
    }

    /**
     * 获取一个引擎对象
     *
     * @return引擎对象
     */
    public static AICloudTTSEngine createInstance() {
        return new AICloudTTSEngine();
    }

    /**
     * 初始化引擎。 调用此方法后会建立内部引用关系。 用之前需要初始化
     *
     * @param aiListener 初始化监听器
     */
    public void init(AITTSListener aiListener) {
        // Set before synthesizer.init, so a callback raised during init already reaches this
        // listener.
        this.listener = aiListener;
        // A new adapter is built for each init, but every adapter reads the same engine fields.
        TtsListenerAdapter adapter = new TtsListenerAdapter();
        synthesizer.init(adapter, serverConfig);
    }

    /**
     * 合成文本为语音并播放。
     *
     * @param text 要合成的文本
     * @param tag 后续回调使用的标记
     */
    public void speak(String text, String tag) {
        // The text and tag are stored before the synthesizer is called. A later speak overwrites
        // speakTag, so callbacks still pending from an earlier call then report the newer tag.
        ttsParams.setRefText(text);
        speakTag = tag;
        if (synthesizer != null) {
            synthesizer.speak(ttsParams);
        }
    }

    /**
     * 停止合成
     */
    public void stop() {
        if (synthesizer != null) {
            synthesizer.stop();
        }
    }

    /**
     * 恢复播放。
     */
    public void resume() {
        if (synthesizer != null) {
            synthesizer.resume();
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (synthesizer != null) {
            synthesizer.pause();
        }
    }

    /**
     * 释放资源。 不再使用此对象后要调用此方法
     */
    public void destroy() {
        if (synthesizer != null) {
            synthesizer.release();
        }
    }

    /**
     * 设置HTTP请求超时
     *
     * @param timeout 超时时间
     */
    public void setHttpTransferTimeout(int timeout) {
        // Written into serverConfig, which is handed to the processor in init.
        serverConfig.setServerTimeout(timeout);
    }

    /**
     * 设置服务器地址
     *
     * @param server 服务器地址
     */
    public void setServer(String server) {
        serverConfig.setServer(server);
    }

    /**
     * 设置使用的模型版本
     *
     * @param model
     */
    public void setVersion(String model) {
        ttsParams.setVersion(model);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param defaultIpArray
     */
    public void setDefaultIp(String[][] defaultIpArray) {
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param dbable 是否存储
     */
    public void setDBable(String dbable) {
    }

    /**
     * 设置用户ID
     *
     * @param id 用户ID
     */
    public void setUserId(String id) {
        ttsParams.setAppUserId(id);
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param deviceId 设备id
     */
    public void setDeviceId(String deviceId) {
    }

    /**
     * 暂不支持，调用无效果
     *
     * @param flag 是否打开回传
     */
    public void setRealBack(boolean flag) {
    }

    /**
     * 设置合成资源
     *
     * @param res 合成资源
     */
    public void setRes(String res) {
        ttsParams.setRes(res);
    }

    /**
     * 设置合成语言
     *
     * @param language 合成语言
     */
    public void setLanguage(int language) {
        ttsParams.setLanguage(language);
    }

    /**
     * 设置合成并保存音频文件的路径
     *
     * @param savePath 保存路径
     */
    public void setSavePath(String savePath) {
        // Kept in ttsParams and applied to every later speak until it is changed.
        ttsParams.setSavePath(savePath);
    }

    /**
     * 设置播放时使用的streamType
     *
     * @param streamType 播放时使用的streamType
     */
    public void setStreamType(int streamType) {
        ttsParams.setStreamType(streamType);
    }

    /**
     * 设置合成语速
     *
     * @param speed 合成速度
     */
    public void setSpeechRate(float speed) {
        ttsParams.setSpeechRate(speed);
    }

    /**
     * 设置左边距
     *
     * @param leftMargin 左边距
     */
    public void setLeftMargin(int leftMargin) {
        ttsParams.setLeftMargin(leftMargin);
    }

    /**
     * 设置右边距
     *
     * @param rightMargin 右边距
     */
    public void setRightMargin(int rightMargin) {
        ttsParams.setRightMargin(rightMargin);
    }

    /**
     * 设置播放音量
     *
     * @param speechVolume 播放音量
     */
    public void setSpeechVolume(int speechVolume) {
        ttsParams.setSpeechVolume(speechVolume);
    }
}
