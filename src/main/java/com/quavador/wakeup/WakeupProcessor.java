package com.quavador.wakeup;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.BaseProcessor;
import com.quavador.aec.AecListener;
import com.quavador.aec.AecThread;
import com.quavador.callback.ProcessorCallback;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.grammar.GrammarListener;
import com.quavador.params.EchoParams;
import com.quavador.params2.BaseParams2;
import com.quavador.speech.SpeechEventListener;

import java.io.File;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * wakeup processor.<br>
 * wakeup start request is post to thread {@link WakeupThread}, wakeup stop request is post to thread {@link WakeupThread}.<br>
 *
 */
public final class WakeupProcessor extends BaseProcessor implements ProcessorCallback {
	public static String TAG = "WakeupProcessor";

	private Object lock = new Object();
	private AIConfig options;
	private WakeupThread wakeupThread;
	private AecThread echoThread;

	private BaseParams2 config;
	// Counts starts, so the stop that follows a wakeup leaves a later session alone.
	private int session;
	
	private CyclicBarrier initBarrier;
	private boolean initFailed = false;

	private ExecutorService executor;

	public void init(SpeechEventListener listener, AIConfig options) {
		// init the BaseProcessor
		initBase(listener, QuavaDor.getContext(), TAG);
		Logger.info(TAG, "new WakeupProcessor");
		// init the WakeupProcessor
		this.options = options;
		
		//3.init ExecutorService, Cyclic barrier, thread and init the engine
		int poolSize = 1;
		// One pool thread per kernel: the wakeup thread, plus the echo thread when custom feed and
		// echo are both on. The barrier has the same number of parties, so its action runs once,
		// after every engine has called onInit.
		if(options.isUseCustomFeed() && QuavaDor.ECHO_ENABLE){
			poolSize++;
		}
		executor = Executors.newFixedThreadPool(poolSize);
		initBarrier = new CyclicBarrier(poolSize, new InitBarrierAction());		
		
		wakeupThread = new WakeupThread(new WakeupCallback());
		executor.execute(wakeupThread);
		wakeupThread.newKernel(options);
		
		if(options.isUseCustomFeed() && QuavaDor.ECHO_ENABLE){
			echoThread = new AecThread(new EchoListener());
			executor.execute(echoThread);
			AIConfig echoConfig = new AIConfig();
			echoConfig.setServerList(new String[] { QuavaDor.ECHO_CFG_FILE });
			EchoParams params = new EchoParams();
			params.setResBinPath(Util.getResourceDir(QuavaDor.getContext())
					+ File.separator + QuavaDor.ECHO_CFG_FILE);
			echoConfig.setNativeConfig(params);
			echoThread.newKernel(echoConfig);
		}
		
		//set pending state
		pendingState = ProcessorState.STATE_RUNNING;
	}

	public void start(BaseParams2 config) {
		synchronized (lock) {
			Logger.info(TAG, "start");
			//set pending state
			pendingState = ProcessorState.STATE_RUNNING;
			if (state == ProcessorState.STATE_NEWED) {
				this.config = config;
				session++;
				//2.change state
				setState(ProcessorState.STATE_RUNNING);
				// In custom-feed mode the kernels start at once and audio arrives through feed().
				// Otherwise the recorder starts, and the wakeup kernel is started only from
				// onRecordStarted.
				if(options.isUseCustomFeed()){
					Logger.info(TAG, "isUseCustomFeed");
					wakeupThread.startKernel(config);
					if(QuavaDor.ECHO_ENABLE){
						BaseParams2 params = new BaseParams2();
						params.setIncludeAudio(false);
						echoThread.startKernel(params);
					}
				} else{
					//1.init recinstance, start audio
					if (kernel == null) {
						kernel = createKernel(this, this.config);
					}
					startKernel(this);
					//3.send message to kernel
					if (config.isVerbose()) {
						kernel.checkAuth();
					}
				}
			} else {
				reportWrongState("start");
			}
		}
	}

	public void cancel() {
		Logger.info(TAG, "cancel");
		// Pending messages and pendingState are reset before waiting for the lock.
		clearMessages();
		pendingState = ProcessorState.STATE_CANCELED;
		synchronized (lock) {
			if (state == ProcessorState.STATE_RUNNING) {
				//2.change state
				setState(ProcessorState.STATE_NEWED);
				
				//1.stop record, stop process audio
				stopKernel(this);
				wakeupThread.stopKernel();
				if(options.isUseCustomFeed() && QuavaDor.ECHO_ENABLE){
					echoThread.stopKernel();
				}

			} else {
				reportWrongState("cancel");
			}
		}
	}

	public void release() {
		synchronized (lock) {
			Logger.info(TAG, "release");
			// The IDLE that a failed init leaves still has workers to release.
			if (state != ProcessorState.STATE_IDLE || initFailed) {
				//release engine and stop thread
				setState(ProcessorState.STATE_IDLE);
				initFailed = false;
				if (listener != null) {
					listener = null;
				}
			} else {
				reportWrongState("release");
				return;
			}
		}
		// Each release waits for its worker, and a worker may be inside a callback that takes
		// lock, so the workers are released outside it.
		// The echo kernel exists only when init created it.
		if(echoThread!=null){
			echoThread.releaseKernel();
		}
		wakeupThread.releaseKernel();
		// shutdown accepts no new tasks and does not interrupt the kernel threads, so they
		// can still process their release messages.
		executor.shutdown();
	}

