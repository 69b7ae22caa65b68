/*
 * Coordinates local synthesis with playback. A LocalTtsThread, run on a one-thread executor,
 * produces audio chunks that EngineListener pushes into a SynthesizedBlockQueue; the player is
 * handed the same queue and reports back through PlayerListener. Public calls and both listeners
 * synchronize on one lock and move a PlaybackState machine: IDLE until init succeeds, then
 * INITIALIZED, STARTED or PAUSED while speaking, STOPPED after stop, and back to INITIALIZED on
 * completion or error. start must run before speak, stop or release, which call into the thread it
 * creates.
 */
package com.quavador.tts;

import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.aec.AecListener;
import com.quavador.common.Logger;
import com.quavador.player.PlayerCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalTtsProcessor extends BaseTtsProcessor {

	/**
	 * Shared by the public methods and both listener classes, so state, engine, request and queue
	 * change under one monitor.
	 */
	private Object lock = new Object();
	
	private TtsEngine engine;
	private LocalTtsThread thread;

	private SynthesizedBlockQueue blockQueue;
	private TtsRequest request;
	private long playerSessionId;
	private ExecutorService executor;

	public final void start(TtsListener listener, AIConfig config) {
		initialize(listener, QuavaDor.getContext(), "LocalTtsProcessor");
		// The init result arrives later through EngineListener.onInit, which moves state out of
		// IDLE.
		executor = Executors.newFixedThreadPool(1);
		thread = new LocalTtsThread(new EngineListener());
		executor.execute(thread);
		thread.newKernel(config);
	}

	public final void speak(TtsRequest request) {
		synchronized (lock) {
			Logger.debug("LocalTtsProcessor", "speak");
			// A null or empty text is rejected with error 72203 before the state is checked.
			if (TextUtils.isEmpty(request.getText())) {
				sendMessage(
						MessageType.MSG_ERROR,
						new AIError(72203, "\u65e0\u6548\u7684\u5408\u6210\u6587\u672c"));
				return;
			}

			// Only INITIALIZED or STOPPED may start; calling speak while STARTED or PAUSED reports
			// an invalid state instead of interrupting playback.
			if (state == PlaybackState.STATE_INITIALIZED
					|| state == PlaybackState.STATE_STOPPED) {

				this.request = request;
				// The player and queue are created on the first speak and reused afterwards, so
				// initialize receives the speed and sample rate of that first request only.
				if (engine == null) {
					engine = new TtsAudioPlayer();
					if (blockQueue == null) {
						blockQueue = new SynthesizedBlockQueue();
					}
					engine.setBlockQueue(blockQueue);
					engine.setPlayerListener(new PlayerListener());
					engine.initialize(context, request.getSpeed(), request
							.getSampleRate().getValue());
				}

				// Drops any blocks left over from a previous utterance.
				if (blockQueue != null) {
					blockQueue.clear();
				}

				engine.setSpeaker(request.getUserId());
				engine.setSpeed(request.getSpeed());
				// Saved so that onCompleted can ignore completions carrying any other session id.
				playerSessionId = engine.getSessionId();

				thread.speak(request);
				changeState(PlaybackState.STATE_STARTED);
			} else {
				reportInvalidState("start");
			}
		}
	}

	public final void stop() {
		synchronized (lock) {
			Logger.debug("LocalTtsProcessor", "stop");
			if (state == PlaybackState.STATE_STARTED
					|| state == PlaybackState.STATE_PAUSED) {
				if (engine != null) {
					engine.stop();
				}
				// In LocalTtsThread, cancelKernel only sets a flag; synthesis stops at its next
				// engine callback, which then returns 1.
				thread.cancelKernel();
				changeState(PlaybackState.STATE_STOPPED);
			} else {
				reportInvalidState("stop");
			}
		}
	}

	public final void pause() {
		synchronized (lock) {
			Logger.debug("LocalTtsProcessor", "pause");
			if (state == PlaybackState.STATE_STARTED) {
				if (engine != null) {
					engine.pause();
				}
				changeState(PlaybackState.STATE_PAUSED);
			} else {
				reportInvalidState("pause");
			}
		}
	}

	public final void resume() {
		synchronized (lock) {
			Logger.debug("LocalTtsProcessor", "resume");
			if (state == PlaybackState.STATE_PAUSED) {
				if (engine != null) {
					engine.resume();
				}
				changeState(PlaybackState.STATE_STARTED);
			} else {
				reportInvalidState("resume");
			}
		}
	}

	public final void release() {
		synchronized (lock) {
			Logger.debug("LocalTtsProcessor", "release");
			// Release is allowed from every state except IDLE.
			if (state != PlaybackState.STATE_IDLE) {
				if (engine != null) {
					engine.release();
					engine = null;
				}
				
				if (context != null) {
					context = null;
				}

				thread.releaseKernel();
				changeState(PlaybackState.STATE_IDLE);
				// shutdown stops the executor from taking new tasks but does not interrupt the
				// running loop.
				executor.shutdown();
			} else {
				reportInvalidState("release");
			}
		}
	}

	public final void setVolume(float volume) {
		synchronized (lock) {
			// The volume is ignored while IDLE or before the first speak has created the player.
			if (state != PlaybackState.STATE_IDLE) {
				if (engine != null) {
					engine.setVolume(volume);
				}
			}
		}
	}

	/**
	 * Applies LocalTtsThread callbacks to the processor under its lock.
	 */
	final class EngineListener implements AecListener {
		private LocalTtsProcessor processor = LocalTtsProcessor.this;
		@Override
		public final void onInit(int status) {
			synchronized (processor.lock) {
				// Status 0 enables speak; any other status leaves the processor IDLE, where speak
				// is rejected.
				if (status == 0) {
					processor.changeState(PlaybackState.STATE_INITIALIZED);
				} else {
					processor.changeState(PlaybackState.STATE_IDLE);
				}
				processor.sendMessage(MessageType.MSG_INIT, status);
			}
		}

		@Override
		public final void onError(AIError error) {
			synchronized (processor.lock) {
				Logger.error("LocalTtsProcessor", "www" + error.toString());
				// Errors 70925 and 70920 are only forwarded, leaving playback and state untouched.
				if (error.getErrId() == 70925) {
					processor.sendMessage(MessageType.MSG_ERROR, error);
					return;
				}
				if (error.getErrId() == 70920) {
					processor.sendMessage(MessageType.MSG_ERROR, error);
					return;
				}
				// Any other error stops the player and returns to INITIALIZED, so a new speak is
				// accepted.
				if (processor.state != PlaybackState.STATE_IDLE) {
					if (processor.engine != null) {
						processor.engine.stop();
					}
					processor.changeState(PlaybackState.STATE_INITIALIZED);
					processor.sendMessage(MessageType.MSG_ERROR, error);
				}
			}
		}

		@Override
		public final void onAudioData(byte[] buffer) {
			synchronized (processor.lock) {
				if (processor.state == PlaybackState.STATE_STARTED
						|| processor.state == PlaybackState.STATE_PAUSED) {
					// An empty buffer ends the utterance: a ByteBlock with null text and data is
					// queued, and the player is told that the last block has arrived.
					if (buffer.length == 0) {
						processor.blockQueue.enqueue(new ByteBlock(null, null));
						processor.engine.setLastBlock(true);
					} else {
						// Each non-empty chunk is tagged with the full request text.
						if (processor.request.getText() != null) {
							processor.blockQueue.enqueue(new ByteBlock(
									processor.request.getText(), buffer));
							processor.engine.setLastBlock(false);
						}
					}
				} else {
					// Chunks that arrive while the processor is not STARTED or PAUSED are dropped
					// and reported.
					processor.reportInvalidState("onBufferRecevied");
				}
			}
		}
	}

	/**
	 * Turns player callbacks into processor messages and state changes.
	 */
	final class PlayerListener implements PlayerCallback {

		private LocalTtsProcessor processor = LocalTtsProcessor.this;

		@Override
		public final void onSpeakReady() {
			synchronized (processor.lock) {
				processor.sendMessage(MessageType.MSG_SPEAK_READY, null);
			}
		}

		@Override
		public final void onCompleted(long id) {
			synchronized (processor.lock) {
				// If speak ran again and replaced playerSessionId, a late completion for the
				// earlier session is ignored and the state is left alone.
				if (id == processor.playerSessionId) {
					Logger.debug("LocalTtsProcessor", "MSG_COMPLETED seesionId:"
							+ id + "  mAIPlayerSessionId : "
							+ processor.playerSessionId);
					processor.sendMessage(MessageType.MSG_COMPLETED, null);
					processor.changeState(PlaybackState.STATE_INITIALIZED);
				} else {
					Logger.debug("LocalTtsProcessor", "player session expired");
				}
			}
		}

		@Override
		public final void onError(AIError error) {
			synchronized (processor.lock) {
				Logger.warn("LocalTtsProcessor", error.toString());
				if (processor.state != PlaybackState.STATE_IDLE) {
					if (processor.engine != null) {
						processor.engine.stop();
					}
					// Also cancels synthesis, so the thread stops delivering chunks for a player
					// that has failed.
					if (processor.thread != null) {
						processor.thread.cancelKernel();
					}
					processor.changeState(PlaybackState.STATE_INITIALIZED);
					processor.sendMessage(MessageType.MSG_ERROR, error);
				}
			}
		}

		@Override
		public final void onProgress(int currentPos, int totalDur,
				boolean finished) {
			synchronized (processor.lock) {
				// Progress is sent as an Object array holding currentPos, totalDur and finished,
				// in that order.
				Object[] data = new Object[] { currentPos,
						totalDur, finished };
				processor.sendMessage(MessageType.MSG_SPEAK_PROGRESS, data);
			}
		}
	}
}
