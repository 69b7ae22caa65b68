/*
 * Shows a dialog around a speech recognition engine. show(params) stores the parameters, opens the
 * dialog and starts the engine. The inner listener turns engine callbacks into view states and
 * passes them on to the optional AIRecognizerListener. Cancel and back cancel the engine, end
 * stops it, and again restarts it with the stored parameters. release() drops the engine, so the
 * next show builds a new one and displays the initializing view first.
 */
package com.quavador.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.client.QuavaDorEngine;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Log;
import com.quavador.speech.BaseSpeechListener;
import com.quavador.speech.SpeechParams;
import com.quavador.speech.SpeechReadyInfo;

/**
 * 语音识别交互对话，用于显示交互界面。
 *
 */
public class AIRecognizerDialog extends SpeechDialog 
							   implements SpeechDialog.ButtonListener {

	private static final String TAG = AIRecognizerDialog.class.getName();
	private QuavaDorEngine engine;
	private SpeechParams params;
	private AIEngineConfig config;
	private AIRecognizerListener listener;
	/**
	 * This is created during field initialization, before the constructor body runs, so it already
	 * exists when the constructor hands it to the engine.
	 */
	private SpeechEventListener speechListener = new SpeechEventListener();
	private volatile AIError error = null;
	private byte[] lock = new byte[1];

	/**
	 * 设置对话框风格
	 * 
	 * @param style
	 */
	@Override
	public void setStyle(int style) {
		super.setStyle(style);
	}

	/**
	 * 设置回调函数
	 * 
	 * @param listener
	 */
	public void setListener(AIRecognizerListener listener) {
		this.listener = listener;
	}



	/**
	 * 构造函数
	 *
	 */
	public AIRecognizerDialog(Context context, AIEngineConfig engineCfg) {
		super(context);
		this.config = engineCfg;
		setButtonListener(this);
		if (null == engine) {
			engine = new QuavaDorEngine(speechListener, engineCfg);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.onDismiss();
		}
		resetView();
	}

	
	@Override
	public void onCancelButtonClicked() {
		// The engine is cancelled before the listener hears onCancel, and only then is the dialog
		// dismissed, which in turn fires onDismiss.
		if (null != engine)
			engine.cancel();
		if (null != listener)
			listener.onCancel();
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		if (null != engine)
			engine.cancel();
		if (null != listener)
			listener.onCancel();
		super.onBackPressed();
	}

	@Override
	public void onEndButtonClicked() {
		// Stops recording without cancelling, so the engine can still deliver results through
		// onEndOfSpeech and onResults.
		engine.stop();
	}

	@Override
	public void onAgainButtonClicked() {
		// Restarts with whatever parameters the most recent show call stored.
		show(params);
	}
	

	/**
	 * 启动对话框
	 * 
	 * @param params
	 *            参数
	 */
	public void show(SpeechParams params) {
		this.params = params;
		super.show();

		// The engine is null here only after release() has run, so this branch covers reuse of a
		// released dialog.
		if (engine == null) {
			engine = new QuavaDorEngine(speechListener, config);
			showInitializing();
			Log.i(TAG, "show init dialog in AIRecognizerDialog");
		}
		engine.start(params);
	

		Log.i(TAG, "params:" + params.toString());

	}

	@Override
	public void release() {
		if (isShowing()) {
			dismiss();
		}
	
		super.release();
		if (null != engine) {
			// Setting the engine to null is what lets a later show rebuild it instead of using the
			// released one.
			engine.release();
			engine = null;
		}
		

	}

	/**
	 * 获取引擎版本等信息，JSON字符串
	 * @param msgType
	 * 查询选项
	 * @return JSON字符串
	 */
	public String getInfo(int msgType) {
		return engine.getInfo(msgType);
	}

	/**
	 * 语音识别监听器的实现
	 *
	 */
	final class SpeechEventListener extends BaseSpeechListener{

		private AIRecognizerDialog dialog;

		/**
		 * A private constructor is still reachable from the outer class, which creates the single
		 * instance in a field initializer.
		 */
		private SpeechEventListener() {
			dialog = AIRecognizerDialog.this;
		}
		
		@Override
		public final void onReadyForSpeech(SpeechReadyInfo speechReadyInfo) {
			synchronized (dialog.lock) {
				dialog.showSpeaking();
				
			}
		}
		
		
		@Override
		public final void onEndOfSpeech() {
			dialog.showProcessing();
		}
		
		@Override
		public final void onError(AIError aiError) {
			dialog.showError(aiError);
			if (dialog.listener != null) {
				dialog.listener.onError(aiError);
			}
		}
		
		@Override
		public final void onInit(int status) {
			super.onInit(status);
			if (status == 0) {//接口初始化成功
				Log.i(TAG, "init ok callback in QuavaDorListenerImpl");
 			} else {
 				dialog.showInitFailed();
				
			}
			if (dialog.listener != null)
				dialog.listener.onInit(status);
		}

		@Override
		public final void onRmsChanged(float volume) {
			dialog.updateVolume(volume);
		}
		

		
		@Override
		public final void onResults(AIResult aiResult) {
			super.onResults(aiResult);
			//回调数据类型为JSONString
			if(aiResult.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON){
				// The listener receives every JSON result, including partial ones, before the
				// dialog checks whether this one is the last.
				if (dialog.listener != null)
					dialog.listener.onResults(aiResult);
				//解析JSON字符串
				JSONResultParser resultParser = new JSONResultParser((String) aiResult
						.getResultObject());
				// Only the last result changes the view: a non-empty rec value shows the result
				// screen, and anything else shows error 70904.
				if (aiResult.isLast()) {
					//是否是结果信息JSON
					if (!TextUtils.isEmpty(resultParser.getRec())) {
						dialog.showResult();
					}else {
						dialog.showError(new AIError(70904));
					}	
				}
			}
		}

		
		
	}

}
