/*
 * Callbacks from the ASR worker: init status, errors, parsed results and each started session's
 * recordId.
 */
package com.quavador.asr;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface AsrListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onResult(AIResult result);

    public void onRecordId(String recordId);

}
