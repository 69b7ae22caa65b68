/*
 * Holds the state and plumbing shared by speech processors. A subclass builds a RecorderKernel
 * with createKernel and assigns it to kernel. It then starts recording with startKernel and arms
 * the no-speech timer with startTimer. From then on the kernel forwards microphone audio to the
 * ProcessorCallback on the recorder thread and checks the maximum speech length. sendMessage turns
 * events from any thread into Handler messages, which the main-thread handler set up in initBase
 * hands to the current SpeechEventListener. stopKernel and the timer methods cancel the timer, and
 * releaseResources drops the kernel.
 */
package com.quavador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.audio.AIAudioRecord;
import com.quavador.audio.AIRecordListener;
import com.quavador.audio.IAudioRecord;
import com.quavador.callback.ProcessorCallback;
import com.quavador.common.AITimer;
import com.quavador.common.Logger;
import com.quavador.params2.BaseParams2;
import com.quavador.speech.SpeechEventListener;

import java.util.TimerTask;

/**
 * Common part of the speech processors: state, the recorder kernel, the no-speech timer and the
 * forwarding of processor messages to a SpeechEventListener on the main thread. Subclasses must
 * call initBase before any sendMessage.
 */
public class BaseProcessor {

    private String tag;
    protected SpeechEventListener listener;
    /**
     * Volatile because the state is read and written from the caller, recorder and timer threads;
     * setState only records and logs it and checks no transition.
     */
    protected volatile ProcessorState state = ProcessorState.STATE_IDLE;
    protected volatile ProcessorState pendingState = ProcessorState.STATE_IDLE;
    protected RecorderKernel kernel;
    private Handler handler;
    /**
     * The armed no-speech task, or null when none is armed; each startTimer replaces it.
     */
    private TimerTask noSpeechTask;

    public enum ProcessorState {
        STATE_IDLE,
        STATE_NEWED,
        STATE_RUNNING,
        STATE_WAITING,
        STATE_CANCELED;
    }

    /**
     * Each value travels as Message.what by its ordinal, and handleMessage maps it back with
     * values()[what], so only ordinals of this enum may be posted to the handler.
     */
    public enum ProcessorMessage {
        MSG_INIT,
        MSG_READY_FOR_SPEECH,
        MSG_BEGINNING_OF_SPEECH,
        MSG_END_OF_SPEECH,
        MSG_RMS_CHANGED,
        MSG_BUFFER_RECEIVED,
        MSG_RESULTS,
        MSG_ERROR,
        MSG_NOT_ONE_SHOT,
        MSG_WAKEUP_STOPPED,
        MSG_RECORDER_RELEASED;
    }

    public final void initBase(SpeechEventListener listener, Context context, String name) {
        tag = name;
        this.listener = listener;

        // Bound to the main looper, so every listener callback runs on the main thread.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                // The listener is read when the message is delivered, not when it is sent, so
                // messages already queued are dropped if the field has since been set to null.
                SpeechEventListener target = BaseProcessor.this.listener;
                if (target == null) {
                    return;
                }
                switch (ProcessorMessage.values()[msg.what]) {
                    case MSG_INIT:
                        // Each case casts msg.obj to the type its sender must pass: Integer for
                        // MSG_INIT, Float for volume, byte[] for audio, AIResult and AIError for
                        // results and errors. Any other type throws on the main thread.
                        target.onState((Integer) msg.obj);
                        break;
                    case MSG_READY_FOR_SPEECH:
                        target.onBegin();
                        break;
                    case MSG_BEGINNING_OF_SPEECH:
                        target.onReady();
                        break;
                    case MSG_END_OF_SPEECH:
                        target.onEnd();
                        break;
                    case MSG_RMS_CHANGED:
                        target.onVolumeChanged((Float) msg.obj);
                        break;
                    case MSG_BUFFER_RECEIVED:
                        target.onAudioData((byte[]) msg.obj);
                        break;
                    case MSG_RESULTS:
                        target.onResult((AIResult) msg.obj);
                        break;
                    case MSG_ERROR:
                        target.onError((AIError) msg.obj);
                        break;
                    case MSG_NOT_ONE_SHOT:
                        target.onClose();
                        break;
                    case MSG_WAKEUP_STOPPED:
                        target.onCancel();
                        break;
                    case MSG_RECORDER_RELEASED:
                        target.onStop();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    protected final void setState(ProcessorState newState) {
        Logger.debug(tag, "transfer:" + state + " to:" + newState);
        this.state = newState;
    }

    protected final void reportWrongState(String msg) {
        Logger.warn(tag, "Invalid State：" + this.state.name() + " when MSG: " + msg);
    }

    protected final void sendMessage(ProcessorMessage type, Object obj) {
        // Callable from any thread; the message is queued on the main looper and delivered later,
        // in the order it was sent.
        Message.obtain(handler, type.ordinal(), obj).sendToTarget();
    }

    /**
     * Drops every message not yet delivered to the listener.
     */
    protected final void clearMessages() {
        // A null token removes every pending message and callback of this handler; a callback that
        // is already running still completes.
        handler.removeCallbacksAndMessages(null);
    }

    protected final RecorderKernel createKernel(ProcessorCallback callback, BaseParams2 params) {
        // The kernel registers itself as the recorder's listener but records nothing yet; the
        // caller must store it in kernel before startKernel.
        return new RecorderKernel(callback, params);
    }

    /**
     * Starts recording; the kernel reports to callback from now on.
     */
    protected final void startKernel(ProcessorCallback callback) {
        // The callback is swapped and the byte count reset before the recorder starts, so the
        // first buffer goes to the new callback and the max-speech limit counts from this session.
        // This needs a non-null kernel.
        kernel.callback = callback;
        kernel.recordedBytes = 0;
        kernel.recorder.start();
    }

    /**
     * Stops recording. Without a kernel (custom feed) there is nothing to stop.
     */
    protected final void stopKernel(ProcessorCallback callback) {
        // The timer is cancelled first so that no no-speech timeout fires after recording stops;
        // the recorder's later release still arrives as MSG_RECORDER_RELEASED.
        clearTasks();
        if (kernel != null) {
            kernel.recorder.stop();
        }
    }

    protected final void releaseResources() {
        if (kernel != null) {
            // Dropping the reference does not wait for the recorder thread, which still finishes
            // and posts MSG_RECORDER_RELEASED.
            kernel.recorder.cancel();
            kernel = null;
        }
    }

    /**
     * Arms the no-speech timer: without speech for params' no-speech timeout (ms) the kernel's
     * callback hears onNoSpeechTimeout.
     */
    protected final void startTimer(BaseParams2 params) {
        // Any earlier task is cancelled so that only the newest timeout can fire. With no kernel,
        // or a timeout of 0 or less, no timer is armed.
        clearTasks();
        if (kernel == null || params.getNoSpeechTimeout() <= 0) {
            return;
        }
        // The callback is captured now, so a later startKernel with another callback does not
        // redirect this already armed timeout.
        final ProcessorCallback callback = kernel.callback;
        noSpeechTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on AITimer's daemon thread, not on the recorder or main thread.
                callback.onNoSpeechTimeout();
            }
        };
        // A fresh TimerTask is built each time because java.util.Timer rejects a task that was
        // scheduled or cancelled before.
        AITimer.getInstance().schedule(noSpeechTask, params.getNoSpeechTimeout());
    }

