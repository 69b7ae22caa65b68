/*
 * Holds cloud dialog request options, most of them as ready-made env fragments or plain fields,
 * and assembles the request JSON in getJson. getJson picks text or audio input by refText and
 * either uses an explicit env verbatim or joins the stored fragments in a fixed order. It also
 * rebuilds sdsExpand and adds the wakeup word and the four wakeup word arrays when they are
 * present. The constructor sets coreType cn.dlg.ita, speex audio, empty prevDomain and contextId,
 * and lastServiceType cloud.
 */
package com.quavador.params2;

import android.text.TextUtils;

import com.quavador.QuavaDorUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogParams extends BaseParams2 {
    private int vadRestartMode;
    private String locationText;
    private String prevDomain;
    private String lastServiceType;
    private String use2Pass;
    private String nbestText;
    private String domain;
    private String dlgDomain;
    private String refText;
    private String contextId;
    private String env;
    private boolean usePinyin;
    private String lbsCity;
    private String wakeupWord;
    private String[] commonWakeupWords;
    private String[] commonWakeupWordsPinyin;
    private String[] customWakeupWords;
    private String[] customWakeupWordsPinyin;

    public DialogParams() {
        this.vadRestartMode = 0;
        this.prevDomain = "";
        this.lastServiceType = "cloud";
        this.contextId = "";
        this.env = "";
        this.wakeupWord = "";
        this.usePinyin = false;
        super.setCoreType("cn.dlg.ita");
        super.setAudioFormat("speex");
        super.setName("CloudDialogParams");
    }

    public final void setCoreType(String coreType) {
        super.setCoreType(coreType);
    }

    public final void setRefText(String refText) {
        this.refText = refText;
    }

    public final void setEnv(String env) {
        this.env = env;
    }

    /**
     * A null city or loc becomes an empty string; for example city a, loc b, 1.5 and 2.0 give
     * city="a";loc="b";latitude=1.5;longitude=2.0;
     */
    public final void setLocation(String city, String loc, float latitude, float longitude) {
        StringBuilder sb = new StringBuilder();
        city = city == null ? "" : city;
        loc = loc == null ? "" : loc;
        sb.append("city=\"" + city + "\";");
        sb.append("loc=\"" + loc + "\";");
        sb.append("latitude=" + latitude + ";");
        sb.append("longitude=" + longitude + ";");
        locationText = sb.toString();
    }

    public final void setNbest(int nbest) {
        // Values outside 1 to 10 clear the fragment, so env gets no nbest; 3 yields nbest="3";
        // with the value in quotes.
        if (nbest <= 0 || nbest > 10) {
            this.nbestText = null;
            return;
        }
        this.nbestText = "nbest=\"" + nbest + "\";";
    }

    /**
     * Any integer is formatted unquoted; for example 1 gives use_2pass_sem=1;
     */
    public final void setUse2Pass(int use2Pass) {
        this.use2Pass = "use_2pass_sem=" + use2Pass + ";";
    }

    public final void setDomain(String domain) {
        // Null or empty clears the fragment so env omits the domain; the same rule holds for
        // dlgDomain and lbsCity below.
        if (!TextUtils.isEmpty(domain)) {
            this.domain = "domain=\"" + domain + "\";";
        } else {
            this.domain = null;
        }

    }

    public final void setDlgDomain(String dlgDomain) {
        if (!TextUtils.isEmpty(dlgDomain)) {
            this.dlgDomain = "dlg_domain=\"" + dlgDomain + "\";";
        } else {
            this.dlgDomain = null;
        }

    }

    public final void setLbsCity(String lbsCity) {
        if (!TextUtils.isEmpty(lbsCity)) {
            this.lbsCity = "lbs_city=\"" + lbsCity + "\";";
        } else {
            this.lbsCity = null;
        }

    }

    public final void setUsePinyin(boolean usePinyin) {
        this.usePinyin = usePinyin;
    }

    public final void setVersion(String version) {
        super.setVersion(version);
    }

    public final void setVadRestartMode(int vadRestartMode) {
        this.vadRestartMode = vadRestartMode;
    }

    public final void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public final void setPrevDomain(String prevDomain) {
        this.prevDomain = prevDomain;
    }

    public final void setLastServiceType(String lastServiceType) {
        this.lastServiceType = lastServiceType;
    }

    public final void setWakeupWord(String wakeupWord) {
        this.wakeupWord = wakeupWord;
    }

    public final void setCommonWakeupWords(String[] commonWakeupWords) {
        this.commonWakeupWords = commonWakeupWords;
    }

    public final void setCommonWakeupWordsPinyin(String[] commonWakeupWordsPinyin) {
        this.commonWakeupWordsPinyin = commonWakeupWordsPinyin;
    }

    public final void setCustomWakeupWords(String[] customWakeupWords) {
        this.customWakeupWords = customWakeupWords;
    }

    public final void setCustomWakeupWordsPinyin(String[] customWakeupWordsPinyin) {
        this.customWakeupWordsPinyin = customWakeupWordsPinyin;
    }

    public final JSONObject getJson() {
        // A non-empty refText sends text instead of audio, so includeAudio is turned off and
        // refText is written; otherwise audio is included and any earlier refText key is removed.
        if (!TextUtils.isEmpty(this.refText)) {
            setIncludeAudio(false);
            QuavaDorUtil.putJson(this.json, "refText", this.refText);
        } else {
            setIncludeAudio(true);
            QuavaDorUtil.removeJson(this.json, "refText");
        }

        // A non-empty env from setEnv replaces the whole assembled string, so the location, nbest,
        // domain, pinyin and VAD mode settings are then not sent.
        if (!TextUtils.isEmpty(this.env)) {
            QuavaDorUtil.putJson(this.json, "env", this.env);
        } else {
            // Fragments join in the order location, nbest, domain, dlg_domain, lbs_city, 2-pass,
            // pinyin, VAD mode; nbest 3, domain music, pinyin on and mode 2 give
            // nbest="3";domain="music";use_pinyin=1;use_frame_split= 1;use_vad_restart= 1;
            StringBuilder sb = new StringBuilder();

            if (this.locationText != null) {
                sb.append(this.locationText);
            }

            if (this.nbestText != null) {
                sb.append(this.nbestText);
            }

            if (this.domain != null) {
                sb.append(this.domain);
            }

            if (this.dlgDomain != null) {
                sb.append(this.dlgDomain);
            }
            if (this.lbsCity != null) {
                sb.append(this.lbsCity);
            }
            if (this.use2Pass != null) {
                sb.append(this.use2Pass);
            }
            if (this.usePinyin) {
                sb.append("use_pinyin=1;");
            }

            // Mode 1 enables frame split without VAD restart, mode 2 enables both, and any other
            // value adds nothing.
            if (this.vadRestartMode != 0) {
                if (this.vadRestartMode == 1) {
                    sb.append("use_frame_split= 1;");
                    sb.append("use_vad_restart= 0;");
                } else if (this.vadRestartMode == 2) {
                    sb.append("use_frame_split= 1;");
                    sb.append("use_vad_restart= 1;");
                }
            }
            QuavaDorUtil.putJson(this.json, "env", sb.toString());
        }


        // sdsExpand is built fresh on each call, so it carries only the current prevdomain and
        // lastServiceType, plus contextId when that is non-empty.
        JSONObject sdsExpand = new JSONObject();
        QuavaDorUtil.putJson(sdsExpand, "prevdomain", this.prevDomain);
        QuavaDorUtil.putJson(sdsExpand, "lastServiceType", this.lastServiceType);

        if (!TextUtils.isEmpty(this.contextId)) {
            QuavaDorUtil.putJson(sdsExpand, "contextId", this.contextId);
        }
        QuavaDorUtil.putJson(this.json, "sdsExpand", sdsExpand);
        // This method only adds the wakeup keys and never removes them, so an empty wakeupWord or
        // an empty or null array leaves the JSON as it was.
        if (!TextUtils.isEmpty(this.wakeupWord)) {
            QuavaDorUtil.putJson(this.json, "wakeupWord", this.wakeupWord);
        }

        // Each array is copied element by element into a new JSONArray, and null or zero-length
        // arrays are skipped.
        if (this.commonWakeupWords != null && this.commonWakeupWords.length > 0) {
            JSONArray array = new JSONArray();
            for (String str : this.commonWakeupWords) {
                array.put(str);
            }
            QuavaDorUtil.putJson(this.json, "commonWakeupWord", array);
        }
        if (this.commonWakeupWordsPinyin != null && this.commonWakeupWordsPinyin.length > 0) {
            JSONArray array = new JSONArray();
            for (String str : this.commonWakeupWordsPinyin) {
                array.put(str);
            }
            QuavaDorUtil.putJson(this.json, "commonWakeupWordPinyin", array);

        }
        if (this.customWakeupWords != null && this.customWakeupWords.length > 0) {
            JSONArray array = new JSONArray();
            for (String str : this.customWakeupWords) {
                array.put(str);
            }
            QuavaDorUtil.putJson(this.json, "customWakeupWord", array);
        }

        if (this.customWakeupWordsPinyin != null && this.customWakeupWordsPinyin.length > 0) {
            JSONArray array = new JSONArray();
            for (String str : this.customWakeupWordsPinyin) {
                array.put(str);
            }
            QuavaDorUtil.putJson(this.json, "customWakeupWordPinyin", array);
        }

        // The result comes from the inherited getJson, called after this.json has been updated
        // above.
        return super.getJson();
    }
}
