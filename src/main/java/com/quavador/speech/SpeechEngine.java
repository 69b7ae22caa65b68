/*
 * Wraps one AICloudASREngine whose feed mode and VAD are fixed at init, so every start is gated on
 * init. A start is parked in pendingParams until onInit reports success. A request that needs the
 * other feed mode destroys and rebuilds the engine, and the request then runs from onInit.
 * AsrListener turns engine callbacks into SpeechListener calls. For mock requests a replay record
 * feeds copies of its buffers, and mockRecord marks the live replay so that callbacks from a
 * stopped replay are ignored.
 */
package com.quavador.speech;

import com.quavador.AIEngine;
import com.quavador.AIEngine2;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.audio.AIRecordListener;
import com.quavador.audio.IAudioRecord;
import com.quavador.audio.MockAudioRecord;
import com.quavador.common.Util;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.param.BaseRequestParams;

import java.util.Arrays;

/**
 * The in-process speech engine behind QuavaDorEngine: cloud recognition through AICloudASREngine,
 * with VAD as the AIEngineConfig says. It is initialized at once; a start that comes before init
 * has finished is kept and run when init succeeds. The engine reports on the main thread, so the
 * listener is called there. A request with useMock replays its data (MockAudioRecord) into an
 * engine in custom-feed mode instead of recording from the microphone.
 */
public class SpeechEngine implements AIEngine2 {

    private AICloudASREngine engine;
    private SpeechListener listener;
    /**
     * True only after onInit reported status 0; it is reset while the engine is rebuilt for the
     * other feed mode.
     */
    private boolean inited = false;
    /**
     * Holds at most one parked request: a later start before init replaces it, and cancel or
     * release drop it.
     */
    private BaseRequestParams pendingParams;
    private AIEngineConfig config;
    /** Whether the engine takes fed audio; its custom-feed mode is fixed at init. */
    private boolean customFeed = false;
    /** The replay of the current session, when it has useMock. */
    private volatile IAudioRecord mockRecord;

    public SpeechEngine(SpeechListener listener, AIEngineConfig config) {
        this.listener = listener;
        this.config = config;
        createEngine();
    }

    private void createEngine() {
        engine = AICloudASREngine.createInstance();
        // Feed mode and VAD are set before init because the new engine is configured only once;
        // the VAD resource is read only when VAD is on.
        engine.setUseCustomFeed(customFeed);
        engine.setVadEnable(config.getVadEnable());
        if (config.getVadEnable()) {
            engine.setVadResource(config.getVadConfig().getResource());
        }
        engine.init(new AsrListener());
    }

    @Override
    public void start(BaseRequestParams params) {
        // Until init succeeds the request is only stored, and onInit starts it.
        if (!inited) {
            pendingParams = params;
            return;
        }
        // Only SpeechParams can ask for mock audio, so any other request needs microphone mode.
        boolean useMock = params instanceof SpeechParams && ((SpeechParams) params).isUseMock();
        // Example: the first mock request finds customFeed false, so the engine is rebuilt in
        // custom-feed mode, and onInit calls start again with the modes now matching.
        if (useMock != customFeed) {
            // The engine of the other mode is replaced; the start runs once the new one is ready.
            engine.destroy();
            customFeed = useMock;
            inited = false;
            pendingParams = params;
            createEngine();
            return;
        }
        // Timeouts are set per request; other request types keep the engine's current values.
        if (params instanceof SpeechParams) {
            SpeechParams speechParams = (SpeechParams) params;
            engine.setNoSpeechTimeOut(speechParams.getNoSpeechTimeout());
            engine.setMaxSpeechTimeS(speechParams.getMaxSpeechTimeS());
        }
        // The session starts before the replay so that the first fed buffer lands in it.
        engine.start();
        if (useMock) {
            replay((SpeechParams) params);
        }
    }

