/*
 * Base synthesis request with a default speed of 3; clone is public so that both synthesis threads
 * can queue a copy instead of the caller's object.
 */
package com.quavador.tts;

import com.quavador.params2.BaseParams2;

public abstract class TtsRequest extends BaseParams2 implements Cloneable {

	private int speed = 3;

	public abstract String getText();

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	public final int getSpeed() {
		return speed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
