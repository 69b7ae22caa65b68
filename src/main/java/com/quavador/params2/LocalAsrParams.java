/*
 * Describes an offline recognition request for the "cn.asr.rec" core. Most options are kept in
 * fields and packed into the "env" string, which is rebuilt from scratch on each getJson. Hyps,
 * beam, grammar record id, context id and resource name are instead written into the inherited
 * json at once by their setters, so they stay there for later calls.
 */
package com.quavador.params2;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

public final class LocalAsrParams extends BaseParams2 {
  private int nbest;
  private boolean useXbnfRec;
  private boolean useConfDnn;
  private boolean usePinyin;
  private boolean useForceOut;
  private float confirmScore;
  private float cancelScore;
  private int vadMode;
  private boolean disableComm;

  public LocalAsrParams() {
    this.nbest = 0;
    this.useXbnfRec = false;
    this.useConfDnn = true;
    this.usePinyin = false;
    this.useForceOut = true;
    // A negative score means unset; getJson adds the matching env entry only for values of 0 or
    // more.
    this.confirmScore = -1.0f;
    this.cancelScore = -1.0f;
    this.vadMode = 0;
    this.disableComm = false;
    this.setCoreType("cn.asr.rec");
    this.setName("LocalASRParams");
  }

  public final void setNbest(final int nbest) {
    this.nbest = nbest;
  }

  public final void setUseXbnfRec(final boolean useXbnfRec) {
    this.useXbnfRec = useXbnfRec;
  }

  public final void setUseConfDnn(final boolean useConfDnn) {
    this.useConfDnn = useConfDnn;
  }

  public final void setUsePinyin(final boolean usePinyin) {
    this.usePinyin = usePinyin;
  }

  public final void setHyps(final int hyps) {
    QuavaDorUtil.putJson(this.json, "hyps", hyps);
  }

  public final void setBeam(final int beam) {
    QuavaDorUtil.putJson(this.json, "beam", beam);
  }

  public final void setGrammarRecordId(final String grammarRecordId) {
    QuavaDorUtil.putJson(this.json, "grammarRecordId", grammarRecordId);
  }

  public final void setContextId(final String contextId) {
    QuavaDorUtil.putJson(this.json, "contextId", contextId);
  }

  public final void setResName(final String resName) {
    QuavaDorUtil.putJson(this.json, "resName", resName);
  }

  public final void setConfirmScore(final float confirmScore) {
    this.confirmScore = confirmScore;
  }

  public final void setUseForceOut(final boolean useForceOut) {
    this.useForceOut = useForceOut;
  }

  public final void setVadMode(final int vadMode) {
    this.vadMode = vadMode;
  }

  public final void setDisableComm(final boolean disableComm) {
    this.disableComm = disableComm;
  }

  @Override
  public final JSONObject getJson() {
    String env = "";
    // An nbest outside 1 to 10 is dropped. Unlike the cloud request, the value is unquoted, e.g.
    // nbest=3;.
    if (this.nbest > 0 && this.nbest <= 10) {
      env += "nbest=" + this.nbest + ";";
    }
    env += "use_xbnf_rec=" + (this.useXbnfRec ? 1 : 0) + ";";
    env += "use_conf_dnn=" + (this.useConfDnn ? 1 : 0) + ";";
    // Same mapping as the cloud request: 1 gives frame split without vad restart, 2 gives it with
    // vad restart, and other values add nothing.
    if (this.vadMode != 0) {
      if (this.vadMode == 1) {
        env += "use_frame_split= 1;" + "use_vad_restart= 0;";
      } else if (this.vadMode == 2) {
        env += "use_frame_split= 1;" + "use_vad_restart= 1;";
      }
    }
    // With confirmScore 0.5 this adds confirm_score=0.5; and at the default of -1 it adds nothing.
    if (this.confirmScore >= 0.0f) {
      env += "confirm_score=" + this.confirmScore + ";";
    }
    if (this.cancelScore >= 0.0f) {
      env += "cancel_score=" + this.cancelScore + ";";
    }
    env += "use_forceout=" + (this.useForceOut ? 1 : 0) + ";";
    env += "use_pinyin=" + (this.usePinyin ? 1 : 0) + ";";
    env += "disable_comm=" + (this.disableComm ? 1 : 0) + ";";
    // Because the flag entries are always present, env with all defaults is
    // use_xbnf_rec=0;use_conf_dnn=1;use_forceout=1;use_pinyin=0;disable_comm=0;.
    QuavaDorUtil.putJson(this.json, "env", env);
    return super.getJson();
  }
}
