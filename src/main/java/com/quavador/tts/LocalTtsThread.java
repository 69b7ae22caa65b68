/*
 * Runs the local synthesis engine on a message loop: speak posts a cloned request as message 2,
 * run() starts the engine with it, and the engine streams chunks back through run(tag, type,
 * buffer, size) to the AecListener. Unlike the other messages, a cancel does not go through the
 * queue. cancelKernel sets a volatile flag that the engine callback checks on every chunk, and
 * each new message 2 clears that flag.
 */
package com.quavador.tts;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.QuavaDorUtil;
import com.quavador.KernelThread;
import com.quavador.aec.AecListener;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.message.Message2;

public final class LocalTtsThread extends KernelThread implements
		AIEngine.aiengine_callback {

	private AecListener callback;
	private TtsRequest request;
	private AIEngine engine;
	/**
	 * volatile because cancelKernel writes it from the caller's thread while the engine callback
	 * reads it.
	 */
	private volatile boolean cancelled = false;

	public LocalTtsThread(AecListener callback) {
		super("LocalTtsThread");
		this.callback = callback;
	}

	public final void speak(TtsRequest request) {
		Logger.debug("LocalTtsThread", "startTts");
		try {
			// 2: start transaction
			postMessage(new Message2(2, request.clone()));
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public final void cancelKernel() {
		Logger.debug("LocalTtsThread", "cancelTts");
		cancelled = true;
	}

	@Override
	public final void run() {
		boolean quit = false;
		while (!quit) {
			Message2 m = pollMessage();
			if (m == null) {
				break;
			}
			switch (m.what) {
			case 1: // init
				engine = new AIEngine();
				int ret = initEngine(config, engine);
				callback.onInit(ret);
				break;
			case 2: // start transaction
				// Cleared before starting, so a cancel aimed at the previous utterance does not
				// abort this one.
				cancelled = false;
				request = (TtsRequest) m.obj;
				startEngine(request, engine, false);
				break;
			case 7: // release
				releaseEngine(engine);
				quit = true;
				break;
			case 8: // error reported by the engine callback
				callback.onError((AIError) m.obj);
				break;
			}
		}
		if (quit) {
			onReleased();
		}
	}

	@Override
	public final int run(byte[] tag, int type, byte[] buffer, int size) {
		// After a cancel, every callback returns 1 without copying or delivering data.
		if (cancelled) {
			Logger.debug("LocalTtsThread", "detected cancel, return 1");
			return 1;
		}
		String recordId = new String(tag).trim();
		byte[] realData = new byte[size];
		Logger.debug("LocalTtsThread", "size is " + size);
		System.arraycopy(buffer, 0, realData, 0, size);
		
		// type 0: json text
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			String r = Util.newUTF8String(realData);
			if (responseUtil != null && QuavaDorUtil.isErrorResponse(r)) {
				postMessage(new Message2(8, new AIError(Util.newUTF8String(realData), recordId)));
				return 1;
			}
		}

		// type 1: audio data
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
			if(size == 0){
				cancelled = false;
			}
			// A zero-size chunk is delivered as an empty array, which EngineListener treats as the
			// last block.
			callback.onAudioData(realData);
		}
		return 0;
	}

	
}
