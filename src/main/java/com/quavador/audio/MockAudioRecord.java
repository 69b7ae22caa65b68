/*
 * Replays a byte array taken from SpeechParams as if it were live microphone input. start notifies
 * the listener, then starts a thread at urgent-audio priority that passes the bytes to
 * onBufferReceived, either as one piece or as 100 ms chunks paced to real time, and then calls
 * onRecordStopped. stop and cancel only clear the recording flag, which the feeding loop checks
 * before each delivery.
 */
package com.quavador.audio;

import android.os.Process;

import com.quavador.AISampleRate;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

public class MockAudioRecord implements IAudioRecord{
	
	public static final String TAG = MockAudioRecord.class.getCanonicalName();
	
	private boolean simulateSpeed = true;			//是否模拟语音识别速度，默认按模拟真人说话方式发送数据
	
	private int bufferCount = 100;					// 每次发送 bufferCount 毫秒的语音数据
	
	/**
	 * Used as bytes per sample in the size formulas below.
	 */
	private static int audioEncoding = 2;
	
	private static int audioChannel = 1;
	
	private AISampleRate sampleRate;
	
	private byte[] data;
	
	/**
	 * Written by stop on the caller's thread and read by the feeding thread.
	 */
	private boolean recording = false;

	private AIRecordListener listener;
	
	/**
	 * 模拟录音数据
	 * @param params
	 * 
	 */
	public static IAudioRecord create(SpeechParams params){
		return new MockAudioRecord(params);
	}
	
	private MockAudioRecord(SpeechParams params){
		this.simulateSpeed  = params.isSimulateSpeed();
		this.data = params.getData();
		this.sampleRate = params.getSampleRate();
	}


	@Override
	public synchronized boolean start() {
		
		try {
			if (this.listener != null) {
				this.listener.onRecordStarted();
			}
			recording = true;
			new Thread() {
				@Override
				public final void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
					assert data != null : "data is null";

					int sleepUnit = 0;
					int bufferSize = 0;
					int totalSize = 0;
					
					// Bytes per millisecond: a rate value of 16000 gives 16000 * 1 * 2 / 1000 =
					// 32, so one 100 ms buffer is 3200 bytes.
					sleepUnit = sampleRate.getValue() * audioChannel * audioEncoding / 1000;
					bufferSize =  sleepUnit * bufferCount;
					// Without pacing, the whole array is sent in one copy, so the chunk must hold
					// all of it.
					byte[] chunk = new byte[simulateSpeed ? bufferSize : data.length];
					
					int index = 0;

					long beginTime = 0;
					long endTime = 0;
					int headerOffset = 0;

					// 跳过 WAV 文件头
					if (data != null && data.length >= 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F'
							&& data[3] == 'F') {
						// Skips the standard 44-byte WAV header, so the first copy starts at audio
						// data.
						index = 44;
						headerOffset = 44;
					}

					beginTime = System.currentTimeMillis();
					long realSpeedTimeRef = 0;
					try {
						while (true) {
							// A full buffer is taken only while it ends strictly before the data
							// end; otherwise the rest is taken. With 7044 bytes including the
							// header, index goes 44, 3244, 6444, then 7044, so the last chunk is
							// 600 bytes.
							if (index + bufferSize < data.length && simulateSpeed) {
								index += bufferSize;
							} else {
								index = data.length;
							}
							int bufSize = index - headerOffset;
							System.arraycopy(data, headerOffset, chunk, 0, bufSize);
							headerOffset = index;
							totalSize += bufSize;
							// The chunk is counted in totalSize before this check, so a chunk that
							// stop() held back is still counted.
							if (!recording) {
								break;
							}
							if (listener != null) {
								listener.onBufferReceived(chunk, bufSize);
							}
							realSpeedTimeRef = System.currentTimeMillis();
							// If the rest is exactly one buffer, it is sent at full size and the
							// loop runs once more, sending a zero-length chunk before it ends.
							if (!(bufSize == bufferSize && simulateSpeed)) {
								endTime = System.currentTimeMillis();
								break;
							}
							//为了模拟真实说话的速速，就需要控制好播放时间，不然会太快
							long waitTime = totalSize / sleepUnit - (realSpeedTimeRef - beginTime);
							if (waitTime > 0) {
								Thread.sleep(waitTime);
							}

						}
						// Also cleared after a natural end, so isRecording turns false.
						recording = false;
						Log.i(TAG, "tital cost time:" + (endTime - beginTime) + ", totalFeedSize = " + totalSize +
								" , dataSize = " + data.length);
						if (listener != null) {
							listener.onRecordStopped();
						}
					} catch (Exception e) {
						listener.onException(new RuntimeException("模拟录音异常停止"));
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			// Only errors thrown by onRecordStarted or by starting the thread give false; errors
			// in the feeding thread go to onException.
			return false;
		}
		return true;
	}
	
	
	@Override
	public void stop() {
		recording = false;
	}

	@Override
	public void cancel() {
		stop();
	}

	@Override
	public int calcAudioSize(int recordTime){
		// Bytes per second times recordTime: 1 * 16000 * 2 * 1 gives 32000 for one second.
		return audioChannel * sampleRate.getValue() * audioEncoding * recordTime;
	}

	@Override
	public AISampleRate getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getAudioChannel(){
		return audioChannel;
	}
	
	@Override
	public int getAudioEncoding(){
		return audioEncoding;
	}

	@Override
	public boolean isRecording() {
		return recording;
	}

	@Override
	public void setAIRecordListener(AIRecordListener listener) {
		this.listener = listener;
		
	}
	
}
