/*
 * Delivers ResEngine's messages on the looper it was built with: code 1 passes the AIError to
 * onError, code 2 passes the AIResult to onResults, and other codes are ignored.
 */
package com.quavador.res;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.AIResult;

// 1: 错误回调 2: 结果回调
final class ResEngineHandler extends Handler {
    private ResEngine engine;

    ResEngineHandler(ResEngine engine, Looper looper) {
        super(looper);
        this.engine = engine;
    }

    @Override
    public final void handleMessage(Message msg) {
        // The listener is read when the message is delivered, so a message that arrives while no
        // listener is set is dropped.
        if (engine.listener == null) {
            return;
        }
        switch (msg.what) {
            case 1:
                engine.listener.onError((AIError) msg.obj);
                break;
            case 2:
                engine.listener.onResults((AIResult) msg.obj);
                break;
            default:
                break;
        }
    }
}
