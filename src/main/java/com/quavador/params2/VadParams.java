/*
 * Carries voice activity settings. The pause time, 300 by default, is sent as "pauseTime" in the
 * request with the audio section left out, while the enabled flag is kept outside the JSON.
 */
package com.quavador.params2;

import com.quavador.QuavaDorUtil;
import com.quavador.common.Logger;

import org.json.JSONObject;

public final class VadParams extends BaseParams2 {
  private int pauseTime;
  private boolean enabled;

  public VadParams() {
    this.pauseTime = 300;
    this.enabled = true;
    this.setIncludeAudio(false);
  }

  public final void setPauseTime(final int pauseTime) {
    this.pauseTime = pauseTime;
  }

  @Override
  public final JSONObject getJson() {
    Logger.debug("XXX", "toJSON0");
    QuavaDorUtil.putJson(this.json, "pauseTime", this.pauseTime);
    return super.getJson();
  }

  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Passes through to getJson, so each call also rewrites pauseTime in json.
   */
  @Override
  public final String toString() {
    return this.getJson().toString();
  }
}
