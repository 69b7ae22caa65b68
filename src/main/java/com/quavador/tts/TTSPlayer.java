/*
 * Speaks long text by cutting it into short chunks at punctuation and synthesizing them one at a
 * time through AIResEngine. The engine's results go to internalListener, which gathers partial
 * results in buffer. When a chunk's last result arrives, the listener hands the chunk to
 * TTSAudioOutput, adds it to an optional save file and calls speakNext for the next chunk.
 * startTTS, pauseTTS, continueTTS, stopTTS and releaseTTS move mState between IDLE, PAUSE and
 * STOPED. They also set the waiting, synthesizing and startPending flags that speakNext and the
 * listener check. When no text remains, finishOutput sets last and, for native audio, rewrites the
 * size fields in the saved WAV header.
 */
package com.quavador.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.client.AIResEngine;
import com.quavador.common.Log;
import com.quavador.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * TTSPlayer tts联系播放器<br>
 *
 */
public class TTSPlayer {

    private String tag = TTSPlayer.class.getName();

    /**
     * 等待播放队列
     */
    private StringBuilder textBuffer = new StringBuilder();

    /**
     * 正在播放队列
     */
    private StringBuilder sentenceBuffer = new StringBuilder();

    private AIResEngine engine;

    private TTSParams params;

    /**
     * Public and writable from outside; it starts as STOPED, and onResults drops every result
     * while it is STOPED.
     */
    public PlayerState mState;

    /**
     * 当前core 类型，native 本地 cloud 云端
     */
    private String type = "native";

    public static final PlayerState IDLE = PlayerState.IDLE;

    public static final PlayerState PAUSE = PlayerState.PAUSE;

    public static final PlayerState STOPED = PlayerState.STOPED;

