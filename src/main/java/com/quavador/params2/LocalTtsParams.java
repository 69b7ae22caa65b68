/*
 * Describes an offline text-to-speech request for the "cn.sent.syn" core, with wider default
 * margins and a lower volume than the cloud one. Its getJson writes the voice settings into the
 * inherited json and leaves audio out of the envelope before the parent serializes it.
 */
package com.quavador.params2;

import com.quavador.QuavaDorUtil;
import com.quavador.tts.TtsRequest;

import org.json.JSONObject;

public final class LocalTtsParams extends TtsRequest {
  private float speechRate;
  private String refText;
  private int leftMargin;
  private int rightMargin;
  private int speechVolume;

  public LocalTtsParams() {
    this.leftMargin = 20;
    this.rightMargin = 20;
    this.speechVolume = 50;
    this.setCoreType("cn.sent.syn");
    this.speechRate = 1.0f;
    this.setName("LocalTTSParams");
  }

  public final float getSpeechRate() {
    return this.speechRate;
  }

  public final void setSpeechRate(final float speechRate) {
    this.speechRate = speechRate;
  }

  public final void setSpeechVolume(final int speechVolume) {
    this.speechVolume = speechVolume;
  }

  /**
   * Returns the refText field, the same text that getJson sends under "refText".
   */
  @Override
  public final String getText() {
    return this.refText;
  }

  public final void setLeftMargin(final int leftMargin) {
    this.leftMargin = leftMargin;
  }

  public final void setRightMargin(final int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public final int getRightMargin() {
    return this.rightMargin;
  }

  public final void setRefText(final String refText) {
    this.refText = refText;
  }

  public final int getLeftMargin() {
    return this.leftMargin;
  }

  /**
   * 1 selects "en.syn"; 0 and any other value select "cn.sent.syn".
   */
  public final void setLanguage(final int language) {
    switch (language) {
      case 0: {
        this.setCoreType("cn.sent.syn");
        return;
      }
      case 1: {
        this.setCoreType("en.syn");
        return;
      }
      default: {
        this.setCoreType("cn.sent.syn");
        return;
      }
    }
  }

  @Override
  public final JSONObject getJson() {
    // Synthesis takes only text, so the audio section is switched off on every call, whatever was
    // set before.
    this.setIncludeAudio(false);
    QuavaDorUtil.putJson(this.json, "speechRate", this.speechRate);
    QuavaDorUtil.putJson(this.json, "refText", this.refText);
    QuavaDorUtil.putJson(this.json, "leftMargin", this.leftMargin);
    QuavaDorUtil.putJson(this.json, "rightMargin", this.rightMargin);
    QuavaDorUtil.putJson(this.json, "speechVolume", this.speechVolume);
    return super.getJson();
  }
}
