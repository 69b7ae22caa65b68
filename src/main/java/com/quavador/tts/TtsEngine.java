/*
 * Player contract used by LocalTtsProcessor: the player is given the shared block queue and a
 * listener, initialised once, and then controlled per utterance; completions are matched against
 * getSessionId.
 */
package com.quavador.tts;

import android.content.Context;

import com.quavador.player.PlayerCallback;

public interface TtsEngine {

	void initialize(Context context, int speed, int sampleRate);

	void setBlockQueue(SynthesizedBlockQueue queue);

	void setPlayerListener(PlayerCallback callback);

	void setSpeaker(String speaker);

	void setSpeed(int speed);

	void setStreamType(int streamType);

	void setVolume(float volume);

	long getSessionId();

	/**
	 * The processor passes true after queuing the empty final block, and false with each audio
	 * chunk.
	 */
	void setLastBlock(boolean last);

	void stop();

	void pause();

	void resume();

	void release();

}
