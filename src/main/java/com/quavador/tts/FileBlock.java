/*
 * Synthesis block whose payload is a File; setData casts, so any other type throws
 * ClassCastException.
 */
package com.quavador.tts;

import java.io.File;

public final class FileBlock extends TtsBlock {

	private File file;

	public FileBlock(String text, File file) {
		super(text);
		this.file = file;
	}

	@Override
	public final void setData(Object data) {
		this.file = (File) data;
	}

	@Override
	public final Object getData() {
		return file;
	}

}