    protected final void stopTimer(BaseParams2 params) {
        clearTasks();
    }

    /**
     * Cancels the no-speech timer.
     */
    protected final synchronized void clearTasks() {
        if (noSpeechTask != null) {
            // Cancelling prevents a pending run, but a run already in progress on the timer thread
            // completes.
            noSpeechTask.cancel();
            noSpeechTask = null;
        }
    }

    protected final void clearTimer() {
        clearTasks();
        // Purging removes cancelled tasks from the shared timer's queue instead of leaving them
        // there until their due time.
        AITimer.getInstance().purge();
    }

    /**
     * The recorder kernel: microphone audio from an IAudioRecord, handed on to the processor's
     * callback, with the maximum speech time (params' max speech timeout, in seconds) enforced.
     */
    public final class RecorderKernel implements AIRecordListener {
        private final IAudioRecord recorder;
        private final BaseParams2 params;
        /**
         * Written by startKernel on the caller's thread and read on the recorder thread, hence
         * volatile.
         */
        private volatile ProcessorCallback callback;
        /**
         * Bytes delivered since the last startKernel; only the recorder thread adds to it.
         */
        private long recordedBytes;

        RecorderKernel(ProcessorCallback callback, BaseParams2 params) {
            this.callback = callback;
            this.params = params;
            // Always an AIAudioRecord at params' sample rate; its listener, this kernel, is set
            // once here.
            this.recorder = new AIAudioRecord(params.getSampleRate());
            recorder.setAIRecordListener(this);
        }

        /**
         * The licence check; a refused licence stops recording and reports 70925.
         */
        public final void checkAuth() {
            // When KernelThread.isAuthed() is false, recording stops and the callback gets error
            // 70925 with AIAuthEngine's error text.
            if (!KernelThread.isAuthed()) {
                recorder.stop();
                callback.onException(new AIError(70925,
                        com.quavador.speech.AIAuthEngine.getInstance().getErrorText()));
            }
        }

        @Override
        public final void onRecordStarted() {
            callback.onRecordStarted();
        }

        @Override
        public final void onBufferReceived(byte[] buffer, int size) {
            callback.onBufferReceived(buffer, size);
            recordedBytes += size;
            // A max speech timeout of 0 sets no limit.
            if (params.getMaxSpeechTimeout() > 0
                    && recordedBytes >= recorder.calcAudioSize(params.getMaxSpeechTimeout())
                    && recordedBytes - size < recorder.calcAudioSize(params.getMaxSpeechTimeout())) {
                callback.onMaxSpeechTimeout();
            }
        }

        @Override
        public final void onRecordStopped() {
        }

        @Override
        public final void onRecordReleased() {
            // Called on the recorder thread; posting the message makes the release reach the
            // listener on the main thread.
            sendMessage(ProcessorMessage.MSG_RECORDER_RELEASED, null);
        }

        @Override
        public final void onException(Exception e) {
            // Any recorder exception, such as a failed AudioRecord or a negative read, is reported
            // as error 70911 with the exception's message appended.
            callback.onException(new AIError(70911, "录音异常: " + e.getMessage()));
        }
    }
}
