/*
 * Gives empty bodies for every callback of SpeechListener and the AIListener callbacks onError,
 * onResults and onInit, so a subclass overrides only the events it needs; each method ignores its
 * arguments and returns nothing.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

import java.util.Map;

public class BaseSpeechListener implements SpeechListener {
	@Override
	public void onReadyForSpeech(SpeechReadyInfo info) {
		// 开始录音
	}

	@Override
	public void onBeginningOfSpeech() {
		// 引擎检测到有语音活跃度
		
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// 对语音音量的检测
	}

	@Override
	public void onBufferReceived(byte[] buffer, long size) {
		// 将录音得到byte buffer返回给调用者
	}

	@Override
	public void onEndOfSpeech() {
		// 停止录音，引擎认为人声音结束
	}

	@Override
	public void onError(AIError error) {
		// 出错回调
	}

	@Override
	public void onResults(AIResult results) {
		// 识别结果反馈
	}

	@Override
	public void onEvent(int type, Map result) {
	}

	@Override
	public void onInit(int status) {
	}
}
