/*
 * Holds the shared settings of a speech request and turns them into one JSON envelope. Audio
 * settings live in an AudioParams and device and user details in a DeviceInfo, both created for
 * each instance, and most setters here just pass through to them. getJson wraps an audio section,
 * an app section and the inherited json object. Subclasses fill that json first and then call this
 * getJson, so their own keys end up under "request".
 */
package com.quavador.params2;

import com.quavador.AISampleRate;
import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

public class BaseParams2 extends BaseParams implements Cloneable {
  /**
   * Computed once in the static block and used by the constructor as the default name; subclasses
   * overwrite it by calling setName in their own constructors.
   */
  private static String className;
  /**
   * Kept apart from the user id held in appConfig: getUserId returns this field, getAppUserId
   * reads appConfig, and only appConfig's data is written by getJson.
   */
  private String userId;
  private int maxSpeechTimeout;
  private int noSpeechTimeout;
  private AudioParams audioConfig;
  private DeviceInfo appConfig;
  private boolean includeAudio;
  private boolean includeApp;
  private long timestamp;
  private int oneShotIntervalTime;
  private boolean verbose;

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }


  static {
    BaseParams2.className = BaseParams2.class.getCanonicalName();
  }

  public BaseParams2() {
    this.maxSpeechTimeout = 60;
    this.noSpeechTimeout = 5000;
    this.includeAudio = true;
    this.includeApp = true;
    this.timestamp = 0L;
    this.oneShotIntervalTime = 600;
    this.verbose = false;
    // Both sub-objects must exist before the setAppUserId call below, since that call passes
    // straight to appConfig.
    this.appConfig = new DeviceInfo();
    this.audioConfig = new AudioParams();
    this.setAppUserId("");
    this.setName(BaseParams2.className);
  }

  @Override
  public final String getName() {
    return this.name;
  }

  public final void setMaxSpeechTimeout(final int maxSpeechTimeout) {
    this.maxSpeechTimeout = maxSpeechTimeout;
  }

  public final int getMaxSpeechTimeout() {
    return this.maxSpeechTimeout;
  }

  public final int getNoSpeechTimeout() {
    return this.noSpeechTimeout;
  }

  public final void setNoSpeechTimeout(final int noSpeechTimeout) {
    this.noSpeechTimeout = noSpeechTimeout;
  }

  public final void setAudioType(final String audioType) {
    this.audioConfig.setAudioType(audioType);
  }

  public final String getUserId() {
    return this.userId;
  }

  public final void setUserId(final String userId) {
    this.userId = userId;
  }

  public final void setSampleRate(final AISampleRate sampleRate) {
    this.audioConfig.setSampleRate(sampleRate);
  }

  public final AISampleRate getSampleRate() {
    return this.audioConfig.getSampleRate();
  }

  public final void setAudioFormat(final String compress) {
    this.audioConfig.setCompress(compress);
  }

  public final int getPacketDuration() {
    return this.audioConfig.getPacketDuration();
  }

  public final void resetPacketDuration() {
    this.audioConfig.resetPacketDuration();
  }

  public final void setAppUserId(final String userId) {
    this.appConfig.setUserId(userId);
  }

  public final void setAppDeviceId(final String deviceId) {
    this.appConfig.setDeviceId(deviceId);
  }

  public final void setAppInfo(final JSONObject jsonObject) {
    this.appConfig.setDeviceInfo(jsonObject);
  }

  public final String getAppUserId() {
    return this.appConfig.getUserId();
  }

  public final void setIncludeAudio(final boolean includeAudio) {
    this.includeAudio = includeAudio;
  }

  public final void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final void setOneShotIntervalTime(final int oneShotIntervalTime) {
    this.oneShotIntervalTime = oneShotIntervalTime;
  }

  public final int getOneShotIntervalTime() {
    return this.oneShotIntervalTime;
  }

  public final void setVerbose(final boolean verbose) {
    this.verbose = verbose;
  }

  public final boolean isVerbose() {
    return this.verbose;
  }

  @Override
  public JSONObject getJson() {
    final JSONObject jsonObject = new JSONObject();
    // includeAudio starts true and can be switched off by subclasses; when it is false the "audio"
    // key is left out altogether.
    if (this.includeAudio) {
      QuavaDorUtil.putJson(jsonObject, "audio", this.audioConfig.getJson());
    }
    if (this.includeApp) {
      QuavaDorUtil.putJson(jsonObject, "app", this.appConfig.getDeviceInfo());
    }
    // Added last, after a subclass override has written its fields into json, so the request part
    // reflects the state at the time of this call.
    QuavaDorUtil.putJson(jsonObject, "request", this.json);
    return jsonObject;
  }

  @Override
  public String toString() {
    // Goes through the possibly overridden getJson, so for subclasses this also runs their
    // serialization and its side effects, such as changing includeAudio.
    return this.getJson().toString();
  }
}
