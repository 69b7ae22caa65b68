/*
 * Base class for queued synthesis units: it keeps the source text, and subclasses supply a typed
 * payload.
 */
package com.quavador.tts;

/**
 * 合成块
 */
public abstract class TtsBlock {
	public TtsBlock(String text) {
		this.text = text;
	}

	/**
	 * 合成文本
	 */
	private String text;

	public abstract void setData(Object data);

	public abstract Object getData();

	public final String getText() {
		return text;
	}
}