	public void feed(byte[] buffer) {
		synchronized (lock) {
			if (state == ProcessorState.STATE_RUNNING) {
				// With echo, audio goes to the echo kernel. EchoListener.onBuffer then passes the
				// cancelled output to the wakeup kernel. The raw buffer is still reported as
				// MSG_BUFFER_RECEIVED.
				if(options.isUseCustomFeed() && QuavaDor.ECHO_ENABLE){
					echoThread.writeAudio(buffer);
				} else{
					wakeupThread.writeAudio(buffer);
				}
				sendMessage(ProcessorMessage.MSG_BUFFER_RECEIVED, buffer);
			} else {
				reportWrongState("feed");
			}
		}
	}

	@Override
	public void onRecordStarted() {
		synchronized (lock) {
			Logger.info(TAG, "onRecordStarted");
			sendMessage(ProcessorMessage.MSG_READY_FOR_SPEECH, null);
			if (state == ProcessorState.STATE_RUNNING) {
				wakeupThread.startKernel(config);
			} else {
				reportWrongState("onRecordStarted");
			}
		}
	}

	@Override
	public void onNoSpeechTimeout() {

	}

	@Override
	public void onBufferReceived(byte[] buffer, int size) {
		synchronized (lock) {
			if (state == ProcessorState.STATE_RUNNING) {
				// send buffer
				byte[] dest = new byte[size];
				System.arraycopy(buffer, 0, dest, 0, size);
				wakeupThread.writeAudio(dest);
				sendMessage(ProcessorMessage.MSG_BUFFER_RECEIVED, dest);
			} else {
				reportWrongState("onBufferReceived");
			}
		}
	}

	@Override
	public void onMaxSpeechTimeout() {
		
	}

	@Override
	public void onException(AIError error) {
		synchronized (lock) {
			Logger.info(TAG, "onException : " + error.toString());
			//1.release and stop thread
			if (state == ProcessorState.STATE_RUNNING) {
				wakeupThread.stopKernel();
				if(options.isUseCustomFeed() && QuavaDor.ECHO_ENABLE){
					echoThread.stopKernel();
				}
				stopKernel(this);
				setState(ProcessorState.STATE_NEWED);
			}
			sendMessage(ProcessorMessage.MSG_ERROR, error);
		}
	}

	@Override
	public String getName() {
		return config.getName();
	}
	
	/**
	 * Each kernel thread calls this from its onInit. A code of -1 from any engine marks the whole
	 * init as failed. await blocks that kernel thread until all parties have arrived.
	 */
	public void onEngineInit(int code) {
		if (code == -1) {
			initFailed = true;
		}
		try {
			initBarrier.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (BrokenBarrierException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs once, in the last kernel thread to reach the barrier. It moves to IDLE with MSG_INIT -1
	 * if any engine failed, otherwise to NEWED with MSG_INIT 0.
	 */
	final class InitBarrierAction implements Runnable {

		@Override
		public void run() {
			if (initFailed) {
				setState(ProcessorState.STATE_IDLE);
				sendMessage(ProcessorMessage.MSG_INIT, -1);
			} else {
				setState(ProcessorState.STATE_NEWED);
				sendMessage(ProcessorMessage.MSG_INIT, 0);
			}
		}
	}
	
	final class WakeupCallback implements GrammarListener {

		@Override
		public void onInit(int code) {
			Logger.info(TAG, "MyWakeupListener onInit : " + code);
			onEngineInit(code);
		}

		@Override
		public void onError(AIError error) {
			synchronized (lock) {
				Logger.warn(WakeupProcessor.TAG, error.toString());
				// An error that arrives while already NEWED is only tracked, not passed to the
				// listener.
				if (state == ProcessorState.STATE_NEWED) {
					reportWrongState("on error");
				} else {
					//1.post message to SpeechEventListener 
					sendMessage(ProcessorMessage.MSG_ERROR, error);
					//2.change state
					setState(ProcessorState.STATE_NEWED);
				}
			}
		}

		@Override
		public void onResult(AIResult result) {
			final int wakeupSession;
			synchronized (lock) {
				Logger.info(WakeupProcessor.TAG, "onResults : " + result.toString());
				//1.post message to SpeechEventListener
				if (state == ProcessorState.STATE_RUNNING) {
					sendMessage(ProcessorMessage.MSG_RESULTS, result);
					wakeupSession = session;
				} else {
					reportWrongState("result");
					return;
				}
			}
			
			// Stopping runs on a new thread after a 500 ms delay, so this callback returns to the
			// wakeup thread at once. The stop steps there take lock and are skipped once the
			// session has been cancelled, restarted or released.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					synchronized (lock) {
						if (state != ProcessorState.STATE_RUNNING || session != wakeupSession) {
							return;
						}
						//2.stop thread
						stopKernel(WakeupProcessor.this);
						wakeupThread.stopKernel();
						if(options.isUseCustomFeed() && QuavaDor.ECHO_ENABLE){
							echoThread.stopKernel();
						}
						setState(ProcessorState.STATE_NEWED);
						//3.post message to SpeechEventListener
						sendMessage(ProcessorMessage.MSG_WAKEUP_STOPPED, null);
					}
				}
			};
			thread.start();
		}
		
	}
	
	final class EchoListener implements AecListener {

		@Override
		public void onInit(int code) {
			Logger.info(TAG, "MyAecThreadListener onInit : " + code);
			onEngineInit(code);
		}

		@Override
		public void onAudioData(byte[] echoCanceledBuffer) {
			wakeupThread.writeAudio(echoCanceledBuffer);
		}

		@Override
		public void onError(AIError error) {
			synchronized (lock) {
				if (error.getErrId() == 70920) {
					sendMessage(ProcessorMessage.MSG_ERROR, error);
				}
			}
		}
	}

}
