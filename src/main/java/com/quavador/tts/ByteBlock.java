/*
 * Synthesis block carrying raw audio bytes; setData casts, so a non-byte[] argument throws
 * ClassCastException.
 */
package com.quavador.tts;

public final class ByteBlock extends TtsBlock {

	private byte[] data;

	public ByteBlock(String text, byte[] data) {
		super(text);
		this.data = data;
	}

	@Override
	public final void setData(Object data) {
		this.data = (byte[]) data;
	}

	@Override
	public final Object getData() {
		return data;
	}

}
