/*
 * Callbacks from the AEC worker: init status, errors and processed audio.
 */
package com.quavador.aec;

import com.quavador.AIError;

/**
 * 消回声模块的回调接口
 */

public interface AecListener {
    void onInit(int status);

    void onError(AIError error);

    void onAudioData(byte[] data);
}
