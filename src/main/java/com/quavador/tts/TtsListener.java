/*
 * Callbacks a TTS client receives for init, readiness, completion, errors and playback progress.
 */
package com.quavador.tts;

import com.quavador.AIError;

public interface TtsListener {

	void onInit(int status);

	void onSpeakReady();

	void onCompleted();

	void onError(AIError error);

	void onProgress(int curPlayprogress, int totalProgress, boolean finished);
}
