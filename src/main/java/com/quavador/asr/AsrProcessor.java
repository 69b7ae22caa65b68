/*
 * Coordinates an ASR worker, an optional VAD worker and an optional AEC worker, each running its
 * own message loop on a fixed thread pool. init starts the workers, and a CyclicBarrier waits for
 * all their onInit reports before BarrierAction sets NEWED or IDLE; start, stop, cancel and
 * release then drive the workers and the recorder kernel under lock. Audio flows from feed or the
 * recorder's onBufferReceived, through AEC when custom feed and echo are both on, then to VAD if
 * enabled, and finally to ASR. The inner listeners turn worker events into processor messages and
 * state changes, and the last result moves the state from RUNNING or WAITING back to NEWED.
 */
package com.quavador.asr;

import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.BaseProcessor;
import com.quavador.aec.AecListener;
import com.quavador.aec.AecThread;
import com.quavador.callback.ProcessorCallback;
import com.quavador.common.FileSink;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadThread;
import com.quavador.params.EchoParams;
import com.quavador.params2.BaseParams2;
import com.quavador.params2.VadParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsrProcessor extends BaseProcessor implements ProcessorCallback {
    public static String TAG = "AsrProcessor";

    /**
     * Fixed pool with one thread per worker loop; it is shut down at the end of release.
     */
    private ExecutorService executor;
    private AsrThread asrThread;
    private AecThread aecThread;
    private VadThread vadThread;
    /**
     * One party per started worker; BarrierAction runs once the last worker has reported onInit.
     */
    private CyclicBarrier barrier;
    /**
     * ASR parameters stored by start and read by onRecordStarted, getName and the one-shot check
     * in onVadEnd.
     */
    private BaseParams2 params;
    /**
     * Stored by start; stop, cancel and the event handlers read its isEnabled to decide whether
     * the VAD worker is involved.
     */
    private VadParams vadParams;
    /**
     * Set when any worker reports -1; BarrierAction reads it to pick the init outcome, and release
     * reads it and then clears it.
     */
    private boolean initFailed = false;
    /**
     * Guards state and the worker calls in the public methods and in the listener callbacks that
     * synchronize on it.
     */
    private Object lock = new Object();
    /**
     * Latest recordId reported by the ASR worker; it names the VAD dump file.
     */
    private String recordId;
    private AIConfig config;
    /**
     * Dump of VAD output for one utterance, open between onVadStart and onVadEnd when
     * config.getUserData is non-empty.
     */
    private FileSink vadSink;

    public final void init(SpeechEventListener listener, AIConfig asrConfig, AIConfig vadConfig) {
        initBase(listener, QuavaDor.getContext(), TAG);
        // Together with QuavaDor.ECHO_ENABLE, this config's isUseCustomFeed decides whether the
        // AEC worker exists and how audio is routed.
        config = asrConfig;

        Logger.info(TAG, "new AsrProcessor");
        // nThread must equal the number of workers started below, because the barrier trips only
        // after that many onInit calls. For example, with recording enabled plus custom feed and echo,
        // nThread is 3, and the third onInit releases all of them.
        int nThread = 1;
        if (vadConfig.isRecordEnabled()) {
            nThread++;
        }
        if (asrConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
            nThread++;
        }
        // Each worker's run loop holds its thread while it runs, and the barrier needs every
        // worker to reach onInit, so a smaller pool could leave the barrier waiting forever.
        executor = Executors.newFixedThreadPool(nThread);
        barrier = new CyclicBarrier(nThread, new BarrierAction());
        asrThread = new AsrThread(new AsrListenerImpl());
        executor.execute(asrThread);

        if (vadConfig.isRecordEnabled()) {
            // The VAD worker is created only when vadConfig enables recording, so vadThread stays
            // null otherwise.
            vadThread = new VadThread(new VadListenerImpl());
            executor.execute(vadThread);
            vadThread.newKernel(vadConfig);
        }

        if (asrConfig.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
            aecThread = new AecThread(new AecListenerImpl());
            executor.execute(aecThread);
            AIConfig aecConfig = new AIConfig();
            // Both the server list and the native resource path point at QuavaDor.ECHO_CFG_FILE,
            // the latter resolved inside the app's resource directory.
            aecConfig.setServerList(new String[]{QuavaDor.ECHO_CFG_FILE});

            EchoParams nativeParams = new EchoParams();

            nativeParams.setResBinPath(Util.getResourceDir(QuavaDor.getContext()) +
                    File.separator + QuavaDor.ECHO_CFG_FILE);
            aecConfig.setNativeConfig(nativeParams);
            aecThread.newKernel(aecConfig);
        }

        asrThread.newKernel(asrConfig);
        // The actual state changes only when BarrierAction runs after every worker has reported.
        pendingState = ProcessorState.STATE_RUNNING;
    }

    public final void start(BaseParams2 asrParams, VadParams vadParams) {
        synchronized (lock) {
            Logger.info(TAG, "start");
            pendingState = ProcessorState.STATE_RUNNING;

            // Only NEWED accepts a start; BarrierAction sets it after a successful init and the
            // end of each session sets it again, and any other state is reported as wrong.
            if (state == ProcessorState.STATE_NEWED) {
                params = asrParams;
                this.vadParams = vadParams;
                setState(ProcessorState.STATE_RUNNING);
                // In custom-feed mode audio comes through feed() and the workers start here. Otherwise
                // the recorder kernel supplies audio, and the ASR worker starts in
                // onRecordStarted.
                if (config.isUseCustomFeed()) {
                    Logger.info(TAG, "isUseCustomFeed");

                    asrThread.startKernel(asrParams);

                    if (this.vadParams.isEnabled()) {
                        vadThread.startKernel(this.vadParams);
                    }

                    if (QuavaDor.ECHO_ENABLE) {
                        // This local shadows the params field, so the AEC worker starts with its
                        // own parameters that exclude audio while the field keeps the ASR
                        // parameters.
                        BaseParams2 params = new BaseParams2();
                        params.setIncludeAudio(false);
                        aecThread.startKernel(params);
                    }
                } else {
                    if (kernel == null) {
                        // The recorder kernel is created on the first start and reused by later
                        // ones.
                        kernel = createKernel(this, params);
                    }
                    startKernel(this);
                    // isVerbose also switches on the one-shot check in onVadEnd.
                    if (params.isVerbose()) {
                        kernel.checkAuth();
                    }
                }
            } else {
                reportWrongState("start");
            }
        }
    }

    public final void stop() {
        synchronized (lock) {
            Logger.info(TAG, "stop");

            if (state == ProcessorState.STATE_RUNNING) {
                // The recorder stops first, and WAITING keeps onResult accepting results, so the
                // ASR worker can still deliver the one flagged last, which returns the state to
                // NEWED.
                stopKernel(this);
                setState(ProcessorState.STATE_WAITING);

                asrThread.stopKernel();
                if (vadParams.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
            } else {
                reportWrongState("stop");
            }
        }
    }

    public final void cancel() {
        Logger.info(TAG, "cancel");
        // Pending messages and tasks are dropped before lock is taken, so events already queued
        // for this session are not delivered.
        clearMessages();
        clearTasks();
        pendingState = ProcessorState.STATE_CANCELED;

        synchronized (lock) {
            if (state == ProcessorState.STATE_RUNNING || state == ProcessorState.STATE_WAITING) {
                stopKernel(this);
                // cancelKernel is used instead of stopKernel, and the state goes straight to
                // NEWED, so a result arriving afterwards is reported as wrong state rather than
                // delivered.
                asrThread.cancelKernel();
                if (vadParams.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                setState(ProcessorState.STATE_NEWED);
            } else {
                reportWrongState("cancel");
            }
        }
    }

    public final void feed(byte[] audio) {
        synchronized (lock) {
            if (state == ProcessorState.STATE_RUNNING) {
                // With custom feed and echo on, audio goes to the AEC worker and comes back
                // through AecListenerImpl.onAudioData; otherwise it goes to VAD when enabled, else
                // straight to ASR.
                if (config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.writeAudio(audio);
                } else {
                    if (vadParams.isEnabled()) {
                        vadThread.writeAudio(audio);
                    } else {
                        asrThread.writeAudio(audio);
                    }
                }
                // MSG_BUFFER_RECEIVED carries the caller's original array, not the AEC output.
                sendMessage(ProcessorMessage.MSG_BUFFER_RECEIVED, audio);
            } else {
                reportWrongState("feed");
            }
        }
    }

    public final void release() {
        synchronized (lock) {
            Logger.info(TAG, "release");

            // Release is accepted from any state except IDLE, and from the IDLE a failed init
            // leaves. It posts release to the workers before shutting the executor down.
            if (state != ProcessorState.STATE_IDLE || initFailed) {
                // Clearing initFailed makes a second release from IDLE a wrong-state report.
                initFailed = false;
                if (state == ProcessorState.STATE_RUNNING) {
                    stopKernel(this);
                }
                // In IDLE, start, stop and feed are all rejected as wrong state.
                setState(ProcessorState.STATE_IDLE);

                clearTimer();
                clearTasks();
                if (vadSink != null) {
                    vadSink.close();
                    vadSink = null;
                }
                if (listener != null) {
                    listener = null;
                }
            } else {
                reportWrongState("release");
                return;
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

        asrThread.releaseKernel();
        // shutdown accepts no new tasks and does not interrupt the worker loops, which end through
        // the release messages posted above.
        executor.shutdown();
    }

    @Override
    public final void onRecordStarted() {
        synchronized (lock) {
            Logger.info(TAG, "onRecordStarted");

            // MSG_READY_FOR_SPEECH is sent before the state check, so it goes out even when the
            // event is then reported as wrong state.
            sendMessage(ProcessorMessage.MSG_READY_FOR_SPEECH, null);

            if (state == ProcessorState.STATE_RUNNING) {
                asrThread.startKernel(params);

                // The timer is stopped here and restarted only when VAD is enabled, together with
                // the VAD worker.
                stopTimer(params);

                if (vadParams.isEnabled()) {
                    startTimer(params);
                    vadThread.startKernel(vadParams);
                }
            } else {
                reportWrongState("onRecordStarted");
            }
        }
    }

    @Override
    public final void onBufferReceived(byte[] buffer, int length) {
        synchronized (lock) {
            if (state == ProcessorState.STATE_RUNNING) {
                // Only the first length bytes are copied, so the workers get an array of their own
                // sized exactly to the data.
                byte[] newBuffer = new byte[length];
                System.arraycopy(buffer, 0, newBuffer, 0, length);

                if (vadParams.isEnabled()) {
                    vadThread.writeAudio(newBuffer);
                } else {
                    asrThread.writeAudio(newBuffer);
                }

                sendMessage(ProcessorMessage.MSG_BUFFER_RECEIVED, newBuffer);
            } else {
                reportWrongState("onBufferReceived");
            }
        }
    }

    @Override
    public final void onException(AIError error) {
        synchronized (lock) {
            Logger.info(TAG, "onException : " + error.toString());

            int errID = error.getErrId();
            // Error 70920 is forwarded without touching the session; any other error while RUNNING
            // tears every worker down and returns to NEWED before it is forwarded, and in other
            // states it is only forwarded.
            if (errID == 70920) {
                sendMessage(ProcessorMessage.MSG_ERROR, error);
                return;
            }
            if (state == ProcessorState.STATE_RUNNING) {
                asrThread.cancelKernel();
                if (vadParams.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                stopKernel(this);
                setState(ProcessorState.STATE_NEWED);
            }
            sendMessage(ProcessorMessage.MSG_ERROR, error);
        }
    }

    @Override
    public final String getName() {
        // Valid only after start has stored params; before that params is null.
        return params.getName();
    }

    // Every worker thread reports here; -1 marks a failed init
    public final void onInit(int status) {
        // Any status other than -1 counts as success.
        if (status == -1) {
            initFailed = true;
        }
        try {
            // Called on each worker's loop thread, so every worker waits here until all have
            // reported; an interrupt or a broken barrier is only printed, and the worker carries
            // on.
            barrier.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onNoSpeechTimeout() {
        synchronized (lock) {
            // The teardown happens only in RUNNING, but error 70904 is sent in every state.
            if (state == ProcessorState.STATE_RUNNING) {
                asrThread.cancelKernel();
                if (vadParams.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                stopKernel(this);
                setState(ProcessorState.STATE_NEWED);
            }
            AIError error = new AIError(70904, "没有检测到语音");
            sendMessage(ProcessorMessage.MSG_ERROR, error);
            Logger.warn(TAG, "no speech timeout!");
        }
    }

    @Override
    public final void onMaxSpeechTimeout() {
        synchronized (lock) {
            // As with the no-speech timeout, error 70905 is sent even when no session was running.
            if (state == ProcessorState.STATE_RUNNING) {
                asrThread.cancelKernel();
                if (vadParams.isEnabled()) {
                    vadThread.stopKernel();
                }
                if (config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                    aecThread.stopKernel();
                }
                stopKernel(this);
                setState(ProcessorState.STATE_NEWED);
            }
            AIError error = new AIError(70905, "音频时长超出阈值");
            sendMessage(ProcessorMessage.MSG_ERROR, error);
        }
    }

    /**
     * Runs once on the last worker to reach the barrier, before any waiting worker is released,
     * and turns initFailed into the init outcome.
     */
    final class BarrierAction implements Runnable {
        private AsrProcessor owner;

        BarrierAction() {
            owner = AsrProcessor.this;
        }

        @Override
        public final void run() {
            // Failure leaves IDLE with MSG_INIT -1, from which release is still accepted through
            // initFailed; success sets NEWED with 0, the only state start accepts.
            if (initFailed) {
                owner.setState(ProcessorState.STATE_IDLE);
                owner.sendMessage(ProcessorMessage.MSG_INIT, Integer.valueOf(-1));
            } else {
                owner.setState(ProcessorState.STATE_NEWED);
                owner.sendMessage(ProcessorMessage.MSG_INIT, Integer.valueOf(0));
            }
        }
    }

    /**
     * Turns ASR worker events into processor messages; onError and onResult take the owner's lock.
     */
    final class AsrListenerImpl implements AsrListener {
        private AsrProcessor owner;

        AsrListenerImpl() {
            owner = AsrProcessor.this;
        }

        @Override
        public final void onInit(int status) {
            Logger.info(TAG, "MyAsrThreadListener onInit : " + status);
            owner.onInit(status);
        }

        @Override
        public final void onError(AIError error) {
            synchronized (owner.lock) {
                int errID = error.getErrId();
                // 70920 is only forwarded; other errors end the session unless it is already
                // NEWED, where they are reported as wrong state, so an error after the session
                // ended does not tear it down again.
                if (errID == 70920) {
                    owner.sendMessage(ProcessorMessage.MSG_ERROR, error);
                } else if (owner.state != ProcessorState.STATE_NEWED) {
                    Logger.warn(TAG, error.toString());
                    // vadParams is null until the first start, so it is checked here.
                    if (owner.vadParams != null && owner.vadParams.isEnabled()) {
                        owner.vadThread.stopKernel();
                    }
                    if (owner.config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                        owner.aecThread.stopKernel();
                    }
                    owner.sendMessage(ProcessorMessage.MSG_ERROR, error);
                    owner.clearTasks();
                    owner.releaseResources();
                    owner.setState(ProcessorState.STATE_NEWED);
                } else {
                    owner.reportWrongState("on error");
                }
            }
        }

        @Override
        public final void onResult(AIResult result) {
            synchronized (owner.lock) {
                if (owner.state == ProcessorState.STATE_RUNNING || owner.state == ProcessorState.STATE_WAITING) {
                    Logger.debug(TAG, "result : " + result.toString());
                    owner.sendMessage(ProcessorMessage.MSG_RESULTS, result);
                    // The last result ends the session: ASR is stopped only if still RUNNING,
                    // because stop and onVadEnd already stopped it before entering WAITING; then
                    // the state returns to NEWED and the AEC worker and recorder kernel stop.
                    if (result.isLast()) {
                        if (owner.state == ProcessorState.STATE_RUNNING) {
                            owner.asrThread.stopKernel();
                        }
                        owner.setState(ProcessorState.STATE_NEWED);
                        if (owner.config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                            owner.aecThread.stopKernel();
                        }
                        owner.stopKernel(owner);
                    }
                } else {
                    owner.reportWrongState("result");
                }
            }
        }

        @Override
        public final void onRecordId(String recordId) {
            // Stored without lock; onVadStart reads it to name the dump file.
            owner.recordId = recordId;
        }
    }

    /**
     * Turns VAD worker events into speech-boundary messages and passes VAD output audio to the ASR
     * worker.
     */
    final class VadListenerImpl implements VadListener {
        private AsrProcessor owner;

        VadListenerImpl() {
            owner = AsrProcessor.this;
        }

        @Override
        public final void onInit(int status) {
            Logger.info(TAG, "MyVadThreadListener onInit : " + status);
            owner.onInit(status);
        }

        @Override
        public final void onVadStart() {
            synchronized (owner.lock) {
                if (owner.state == ProcessorState.STATE_RUNNING) {
                    Logger.debug(TAG, "onVadStart");
                    owner.clearTasks();
                    owner.sendMessage(ProcessorMessage.MSG_BEGINNING_OF_SPEECH, null);
                    // Each utterance gets its own dump file, <userData>/vad_<recordId>.pcm, and a
                    // sink still open from an earlier start is closed first.
                    if (!TextUtils.isEmpty(owner.config.getUserData())) {
                        if (owner.vadSink != null) {
                            owner.vadSink.close();
                        }
                        owner.vadSink = new FileSink();
                        owner.vadSink.open(owner.config.getUserData() + "/vad_" + owner.recordId + ".pcm");
                    }
                } else {
                    owner.reportWrongState("onVadStart");
                }
            }
        }

        @Override
        public final void onVadEnd() {
            synchronized (owner.lock) {
                if (owner.state == ProcessorState.STATE_RUNNING) {
                    Logger.debug(TAG, "onVadEnd");
                    if (owner.vadSink != null) {
                        owner.vadSink.close();
                        owner.vadSink = null;
                    }
                    // One-shot check: speech that ends sooner than getOneShotIntervalTime ms after
                    // getTimestamp is not one shot. For example, with the timestamp 800 ms ago and
                    // an interval of 1000, 800 < 1000, so the session is cancelled with
                    // MSG_NOT_ONE_SHOT.
                    if (owner.params.isVerbose()) {
                        Logger.debug(TAG, "use one shot");
                        long intervalTime = System.currentTimeMillis() - owner.params.getTimestamp();
                        Logger.debug(TAG, "interval time is : " + intervalTime);
                        Logger.debug(TAG, "interval thresh time is : " + owner.params.getOneShotIntervalTime());
                        if (intervalTime < owner.params.getOneShotIntervalTime()) {
                            // Not one shot: cancelKernel and NEWED, so no result from this
                            // utterance is delivered.
                            owner.stopKernel(owner);
                            owner.asrThread.cancelKernel();

                            if (owner.vadParams.isEnabled()) {
                                owner.vadThread.stopKernel();
                            }
                            if (owner.config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                                owner.aecThread.stopKernel();
                            }
                            owner.setState(ProcessorState.STATE_NEWED);
                            Logger.debug(TAG, "not one shot");
                            owner.sendMessage(ProcessorMessage.MSG_NOT_ONE_SHOT, null);
                        } else {
                            // Long enough: the session ends as in the non-verbose branch, and
                            // WAITING keeps the final result acceptable.
                            owner.stopKernel(owner);
                            owner.setState(ProcessorState.STATE_WAITING);
                            owner.asrThread.stopKernel();
                            if (owner.vadParams.isEnabled()) {
                                owner.vadThread.stopKernel();
                            }
                            if (owner.config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                                owner.aecThread.stopKernel();
                            }
                            owner.sendMessage(ProcessorMessage.MSG_END_OF_SPEECH, null);
                        }
                    } else {
                        // Without verbose, every end of speech stops the recorder and workers and
                        // waits in WAITING for the final ASR result.
                        owner.stopKernel(owner);
                        owner.setState(ProcessorState.STATE_WAITING);
                        owner.asrThread.stopKernel();
                        if (owner.config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                            owner.aecThread.stopKernel();
                        }
                        if (owner.vadParams.isEnabled()) {
                            owner.vadThread.stopKernel();
                        }
                        if (owner.config.isUseCustomFeed() && QuavaDor.ECHO_ENABLE) {
                            owner.aecThread.stopKernel();
                        }
                        owner.sendMessage(ProcessorMessage.MSG_END_OF_SPEECH, null);
                    }

                } else {
                    owner.reportWrongState("onVadEnd");
                }
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            synchronized (owner.lock) {
                if (owner.state == ProcessorState.STATE_RUNNING) {
                    // Outside RUNNING, level updates are dropped silently and not reported as
                    // wrong state.
                    owner.sendMessage(ProcessorMessage.MSG_RMS_CHANGED, Float.valueOf(rmsdB));
                }
            }
        }

        @Override
        public final void onAudioData(byte[] audio) {
            synchronized (owner.lock) {
                if (owner.state == ProcessorState.STATE_RUNNING) {
                    // VAD output is the ASR worker's input and is also dumped while vadSink is
                    // open; after the session leaves RUNNING it is dropped.
                    owner.asrThread.writeAudio(audio);
                    if (owner.vadSink != null) {
                        owner.vadSink.write(audio);
                    }
                }
            }
        }

        @Override
        public final void onError(AIError error) {
            synchronized (owner.lock) {
                Logger.error(TAG, "error : " + error.toString());

                int errID = error.getErrId();
                // Only 70920 reaches the caller; other VAD errors are logged and the session
                // continues.
                if (errID == 70920) {
                    owner.sendMessage(ProcessorMessage.MSG_ERROR, error);
                }
            }
        }
    }

    final class AecListenerImpl implements AecListener {
        private AsrProcessor owner;

        AecListenerImpl() {
            owner = AsrProcessor.this;
        }

        @Override
        public final void onInit(int status) {
            Logger.info(TAG, "MyAecThreadListener onInit : " + status);
            owner.onInit(status);
        }

        @Override
        public final void onError(AIError error) {
            synchronized (owner.lock) {
                Logger.error(TAG, "error : " + error.toString());

                int errID = error.getErrId();
                // As for VAD, only 70920 is forwarded; other AEC errors are only logged.
                if (errID == 70920) {
                    owner.sendMessage(ProcessorMessage.MSG_ERROR, error);
                }
            }
        }

        @Override
        public final void onAudioData(byte[] audio) {
            // Processed audio takes the route feed uses without AEC, to VAD when enabled, else to
            // ASR; this runs without taking lock.
            if (owner.vadParams.isEnabled()) {
                owner.vadThread.writeAudio(audio);
            } else {
                owner.asrThread.writeAudio(audio);
            }
        }
    }
}
