/*
 * Drives an AIEngine for cloud synthesis on its own message loop: callers post numbered messages
 * (speak posts 2), and run() handles them one at a time to initialise, start, cancel or release
 * the engine. The engine calls back into run(tag, type, buffer, size) with JSON or binary chunks.
 * JSON error responses are reposted as message 8, so the AecListener hears about them from the
 * loop, and audio chunks go to onAudioData. The loop ends after a release message, which also
 * triggers onReleased, or when pollMessage returns null.
 */
package com.quavador.tts;

import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDorUtil;
import com.quavador.KernelThread;
import com.quavador.aec.AecListener;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.message.Message2;

public final class CloudTtsThread extends KernelThread implements
		AIEngine.aiengine_callback {

	private TtsRequest request;
	private AecListener callback;
	private AIEngine engine;

	public CloudTtsThread(AecListener callback) {
		super("CloudTtsThread");
		this.callback = callback;
	}

	public final void speak(TtsRequest request) {
		Logger.debug("CloudTtsThread", "startTts");
		try {
			// The clone goes into the queue, so later changes to the caller's request do not reach
			// the transaction.
			// 2: start transaction
			postMessage(new Message2(2, request.clone()));
		} catch (CloneNotSupportedException e) {
			// If cloning fails, nothing is posted and only the stack trace is printed.
			e.printStackTrace();
		}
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
				request = (TtsRequest) m.obj;
				// Start and stop are issued back to back while handling a single message 2, rather
				// than stop waiting for a later message.
				startEngine(request, engine, true);
				stopEngine(engine);
				break;
			case 4: // cancel transaction
				cancelEngine(engine);
				break;
			case 8: // error reported by the engine callback
				// Clearing the record map here means later chunks for any record fail the lookup
				// below and are rejected with 1.
				if (recordParams != null) {
					recordParams.clear();
				}
				callback.onError((AIError) m.obj);
				break;
			case 7: // release
				releaseEngine(engine);
				quit = true;
				break;
			}
		}
		// onReleased runs only after message 7, not when the loop exits because pollMessage
		// returned null.
		if (quit) {
			onReleased();
		}
	}

	@Override
	public final int run(byte[] tag, int type, byte[] buffer, int size) {
		// Only the first size bytes of buffer are copied into realData.
		String recordId = new String(tag).trim();
		byte[] realData = new byte[size];
		Logger.debug("CloudTtsThread", "size is " + size);
		System.arraycopy(buffer, 0, realData, 0, size);

		// type 0: json text
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			Logger.debug("CloudTtsThread", "callback:"
					+ new String(realData).trim());
			String r = Util.newUTF8String(realData);
			// The error is posted as message 8 so that onError is called from the loop, and the
			// callback returns 1 instead of 0.
			if (responseUtil != null && QuavaDorUtil.isErrorResponse(r)) {
				postMessage(new Message2(8, new AIError(
						Util.newUTF8String(realData), recordId)));
				return 1;
			}
		}

		// A chunk whose record id has no non-empty entry in the map is rejected before any audio
		// is delivered.
		if (recordParams != null) {
			synchronized (recordParams) {
				if (TextUtils.isEmpty(recordParams.get(recordId))) {
					Logger.warn("CloudTtsThread",
							"recordid not found in recordId-queryType map, unknown type!");
					return 1;
				}
			}
		}

		// type 1: audio data
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
			AIResult result = AIResult.bundleResults(type, recordId, realData);
			// A zero-size chunk is flagged as the last result.
			result.setLast(size == 0);
			callback.onAudioData((byte[]) result.getResultObject());
		}
		return 0;
	}
}
