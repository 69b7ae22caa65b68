/*
 * Runs a wakeup engine on a worker thread through the same numbered message loop, and can also
 * record the audio of each session to a pcm file. When wakeupSavePath is set, the start message
 * opens a file named after the session, each fed chunk is kept in a size-capped queue, and the
 * pause message writes the queue to that file and closes it. Engine callbacks turn error JSON into
 * message 8 and any other JSON that has a result object into an AIResult. That AIResult is passed
 * straight to listener.onResult.
 */
package com.quavador.wakeup;

import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.QuavaDorUtil;
import com.quavador.KernelThread;
import com.quavador.common.AIConstant;
import com.quavador.common.FileSink;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.grammar.GrammarListener;
import com.quavador.message.Message2;
import com.quavador.params2.LocalWakeupDnnParams;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class WakeupThread extends KernelThread{
	private AIEngine engine;
	private GrammarListener listener;
	private LocalWakeupDnnParams wakeupParams;
	private volatile boolean paused = false;
	
	/**
	 * Holds the chunks fed since the last start or flush; queuedBytes is their total length.
	 */
	private Queue<byte[]> audioQueue = new LinkedList<byte[]>();
	private int queuedBytes = 0;
	/**
	 * Set in the constructor: since * binds before <<, this is 16000 << 1 = 32000 bytes times 5 =
	 * 160000, or 320000 when ECHO_ENABLE is set.
	 */
	private int maxQueueBytes = 0;
	
	private FileSink pcmWriter;
	
	public WakeupThread(GrammarListener listener) {
		super("WakeupThread");
		this.listener = listener;
		// about 5 seconds of 16 kHz 16-bit audio (two channels with echo cancellation)
		maxQueueBytes = (16000 * (QuavaDor.ECHO_ENABLE ? 2 : 1) << 1) * 5;
	}

	@Override
	public void stopKernel() {
		Logger.debug("WakeupThread", "stopWakeup");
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
		while ((msg = pollMessage()) != null) {
			switch (msg.what) {
			case 1: // load engine
				engine = new AIEngine();
				int code = initEngine(config, engine);
				listener.onInit(code);
				// The sink is created whatever code init returned, but it only opens a file on a
				// start message that has a save path.
				pcmWriter = new FileSink();
				break;

			case 2: // start
				wakeupParams = (LocalWakeupDnnParams) msg.obj;
				Logger.debug("WakeupThread", wakeupParams.toString());
				// startEngine returns the session id, which becomes the file name, for example
				// <savePath>/<session>.pcm.
				String session = startEngine(wakeupParams, engine, true);
				// With a non-empty wakeupSavePath, each session starts with an empty queue and opens a
				// pcm file named after the session id under that path.
				if(!TextUtils.isEmpty(wakeupParams.getWakeupSavePath())){
					audioQueue.clear();
					queuedBytes = 0;
					pcmWriter.open(wakeupParams.getWakeupSavePath()+"/"+session+".pcm");
				}
				paused = false;
				break;
			case 3: // pause
				stopEngine(engine);
				paused = true;
				// The null check covers a pause that arrives before any start message.
				if(wakeupParams!= null && !TextUtils.isEmpty(wakeupParams.getWakeupSavePath())){
					flushAudio();
				}
				break;
			case 9: // feed audio
				byte[] data = (byte[])msg.obj;
				if(engine!=null && !paused){
					engine.feedAudio(data);
					// wakeupParams is read here, so audio is expected only after a start message.
					if(!TextUtils.isEmpty(wakeupParams.getWakeupSavePath())){
						storeAudio(data);
					}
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
				// On release, queued audio is discarded, not written, before the file is closed.
				audioQueue.clear();
				pcmWriter.close();
				onReleased();
				break;
			}
		}
	}

	@Override
	public int run(byte[] recordId, int type, byte[] response, int size) {
		String id = new String(recordId).trim();
		byte[] dest = new byte[size];
		Logger.debug("WakeupThread", "size is " +size);
		System.arraycopy(response, 0, dest, 0, size);
		
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			Logger.debug("WakeupThread", "callback:" + new String(dest).trim());
			String result = Util.newUTF8String(dest);
			if (responseUtil != null && QuavaDorUtil.isErrorResponse(result)) {
				postMessage(new Message2(8, new AIError(Util.newUTF8String(dest), id)));
				return 1;
			}
		}

		// check queryType
		if (recordParams != null) {
			synchronized (recordParams) {
				// An id that is not in the map, or is mapped to an empty value, is dropped with 1,
				// so no result is built for it.
				if (TextUtils.isEmpty(recordParams.get(id))) {
					Logger.warn("WakeupThread", "recordid not found in recordId-queryType map, unknown type!");
					return 1;
				}
			}
		}

		// check listener
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			String json = new String(dest).trim();
			JSONObject jo = null;
			String recordIdString = "";
			try {
				jo = new JSONObject(json);
				recordIdString = jo.optString("recordId", "");
				// getJSONObject throws when "result" is absent, so such a message is logged and
				// yields no result.
				JSONObject object = jo.getJSONObject("result");
				if (object != null) {
					AIResult result = new AIResult();
					// Each wakeup result is marked last, because one JSON message is one complete
					// result.
					result.setLast(true);
					result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
					result.setResultObject(json);
					result.setTimestamp(System.currentTimeMillis());
					result.setRecordId(recordIdString);
					if (listener != null) {
						listener.onResult(result);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Trims before adding. With the 160000 cap and 3200-byte chunks, 50 chunks reach exactly
	 * 160000, which is not over the cap, so a 51st chunk is added. From then on, each add drops
	 * one chunk first, so the queue stays at 163200 bytes.
	 */
	private void storeAudio(byte[] data){
		if(pcmWriter!=null){
			if(queuedBytes > maxQueueBytes){
				byte[] dropped = audioQueue.remove();
				queuedBytes -= dropped.length;
			}
			audioQueue.offer(data);
			queuedBytes += data.length;
		}
	}
	
	/**
	 * Writes the chunks oldest first, then closes the file and empties the queue, so the next
	 * start begins a new file.
	 */
	private void flushAudio(){
		if(pcmWriter!=null){
	        Iterator<byte[]> iter = audioQueue.iterator();  
	        while(iter.hasNext()){    
	        	byte[] elem = iter.next();   
	        	pcmWriter.write(elem);
	        } 
			pcmWriter.close();
			audioQueue.clear();
			queuedBytes = 0;
		}
	}

}
