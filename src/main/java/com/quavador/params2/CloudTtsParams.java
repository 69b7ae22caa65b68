/*
 * Describes a cloud text-to-speech request for the "cn.sent.syn" core by default, with audio type
 * mp3 and audio format raw. getJson writes the voice settings into the inherited json before the
 * parent serializes it. The save path and stream type stay out of the JSON and are only exposed
 * through getters.
 */
package com.quavador.params2;

import android.media.AudioManager;

import com.quavador.QuavaDorUtil;
import com.quavador.tts.TtsRequest;

import org.json.JSONObject;

public final class CloudTtsParams extends TtsRequest {
  private float speechRate;
  private String refText;
  private int leftMargin;
  private int rightMargin;
  private int speechVolume;
  private boolean useStream;
  private String savePath;
  private int streamType = AudioManager.STREAM_MUSIC;

  public CloudTtsParams() {
    this.speechRate = 1.0f;
    this.leftMargin = 5;
    this.rightMargin = 5;
    this.speechVolume = 90;
    this.useStream = true;
    this.setAudioType("mp3");
    this.setCoreType("cn.sent.syn");
    this.setAudioFormat("raw");
    this.setName("CloudTTSParams");
  }

  public final void setSpeechRate(final float speechRate) {
    this.speechRate = speechRate;
  }

  public final void setLeftMargin(final int leftMargin) {
    this.leftMargin = leftMargin;
  }

  public final void setRightMargin(final int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public final void setSpeechVolume(final int speechVolume) {
    this.speechVolume = speechVolume;
  }

  /**
   * The synthesized audio, as received, is also written to this file (appended if it exists).
   */
  public final void setSavePath(final String savePath) {
    this.savePath = savePath;
  }

  public final String getSavePath() {
    return this.savePath;
  }

  /**
   * The stream the audio is played on, an AudioManager.STREAM_ value; STREAM_MUSIC by default.
   */
  public final void setStreamType(final int streamType) {
    this.streamType = streamType;
  }

  public final int getStreamType() {
    return this.streamType;
  }

  /**
   * Returns the text given to setRefText, the same value that getJson sends as "refText"; it is
   * null until set.
   */
  @Override
  public final String getText() {
    return this.refText;
  }

  public final void setRefText(final String refText) {
    this.refText = refText;
  }

  /**
   * 1 selects "en.syn"; 0 and every other value fall back to "cn.sent.syn".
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

  /**
   * Only passes through to the parent; being final here, it cannot be overridden further.
   */
  @Override
  public final void setVersion(final String version) {
    super.setVersion(version);
  }

  @Override
  public final JSONObject getJson() {
    // Every call rewrites these keys with the current values, so changes made between calls are
    // picked up; useStream is sent as 1 or 0.
    QuavaDorUtil.putJson(this.json, "speechRate", this.speechRate);
    QuavaDorUtil.putJson(this.json, "refText", this.refText);
    QuavaDorUtil.putJson(this.json, "leftMargin", this.leftMargin);
    QuavaDorUtil.putJson(this.json, "rightMargin", this.rightMargin);
    QuavaDorUtil.putJson(this.json, "speechVolume", this.speechVolume);
    QuavaDorUtil.putJson(this.json, "useStream", this.useStream ? 1 : 0);
    return super.getJson();
  }
}
