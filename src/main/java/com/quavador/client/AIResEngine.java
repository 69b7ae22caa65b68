/*
 * Forwards every AIEngine2 call to one inner resource engine chosen once in the constructor:
 * ServiceResEngine when the config asks for a service, otherwise the in-process ResEngine.
 */
package com.quavador.client;

import com.quavador.AIEngine2;
import com.quavador.AIEngineConfig;
import com.quavador.AIListener;
import com.quavador.param.BaseRequestParams;
import com.quavador.res.ResEngine;
import com.quavador.res.ResListener;

public class AIResEngine implements AIEngine2{

	public static final String TAG = AIResEngine.class.getCanonicalName();

	
	private AIEngine2 engine;
	
	public AIResEngine(ResListener mListener, AIEngineConfig config){
		if(config.getUseService()){
			this.engine = new ServiceResEngine(mListener, config);
		}else{
			this.engine = new ResEngine(mListener, config);
		}
	}


	/**
	 * Does nothing; the inner engine is already built in the constructor.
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
