/*
 * Describes an offline wake-up request for the "cn.wakeup" core with both speech timeouts set to
 * zero. getJson joins the word list and the threshold list into the "env" string. The save path is
 * not serialized and is only read back through its getter.
 */
package com.quavador.params2;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

public final class LocalWakeupDnnParams extends BaseParams2 {
  private float[] thresholds;
  private String[] words;
  private String wakeupSavePath;

  public LocalWakeupDnnParams() {
    this.setCoreType("cn.wakeup");
    this.setMaxSpeechTimeout(0);
    this.setNoSpeechTimeout(0);
    this.setName("LocalWakeupDnnParams");
  }

  public final void setThresholds(final float[] thresholds) {
    this.thresholds = thresholds;
  }

  public final void setWords(final String[] words) {
    this.words = words;
  }

  public final void setWakeupSavePath(final String wakeupSavePath) {
    this.wakeupSavePath = wakeupSavePath;
  }

  public final String getWakeupSavePath() {
    return this.wakeupSavePath;
  }

  @Override
  public final JSONObject getJson() {
    String env = "";
    if (this.words != null && this.words.length > 0) {
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < this.words.length; ++i) {
        sb.append(this.words[i]);
        if (i != this.words.length - 1) {
          sb.append(",");
        }
      }
      // For words {"a", "b"} and thresholds {0.1, 0.2}, env becomes words=a,b;thresh=0.1,0.2; a
      // null or empty array leaves its part out, and the two lengths are never compared.
      env = env + "words=" + sb + ";";
    }
    if (this.thresholds != null && this.thresholds.length > 0) {
      final StringBuilder sb2 = new StringBuilder();
      for (int j = 0; j < this.thresholds.length; ++j) {
        sb2.append(this.thresholds[j]);
        if (j != this.thresholds.length - 1) {
          sb2.append(",");
        }
      }
      env = env + "thresh=" + sb2 + ";";
    }
    QuavaDorUtil.putJson(this.json, "env", env);
    return super.getJson();
  }
}
