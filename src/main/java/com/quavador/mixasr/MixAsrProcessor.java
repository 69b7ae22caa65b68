/*
 * Runs a cloud recognizer and a local recognizer side by side on the same audio and delivers one
 * result chosen between them. init starts a fixed pool of worker threads: local ASR and cloud ASR
 * always, plus VAD and echo cancellation when configured. Each worker's onInit meets the others at
 * a CyclicBarrier before the processor becomes NEWED. Audio from feed or the recorder callbacks
 * passes through echo cancellation (custom feed only), then VAD, then both recognizers; stop or
 * VAD end moves to WAITING and arms a cloud timeout. Listener callbacks store each side's result
 * under lock, and mergeResults picks one by confidence, domain lists and mapping, or a custom
 * IMergeRule, then returns to NEWED.
 */
package com.quavador.mixasr;

import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.BaseProcessor;
import com.quavador.IMergeRule;
import com.quavador.aec.AecThread;
import com.quavador.asr.AsrListener;
import com.quavador.asr.AsrThread;
import com.quavador.callback.ProcessorCallback;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.vad.VadThread;
import com.quavador.params.EchoParams;
import com.quavador.params2.BaseParams2;
import com.quavador.params2.VadParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** @hide 
  * 云、本地融合处理器。 */
public final class MixAsrProcessor extends BaseProcessor implements ProcessorCallback {

    public static String TAG = "MixAsrProcessor";

    /**
     * One pool thread per worker; the size computed in init counts exactly the workers handed to
     * execute.
     */
    private ExecutorService executor;
    private VadThread vadThread;
    private AecThread aecThread;
    private AsrThread cloudAsr;
    private AsrThread localAsr;
    private VadParams vadConfig;
    private AIConfig feedConfig;
    /**
     * Trips once every worker has called awaitInit from its onInit; its party count must equal the
     * number of workers started in init, or the barrier never trips and the processor never leaves
     * IDLE.
     */
    private CyclicBarrier initBarrier;
    private BaseParams2 oneShotConfig;
    private BaseParams2 cloudParams;
    /**
     * Local semantic domains whose results may be returned. When empty, the default rule picks
     * cloud whenever both sides answered, and the local-prefer exit never fires.
     */
    private String[] localDomains = new String[]{};
    /**
     * Cloud domains that block the cloud-prefer exit; when empty, every cloud domain is allowed.
     */
    private String[] excludedDomains = new String[]{};
    /**
     * Maps a cloud domain to the local domain treated as the same intent; consulted only when the
     * local result is below threshold or not in localDomains.
     */
    private Map<String, String> domainMapping = new HashMap<>();
    private IMergeRule mergeRule = null;
    private boolean useCloud = true;
    /**
     * Set after a cloud error or timeout so later audio skips the cloud recognizer and stop does
     * not arm a new timeout; start resets it.
     */
    private boolean cloudFinished = false;
    private boolean localPrefer = false;
    private boolean cloudPrefer = false;
    /**
     * Each side's final result stays here until mergeResults or clearResults drops it; the
     * matching parser is built alongside it and read by the domain and confidence helpers.
     */
    private AIResult cloudResult = null;
    private AIResult localResult = null;
    private JSONResultParser cloudParser = null;
    private JSONResultParser localParser = null;
    /**
     * Default confidence bar for local results; a local result's sem.thresh replaces it for that
     * result.
     */
    private float localThreshold = 0.6f;
    /**
     * Lower bar that a local result must meet only when its domain matches the mapped cloud
     * domain.
     */
    private float localStrongThreshold = 0.4f;
    /**
     * Milliseconds to wait for a final cloud result after stop or end of speech.
     */
    private long cloudTimeout = 5000;
    /**
     * Guards state, results and flags across public calls, worker callbacks and the timer task,
     * which all run on different threads.
     */
    private Object lock = new Object();
    /**
     * Set by any worker reporting -1 and read by InitBarrierAction; it also lets release proceed
     * from IDLE after a failed init.
     */
    private boolean initFailed = false;
    /**
     * The pending cloud timeout, kept so a final cloud result, an error, cancel or release can
     * cancel it.
     */
    private ResultTimeoutTask timeoutTask = null;

    /** 初始化混合处理器。
      * @param listener  系统事件监听器
      * @param feedConfig 音频数据通道配置
      * @param cloudAsrConfig  云端请求配置
      * @param vadEngineConfig  Vad配置 */
    public void init(SpeechEventListener listener, AIConfig feedConfig, AIConfig cloudAsrConfig, AIConfig vadEngineConfig) {
        this.initBase(listener, QuavaDor.getContext(), TAG);
        Logger.info(TAG, "new MixAsrProcessor");

        this.feedConfig = feedConfig;
        boolean useVad = vadEngineConfig.isRecordEnabled();
        boolean useAec = feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE;

        // Local and cloud ASR always count. For example, a record-enabled VAD config plus custom
        // feed with ECHO_ENABLE gives 4, and neither gives 2.
        int size = 2;

        // record
        if (vadEngineConfig.isRecordEnabled()) {
            size++;
        }

        // echo
        if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
            size++;
        }

