/*
 * Runs a voice-activity engine on its own worker thread, driven by numbered messages that
 * pollMessage hands to run(): load, start, pause, feed audio, error and release. Engine callbacks
 * come back through run(byte[], int, byte[], int), which turns JSON status values into onVadStart
 * and onVadEnd and passes binary audio on with its volume. Errors found in a callback are posted
 * back to the queue as message 8, so onError is called from the worker loop. The recordParams map
 * is shared between stopKernel, the error case and the callback, and it is locked where it is read
 * or cleared.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.QuavaDorUtil;
import com.quavador.KernelThread;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.message.Message2;
import com.quavador.params2.BaseParams2;

import org.json.JSONObject;

/**
 * VADThread 线程类继承KernelThread， 处理业务逻辑。
 *
 */
public final class VadThread extends KernelThread{
	private AIEngine engine;
	private VadListener listener;
	private BaseParams2 params;
	/**
	 * Set by the start and pause messages; while it is true, fed audio is dropped rather than
	 * buffered.
	 */
	private volatile boolean paused = false;
	
	public VadThread(VadListener listener) {
		super("VadThread");
		this.listener = listener;
	}

	@Override
	public void stopKernel() {
		// The map is cleared before the stop is queued, so callbacks for records still in flight
		// fail the id lookup below and return 1.
		Logger.debug("VadThread", "stopKernel");
		if (recordParams != null) {
			synchronized (recordParams) {
				recordParams.clear();
			}
		}
		// 3: stop the engine
		postMessage(new Message2(3));
	}

	@Override
	public void run() {
		boolean release = false;
		Message2 msg;
		// The loop ends when pollMessage returns null, or right after a release message has run
		// onReleased.
		while ((msg = pollMessage()) != null) {
			switch (msg.what) {
			case 1: // load engine
				engine = new AIEngine();
				int code = initEngine(config, engine);
				listener.onInit(code);
				break;

			case 2: // start
				params = (BaseParams2) msg.obj;
				Logger.debug("VadThread", params.toString());
				startEngine(params, engine, true);
				paused = false;
				break;

			case 3: // pause
				stopEngine(engine);
				paused = true;
				break;
				
			case 9: // feed audio
				byte[] data = (byte[])msg.obj;
				// Audio that arrives before message 1 has created the engine, or while paused, is
				// discarded.
				if(engine!=null && !paused){
					engine.feedAudio(data);
				}
				break;
				
			case 8: // error
				if (recordParams != null) {
					recordParams.clear();
				}
				listener.onError((AIError) msg.obj);
				break;
				
			case 7: // release
				releaseEngine(engine);
				release = true;
				break;

			default:
				break;
			}

			if (release) {
				onReleased();
				break;
			}
		}
	}

	@Override
	public int run(byte[] recordId, int type, byte[] response, int size) {
		String id = new String(recordId).trim();
		// Only the first size bytes of response are copied and used.
		byte[] dest = new byte[size];
		System.arraycopy(response, 0, dest, 0, size);
		
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			Logger.debug("VadThread", "callback:" + new String(dest).trim());
			String result = Util.newUTF8String(dest);
			// An error is reported only when responseUtil is set, and it goes through the queue,
			// so the callback returns 1 at once.
			if (responseUtil!=null && QuavaDorUtil.isErrorResponse(result)) {
				postMessage(new Message2(8, new AIError(Util.newUTF8String(dest), id)));
				return 1;
			}
			
			// VAD events are sent before the record-id check below, so they still fire for an id
			// that is missing from the map.
			int status = parseStatus(result);
			if (status == 1 && listener != null) {
				listener.onVadStart();
			} else if (status == 2 && listener != null) {
				listener.onVadEnd();
			}
		}

		// check queryType
		if (recordParams != null) {
			synchronized (recordParams) {
				if (TextUtils.isEmpty(recordParams.get(id))) {
					Logger.debug("VadThread", "recordid not found in recordId-queryType map, unknown type!");
					return 1;
				}
			}
		}

		// check listener
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
			short[] data = Util.toShortArray(dest);
			double volume = Util.calcVolume(data);
			if (listener != null) {
				listener.onRmsChanged((float) volume);
				listener.onAudioData(dest);
			}
		}
		
		return 0;
	}

	/**
	 * Returns result.status, or 0 when the input is empty, a key is missing or parsing throws; for
	 * example, {"result":{"status":2}} gives 2.
	 */
	private static int parseStatus(String json) {
		int status = 0;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jo = new JSONObject(json);
				if (jo.has("result")) {
					JSONObject object = jo.getJSONObject("result");
					if (object != null && object.has("status")) {
						status = object.getInt("status");
					}
				}
			}
		} catch (Exception e) {
			Logger.error("VadThread", e.getMessage());
			e.printStackTrace();
		}
		return status;
	}

}