    /**
     * A regex character class of punctuation and spaces. A chunk that is empty once all of these
     * characters are removed is skipped by nextSentence.
     */
    private String ignoredChars = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& ;*（）——+|{}【】‘；：”“’。，、？]";

    /**
     * A chunk ends at any of ，。；？！?;! or at a period or comma followed by whitespace.
     */
    private Pattern splitPattern = Pattern.compile("[，。；？！?;!]|(\\.\\s)|(\\,\\s)");

    /**
     * Length cap for a chunk when no break comes early enough; startTTS sets it to 40 for native
     * and 50 for cloud.
     */
    private int maxChunkLength = 40;

    /**
     * Set by every speakNext call to the opposite of its argument. While it is true, a chunk's
     * last result does not request the next chunk.
     */
    private boolean waiting = false;

    /**
     * True from a chunk's start until its last result; a speakNext(true) meanwhile only clears
     * waiting, and that last result requests the next chunk.
     */
    private boolean synthesizing = false;

    /**
     * Set by startTTS. The first partial result of the session clears it, keeps that result's
     * header and starts the audio output.
     */
    private boolean startPending = false;

    /**
     * Set by finishOutput once the text runs out, reset by startTTS and read through isLast.
     */
    private boolean last = false;

    private TTSAudioOutput audioOutput;

    private TTSPlayerListener listener;

    private Handler handler;

    private HandlerThread handlerThread;

    /**
     * Holds the current chunk's audio from its partial results until the last result. It is reset
     * after each chunk and on stop.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private FileOutputStream saveStream;

    private String savePath;

    /**
     * Same as the three-argument constructor with playback enabled.
     */
    public TTSPlayer(Context context, AIEngineConfig config) {
        this(context, config, true);
    }

    /**
     * @param context        上下文
     * @param config         {@link AIEngineConfig}
     * @param withAudioTrack 是否带播放 如果是true 可使用播放控制接口 如果是false 不可以使用播放控制接口
     */
    public TTSPlayer(Context context, AIEngineConfig config,
                     boolean withAudioTrack) {

        mState = STOPED;

        // engine is always null at this point, so a new engine is created. internalListener is
        // already assigned, because field initializers run before the constructor body.
        if (engine == null) {
            engine = new AIResEngine(internalListener, config);
        }

        // Under unit tests a dedicated HandlerThread supplies the looper. Otherwise the main
        // looper of AIEngineConfig's global context is used, so that context must be set before
        // construction.
        boolean unitTesting = Util.isUnitTesting();
        if (unitTesting) {
            handlerThread = new HandlerThread("handlerThread-SpeechEngine");
            handlerThread.start();
        }

        handler = new Handler(unitTesting ? handlerThread.getLooper()
                : AIEngineConfig.getContext().getMainLooper());

        // Without an audio track, audioOutput stays null and every playback call below is skipped;
        // synthesis and saving still run.
        if (withAudioTrack) {
            audioOutput = new TTSAudioOutput(context, this, handler);
        }
    }

    public void setTTSPlayerListener(TTSPlayerListener listener) {
        this.listener = listener;
        if (audioOutput != null) {
            audioOutput.setListener(listener);
        }
    }

    private TTSListener internalListener = new TTSListener() {

        @Override
        public final void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public final void onResults(AIResult result) {

            // Results that arrive after stopTTS or releaseTTS are dropped, so stale audio from a
            // cancelled chunk is never played.
            if (mState == STOPED || textBuffer == null) {
                return;
            }

            Log.i(tag, "TTSPlayer data length = " + ((byte[]) result.getResultObject()).length);

            if (result.isLast()) {
                if (audioOutput != null) {
                    byte[] buf = buffer.toByteArray();
                    // A buffer of more than 44 bytes that starts with "RIFF" loses its first 44
                    // bytes before playback: 1044 bytes play as 1000. A buffer of 1 to 44 bytes
                    // plays unchanged, and an empty one plays nothing.
                    if (buf.length > 44) {
                        if (buf[0] == 'R' && buf[1] == 'I' && buf[2] == 'F'
                                && buf[3] == 'F') {
                            byte[] bufNoHeader = new byte[buf.length - 44];
                            System.arraycopy(buf, 44, bufNoHeader, 0,
                                    bufNoHeader.length);
                            audioOutput.write(bufNoHeader);
                        } else {
                            audioOutput.write(buf);
                        }
                    } else if (buf.length > 0 && buf.length <= 44) {
                        audioOutput.write(buf);
                    }
                }
                // The save file is created anew by a session's first chunk, kept open across chunks
                // and closed in finishOutput, stopTTS or releaseTTS. For native, only the first
                // chunk still carries its 44-byte header, so the file starts with a single header.
                if (savePath != null) {
                    if (savePath != null && saveStream == null) {
                        File file = new File(savePath);
                        try {
                            // If the file cannot be opened, saveStream stays null, this chunk is
                            // not saved, and the next chunk tries to open the file again.
                            saveStream = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    if (saveStream != null) {
                        try {
                            // Writes the whole buffer, with any header, unlike the copy sent for
                            // playback.
                            saveStream.write(buffer.toByteArray());
                            saveStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // Empties the buffer so the next chunk starts with no leftover bytes.
                    buffer.reset();
                    buffer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // synthesizing must be cleared first, because speakNext starts nothing while it is
                // true. When the player is paused, waiting is true, so speakNext(false) leaves the
                // next chunk for continueTTS.
                synthesizing = false;
                speakNext(!waiting);

            } else {

                // Only the session's very first native partial result keeps a leading RIFF header.
                // Later native partials that start with "RIFF" and exceed 44 bytes lose 44 bytes,
                // so the buffer and the save file hold a single header. Cloud partials are
                // appended as they are.
                if ("native".equals(type)) {
                    if (startPending) {
                        byte[] buf = (byte[]) result.getResultObject();
                        if (buf.length > 0) {
                            appendAudio(buf);
                        }
                    } else {
                        byte[] buf = (byte[]) result.getResultObject();
                        if (buf.length > 44) {
                            if (buf[0] == 'R' && buf[1] == 'I' && buf[2] == 'F'
                                    && buf[3] == 'F') {
                                byte[] bufNoHeader = new byte[buf.length - 44];
                                System.arraycopy(buf, 44, bufNoHeader, 0,
                                        bufNoHeader.length);
                                appendAudio(bufNoHeader);
                            } else {
                                appendAudio(buf);
                            }
                        } else if (buf.length > 0) {
                            appendAudio(buf);
                        }
                    }
                } else if ("cloud".equals(type)) {
                    byte[] buf = (byte[]) result.getResultObject();
                    if (buf.length > 0) {
                        appendAudio(buf);
                    }
                }

                // Playback starts only once per session, on its first partial result.
                if (startPending) {
                    startPending = false;
                    if (audioOutput != null) {
                        audioOutput.start();
                    }
                }
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    };

    /**
     * Moves the next chunk from textBuffer into sentenceBuffer. With a cap of 40, the text
     * "你好，世界。" matches "，" at index 2; since 2 ≤ 40, the chunk is "你好，" (index + 1 = 3 characters)
     * and "世界。" remains. If the first break lies past the cap, exactly the cap's number of
     * characters is taken. With no break at all, the rest of the text up to the cap is taken. For
     * a two-character break such as ". ", only the period goes into the chunk.
     */
    private StringBuilder nextSentence() {
        sentenceBuffer.delete(0, sentenceBuffer.length());
        if (textBuffer.length() > 0) {
            Matcher matcher = splitPattern.matcher(textBuffer);
            if (matcher.find()) {
                int index = textBuffer.indexOf(matcher.group());
                Log.d(tag, "match.group = " + matcher.group() + " index = " + index);
                String sentence = "";
                if (index <= maxChunkLength) {
                    sentence = textBuffer.substring(0, index + 1);
                } else {
                    sentence = textBuffer.substring(0, maxChunkLength);
                }
                sentenceBuffer.append(sentence);
                textBuffer.delete(0, sentence.length());
            } else {
                String sentence = "";
                if (textBuffer.length() < maxChunkLength) {
                    sentence = textBuffer.toString();
                } else {
                    sentence = textBuffer.substring(0, maxChunkLength);
                }

                textBuffer.delete(0, sentence.length());
                sentenceBuffer.append(sentence);
            }
        }

        // A chunk made only of ignored characters is thrown away and the method recurses to take
        // the next one; when textBuffer is empty the result is empty.
        if (sentenceBuffer.length() > 0
                && TextUtils.isEmpty(sentenceBuffer.toString().replaceAll(
                ignoredChars, ""))) {
            sentenceBuffer = nextSentence();
        }

        return sentenceBuffer;
    }

    /**
     * 获取TTSPlay状态
     *
     * @return 状态机
     */
    public PlayerState getState() {
        return mState;
    }

    /**
     * Starts the next chunk only when asked to play and no chunk is in progress; an empty chunk or
     * a null engine ends output through finishOutput.
     */
    private void speakNext(boolean isPlay) {
        if (isPlay && !synthesizing) {
            StringBuilder sentence = nextSentence();
            String params = sentence.toString();

            if (TextUtils.isEmpty(params)) {
                finishOutput();
            } else {
                if (engine == null) {
                    finishOutput();
                    return;
                } else {
                    // Overwrites the caller's TTSParams reference text with the current chunk, so
                    // after startTTS those params no longer hold the full text.
                    this.params.setRefText(params);
                    engine.start(this.params);
                    synthesizing = true;
                    Log.i(tag, params);
                }
            }
        }
        waiting = !isPlay;
    }

    public void startTTS(TTSParams params) {
        this.params = params;
        this.type = params.getType();
        // params.getRefText() must be non-null, because replaceAll is called on it directly;
        // carriage returns are removed before chunking.
        textBuffer = new StringBuilder(params.getRefText().replaceAll("\r", ""));
        if (audioOutput != null) {
            audioOutput.setType(type);
        }
        // For any type other than native or cloud, the cap keeps its previous value.
        if ("native".equals(type)) {
            maxChunkLength = 40;
        } else if ("cloud".equals(type)) {
            maxChunkLength = 50;
        }
        synthesizing = false;
        speakNext(true);
        startPending = true;
        last = false;
        mState = IDLE;
    }

    /**
     * Has an effect only when the player is paused; it clears waiting through speakNext(true) and
     * starts the next chunk if none is in progress.
     */
    public void continueTTS() {
        if (mState != PAUSE) {
            return;
        }
        mState = IDLE;
        if (audioOutput != null) {
            if ("native".equals(type)) {
                // For native audio, when the output's play state is 1, neither the next chunk nor
                // the audio output is resumed, although the state is already IDLE.
                if (audioOutput.getPlayState() != 1) {
                    speakNext(true);
                    audioOutput.resume();
                }
            } else if ("cloud".equals(type)) {
                speakNext(true);
                audioOutput.resume();
            }
        } else {
            speakNext(true);
        }
    }

    /**
     * 暂停播放
     */
    public void pauseTTS() {
        // Has an effect only in IDLE. speakNext(false) sets waiting, so a chunk already being
        // synthesized still fills the buffer, but no further chunk is requested.
        if (mState != IDLE) {
            return;
        }
        speakNext(false);
        mState = PAUSE;
        if (audioOutput != null) {
            audioOutput.pause();
        }
    }

    /**
     * 停止整个播放 后面数据全部释放
     */
    public void stopTTS() {
        // Cancels the engine, drops the current chunk's partial audio, closes any save file, sets
        // waiting and stops playback.
        if (mState == STOPED) {
            return;
        }
        mState = STOPED;
        if (engine != null) {
            engine.cancel();
        }
        // The cancelled chunk's partial audio is dropped.
        buffer.reset();
        closeSaveStream();
        speakNext(false);
        if (audioOutput != null) {
            audioOutput.stop();
        }
    }

    /**
     * Called when no chunk is left or no engine exists. It clears the remaining text, marks the
     * output as last and, for native audio, rewrites the saved file's header sizes before closing
     * the file.
     */
    private void finishOutput() {
        if (textBuffer != null)
            textBuffer.delete(0, textBuffer.length());
        speakNext(false);
        last = true;
        if (savePath != null) {
            try {
                if ("native".equals(type)) {
                    writeWavHeader();// 写wav文件的头
                } else if ("cloud".equals(type)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeSaveStream();
            }
        }
    }

    private void closeSaveStream() {
        try {
            if (saveStream != null) {
                saveStream.close();
                saveStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Works from any state. Afterwards engine and audioOutput are null, so a later startTTS goes
     * straight to finishOutput.
     */
    public void releaseTTS() {
        mState = STOPED;

        if (textBuffer != null) {
            textBuffer.delete(0, textBuffer.length());
        }
        speakNext(false);
        this.waiting = false;
        closeSaveStream();
        if (audioOutput != null) {
            audioOutput.release();
            audioOutput = null;
        }
        if (engine != null) {
            Log.i(tag, "engine release in TTSPlayer");
            engine.release();
            engine = null;
        }
    }

    /**
     * 设置保存文件路径， 不设置默认不保存<br>
     *
     * @param path
     */
    public void setSavePath(String path) {
        // null, the default, turns saving off; the path is used when a chunk completes and when
        // output finishes.
        savePath = path;
    }


    enum PlayerState {
        IDLE, PAUSE, STOPED;
    }

    /**
     * Writes little-endian sizes into the 44-byte header: file length − 8 at offset 4 and file
     * length − 44 at offset 40. For a 16044-byte file these are 16036 and 16000. Errors are
     * ignored.
     */
    private synchronized void writeWavHeader() {
        if (savePath == null) {
            return;
        }
        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(savePath, "rw");
            try {
                int totalDataLen = (int) rf.length();
                int totalAudioLen = totalDataLen - 44;
                rf.seek(4);
                rf.writeInt(Integer.reverseBytes(totalDataLen - 8));
                rf.seek(40);
                rf.writeInt(Integer.reverseBytes(totalAudioLen));
            } catch (Exception e) {
            } finally {
                try {
                    if (rf != null) {
                        rf.close();
                        rf = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the audio to the current chunk's buffer; the caller passes only non-empty arrays.
     */
    private void appendAudio(byte[] audioData) {
        if (buffer != null) {
            buffer.write(audioData, 0, audioData.length);
        }
    }

}
