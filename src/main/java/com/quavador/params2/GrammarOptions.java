/*
 * Builds a grammar build request on top of BaseParams2 and copies the two grammar values into the
 * inherited json only when getJson is called.
 */
package com.quavador.params2;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

/**
 * Grammar build request for "cn.gram": the EBNF grammar (its text or a file's path) and the path
 * the built grammar is written to. It carries no audio.
 */
public final class GrammarOptions extends BaseParams2 {
  private String ebnf;
  private String outputPath;

  /**
   * Core type, no-audio flag and name are fixed here; the setters below change only ebnf and
   * outputPath.
   */
  public GrammarOptions() {
    this.setCoreType("cn.gram");
    this.setIncludeAudio(false);
    this.setName("GrammarOptions");
  }

  public final void setEbnf(final String ebnf) {
    this.ebnf = ebnf;
  }

  public final void setOutputPath(final String outputPath) {
    this.outputPath = outputPath;
  }

  public final String getOutputPath() {
    return this.outputPath;
  }

  @Override
  public final JSONObject getJson() {
    // A null value removes its key.
    QuavaDorUtil.putJson(this.json, "ebnf", this.ebnf);
    // Both keys are written before super.getJson, so the base result carries the latest values.
    QuavaDorUtil.putJson(this.json, "outputPath", this.outputPath);
    return super.getJson();
  }
}
