/*
 * Adds onReady and onCompletion to TTSListener; TTSPlayer forwards engine init and error callbacks
 * to it.
 */
package com.quavador.tts;

import com.quavador.AIError;

public interface TTSPlayerListener extends TTSListener {

	@Override
	public void onInit(int status);

	@Override
	public void onError(AIError aiError);

	/**
	 * 
	 * 通知外界，已经准备好，可以播放，app可以根据此回调显示ui <br>
	 * 
	 */
	public void onReady();

	/**
	 * 播放完成回调<br>
	 */
	public void onCompletion() ;

}
