/*
 * Sessions are numbers held in sessionId. The playback thread snapshots the number before each
 * dequeue and drops any block whose session has moved on. Both stop and end-of-session completion
 * advance it, so stale blocks and callbacks are filtered without the controlling calls waiting.
 * Track access is synchronized on this object, which lets setStreamType swap tracks; pause parks
 * the thread on the same monitor. setBlockQueue and setPlayerListener must come before initialize,
 * because the thread it starts uses them at once.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavador.AIError;
import com.quavador.player.PlayerCallback;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays the synthesized PCM (mono, 16 bit) through an AudioTrack in MODE_STREAM. A thread of its
 * own takes the blocks from the SynthesizedBlockQueue; the end block (no data) completes the
 * session. stop, pause, resume and release are called under the processor's lock, so they only
 * set state and never wait for that thread.
 */
public final class TtsAudioPlayer implements TtsEngine {

    private SynthesizedBlockQueue queue;
    private PlayerCallback callback;
    /**
     * Volatile because the thread writes to the track outside the lock while setStreamType may
     * replace it.
     */
    private volatile AudioTrack track;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int sampleRate;
    /** The session being played; stop and completion move it on. */
    private final AtomicLong sessionId = new AtomicLong();
    /**
     * Passed to onProgress as whether the whole text is synthesized.
     */
    private volatile boolean last;
    private volatile boolean paused;
    /**
     * Set by release; the thread checks it on each pass and releases the track when it exits.
     */
    private volatile boolean released;
    private Thread thread;

    @Override
    public void initialize(Context context, int speed, int sampleRate) {
        this.sampleRate = sampleRate;
        track = newTrack();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "TtsAudioPlayer");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private AudioTrack newTrack() {
        // The buffer is the platform's minimum for this rate and format.
        return new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
    }

    /**
     * Called between utterances; a new stream type gets a new track.
     */
    @Override
    public synchronized void setStreamType(int streamType) {
        if (streamType != this.streamType) {
            this.streamType = streamType;
            // The old track is released under the same lock the thread takes for its track calls.
            track.release();
            track = newTrack();
        }
    }

    /**
     * The playback thread. It holds this object's lock only for short track calls, so that a track
     * it uses is never one that setStreamType has released.
     */
    private void play() {
        // current is the session whose audio the track holds, and written counts the frames
        // written for it.
        long current = -1;
        long written = 0;
        while (!released) {
            // The snapshot is taken before dequeue, so a stop during the wait marks the block as
            // stale.
            long session = sessionId.get();
            TtsBlock block = queue.dequeue();
            // null: woken by stop or release; another session: a block left from a stopped one
            if (block == null || session != sessionId.get()) {
                continue;
            }
            byte[] data = (byte[]) block.getData();
            // A block without data ends the session.
            if (data == null) {
                synchronized (this) {
                    if (session == sessionId.get()) {
                        track.stop(); // plays out what is written
                    }
                }
                // An end block for a session that wrote nothing waits only for the one-second
                // slack.
                if (session != current) {
                    written = 0;
                }
                // The wait allows the written audio's length plus a second: 32000 frames at 16000
                // Hz wait at most 3000 ms, and a pause stretches this without limit.
                long deadline = System.currentTimeMillis() + written * 1000 / sampleRate + 1000;
                while (draining(session, written) && (paused || System.currentTimeMillis() < deadline)) {
                    pauseFor(10);
                }
                written = 0;
                // The compare-and-set fails if stop moved the session on in the meantime, so a
                // stopped session never reports completion.
                if (sessionId.compareAndSet(session, session + 1)) {
                    callback.onCompleted(session);
                }
                continue;
            }
            synchronized (this) {
                // Blocks while paused. resume and stop both call notifyAll, and stop also changes
                // the session so the block is dropped.
                while (paused && session == sessionId.get()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (session != sessionId.get()) {
                    continue;
                }
                // On the first block of a session, leftovers of an earlier session are flushed and
                // playback starts.
                if (session != current) {
                    current = session;
                    written = 0;
                    track.flush();
                    track.play();
                }
            }
            // written is still 0 only before the session's first successful write.
            if (written == 0) {
                callback.onSpeakReady();
            }
            int n = track.write(data, 0, data.length);
            // A negative result is an error code; the block is dropped, and the error is reported
            // only if its session is current.
            if (n < 0) {
                if (session == sessionId.get()) {
                    callback.onError(new AIError(70912, "播放异常: " + n));
                }
                continue;
            }
            // Bytes become 16-bit mono frames, and progress is in ms: 8000 frames at 16000 Hz is
            // 500 ms. The queue's buffered size is converted the same way.
            written += n / 2;
            callback.onProgress((int) (written * 1000 / sampleRate),
                    (int) (queue.getBufferedSize() / 2 * 1000L / sampleRate), last);
        }
        // Only this thread releases the track, after the loop ends.
        synchronized (this) {
            track.release();
        }
    }

    /**
     * Whether the session is still current and its audio not yet played out.
     */
    private synchronized boolean draining(long session, long frames) {
        // Head position and written are both counted in frames; while paused this stays true.
        return session == sessionId.get() && (paused || track.getPlaybackHeadPosition() < frames);
    }

    private static void pauseFor(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // stop or release: the loop checks the session
        }
    }

    @Override
    public void setBlockQueue(SynthesizedBlockQueue queue) {
        this.queue = queue;
    }

    @Override
    public void setPlayerListener(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * Speaker and speed are applied by synthesis; the player has nothing to change.
     */
    @Override
    public void setSpeaker(String speaker) {
    }

    @Override
    public void setSpeed(int speed) {
    }

    @Override
    public synchronized void setVolume(float volume) {
        track.setVolume(volume);
    }

    @Override
    public long getSessionId() {
        return sessionId.get();
    }

    @Override
    public void setLastBlock(boolean last) {
        this.last = last;
    }

    @Override
    public synchronized void stop() {
        // Advancing the session makes the thread drop queued and in-flight blocks and abandon a
        // drain without completing it.
        sessionId.incrementAndGet();
        paused = false;
        queue.clear();
        notifyAll();
        track.pause();
        track.flush();
        // The interrupt cuts short a sleep or wait on the playback thread.
        thread.interrupt();
    }

    @Override
    public synchronized void pause() {
        // The thread stops before its next write; audio already written stays in the track.
        paused = true;
        track.pause();
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
        track.play();
    }

    @Override
    public void release() {
        // released is set before stop, so the woken thread sees it and leaves its loop.
        released = true;
        stop();
    }
}
