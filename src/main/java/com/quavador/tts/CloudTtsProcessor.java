/*
 * Plays cloud-synthesized MP3 speech: a single worker thread runs the synthesizer, which delivers
 * audio through SynthesisListener, and the decoded PCM is queued for a TtsAudioPlayer that reports
 * back through PlayerListener. init starts the worker and asks for a kernel, and the state first
 * becomes INITIALIZED when onInit reports status 0. speak is accepted only in INITIALIZED or
 * STOPPED. speak, stop, pause, resume, release and all callbacks take lock, so the state and the
 * player, queue, decoder and sink change under one monitor, and events for the app reach the
 * TtsListener on the main thread through sendMessage.
 */
package com.quavador.tts;

import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.aec.AecListener;
import com.quavador.common.FileSink;
import com.quavador.common.Logger;
import com.quavador.params2.CloudTtsParams;
import com.quavador.player.PlayerCallback;

import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudTtsProcessor extends BaseTtsProcessor {
    private ExecutorService executor;
    private MP3Decoder decoder;
    private TtsEngine player;
    private long playerSessionId;
    private SynthesizedBlockQueue queue;
    private CloudTtsThread synthesizer;
    private TtsRequest request;
    private FileSink sink;
    /**
     * Guards the state and the fields above against the caller's thread, the synthesis worker and
     * the player callbacks at once.
     */
    private Object lock = new Object();


    /**
     * The worker is submitted before newKernel, and the outcome arrives later through
     * SynthesisListener.onInit.
     */
    public final void init(TtsListener ttsListener, AIConfig aiConfig) {
        initialize(ttsListener, QuavaDor.getContext(), "CloudTtsProcessor");
        executor = Executors.newFixedThreadPool(1);
        synthesizer = new CloudTtsThread(new SynthesisListener());
        executor.execute(synthesizer);
        synthesizer.newKernel(aiConfig);
    }

    public final void speak(TtsRequest request) {
        synchronized (lock) {
            Logger.debug("CloudTtsProcessor", "speak");
            // Empty or null text is reported as an error in any state, before the state is
            // checked.
            if (TextUtils.isEmpty(request.getText())) {
                sendMessage(MessageType.MSG_ERROR, new AIError(72203, "无效的合成文本"));
                return;
            }
            // A new utterance is accepted only after init succeeded, after completion or error, or
            // after stop; while playing or paused the call is only logged.
            if (state != PlaybackState.STATE_INITIALIZED && state != PlaybackState.STATE_STOPPED) {
                reportInvalidState("start");
            } else {
                this.request = request;
                // The player is built once and reused: the sample rate given at creation stays,
                // while speaker, speed and stream type are set again for each request.
                if (player == null) {
                    player = new TtsAudioPlayer();
                    if (queue == null) {
                        queue = new SynthesizedBlockQueue();
                    }
                    player.setBlockQueue(queue);
                    player.setPlayerListener(new PlayerListener());
                    player.initialize(context, request.getSpeed(), request.getSampleRate().getValue());
                }
                if (queue != null) {
                    // Drops blocks left from an earlier utterance so they are not played before
                    // the new audio.
                    queue.clear();
                }
                player.setSpeaker(request.getUserId());
                player.setSpeed(request.getSpeed());
                // The request must be a CloudTtsParams, or the cast throws.
                CloudTtsParams params = (CloudTtsParams) request;
                player.setStreamType(params.getStreamType());
                // Stored so PlayerListener.onCompleted can ignore completions from an earlier
                // session.
                playerSessionId = player.getSessionId();
                // stop and end of stream release the decoder, so a fresh one is built here when
                // needed.
                if (decoder == null) {
                    decoder = new MP3Decoder();
                    decoder.init();
                }
                // The synthesized audio is also written to the save path, if one is set.
                closeSink();
                if (params.getSavePath() != null) {
                    sink = new FileSink();
                    sink.open(params.getSavePath());
                }
                synthesizer.speak(request);
                // STARTED is set while lock is still held, so callbacks for this request, which
                // also take lock, see STARTED rather than the earlier state.
                changeState(PlaybackState.STATE_STARTED);
            }
        }
    }

    public final void stop() {
        synchronized (lock) {
            Logger.debug("CloudTtsProcessor", "stop");
            // Only a playing or paused utterance can be stopped; STOPPED then lets speak start a
            // new one.
            if (state == PlaybackState.STATE_STARTED || state == PlaybackState.STATE_PAUSED) {
                synthesizer.cancelKernel();
                if (player != null) {
                    player.stop();
                }
                closeSink();
                releaseDecoder();
                changeState(PlaybackState.STATE_STOPPED);
            } else {
                reportInvalidState("stop");
            }
        }
    }

    public final void pause() {
        synchronized (lock) {
            Logger.debug("CloudTtsProcessor", "pause");
            // Only the player is paused; onAudioData still accepts and queues audio while PAUSED.
            if (state == PlaybackState.STATE_STARTED) {
                if (player != null) {
                    player.pause();
                }
                changeState(PlaybackState.STATE_PAUSED);
            } else {
                reportInvalidState("pause");
            }
        }
    }


    public final void resume() {
        synchronized (lock) {
            Logger.debug("CloudTtsProcessor", "resume");
            // Resuming is allowed only from PAUSED and returns to STARTED.
            if (state == PlaybackState.STATE_PAUSED) {
                if (player != null) {
                    player.resume();
                }
                changeState(PlaybackState.STATE_STARTED);
            } else {
                reportInvalidState("resume");
            }
        }
    }

    public final void release() {
        synchronized (lock) {
            Logger.debug("CloudTtsProcessor", "release");
            // A worker is still running while IDLE when onInit has not come yet or reported a
            // failure; it is released too.
            if (executor != null && !executor.isShutdown()) {
                if (player != null) {
                    player.release();
                    // Cleared so that a later speak builds a new player.
                    player = null;
                }
                if (context != null) {
                    context = null;
                }
                closeSink();
                releaseDecoder();
                changeState(PlaybackState.STATE_IDLE);
            } else {
                // When init never ran, or an earlier release already shut the executor down, the
                // call is only logged.
                reportInvalidState("release");
                return;
            }
        }
        // The release waits for the worker, which may be inside a callback that takes lock, so it
        // runs outside it. After this the processor is IDLE and speak is rejected until init runs
        // again and starts a new worker.
        synthesizer.releaseKernel();
        // An onInit handled during the release must not leave the processor INITIALIZED.
        synchronized (lock) {
            changeState(PlaybackState.STATE_IDLE);
        }
        executor.shutdown();
    }

    /**
     * Does nothing when no sink is open, and clears the field so a second call also does nothing.
     */
    private void closeSink() {
        if (sink != null) {
            sink.close();
            sink = null;
        }
    }

    /**
     * Clearing the field lets speak build a new decoder for the next request.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    final class SynthesisListener implements AecListener {
        private CloudTtsProcessor processor;

        SynthesisListener() {
            processor = CloudTtsProcessor.this;
        }

        @Override
        public final void onInit(int status) {
            synchronized (processor.lock) {
                // Any nonzero status leaves the processor IDLE, where speak is rejected; the
                // status is forwarded as the MSG_INIT payload.
                if (status == 0) {
                    processor.changeState(PlaybackState.STATE_INITIALIZED);
                } else {
                    processor.changeState(PlaybackState.STATE_IDLE);
                }
                processor.sendMessage(MessageType.MSG_INIT, status);
            }
        }

        @Override
        public final void onError(AIError error) {
            synchronized (processor.lock) {
                Logger.error("CloudTtsProcessor", error.toString());
                // These two error ids are forwarded as they are, without stopping the player or
                // changing the state.
                if (error.getErrId() == 70925) {
                    processor.sendMessage(MessageType.MSG_ERROR, error);
                    return;
                }
                if (error.getErrId() == 70920) {
                    processor.sendMessage(MessageType.MSG_ERROR, error);
                    return;
                }
                // Any other error stops playback and returns to INITIALIZED so a new speak is
                // accepted; while IDLE it is only logged.
                if (processor.state != PlaybackState.STATE_IDLE) {
                    if (processor.player != null) {
                        processor.player.stop();
                    }
                    processor.changeState(PlaybackState.STATE_INITIALIZED);
                    processor.sendMessage(MessageType.MSG_ERROR, error);
                }
            }
        }

        @Override
        public final void onAudioData(byte[] rawData) {
            synchronized (processor.lock) {
                // Audio that arrives in any other state, such as after stop, is dropped with a
                // warning.
                if (processor.state == PlaybackState.STATE_STARTED || processor.state == PlaybackState.STATE_PAUSED) {
                    if (processor.sink != null) {
                        // The sink gets the raw MP3 bytes, before decoding.
                        processor.sink.write(rawData);
                    }
                    // Decode the MP3 data in 800-byte chunks; an empty chunk marks the end of the stream
                    short[] pcm = new short[24096];
                    short[] work = new short[4096];
                    // For 2000 bytes this gives 3 chunks of 800, 800 and 400 bytes. For 0 bytes it
                    // gives one empty chunk, the end-of-stream marker.
                    int chunkCount = rawData.length == 0 ? 1 : (rawData.length + 799) / 800;
                    // pcm and work are reused for every chunk of this call, and the decoded
                    // samples are read from pcm using the returned count.
                    for (int i = 0; i < chunkCount; i++) {
                        int chunkSize;
                        byte[] splitData;
                        if (i < chunkCount - 1 && rawData.length != 0) {
                            chunkSize = 800;
                        } else if (i < chunkCount - 1 && rawData.length == 0) {
                            chunkSize = 0;
                        } else {
                            // The last chunk takes the remainder: for 2000 bytes, i is 2 and 2000
                            // - 1600 gives 400.
                            chunkSize = rawData.length - i * 800;
                        }
                        splitData = new byte[chunkSize];

                        System.arraycopy(rawData, i * 800, splitData, 0, splitData.length);

                        int sampleCount = 0;
                        if (processor.decoder != null) {
                            if (splitData.length != 0) {
                                sampleCount = processor.decoder.decode(splitData, splitData.length, pcm, work);
                            } else {
                                // The end-of-stream chunk still goes to the decoder, as an
                                // 800-byte zeroed buffer.
                                byte[] emptyFrame = new byte[800];
                                sampleCount = processor.decoder.decode(emptyFrame, 800, pcm, work);
                            }
                        }
                        if (sampleCount > 0) {
                            short[] audioData = new short[sampleCount];
                            // The copy is capped at the 24096-sample size of pcm.
                            System.arraycopy(pcm, 0, audioData, 0, sampleCount <= 24096 ? sampleCount : 24096);

                            // Each sample takes two bytes, so 3 samples give 6 bytes.
                            byte[] encodedData = new byte[audioData.length * 2];
                            // Samples are written in the device's native byte order.
                            boolean isBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
                            for (int j = 0; j < audioData.length; j++) {
                                int tempValue = audioData[j];
                                byte[] shortBytes = new byte[4];
                                if (isBigEndian) {
                                    // Big-endian: the low byte goes to index 1 and the high byte
                                    // to index 0, so 0x1234 gives 0x12, 0x34.
                                    for (int k = 1; k >= 0; k--) {
                                        shortBytes[k] = (byte) (tempValue);
                                        tempValue >>= 8;
                                    }
                                } else {
                                    // Little-endian: the low byte goes first, so 0x1234 gives
                                    // 0x34, 0x12; only the first two of the four bytes written are
                                    // copied.
                                    for (int k = 0; k < shortBytes.length; k++) {
                                        shortBytes[k] = (byte) (tempValue);
                                        tempValue >>= 8;
                                    }
                                }
                                for (int k = 0; k < 2; k++) {
                                    encodedData[(j << 1) + k] = shortBytes[k];
                                }
                            }
                            // Each block carries the request text with its PCM, and the player's
                            // last-block flag is cleared while data keeps coming.
                            if (processor.request.getText() != null) {
                                processor.queue.enqueue(new ByteBlock(processor.request.getText(), encodedData));
                                processor.player.setLastBlock(false);
                            }
                        }

                        // After the empty chunk the decoder and sink are released, and a block
                        // with null text and null data is queued with the player's last-block flag
                        // set.
                        if (splitData.length == 0) {
                            processor.releaseDecoder();
                            processor.closeSink();
                            processor.queue.enqueue(new ByteBlock(null, null));
                            processor.player.setLastBlock(true);
                        }
                    }
                } else {
                    processor.reportInvalidState("onBufferRecevied");
                }
            }
        }
    }

    final class PlayerListener implements PlayerCallback {

        private CloudTtsProcessor processor;

        PlayerListener() {
            processor = CloudTtsProcessor.this;
        }

        @Override
        public final void onSpeakReady() {
            synchronized (processor.lock) {
                processor.sendMessage(MessageType.MSG_SPEAK_READY, null);
            }
        }

        @Override
        public final void onCompleted(long sessionId) {
            synchronized (processor.lock) {
                // A completion from a player session other than the one stored by the latest speak
                // is only logged; a match returns to INITIALIZED so the next speak is accepted.
                if (sessionId == processor.playerSessionId) {
                    Logger.debug("CloudTtsProcessor", "MSG_COMPLETED seesionId:" + sessionId + "  mAIPlayerSessionId : " + processor.playerSessionId);
                    processor.sendMessage(MessageType.MSG_COMPLETED, null);
                    processor.changeState(PlaybackState.STATE_INITIALIZED);
                } else {
                    Logger.debug("CloudTtsProcessor", "player session expired");
                }
            }
        }

        @Override
        public final void onError(AIError error) {
            synchronized (processor.lock) {
                Logger.warn("CloudTtsProcessor", error.toString());
                if (processor.state != PlaybackState.STATE_IDLE) {
                    if (processor.player != null) {
                        processor.player.stop();
                    }
                    // Unlike a synthesis error, a player error also cancels the synthesizer, as
                    // stop does.
                    if (processor.synthesizer != null) {
                        processor.synthesizer.cancelKernel();
                    }
                    processor.changeState(PlaybackState.STATE_INITIALIZED);
                    processor.sendMessage(MessageType.MSG_ERROR, error);
                }
            }
        }

        @Override
        public final void onProgress(int currentPos, int totalDur, boolean finished) {
            synchronized (processor.lock) {
                // Boxes the three values into one array, since a Message carries a single object
                // payload.
                Object[] objs = new Object[]{currentPos, totalDur, finished};
                processor.sendMessage(MessageType.MSG_SPEAK_PROGRESS, objs);
            }
        }
    }
}
