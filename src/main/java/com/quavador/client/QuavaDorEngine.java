/*
 * Forwards every AIEngine2 call to one inner speech engine picked in the constructor:
 * ServiceSpeechEngine when the config's getUseService is true, otherwise the in-process
 * SpeechEngine.
 */
package com.quavador.client;

import com.quavador.AIEngine2;
import com.quavador.AIEngineConfig;
import com.quavador.AIListener;
import com.quavador.param.BaseRequestParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

public class QuavaDorEngine implements AIEngine2{
	
	public static final String TAG = QuavaDorEngine.class.getCanonicalName();
	
	private AIEngine2 engine;
	
	public QuavaDorEngine(SpeechListener mListener, AIEngineConfig config){

			if(config.getUseService()){
				this.engine = new ServiceSpeechEngine(mListener, config);
			}else {
				this.engine = new SpeechEngine(mListener, config);
			}
	}

	/**
	 * Empty; all engine setup happens in the constructor.
	 */
	public void createEngine(AIListener mListener, AIEngineConfig config) {
		
	}

	@Override
	public void start(BaseRequestParams params) {
		engine.start(params);
		
	}
	
	@Override
	public void stop() {
		engine.stop();
		
	}
	

	@Override
	public void cancel() {
		engine.cancel();
		
	}
	

	@Override
	public void release() {
		engine.release();
		
	}
	
	@Override
	public String getInfo(int infoType) {
		return engine.getInfo(infoType);
	}

	
}
