/*
 * Builds a dialogue request for the "cn.sds" core with speex audio. Optional recognition settings
 * are stored as ready-made key="value"; fragments, which getJson concatenates into the single
 * "env" string. Dialogue context goes into a nested "sdsExpand" object and wake-up words go into
 * JSON arrays. getJson writes all of this into the inherited json and then hands over to
 * BaseParams2.getJson for the envelope.
 */
package com.quavador.params2;

import android.text.TextUtils;

import com.quavador.QuavaDorUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudSdsParams extends BaseParams2 {
  private String domain;
  private String dlgDomain;
  private String lbsCity;
  private boolean usePinyin;
  private String nbest;
  private String contextId;
  private String refText;
  private String prevDomain;
  private String serviceType;
  private String wakeupWord;
  private String[] commonWakeupWords;
  private String[] commonWakeupWordsPinyin;
  private String[] customWakeupWords;
  private String[] customWakeupWordsPinyin;
  private int vadMode;

  public CloudSdsParams() {
    vadMode = 0;
    prevDomain = "";
    serviceType = "cloud";
    contextId = "";
    wakeupWord = "";
    usePinyin = false;
    this.setCoreType("cn.sds");
    this.setName("CloudSdsParams");
    this.setAudioFormat("speex");
  }

  public final void setContextId(final String contextId) {
    this.contextId = contextId;
  }

  public final void setRefText(final String refText) {
    this.refText = refText;
  }

  /**
   * Stores the formatted fragment rather than the raw value, so getJson only has to concatenate.
   * For example, "music" becomes domain="music"; while an empty or null value clears the field and
   * leaves it out of env.
   */
  public final void setDomain(final String domain) {
    if (!TextUtils.isEmpty(domain)) {
      this.domain = "domain=\"" + domain + "\";";
      return;
    }
    this.domain = null;
  }

  public final void setDlgDomain(final String dlgDomain) {
    if (!TextUtils.isEmpty(dlgDomain)) {
      this.dlgDomain = "dlg_domain=" + '\"' + dlgDomain + '\"' + ';';
      return;
    }
    this.dlgDomain = null;
  }

  public final void setLbsCity(final String lbsCity) {
    if (!TextUtils.isEmpty(lbsCity)) {
      this.lbsCity = "lbs_city=\"" + lbsCity + "\";";
      return;
    }
    this.lbsCity = null;
  }

  public final void setUsePinyin(final boolean usePinyin) {
    this.usePinyin = usePinyin;
  }

  /**
   * Only 1 through 10 are accepted, so 3 gives nbest="3"; while 0, negatives or 11 clear the
   * setting.
   */
  public final void setNbest(final int nbest) {
    if (nbest > 0 && nbest <= 10) {
      this.nbest = "nbest=" + '\"' + nbest + '\"' + ';';
      return;
    }
    this.nbest = null;
  }

  /**
   * A value of 1 or 2 adds frame-split settings to env, with vad restart off for 1 and on for 2; 0
   * and any other value add nothing.
   */
  public final void setVadMode(final int vadMode) {
    this.vadMode = vadMode;
  }

  public final void setPrevDomain(final String prevDomain) {
    this.prevDomain = prevDomain;
  }

  public final void setServiceType(final String serviceType) {
    this.serviceType = serviceType;
  }

  public final void setWakeupWord(final String wakeupWord) {
    this.wakeupWord = wakeupWord;
  }

  public final void setCommonWakeupWords(final String[] commonWakeupWords) {
    this.commonWakeupWords = commonWakeupWords;
  }

  public final void setCommonWakeupWordsPinyin(final String[] commonWakeupWordsPinyin) {
    this.commonWakeupWordsPinyin = commonWakeupWordsPinyin;
  }

  public final void setCustomWakeupWords(final String[] customWakeupWords) {
    this.customWakeupWords = customWakeupWords;
  }

  public final void setCustomWakeupWordsPinyin(final String[] customWakeupWordsPinyin) {
    this.customWakeupWordsPinyin = customWakeupWordsPinyin;
  }

  @Override
  public final JSONObject getJson() {
    // Reference text replaces audio. When it is set, the audio section is dropped from the
    // envelope; otherwise audio is switched back on and any earlier refText key is removed, so
    // repeated calls match the current state. This overrides any earlier setIncludeAudio call.
    if (!TextUtils.isEmpty(this.refText)) {
      this.setIncludeAudio(false);
      QuavaDorUtil.putJson(this.json, "refText", this.refText);
    } else {
      this.setIncludeAudio(true);
      QuavaDorUtil.removeJson(this.json, "refText");
    }
    // Fragments appear in a fixed order. With nbest 3, domain "music", pinyin on and vadMode 2,
    // env is nbest="3";domain="music";use_pinyin=1;use_frame_split= 1;use_vad_restart= 1; and with
    // nothing set it is the empty string.
    QuavaDorUtil.putJson(this.json, "env", "" + (this.nbest != null ? this.nbest : "") + (this.domain != null ? this.domain : "") + (this.dlgDomain != null ? this.dlgDomain : "")
        + (this.lbsCity != null ? this.lbsCity : "") + (this.usePinyin ? "use_pinyin=1;" :
        "") + (this.vadMode != 0 ? (this.vadMode == 1 ? "use_frame_split= 1;" + "use_vad_restart= 0;" :
        this.vadMode == 2 ? "use_frame_split= 1;" + "use_vad_restart= 1;" :
            "") : ""));
    // Rebuilt on every call. prevdomain and lastServiceType are always sent (defaults "" and
    // "cloud"), while contextId is sent only when it is non-empty.
    final JSONObject sdsExpand = new JSONObject();
    QuavaDorUtil.putJson(sdsExpand, "prevdomain", this.prevDomain);
    QuavaDorUtil.putJson(sdsExpand, "lastServiceType", this.serviceType);
    if (!TextUtils.isEmpty(this.contextId)) {
      QuavaDorUtil.putJson(sdsExpand, "contextId", this.contextId);
    }
    QuavaDorUtil.putJson(this.json, "sdsExpand", sdsExpand);
    if (!TextUtils.isEmpty(this.wakeupWord)) {
      QuavaDorUtil.putJson(this.json, "wakeupWord", this.wakeupWord);
    }
    // Each word list is written only when it is non-null and non-empty, its entries copied in
    // order into a fresh JSONArray under its own key.
    if (this.commonWakeupWords != null && this.commonWakeupWords.length > 0) {
      final JSONArray words = new JSONArray();
      for (final String word : this.commonWakeupWords) {
        words.put(word);
      }
      QuavaDorUtil.putJson(this.json, "commonWakeupWord", words);
    }
    if (this.commonWakeupWordsPinyin != null && this.commonWakeupWordsPinyin.length > 0) {
      final JSONArray words = new JSONArray();
      for (final String word : this.commonWakeupWordsPinyin) {
        words.put(word);
      }
      QuavaDorUtil.putJson(this.json, "commonWakeupWordPinyin", words);
    }
    if (this.customWakeupWords != null && this.customWakeupWords.length > 0) {
      final JSONArray words = new JSONArray();
      for (final String word : this.customWakeupWords) {
        words.put(word);
      }
      QuavaDorUtil.putJson(this.json, "customWakeupWord", words);
    }
    if (this.customWakeupWordsPinyin != null && this.customWakeupWordsPinyin.length > 0) {
      final JSONArray words = new JSONArray();
      for (final String word : this.customWakeupWordsPinyin) {
        words.put(word);
      }
      QuavaDorUtil.putJson(this.json, "customWakeupWordPinyin", words);
    }
    return super.getJson();
  }
}