        executor = Executors.newFixedThreadPool(size);
        initBarrier = new CyclicBarrier(size, new InitBarrierAction());

        // vadThread exists only for a record-enabled config; every later use of vadThread is
        // guarded by vadConfig.isEnabled().
        if (useVad) {
            vadThread = new VadThread(new VadListener());
            executor.execute(vadThread);
            vadThread.newKernel(vadEngineConfig);
        }

        cloudAsr = new AsrThread(new CloudAsrListener());
        localAsr = new AsrThread(new LocalAsrListener());
        executor.execute(cloudAsr);
        executor.execute(localAsr);
        // The cloud worker gets cloudAsrConfig, while the local worker gets feedConfig, the same
        // config that decides custom feed.
        cloudAsr.newKernel(cloudAsrConfig);
        localAsr.newKernel(feedConfig);

        if (useAec) {
            aecThread = new AecThread(new AecListener());
            executor.execute(aecThread);
            // The echo canceller's resource path is the app resource directory joined with
            // ECHO_CFG_FILE.
            AIConfig aecConfig = new AIConfig();
            aecConfig.setServerList(new String[]{QuavaDor.ECHO_CFG_FILE});
            EchoParams echoConfig = new EchoParams();
            echoConfig.setResBinPath(Util.getResourceDir(QuavaDor.getContext()) + File.separator + QuavaDor.ECHO_CFG_FILE);
            aecConfig.setNativeConfig(echoConfig);
            aecThread.newKernel(aecConfig);
        }
        pendingState = ProcessorState.STATE_RUNNING;
    }

    /** 启动混合请求。
      * @param oneShotParams  启动一次性语音识别时的配置参数
      * @param cloudParams  启动云端语音识别时的配置参数
      * @param vadParams  启动Vad检测时的配置参数 */
    public void start(BaseParams2 oneShotParams, BaseParams2 cloudParams, VadParams vadParams) {
        synchronized (lock) {
            Logger.info(TAG, "start");
            pendingState = ProcessorState.STATE_RUNNING;
            // Only a NEWED processor starts, which means after a successful init barrier or after
            // a previous session has ended.
            if (this.state == ProcessorState.STATE_NEWED) {
                this.oneShotConfig = oneShotParams;
                this.cloudParams = cloudParams;
                this.vadConfig = vadParams;
                setState(ProcessorState.STATE_RUNNING);
                // A new session expects cloud again even if the last one gave up on it.
                cloudFinished = false;

                // In custom-feed mode the workers start here. Otherwise the recorder kernel is
                // started, and the workers start in onRecordStarted once recording begins. An
                // enabled vadParams needs the vadThread that init creates only for a
                // record-enabled local config.
                if (feedConfig.isUseCustomFeed()) {
                    Logger.info(TAG, "isUseCustomFeed");
                    localAsr.startKernel(this.oneShotConfig);
                    if (useCloud) {
                        cloudAsr.startKernel(cloudParams);
                    }
                    if (vadParams.isEnabled()) {
                        vadThread.startKernel(vadParams);
                    }

                    if (QuavaDor.ECHO_ENABLE) {
                        BaseParams2 aecParams = new BaseParams2();
                        aecParams.setIncludeAudio(false);
                        aecThread.startKernel(aecParams);
                    }
                } else {
                    // The recorder kernel is created once on the first recorder-mode start and
                    // reused by later sessions.
                    if (kernel == null) {
                        kernel = createKernel(this, this.oneShotConfig);
                    }

                    startKernel(this);

                    if (this.oneShotConfig.isVerbose()) {
                        kernel.checkAuth();
                    }
                }
            } else {
                reportWrongState("start");
            }
        }
    }

    /** 喂数据到混合服务端。
      * @param buffers  喂入的数据buffer */
    public void feed(byte[] buffers) {
        synchronized (lock) {
            if (state == ProcessorState.STATE_RUNNING) {
                // Audio enters the first enabled stage: AEC, then VAD, then ASR directly. AEC
                // output returns through AecListener.onAudioData and VAD output through
                // VadListener.onAudioData, so each buffer reaches the recognizers once.
                // MSG_BUFFER_RECEIVED carries the raw input.
                if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.writeAudio(buffers);
                } else if (vadConfig.isEnabled()) {
                    vadThread.writeAudio(buffers);
                } else {
                    localAsr.writeAudio(buffers);
                    if (!cloudFinished && useCloud) {
                        cloudAsr.writeAudio(buffers);
                    }
                }
                sendMessage(ProcessorMessage.MSG_BUFFER_RECEIVED, buffers);
            } else {
                reportWrongState("feed");
            }
        }
    }

    /** 停止本地与云端请求录音。 */
    public void stop() {
        synchronized (lock) {
            Logger.info(TAG, "stop");
            if (state == ProcessorState.STATE_RUNNING) {
                // The recorder stops and the state becomes WAITING. The recognizers are stopped,
                // not cancelled, so they can still deliver final results for the listeners to
                // merge.
                this.stopKernel(this);
                this.setState(ProcessorState.STATE_WAITING);
                if (vadConfig.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                localAsr.stopKernel();
                // The timeout is armed only while a cloud answer is still expected.
                if (useCloud && !cloudFinished) {
                    cloudAsr.stopKernel();
                    startCloudTimeout();
                }
            } else {
                reportWrongState("stop");
            }
        }
    }

    /** 取消本地与云端请求录音。 */
    public void cancel() {
        Logger.info(TAG, "cancel");

        // These run before waiting for lock, so queued messages and tasks are dropped even while a
        // callback holds it.
        this.clearMessages();
        this.clearTasks();
        pendingState = ProcessorState.STATE_CANCELED;

        synchronized (lock) {
            // Allowed from RUNNING or WAITING. Every worker is cancelled or stopped, and the state
            // returns to NEWED so start works again; no message is sent.
            if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {
                stopKernel(this);
                if (useCloud) {
                    cloudAsr.cancelKernel();
                }
                localAsr.cancelKernel();
                if (vadConfig.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                cancelCloudTimeout();
                setState(ProcessorState.STATE_NEWED);
            } else {
                reportWrongState("cancel");
            }
        }
    }

    /** 释放资源。 */
    public void release() {
        Logger.info(TAG, "release");
        synchronized (lock) {
            // IDLE without a failed init means never initialized or already released. A failed
            // init also leaves IDLE, and initFailed lets release free the workers then.
            if (state == ProcessorState.STATE_IDLE && !initFailed) {
                reportWrongState("release");
                return;
            } else {
                if (state == ProcessorState.STATE_RUNNING) {
                    stopKernel(this);
                }
                setState(ProcessorState.STATE_IDLE);
                initFailed = false;
                clearTimer();
                clearTasks();
                cancelCloudTimeout();
                // With the listener cleared, later messages have no receiver.
                if (listener != null) {
                    listener = null;
                }
            }
        }
        // Each release waits for its worker, and a worker may be inside a callback that takes
        // lock, so the workers are released outside it.
        if (aecThread != null) {
            aecThread.releaseKernel();
        }
        if (vadThread != null) {
            vadThread.releaseKernel();
        }
        localAsr.releaseKernel();
        cloudAsr.releaseKernel();
        executor.shutdown();
    }

    /** 设置是否使用云端。
      * @param useCloud true 使用；false 不使用 */
    public void setUseCloud(boolean useCloud) {
        // Allowed any time after init; feed, stop and the callbacks read useCloud on each call, so
        // a change mid-session applies from the next buffer.
        if (state != ProcessorState.STATE_IDLE) {
            this.useCloud = useCloud;
            Logger.info(TAG, "cloud enable:" + useCloud);
        } else {
            reportWrongState("setUseCloud");
        }
    }

    /** 等待初始化完成。 */
    public void awaitInit(int status) {
        // Called on each worker's own thread from its onInit and blocks until every party arrives,
        // then InitBarrierAction runs. A single -1 fails the whole init: local 0 and cloud -1
        // gives MSG_INIT -1.
        if (status == -1) {
            initFailed = true;
        }
        // An interrupt or broken barrier is printed and this onInit returns.
        try {
            initBarrier.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecordStarted() {
        synchronized (lock) {
            Logger.info(TAG, "onRecordStarted");

            sendMessage(ProcessorMessage.MSG_READY_FOR_SPEECH, null);

            // In recorder mode the recognizers start only here, once recording has begun. Clearing
            // results first keeps a previous session's answer out of this session's merge.
            if (state == ProcessorState.STATE_RUNNING) {
                clearResults();
                localAsr.startKernel(oneShotConfig);
                stopTimer(this.oneShotConfig);
                if (useCloud) {
                    cloudAsr.startKernel(cloudParams);
                }
                // The timer is restarted and the VAD started only when VAD is enabled.
                if (vadConfig.isEnabled()) {
                    startTimer(this.oneShotConfig);
                    vadThread.startKernel(vadConfig);
                }
            } else {
                reportWrongState("onRecordStarted");
            }
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer, int size) {
        synchronized (lock) {
            if (state == ProcessorState.STATE_RUNNING) {
                // The copy gives each consumer an array holding exactly the size valid bytes,
                // independent of later writes to buffer.
                byte[] audio = new byte[size];
                System.arraycopy(buffer, 0, audio, 0, size);
                // With VAD on, its output reaches the recognizers through VadListener.onAudioData;
                // without it, both recognizers get the copy directly.
                if (vadConfig.isEnabled()) {
                    vadThread.writeAudio(audio);
                } else {
                    localAsr.writeAudio(audio);
                    if (!cloudFinished && useCloud) {
                        cloudAsr.writeAudio(audio);
                    }
                }
                sendMessage(ProcessorMessage.MSG_BUFFER_RECEIVED, audio);
            } else {
                reportWrongState("onBufferReceived");
            }
        }
    }

    @Override
    public void onException(AIError error) {
        synchronized (lock) {
            Logger.info(TAG, "onException : " + error.toString());
            // Error 70920 is only forwarded and the session keeps running. Any other error cancels
            // or stops every worker and the recorder while RUNNING, returns to NEWED, then
            // reports.
            if (error.getErrId() == 70920) {
                sendMessage(ProcessorMessage.MSG_ERROR, error);
            } else {
                if (state == ProcessorState.STATE_RUNNING) {
                    localAsr.cancelKernel();
                    if (vadConfig.isEnabled()) {
                        vadThread.stopKernel();
                    }
                    if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                        aecThread.stopKernel();
                    }
                    if (!cloudFinished && useCloud) {
                        cloudAsr.cancelKernel();
                    }
                    stopKernel(this);
                    setState(ProcessorState.STATE_NEWED);
                }
                sendMessage(ProcessorMessage.MSG_ERROR, error);
            }
        }
    }

    @Override
    public void onNoSpeechTimeout() {
        synchronized (lock) {
            // Everything is cancelled and the state returns to NEWED. Error 70904 is reported even
            // when the processor was not running.
            if (state == ProcessorState.STATE_RUNNING) {
                stopKernel(this);
                localAsr.cancelKernel();
                if (useCloud) {
                    cloudAsr.cancelKernel();
                }
                if (vadConfig.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                setState(ProcessorState.STATE_NEWED);
            }
            sendMessage(ProcessorMessage.MSG_ERROR, new AIError(70904, "没有检测到语音"));
            Logger.warn(TAG, "no speech timeout!");
        }
    }

    @Override
    public void onMaxSpeechTimeout() {
        synchronized (lock) {
            // Same teardown as the no-speech case, reporting 70905.
            if (state == ProcessorState.STATE_RUNNING) {
                stopKernel(this);
                localAsr.cancelKernel();
                if (useCloud) {
                    cloudAsr.cancelKernel();
                }
                if (vadConfig.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                setState(ProcessorState.STATE_NEWED);
            }
            sendMessage(ProcessorMessage.MSG_ERROR, new AIError(70905, "音频时长超出阈值"));
            Logger.warn(TAG, "max speech timeout!");
        }
    }

    @Override
    public String getName() {
        return "mix";
    }

    /**
     * Example: a local sem of {"thresh":0.8} gives 0.8. No result, or a sem without thresh, gives
     * localThreshold.
     */
    private float getLocalThreshold() {
        float localRealThresh = localThreshold;
        if (localParser != null) {
            JSONObject sem = localParser.getSem();
            if (sem != null) {
                localRealThresh = (float) sem.optDouble("thresh", localThreshold);
            }
        }
        Logger.debug(TAG, "getLocalRealThresh : " + localRealThresh);
        return localRealThresh;
    }

    /**
     * Zero when no local result is held, which stays below any positive threshold.
     */
    private float getLocalConfidence() {
        float confidence = 0.0f;
        if (localParser != null) {
            confidence = (float) localParser.getConf();
        }
        return confidence;
    }

    /**
     * Called at each record start and after each merge, so the next merge waits for fresh answers
     * from both sides.
     */
    private void clearResults() {
        localResult = null;
        localParser = null;
        cloudResult = null;
        cloudParser = null;
    }

    /**
     * A TimerTask cannot be scheduled twice, so a new one is made each time and any earlier one
     * cancelled, leaving at most one pending. If schedule throws IllegalStateException, it is
     * printed and no timeout is armed.
     */
    private void startCloudTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = new ResultTimeoutTask();
        try {
            AITimer.getInstance().schedule(timeoutTask, cloudTimeout);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void cancelCloudTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
    }

    /**
     * Milliseconds; takes effect the next time the timeout is armed.
     */
    public void setTimeout(long timeout) {
        this.cloudTimeout = timeout;
    }

    /**
     * Default bar only; a local result carrying sem.thresh overrides it.
     */
    public void setLocalThreshold(float threshold) {
        this.localThreshold = threshold;
    }

    public void setLocalStrongThreshold(float threshold) {
        this.localStrongThreshold = threshold;
    }

    /**
     * When set, it replaces the whole default rule. It receives the local result then the cloud
     * result, and either may be null.
     */
    public void setMergeRule(IMergeRule rule) {
        this.mergeRule = rule;
    }

    /**
     * Lets a confident, whitelisted local result end the session without waiting for cloud.
     */
    public void setLocalPrefer(boolean prefer) {
        this.localPrefer = prefer;
    }

    /**
     * Lets a final cloud result in a non-excluded domain end the session without waiting for
     * local.
     */
    public void setCloudPrefer(boolean prefer) {
        this.cloudPrefer = prefer;
    }

    /**
     * True when the local domain equals any listed entry; an empty list gives false.
     */
    private boolean isLocalDomainAllowed() {
        boolean isAllowed = false;
        for (String allowedDomain : localDomains) {
            if (TextUtils.equals(getLocalDomain(), allowedDomain)) {
                isAllowed = true;
            }
        }
        return isAllowed;
    }


    public void setLocalDomains(String[] domains) {
        this.localDomains = domains;
    }

    public void setExcludedDomains(String[] domains) {
        this.excludedDomains = domains;
    }

    public void putDomainMapping(String cloudDomain, String localDomain) {
        domainMapping.put(cloudDomain, localDomain);
    }

    /**
     * Reads sem.domain from the current local result; null when there is no local result or no
     * sem.
     */
    private String getLocalDomain() {
        String domain = null;
        if (localParser != null) {
            JSONObject sem = localParser.getSem();
            if (sem != null) {
                domain = sem.optString("domain");
            }
        }
        Logger.debug(TAG, "Local domain=" + domain);
        return domain;
    }

    /**
     * Reads semantics.request.domain from the current cloud result; null when any level along that
     * path is missing.
     */
    private String getCloudDomain() {
        String domain = null;
        if (cloudParser != null) {
            JSONObject semantics = cloudParser.getSemantics();
            if (semantics != null) {
                JSONObject request = semantics.optJSONObject("request");
                if (request != null) {
                    domain = request.optString("domain");
                }
            }
        }
        Logger.debug(TAG, "Cloud domain=" + domain);
        return domain;
    }

    private void setCloudResult(AIResult cloudResult) {
        this.cloudResult = cloudResult;
        // The parser is rebuilt from the result object's JSON text, so domain and confidence
        // lookups always reflect the latest stored result.
        this.cloudParser = new JSONResultParser(this.cloudResult.getResultObject().toString());
    }

    private void setLocalResult(AIResult localResult) {
        this.localResult = localResult;
        this.localParser = new JSONResultParser(this.localResult.getResultObject().toString());
    }

    /**
     * True unless the cloud domain equals an excluded entry.
     */
    private boolean isCloudDomainAllowed() {
        boolean isAllowed = true;
        for (String excludedDomain : excludedDomains) {
            if (TextUtils.equals(getCloudDomain(), excludedDomain)) {
                isAllowed = false;
            }
        }
        return isAllowed;
    }

    private void mergeResults() {
        // Merging only happens while a session is active. Callbacks that arrive after cancel or an
        // error report a bad state instead.
        if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {

            AIResult realResult = null;
            if (mergeRule != null) {
                realResult = mergeRule.mergeResult(localResult, cloudResult);
            } else {
                // With both answers present, local wins outright when its confidence reaches the
                // threshold and its domain is listed; otherwise the domain mapping decides.
                if (cloudResult != null && localResult != null) {
                    //云端+本地都有返回
                    if (getLocalConfidence() < getLocalThreshold() || !isLocalDomainAllowed()) {
                        // Local is weak or not listed here. It still wins only if the cloud domain
                        // maps to the local domain, the local domain is listed, and confidence
                        // reaches localStrongThreshold. Example: thresholds 0.6 and 0.4, conf 0.5,
                        // cloud domain mapped to the same listed local domain gives local; conf
                        // 0.3 gives cloud.
                        String cloudDomain = getCloudDomain();
                        String localDomain = getLocalDomain();
                        // TextUtils.equals treats two nulls as equal, so an unmapped cloud domain
                        // matches only a null local domain.
                        if (TextUtils.equals(domainMapping.get(cloudDomain), localDomain)) {
                            if (isLocalDomainAllowed() && getLocalConfidence() >= localStrongThreshold) {
                                //如果在白名单之域名且分数够高
                                Logger.info(TAG, "cloud.domain=local.domain,local is strong & conf >= lth, return local.");
                                realResult = localResult;
                            } else {
                                Logger.info(TAG, "cloud.domain=local.domain,local is weak, return cloud.");
                                realResult = cloudResult;
                            }
                        } else {
                            Logger.info(TAG, "cloud.domain!=local.domain, return cloud.");
                            realResult = cloudResult;
                        }
                    } else {
                        realResult = localResult;
                    }
                } else {
                    // One side only, as after a cloud error or timeout fallback or a prefer exit:
                    // that side is returned.
                    if (cloudResult != null) {
                        realResult = cloudResult;
                    } else if (localResult != null) {
                        realResult = localResult;
                    }
                }
            }
            // Results are dropped before sending so the next session starts empty.
            clearResults();
            // MSG_RESULTS and the recorder stop happen only for a final result, but the state
            // becomes NEWED either way.
            if (realResult.isLast()) {
                sendMessage(ProcessorMessage.MSG_RESULTS, realResult);
                this.stopKernel(this);
            }
            this.setState(ProcessorState.STATE_NEWED);
        } else {
            this.reportWrongState("processMergeResult");
        }
    }

    /**
     * Receives local recognizer events on that worker's thread.
     */
    final class LocalAsrListener implements AsrListener {

        @Override
        public void onInit(int status) {
            Logger.info(TAG, "MyLocalAsrThreadListener onInit : " + status);
            awaitInit(status);
        }

        @Override
        public void onError(AIError error) {
            synchronized (lock) {
                Logger.error(TAG, "error : " + error.toString());
                // Same handling as onException, except it also cancels the cloud timeout, clears
                // tasks and releases resources.
                if (error.getErrId() == 70920) {
                    sendMessage(ProcessorMessage.MSG_ERROR, error);
                } else {
                    if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {
                        cancelCloudTimeout();
                        localAsr.cancelKernel();
                        if (vadConfig.isEnabled()) {
                            vadThread.stopKernel();
                        }
                        if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                            aecThread.stopKernel();
                        }
                        if (!cloudFinished && useCloud) {
                            cloudAsr.cancelKernel();
                        }
                        stopKernel(MixAsrProcessor.this);
                        setState(ProcessorState.STATE_NEWED);
                    }
                    sendMessage(ProcessorMessage.MSG_ERROR, error);
                    clearTasks();
                    releaseResources();
                }
            }
        }

        @Override
        public void onResult(AIResult result) {
            synchronized (lock) {
                Logger.debug(TAG, "result : " + result.toString());
                if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {
                    setLocalResult(result);
                    // While a cloud answer is still pending, the local result is held. It ends the
                    // session early only under localPrefer with confidence at threshold and a
                    // listed domain. Example: conf 0.7, thresh 0.6, listed domain gives a merge
                    // now and cancels cloud. Otherwise merging waits for cloud or its timeout.
                    if (useCloud && !cloudFinished && cloudResult == null) {
                        if (localPrefer && getLocalConfidence() >= getLocalThreshold()
                                && isLocalDomainAllowed()) {
                            cancelCloudTimeout();
                            cloudAsr.cancelKernel();
                            mergeResults();
                            Logger.info(TAG, "local prefer out.");
                        } else {
                            Logger.debug(TAG, "waiting for cloud result.");
                        }
                    } else {
                        // Cloud is unused, finished or already answered, so merging happens now.
                        mergeResults();
                    }
                } else {
                    reportWrongState("result");
                }
            }
        }

        @Override
        public void onRecordId(String recordId) {
        }
    }

    /**
     * Receives cloud recognizer events on that worker's thread.
     */
    final class CloudAsrListener implements AsrListener {

        @Override
        public void onInit(int status) {
            Logger.info(TAG, "MyCloudAsrThreadListener onInit : " + status);
            awaitInit(status);
        }

        @Override
        public void onError(AIError error) {
            synchronized (lock) {
                Logger.error(TAG, "error : " + error.toString());
                if (error.getErrId() == 70920) {
                    sendMessage(ProcessorMessage.MSG_ERROR, error);
                } else {
                    if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {
                        // Cloud is given up. A held local result is returned if its confidence
                        // reaches the threshold, with no domain check. Example: conf 0.7 and
                        // thresh 0.6 merge with cloudResult null and return local; otherwise the
                        // session is torn down and the error is reported.
                        cancelCloudTimeout();
                        cloudAsr.cancelKernel();
                        cloudFinished = true;
                        if (localResult != null && getLocalConfidence() >= getLocalThreshold()) {
                            Logger.debug(TAG, "return local result");
                            mergeResults();
                        } else {
                            Logger.debug(TAG, "return error");
                            localAsr.cancelKernel();
                            if (vadConfig.isEnabled()) {
                                vadThread.stopKernel();
                            }
                            if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                                aecThread.stopKernel();
                            }
                            stopKernel(MixAsrProcessor.this);
                            setState(ProcessorState.STATE_NEWED);
                            sendMessage(ProcessorMessage.MSG_ERROR, error);

                            clearTasks();
                            releaseResources();
                        }
                    } else {
                        reportWrongState("error");
                    }
                }
            }
        }

        @Override
        public void onResult(AIResult result) {
            synchronized (lock) {
                Logger.debug(TAG, "result : " + result.toString());
                if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {
                    // Only a final cloud result is stored and merged; a non-final one is reported
                    // as a bad state.
                    if (result.isLast()) {
                        cancelCloudTimeout();
                        setCloudResult(result);
                        if (localResult != null) {
                            mergeResults();
                        } else {
                            // Without a local answer, a final cloud result ends the session only
                            // under cloudPrefer with a non-excluded domain; otherwise it waits for
                            // local.
                            if (cloudPrefer && isCloudDomainAllowed()) {
                                localAsr.cancelKernel();
                                mergeResults();
                                Logger.info(TAG, "cloud prefer out.");
                            } else {
                                Logger.debug(TAG, "waiting for local result.");
                            }
                        }
                    } else {
                        reportWrongState("result");
                    }
                }
            }
        }

        @Override
        public void onRecordId(String recordId) {
        }
    }

    /**
     * Receives echo-cancelled audio and events from the AEC worker.
     */
    final class AecListener implements com.quavador.aec.AecListener {

        @Override
        public void onInit(int status) {
            Logger.info(TAG, "MyAecThreadListener onInit : " + status);
            awaitInit(status);
        }

        @Override
        public void onError(AIError error) {
            synchronized (lock) {
                Logger.error(TAG, "error : " + error.toString());
                // Only error 70920 is forwarded; other echo-cancellation errors are logged and the
                // session continues.
                if (error.getErrId() == 70920) {
                    sendMessage(ProcessorMessage.MSG_ERROR, error);
                }
            }
        }

        @Override
        public void onAudioData(byte[] buffer) {
            // Echo-cancelled audio follows the same routing feed uses: to the VAD if enabled, else
            // to both recognizers.
            if (vadConfig.isEnabled()) {
                vadThread.writeAudio(buffer);
            } else {
                localAsr.writeAudio(buffer);
                if (!cloudFinished && useCloud) {
                    cloudAsr.writeAudio(buffer);
                }
            }
        }
    }

    /**
     * Receives speech boundaries, levels and audio from the VAD worker.
     */
    final class VadListener implements com.quavador.vad.VadListener {

        @Override
        public void onInit(int status) {
            Logger.info(TAG, "MyVadThreadListener onInit : " + status);
            awaitInit(status);
        }

        @Override
        public void onVadStart() {
            synchronized (lock) {
                if (state == ProcessorState.STATE_RUNNING) {
                    Logger.debug(TAG, "onVadStart");

                    // Pending tasks are cleared once speech begins, then listeners are told.
                    clearTasks();
                    sendMessage(ProcessorMessage.MSG_BEGINNING_OF_SPEECH, null);
                } else {
                    reportWrongState("onVadStart");
                }
            }
        }

        @Override
        public void onVadEnd() {
            synchronized (lock) {
                if (state == ProcessorState.STATE_RUNNING) {
                    Logger.debug(TAG, "onVadEnd");

                    // In one-shot mode, speech that ends less than getOneShotIntervalTime ms after
                    // oneShotConfig's timestamp counts as not one-shot. Everything is cancelled,
                    // the state returns to NEWED, and MSG_NOT_ONE_SHOT is sent instead of end of
                    // speech. Example: a timestamp 800 ms ago with an interval of 1200 gives not
                    // one-shot.
                    if (oneShotConfig.isVerbose()) {
                        Logger.debug(TAG, "use one shot");
                        long intervalTime = System.currentTimeMillis() - oneShotConfig.getTimestamp();
                        Logger.debug(TAG, "interval time is : " + intervalTime);
                        Logger.debug(TAG, "interval thresh time is : " + oneShotConfig.getOneShotIntervalTime());
                        if (intervalTime < oneShotConfig.getOneShotIntervalTime()) {
                            stopKernel(MixAsrProcessor.this);
                            if (useCloud) {
                                cloudAsr.cancelKernel();
                            }
                            localAsr.cancelKernel();
                            if (vadConfig.isEnabled()) {
                                vadThread.stopKernel();
                            }
                            if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                                aecThread.stopKernel();
                            }
                            setState(ProcessorState.STATE_NEWED);

                            Logger.debug(TAG, "not one shot");
                            sendMessage(ProcessorMessage.MSG_NOT_ONE_SHOT, null);
                        } else {
                            // The interval has passed, so this is treated as ordinary end of
                            // speech.
                            stopKernel(MixAsrProcessor.this);
                            setState(ProcessorState.STATE_WAITING);
                            if (vadConfig.isEnabled()) {
                                vadThread.stopKernel();
                            }
                            if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                                aecThread.stopKernel();
                            }
                            localAsr.stopKernel();
                            if (useCloud && !cloudFinished) {
                                cloudAsr.stopKernel();
                                startCloudTimeout();
                            }
                            sendMessage(ProcessorMessage.MSG_END_OF_SPEECH, null);
                        }
                    } else {
                        // Recorder and VAD stop and the recognizers are asked for final results,
                        // as in stop. The cloud timeout starts only while cloud is still expected.
                        stopKernel(MixAsrProcessor.this);
                        setState(ProcessorState.STATE_WAITING);
                        if (vadConfig.isEnabled()) {
                            vadThread.stopKernel();
                        }
                        if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                            aecThread.stopKernel();
                        }
                        localAsr.stopKernel();
                        if (useCloud && !cloudFinished) {
                            cloudAsr.stopKernel();
                            startCloudTimeout();
                        }
                        sendMessage(ProcessorMessage.MSG_END_OF_SPEECH, null);
                    }
                } else {
                    reportWrongState("onVadEnd");
                }
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            synchronized (lock) {
                // Levels are forwarded only while RUNNING, so none arrive after end of speech.
                if (state == ProcessorState.STATE_RUNNING) {
                    sendMessage(ProcessorMessage.MSG_RMS_CHANGED, rmsdB);
                }
            }
        }

        @Override
        public void onAudioData(byte[] buffer) {
            synchronized (lock) {
                // VAD output is forwarded only while RUNNING, so audio after end of speech or
                // cancel is dropped.
                if (state == ProcessorState.STATE_RUNNING) {
                    localAsr.writeAudio(buffer);
                    if (!cloudFinished && useCloud) {
                        cloudAsr.writeAudio(buffer);
                    }
                }
            }
        }

        @Override
        public void onError(AIError error) {
            synchronized (lock) {
                Logger.error(TAG, "error : " + error.toString());
                // Only error 70920 is forwarded; other VAD errors are logged only.
                if (error.getErrId() == 70920) {
                    sendMessage(ProcessorMessage.MSG_ERROR, error);
                }
            }
        }
    }

    /**
     * Fires cloudTimeout ms after stop or end of speech unless a final cloud result, a
     * local-prefer exit, an error, cancel or release removed it. It takes lock so it cannot
     * interleave with listener callbacks, and does nothing once the session has ended. The outcome
     * follows the same rule as a cloud error, but reports 70910.
     */
    final class ResultTimeoutTask extends TimerTask {

        @Override
        public void run() {
            synchronized (lock) {
                if (state != ProcessorState.STATE_RUNNING && state != ProcessorState.STATE_WAITING) {
                    return;
                }
                cloudAsr.cancelKernel();
                // Marking cloud finished stops later audio going to it and keeps a later stop from
                // arming another timeout.
                cloudFinished = true;
                // Example: local conf 0.7 with thresh 0.6 returns local through mergeResults; no
                // local result gives confidence 0 and error 70910.
                if (localResult != null && getLocalConfidence() >= getLocalThreshold()) {
                    Logger.debug(TAG, "return local result");
                    mergeResults();
                } else {
                    Logger.debug(TAG, "return error");
                    localAsr.cancelKernel();
                    if (vadConfig.isEnabled()) {
                        vadThread.stopKernel();
                    }
                    if (feedConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                        aecThread.stopKernel();
                    }
                    stopKernel(MixAsrProcessor.this);
                    setState(ProcessorState.STATE_NEWED);
                    sendMessage(ProcessorMessage.MSG_ERROR, new AIError(70910, "等待云端结果超时"));
                }
            }
        }
    }

    final class InitBarrierAction implements Runnable {

        @Override
        public void run() {
            // Runs on the thread of the last worker to reach the barrier. A failed init leaves the
            // processor IDLE, where start reports a bad state and release frees the workers.
            if (initFailed) {
                setState(ProcessorState.STATE_IDLE);
                // MSG_INIT carries -1 on failure and 0 on success.
                sendMessage(ProcessorMessage.MSG_INIT, -1);
            } else {
                setState(ProcessorState.STATE_NEWED);
                sendMessage(ProcessorMessage.MSG_INIT, 0);
            }
        }
    }
}
