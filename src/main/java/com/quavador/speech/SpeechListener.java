package com.quavador.speech;

import com.quavador.AIListener;

import java.util.Map;

/**
 * 用于获取引擎状态回调
 */
public interface SpeechListener extends AIListener {

	/**
	 * 开始录音
	 */
	public void onReadyForSpeech(SpeechReadyInfo readyInfo);

    /**
     * 引擎检测到有语音活跃度
     */
	public void onBeginningOfSpeech();

    /**
     * 对语音音量的检测
     * 
     * @param rmsdb
     *            音量
     */
	public void onRmsChanged(float rmsdb);

	/**
	 * 将录音得到byte buffer返回给调用者
	 * 
	 * @param buffer
	 *            录音音频数据
	 * @param size
	 *            音频数据大小
	 */
	public void onBufferReceived(byte[] buffer, long size);

	/**
	 * 停止录音，引擎认为人声音结束
	 */
	public void onEndOfSpeech();

    /**
     * 事件回调
     * 
     * @param type
     *            回调事件类型
     * 
     * @param result
     *            引擎输出的的数据
     */
    public void onEvent(int type, Map result);

}
