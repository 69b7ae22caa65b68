/*
 * Routes text-to-speech events from worker threads to a TtsListener on the main thread, and holds
 * the playback state that subclasses share. initialize must run first: it stores the listener and
 * context and builds a Handler on the main looper. Subclasses then call sendMessage, which packs a
 * MessageType code and a payload into a Message. The handler maps the code back with fromCode and
 * calls the matching listener method, while changeState and reportInvalidState log under the tag
 * given to initialize.
 */
package com.quavador.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.common.Logger;

public class BaseTtsProcessor {

    /**
     * Static, so the name from the latest initialize call is the log tag for every instance.
     */
    private static String tag;
    protected Context context;
    TtsListener listener;
    /**
     * Volatile so a state written on one thread is seen by reads on other threads; it starts at
     * IDLE.
     */
    protected volatile PlaybackState state = PlaybackState.STATE_IDLE;

    public enum PlaybackState {
        STATE_IDLE,
        STATE_INITIALIZED,
        STATE_STARTED,
        STATE_STOPPED,
        STATE_PAUSED;
    }


    private Handler handler;

    /**
     * The code is what travels in Message.what, and fromCode turns it back into the constant on
     * the main thread.
     */
    public enum MessageType {
        MSG_INIT(0),
        MSG_SPEAK_READY(1),
        MSG_COMPLETED(2),
        MSG_ERROR(3),
        MSG_BUFFER_PROGRESS(4),
        MSG_SPEAK_PROGRESS(5),
        MSG_STOPPED(6);

        private int code;

        MessageType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * Scans all constants in order; a code that matches none gives null.
         */
        public static MessageType fromCode(int code) {
            for (MessageType type : MessageType.values()) {
                if (code == type.code) {
                    return type;
                }
            }
            return null;
        }
    }


    public final void initialize(TtsListener listener, Context context, String name) {
        tag = name;
        this.listener = listener;
        this.context = context;

        Looper mainLooper = this.context.getMainLooper();
        // Bound to the main looper, so every listener callback runs on the main thread whatever
        // thread sent the message.
        handler = new Handler(mainLooper) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                MessageType type = MessageType.fromCode(msg.what);
                switch (type) {
                    case MSG_INIT:
                        // Each case skips the callback when no listener was given; MSG_INIT
                        // carries the Integer status passed to sendMessage.
                        if (BaseTtsProcessor.this.listener != null) {
                            BaseTtsProcessor.this.listener.onInit((Integer) msg.obj);
                        }
                        break;
                    case MSG_SPEAK_READY:
                        if (BaseTtsProcessor.this.listener != null) {
                            BaseTtsProcessor.this.listener.onSpeakReady();
                        }
                        break;
                    case MSG_COMPLETED:
                        if (BaseTtsProcessor.this.listener != null) {
                            BaseTtsProcessor.this.listener.onCompleted();
                        }
                        break;
                    case MSG_ERROR:
                        if (BaseTtsProcessor.this.listener != null) {
                            BaseTtsProcessor.this.listener.onError((AIError) msg.obj);
                        }
                        break;
                    case MSG_BUFFER_PROGRESS:
                        Object[] objs = (Object[]) msg.obj;
                        int currentBytes = (Integer) objs[0];
                        int totalBytes = (Integer) objs[1];
                        int percent = (Integer) objs[2];
                        break;
                    case MSG_SPEAK_PROGRESS:
                        Object[] progress = (Object[]) msg.obj;
                        // The payload order is {Integer position, Integer duration, Boolean
                        // finished}, as packed by PlayerListener.onProgress.
                        int currentPos = (Integer) progress[0];
                        int totalDur = (Integer) progress[1];
                        boolean finished = (Boolean) progress[2];
                        if (BaseTtsProcessor.this.listener != null) {
                            BaseTtsProcessor.this.listener.onProgress(currentPos, totalDur, finished);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Sets the state without checking the transition; callers check the current state first.
     */
    protected final void changeState(PlaybackState newState) {
        Logger.debug(tag, "transfer:" + state + " to:" + newState);
        this.state = newState;
    }

    protected final void reportInvalidState(String msg) {
        Logger.warn(tag, "Invalid State：" + this.state.name() + " when MSG: " + msg);
    }

    /**
     * Needs the handler built by initialize; messages sent from one thread reach the listener in
     * the order they were sent.
     */
    protected final void sendMessage(MessageType type, Object obj) {
        Message.obtain(handler, type.getCode(), obj).sendToTarget();
    }
}
