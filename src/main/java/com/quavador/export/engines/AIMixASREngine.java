package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.QuavaDor;
import com.quavador.IMergeRule;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.AsrRecParams;
import com.quavador.params2.DialogParams;
import com.quavador.params2.LocalAsrParams;
import com.quavador.params2.VadParams;
import com.quavador.mixasr.MixAsrProcessor;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

/**
 * 集成云端识别和自定义语法本地识别能力。
 */
public class AIMixASREngine {
    public static final String TAG = "AIMixASREngine";
    private AIConfig asrResources = new AIConfig();
    private AIConfig serverConfig = new AIConfig();
    private LocalAsrParams asrParams;
    private DialogParams dialogParams = new DialogParams();
    private AIConfig vadConfig;
    private com.quavador.params.VadParams localModel;
    private VadParams vadParams;
    private MixAsrProcessor core;
    private String netBin;
    private String cmdNetBin;
    private String resBin;
    private String vadResource;
    private boolean netBinCustom;
    private boolean cmdNetBinCustom;
    /**
     * Set true by start(). Cleared by cancel(), destroy(), the last result or an error. isBusy()
     * returns it.
     */
    boolean running;

    /**
     * All holders and the processor are created here, so the setters that write to core work
     * before init().
     */
    private AIMixASREngine() {
        asrParams = new LocalAsrParams();
        vadConfig = new AIConfig();
        localModel = new com.quavador.params.VadParams();
        vadParams = new VadParams();
        core = new MixAsrProcessor();
    }

    /**
     * Returns a new engine on every call, the same as createInstance(). It is not a shared
     * instance.
     */
    @Deprecated
    public static AIMixASREngine getInstance() {
        return new AIMixASREngine();
    }

    /**
     * 创建 {@link AIMixASREngine} 实例。
     * <p>
     * 多实例情况下可调用此方法创建多个 {@link AIMixASREngine} 实例。
     *
     * @return AIMixASREngine 实例
     */
    public static AIMixASREngine createInstance() {
        return new AIMixASREngine();
    }

