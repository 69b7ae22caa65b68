/*
 * Holds an integer message code and an optional payload object for MessageQueue.
 */
package com.quavador.message;

public final class Message2 {
    public int what;
    public Object obj;

    public Message2(int what) {
        this.what = what;
    }

    public Message2(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