    /**
     * Feeds the request's data to the engine as the microphone would: the listener hears
     * onReadyForSpeech when the replay starts, and without VAD the end of the data ends the session.
     */
    private void replay(SpeechParams params) {
        // mockRecord is set before the listener and start, so the first callbacks already pass the
        // identity check.
        final IAudioRecord record = MockAudioRecord.create(params);
        mockRecord = record;
        record.setAIRecordListener(new AIRecordListener() {
            @Override
            public void onRecordStarted() {
                listener.onReadyForSpeech(new SpeechReadyInfo());
            }

            @Override
            public void onBufferReceived(byte[] buffer, int size) {
                // The replay reuses its buffer, so the engine gets a copy.
                if (record == mockRecord) {
                    engine.feedData(Arrays.copyOf(buffer, size));
                }
            }

            @Override
            public void onRecordStopped() {
                // With VAD the engine ends the session when speech ends; without VAD the end of
                // the data must stop it.
                if (record == mockRecord && !config.getVadEnable()) {
                    stop();
                }
            }

            @Override
            public void onRecordReleased() {
            }

            @Override
            public void onException(Exception e) {
                // A failed replay, such as one without data, ends the session as its end does.
                if (record == mockRecord) {
                    stop();
                }
            }
        });
        record.start();
    }

    private void stopReplay() {
        // mockRecord is cleared before the record stops, so the record's own stop callback fails
        // the identity check and stop is not re-entered.
        IAudioRecord record = mockRecord;
        mockRecord = null;
        if (record != null) {
            record.stop();
        }
    }

    @Override
    public void stop() {
        // The replay ends first, then the engine's recording, so no fed data arrives after
        // stopRecording.
        stopReplay();
        engine.stopRecording();
    }

    @Override
    public void cancel() {
        // Dropping the parked request keeps a pending init from starting a cancelled session.
        pendingParams = null;
        stopReplay();
        engine.cancel();
    }

    @Override
    public void release() {
        // Nothing stays parked to run against the destroyed engine.
        pendingParams = null;
        stopReplay();
        engine.destroy();
    }

    /**
     * Asks the native engine (aiengine_opt with infoType as the option) and returns its text.
     */
    @Override
    public String getInfo(int infoType) {
        // The answer is read as a NUL-terminated string of at most 1024 bytes; with no NUL the
        // whole buffer is taken.
        byte[] buffer = new byte[1024];
        AIEngine.aiengine_opt(infoType, buffer, buffer.length, null);
        int length = 0;
        // For example, bytes 'a', 'b', 0 give a length of 2.
        while (length < buffer.length && buffer[length] != 0) {
            length++;
        }
        byte[] text = new byte[length];
        System.arraycopy(buffer, 0, text, 0, length);
        return Util.newUTF8String(text);
    }

    /**
     * Forwards each engine event to listener and completes the deferred start.
     */
    private class AsrListener implements AIASRListener {

        @Override
        public void onInit(int status) {
            // A non-zero status leaves inited false, so later starts are only parked.
            inited = status == 0;
            listener.onInit(status);
            if (inited && pendingParams != null) {
                // The parked request is cleared before start because start may park it again when
                // the feed mode must switch.
                BaseRequestParams params = pendingParams;
                pendingParams = null;
                start(params);
            }
        }

        @Override
        public void onError(AIError error) {
            listener.onError(error);
        }

        @Override
        public void onResults(AIResult result) {
            listener.onResults(result);
        }

        @Override
        public void onReadyForSpeech() {
            listener.onReadyForSpeech(new SpeechReadyInfo());
        }

        @Override
        public void onBeginningOfSpeech() {
            listener.onBeginningOfSpeech();
        }

        @Override
        public void onEndOfSpeech() {
            listener.onEndOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            listener.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // The whole array is reported as the buffer's size.
            listener.onBufferReceived(buffer, buffer.length);
        }

        /**
         * Recorder release and the non-one-shot case have no SpeechListener counterpart, so they
         * are dropped.
         */
        @Override
        public void onRecorderReleased() {
        }

        @Override
        public void onNotOneShot() {
        }
    }
}
