/*
 * Holds pronunciation scoring settings whose setters write the reference text and rank into params
 * at once; the constructor applies rank 100, and toJSON is inherited unchanged.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

/**
 * 发音评估引擎请求参数类。在使用发音评估引擎的时候可以对需要进行发音评估的文本进行设置，也可以设置发音评估引擎给出的 打分精度。
 *
 */
public class ScoreParams extends SpeechParams {

    public ScoreParams() {
        super();
        setRank(100);
    }

    private String refText;

    /**
     * 设置需要发音评估的文本。
     *
     * @param refText
     *            文本内容
     */
    public void setRefText(String refText) {
        this.refText = refText;
		JSONUtil.putQuietly(params,"refText", refText);
    }

    public String getRefText() {
        return refText;
    }

    private int rank;

    public int getRank() {
        return rank;
    }

    /**
     * 设置发音评估的打分精度，缺省为100
     *
     * @param rank
     *            打分精度
     */
    public void setRank(int rank) {
        // Stored without a range check; each call replaces the rank key.
        this.rank = rank;
		JSONUtil.putQuietly(params,"rank",rank);
    }
}
