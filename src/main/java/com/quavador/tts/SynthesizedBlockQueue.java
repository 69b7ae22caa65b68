/*
 * Unbounded blocking FIFO between synthesis and playback: producers enqueue blocks, a consumer
 * blocks in dequeue until one is available, and bufferedSize counts the audio bytes added since
 * the last clear, without being reduced by dequeue.
 */
package com.quavador.tts;

import com.quavador.common.Logger;
import com.quavador.common.WavFileWriter;

import java.util.concurrent.LinkedBlockingQueue;

public final class SynthesizedBlockQueue {

	private LinkedBlockingQueue<TtsBlock> queue = new LinkedBlockingQueue<TtsBlock>();
	private int bufferedSize;

	public final void enqueue(TtsBlock block) {
		// Byte blocks have their WAV header removed before they are queued, and only the stripped
		// length is counted.
		if (block instanceof ByteBlock) {
			byte[] bytes = WavFileWriter.removeWaveHeader((byte[]) block
					.getData());

			block.setData(bytes);

			if (bytes != null) {
				bufferedSize += bytes.length;
			}
		}
		queue.add(block);
	}

	public final TtsBlock dequeue() {
		TtsBlock block = null;
		try {
			block = queue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return block;
	}

	public final void clear() {
		Logger.debug("SynthesizedBlockQueue", "clear all blocks");
		queue.clear();
		bufferedSize = 0;
	}

	public final int getBufferedSize() {
		return bufferedSize;
	}
}