    /**
     * 初始化 {@link AIMixASREngine}。
     * <p>
     * 成功回调 {@link AIASRListener#onInit(int status)} 方法；失败回调 {@link AIASRListener#onError(AIError error)} 方法。
     *
     * @param listener 事件监听类 {@link AIASRListener}
     */
    public void init(AIASRListener listener) {
        // The default server list applies only when setServer() was not called first.
        if (TextUtils.isEmpty(serverConfig.getServer())) {
            serverConfig.setServer("ws://cloud.service.example:1028,ws://cloud.service.example:80");
        }

        // This local only carries the grammar and resource paths into asrResources. The asrParams
        // field is what start() hands to core.
        AsrRecParams modelPaths = new AsrRecParams();

        // 非自定义的资源文件才加入资源列表
        String[] serverList = null;
        // Both netBin and resBin must be named. Otherwise the list stays null and is still stored.
        if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {

            Logger.error("QuavaDor Error", "asr res/net bin file name not set!");
        } else {
            // Only non-custom names go into the list, and resBin always goes last. Examples: both
            // custom gives {resBin}. netBin "a" and cmdNetBin "b", neither custom, gives {a, b,
            // resBin}. netBin custom and cmdNetBin "b" gives {b, resBin}.
            if ((netBinCustom || TextUtils.isEmpty(netBin))
                    && (cmdNetBinCustom || TextUtils.isEmpty(cmdNetBin))) {
                serverList = new String[]{resBin};
            } else if (!netBinCustom && !TextUtils.isEmpty(netBin)) {
                if (!cmdNetBinCustom && !TextUtils.isEmpty(cmdNetBin)) {
                    serverList = new String[]{netBin, cmdNetBin, resBin};
                } else {
                    serverList = new String[]{netBin, resBin};
                }
            } else {
                serverList = new String[]{cmdNetBin, resBin};
            }
        }
        asrResources.setServerList(serverList);

        // A cmdNetBin path is set only when netBin is also named. A command grammar on its own is
        // not passed to the native config.
        if (!TextUtils.isEmpty(netBin)) {
            modelPaths.setNetBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + netBin);
            if (!TextUtils.isEmpty(cmdNetBin)) {
                modelPaths.setCmdNetBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + cmdNetBin);
            }
        }
        modelPaths.setResBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + resBin);
        asrResources.setNativeConfig(modelPaths);

        /*-----------------------------本地vad------------------------------------*/
        if (!TextUtils.isEmpty(vadResource)) {
            String resBinFilePath = null;
            Context context = QuavaDor.getContext();
            // A name that has a parent directory is taken as a full path and used only if the file
            // exists. It is not added to vadConfig's server list.
            if (new File(vadResource).getParent() != null) { // 全路径，判断文件是否存在
                if (new File(vadResource).exists()) {
                    resBinFilePath = vadResource;
                } else {
                    // resBinFilePath stays null here and is still written to the VAD params.
                    Logger.error(TAG, "Model file :" + vadResource + " not found !!");
                }
            } else {
                if (TextUtils.isEmpty(vadResource)) {
                    Logger.error("QuavaDor Error", "res file name not set!");
                }
                // A bare name is listed in vadConfig and resolved under the resource directory.
                vadConfig.setServerList(new String[]{vadResource});
                resBinFilePath = Util.getResourceDir(context) + File.separator
                        + vadResource;
            }
            localModel.setResBinPath(resBinFilePath);
        }
        // Assigned even without a VAD resource, so the processor always receives a VAD native
        // config.
        vadConfig.setNativeConfig(localModel);

        // Processor events reach the caller through ListenerAdapter. onState is reported as
        // onInit.
        core.init(new ListenerAdapter(listener), asrResources, serverConfig, vadConfig);

    }

    /**
     * 开始识别。
     */
    public void start() {
        // Set before core.start(), so isBusy() is true from this call on.
        running = true;
        if (null != core) {
            // The field asrParams and dialogParams are read at each start. Setters called between
            // sessions apply to the next start.
            core.start(asrParams, dialogParams, vadParams);
        } else {
            Logger.warn("AIMixASREngine",
                    "AIMixASREngine start failed ,please call start() method after callback method onInit() is called and status is 0 ");
        }
    }


    /**
     * 送入数据，用于识别。
     *
     * @param buffer 数据
     */
    public void feedData(byte[] buffer) {
        if (null != core) {
            core.feed(buffer);
        }
    }

    /**
     * 停止录音。
     */
    public void stopRecording() {
        // Does not clear running. That happens when the last result or an error arrives.
        if (null != core) {
            core.stop();
        }
    }

    /**
     * 取消识别。
     */
    public void cancel() {
        Logger.debug("AIMixASREngine", "cancel()");
        running = false;
        if (null != core) {
            core.cancel();
        }
    }

    /**
     * 销毁 {@link AIMixASREngine}。
     * <p>
     * 请在不需要时手动调用
     */
    public void destroy() {
        // Only the grammar names and custom flags are reset. After this, init() needs
        // setNetBin()/setResBin() again. Server, VAD and dialog settings are kept.
        running = false;
        if (null != core) {
            core.release();
        }
        netBin = null;
        cmdNetBin = null;
        resBin = null;
        netBinCustom = false;
        cmdNetBinCustom = false;
    }


    /**
     * 设置个性化网络语法。
     * <p>
     * 需要在 {@link #init(AIASRListener listener)} 之前调用；需要和 {@link #setResBin(String)} 同时调用。
     *
     * @param name 名称
     */
    public void setNetBin(String name) {
        // A non-custom name is also placed in the resource server list at init().
        setNetBin(name, false);
    }

    /**
     * 设置个性化网络语法。
     * <p>
     * 需要在 {@link #init(AIASRListener listener)} 之前调用；需要和 {@link #setResBin(String)} 同时调用；
     *
     * @param name         名称
     * @param isCustomFile 是否为自定义文件
     */
    public void setNetBin(String name, boolean isCustomFile) {
        // Read only in init(). Changing it later has no effect until the next init().
        this.netBin = name;
        this.netBinCustom = isCustomFile;
    }

    /**
     * 设置命令识别网络语法。
     * <p>
     * 必须需要在 {@link #init(AIASRListener listener)} 之前调用；需要和 {@link #setResBin(String)} 同时调用 。
     *
     * @param cmdName 名称
     */
    public void setCmdNetBin(String cmdName) {
        setCmdNetBin(cmdName, false);
    }

    /**
     * 设置命令识别网络语法。
     * <p>
     * 需要在{@link #init(AIASRListener listener)} 之前调用；
     * 需要和 {@link #setResBin(String)} 同时调用
     *
     * @param name         名称
     * @param isCustomFile 是否为自定义文件
     */
    public void setCmdNetBin(String name, boolean isCustomFile) {
        this.cmdNetBin = name;
        this.cmdNetBinCustom = isCustomFile;
    }

    /**
     * 设置 resBin。
     * <p>
     * 必须在 {@link #init(AIASRListener listener)} 之前调用
     *
     * @param name 名称
     */
    public void setResBin(String name) {
        this.resBin = name;
    }

    /**
     * 设置是否使用云端引擎。
     *
     * @param bool true 为使用云端引擎，false 为关闭。
     */
    public void setUseCloud(boolean bool) {
        // Goes straight to the processor, so it takes effect without init() and without a new
        // start().
        core.setUseCloud(bool);
    }

    /**
     * 设置 WebSocket 服务的地址和端口。
     * <p>
     * 需要在 {@link #init(AIASRListener listener)} 之前调用。
     *
     * @param servers 服务地址列表
     */
    public void setServer(String servers) {
        serverConfig.setServer(servers);
    }

    public void setDefaultIp(String[][] ips) {
    }

    /**
     * 设置 Http 方式传输超时时间。
     *
     * @param val 超时时间
     */
    public void setHttpTransferTimeout(int val) {
        serverConfig.setServerTimeout(val);
    }

    /**
     * 设置等待云端结果的超时时间。
     *
     * @param val 超时时间
     */
    public void setWaitCloudTimeout(long val) {
        // This timeout lives on the processor, not on serverConfig like the other timeouts.
        core.setTimeout(val);
    }

    /**
     * 设置建立网络连接的超时时间。
     *
     * @param val 超时时间
     */
    public void setServerConnectTimeout(int val) {
        serverConfig.setConnectTimeout(val);
    }

    public void setDBable(String val) {
    }

    /**
     * 设置 coreType。默认是 cn.dlg.ita 。
     *
     * @param val coreType
     */
    public void setCoreType(String val) {
        dialogParams.setCoreType(val);
    }

    /**
     * 设置 contextId。默认是空字符串。
     *
     * @param val 上下文 id
     */
    public void setCloudContextId(String val) {
        dialogParams.setContextId(val);
    }

    /**
     * 设置 PrevDomain 缺省值。默认是空字符串。
     */
    public void setPrevDomain(String val) {
        dialogParams.setPrevDomain(val);
    }

    /**
     * 设置 lastServiceType 缺省值。
     *
     * @param val 可选值为 local 或者 cloud
     */
    public void setLastServiceType(String val) {
        dialogParams.setLastServiceType(val);
    }

    public void setDomain(String domain) {
        dialogParams.setDomain(domain);
    }

    public void setDlgDomain(String dlgDomain) {
        dialogParams.setDlgDomain(dlgDomain);
    }

    /**
     * 设置 n-best 备选数目。
     */
    public void setNBest(int val) {
        // Written to both local and dialog params. The dialog side drops values outside 1..10.
        asrParams.setNbest(val);
        dialogParams.setNbest(val);
    }

    public void notifyWakeup() {
        // Stores the current time in ms on the local params that start() passes to core. Call it
        // before start().
        asrParams.setTimestamp(System.currentTimeMillis());
    }

    /**
     * @param val 时间值
     */
    public void setOneShotIntervalTimeThreshold(int val) {
        asrParams.setOneShotIntervalTime(val);
    }


    /**
     * 设置是否使用 oneshot 策略。
     *
     * @param val 布尔值
     */
    public void setUseOneShotFunction(boolean val) {
        asrParams.setVerbose(val);
    }

    /**
     * 设置本地语音识别置信度阈值。
     *
     * @param threshold 阈值
     */
    public void setAthThreshold(float threshold) {
        core.setLocalThreshold(threshold);
    }


    /**
     * 设置本地语音识别强置信度阈值。
     *
     * @param threshold 阈值
     */
    public void setLthThreshold(float threshold) {
        core.setLocalStrongThreshold(threshold);
    }

    /**
     * 设置是否依赖本地结果的置信度。
     *
     * @param isRely true 表示依赖
     */
    public void setIsRelyOnLocalConf(boolean isRely) {
        core.setLocalPrefer(isRely);

    }

    /**
     * 识别结束后，是否优先使用云端返回的结果。
     *
     * @param isPrefer true 表示优先
     */
    public void setIsPreferCloud(boolean isPrefer) {
        core.setCloudPrefer(isPrefer);
    }

    public void setUserId(String userId) {
        asrParams.setUserId(userId);
        dialogParams.setUserId(userId);
    }


    /**
     * 设置 VAD 断句模式。
     *
     * @param mode 0、1 或 2，默认为 0
     */
    public void setRTMode(int mode) {
        // 1 adds frame splitting without VAD restart, and 2 adds both. Any other value adds
        // nothing. It is ignored once setEnv() is non-empty.
        dialogParams.setVadRestartMode(mode);
    }

    /**
     * 设置云端对话的 env 参数，设置后替代内部拼接的 env。
     *
     * @param env env 参数
     */
    public void setEnv(String env) {
        // A non-empty env replaces the whole built env. nbest, domain, dlg_domain, lbs_city,
        // pinyin and the RT mode are then not sent.
        dialogParams.setEnv(env);

    }

    /**
     * 设置本地 VAD 是否开启。
     *
     * @param val true 为开启，反之则关闭
     */
    public void setVadEnable(boolean val) {
        // Sets both the record flag on vadConfig and the enabled flag on the VAD params passed at
        // start().
        vadConfig.setRecordEnabled(val);
        vadParams.setEnabled(val);
    }

    /**
     * 设置云端 VAD 是否开启。空实现。
     *
     * @param val true 为开启，false 为关闭
     */
    public void setCloudVadEnable(boolean val) {
    }

    /**
     * 设置是否回调音频音量。
     * <p>
     * 此接口已废弃
     *
     * @param val true 开启音量回调，false 则关闭
     */
    @Deprecated
    public void setVolEnable(boolean val) {
    }

    /**
     * 设置在没有说话情况下的超时时间。
     *
     * @param val 超时时间
     */
    public void setNoSpeechTimeOut(int val) {
        asrParams.setNoSpeechTimeout(val);
    }

    /**
     * 设置最大的单次录音时长。
     *
     * @param val 时长，单位秒
     */
    public void setMaxSpeechTimeS(int val) {
        asrParams.setMaxSpeechTimeout(val);
    }

    /**
     * 设置音频的采样率。
     *
     * @param sample_rate 枚举
     */
    public void setSampleRate(AISampleRate sample_rate) {
        asrParams.setSampleRate(sample_rate);
    }

    /**
     * 设置资源名
     *
     * @param res 资源名
     */
    public void setRes(String res) {
        asrParams.setRes(res);
        dialogParams.setRes(res);
    }

    /**
     * 设置是否使用 xbnf(slu) 识别。
     *
     * @param val 是否使用 xbnf(slu) 识别。
     */
    public void setUseXbnfRec(boolean val) {
        asrParams.setUseXbnfRec(val);
    }

    /**
     * 本地单独设置 VAD 资源。
     * <p>
     * 可以是全路径，也可以是资源目录下的资源名。
     *
     * @param path resource name
     */
    public void setVadResource(String path) {
        vadResource = path;
    }

    /**
     * 设置 VAD 上屏时长。
     *
     * @param pauseTime 上屏ms数
     */
    public void setPauseTime(int pauseTime) {
        vadParams.setPauseTime(pauseTime);
    }

    public void setUseConf(boolean val) {
        asrParams.setUseConfDnn(val);
    }

    public void setEchoWavePath(String echoWavePath) {
    }

    public void setTmpDir(String tmpDir) {
    }

    @Deprecated
    public void setTmpDirMaxSize(int tmpDirMaxSize) {
    }

    public void setUploadEnable(boolean uploadEnable) {
    }

    public void setUploadServer(String uploadServer) {
    }

    @Deprecated
    public void setUploadInterval(int uploadInterval) {
    }

    public void setNetWorkState(String netWorkState) {
    }

    /**
     * 设置是否单独开启线程用于录音和编码。空实现。
     *
     * @param useIndividualThread 是否单独开启线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
    }


    /**
     * 设置是否由用户自己送入音频
     *
     * @param val 布尔值
     */
    public void setUseCustomFeed(boolean val) {
        // Stored only as the custom-feed flag of the resource and server configs.
        asrResources.setUseCustomFeed(val);
        serverConfig.setUseCustomFeed(val);
    }


    /**
     * 扩展点。设置结果合并规则。
     * <p>
     */
    public void setMergeRule(IMergeRule mergeRule) {
        core.setMergeRule(mergeRule);
    }


    /**
     * 适用于 rec 输入需要本地唤醒词的情况
     *
     * @param wakeupWord
     */
    public void setWakeupWord(String wakeupWord) {
        dialogParams.setWakeupWord(wakeupWord);
    }


    /**
     * 适用于 rec 输入需要本地commom唤醒词的情况
     *
     * @param wakeupWords
     */
    public void setCommonWakeupWord(String[] wakeupWords) {
        dialogParams.setCommonWakeupWords(wakeupWords);
    }

    /**
     * 适用于 rec 输入需要本地commom唤醒词pinyin的情况
     *
     * @param wakeupWords
     */
    public void setCommonWakeupWordPinyin(String[] wakeupWords) {
        dialogParams.setCommonWakeupWordsPinyin(wakeupWords);
    }


    /**
     * 适用于 rec 输入需要本地custom唤醒词的情况
     *
     * @param wakeupWords
     */
    public void setCustomWakeupWord(String[] wakeupWords) {
        dialogParams.setCustomWakeupWords(wakeupWords);

    }

    /**
     * 适用于 rec 输入需要本地custom唤醒词pinyin的情况
     *
     * @param wakeupWords
     */
    public void setCustomWakeupWordPinyin(String[] wakeupWords) {
        dialogParams.setCustomWakeupWordsPinyin(wakeupWords);
    }

    /**
     * 设置 deviceId。空实现。
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {

    }

    /**
     * 设置是否使用拼音
     *
     * @param use_pinyin
     */

    public void setUsePinyin(boolean use_pinyin) {
        asrParams.setUsePinyin(use_pinyin);
        dialogParams.setUsePinyin(use_pinyin);
    }

    /**
     * 设置是否使用 forceout
     *
     * @param use_forceout
     */

    public void setUseForceout(boolean use_forceout) {
        asrParams.setUseForceOut(use_forceout);
    }


    /**
     * 告诉引擎本地领域比云端技能好
     *
     * @param domains 领域名称数组
     */

    public void setLocalBetterDomains(String[] domains) {
        core.setLocalDomains(domains);
    }

    /**
     * 设置云端不擅长技能cloud_domain
     *
     * @param cloudDomains cloudDomains
     */
    public void setCloudNotGoodAtDomains(String[] cloudDomains) {
        core.setExcludedDomains(cloudDomains);
    }


    public void putCloudLocalDomainMap(String cloud, String local) {
        core.putDomainMapping(cloud, local);

    }

    public boolean isBusy() {
        // Reflects the running flag kept by start(), cancel(), destroy() and the adapter
        // callbacks.
        return running;

    }


    /**
     * 设置版本号
     *
     * @param version 版本号
     */
    public void setVersion(String version) {
        dialogParams.setVersion(version);
    }

    /**
     * 设置 lbs 城市信息。
     *
     * @param loc 地址
     */
    public void setLbsCity(String loc) {
        dialogParams.setLbsCity(loc);

    }

    /**
     * Maps processor events to AIASRListener names. onBegin becomes onReadyForSpeech, onReady
     * becomes onBeginningOfSpeech, onClose becomes onNotOneShot, onStop becomes onRecorderReleased
     * and onState becomes onInit. A null listener drops every event.
     */
    final class ListenerAdapter implements SpeechEventListener {
        private AIASRListener listener;

        public ListenerAdapter(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBegin() {
            if (null != listener) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onReady() {
            if (null != listener) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onVolumeChanged(float volume) {
            if (null != listener) {
                listener.onRmsChanged(volume);
            }
        }

        @Override
        public final void onAudioData(byte[] data) {
            if (null != listener) {
                listener.onBufferReceived(data);
            }
        }

        @Override
        public final void onEnd() {
            if (null != listener) {
                listener.onEndOfSpeech();
            }

        }

        @Override
        public final void onResult(AIResult result) {
            // Cleared before the listener runs, so isBusy() is already false inside onResults for
            // the final result. Partial results leave it true.
            if (result.last) {
                running = false;
            }
            if (null != listener) {
                listener.onResults(result);
            }

        }

        @Override
        public final void onClose() {
            if (null != listener) {
                listener.onNotOneShot();
            }

        }

        @Override
        public final void onError(AIError error) {
            // Cleared before forwarding, so a listener may call start() again from onError.
            running = false;
            if (null != listener) {
                listener.onError(error);
            }
        }

        @Override
        public final void onStop() {
            if (null != listener) {
                listener.onRecorderReleased();
            }
        }

        @Override
        public final void onCancel() {

        }

        @Override
        public final void onState(int state) {
            if (null != listener) {
                listener.onInit(state);
            }
        }

    }
}
