/*
 * Settings for the "cn.asr.rec.vite" core. The constructor writes default name and phone
 * dictionaries; the setters overwrite the same keys, so a later call replaces a default.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

/**
 * 本地拼音识别配置 使用方法：
 * LocalViteConfig config = new LocalViteConfig();
 * config.setResDir("dir path");
 * config.setGrammar("grammar file path");
 * 
 */
public class LocalViteConfig extends BaseLocalConfig {

	public static final String DEFAULT_NAME_DICT = "global.grammar.v2.0.silsp.sort.dict.phytri";
	public static final String DEFAULT_FA_DICT = "phone_fa.dct";

	public LocalViteConfig(){
		setCoreType("cn.asr.rec.vite");
		setNameDict(DEFAULT_NAME_DICT);
		setFaDict(DEFAULT_FA_DICT);
	}

	/**
	 * Stores the grammar file path under "grammar".
	 */
	public void setGrammar(String grammarPath){
		JSONUtil.putQuietly(config, "grammar", grammarPath);
	}

	public void setNameDict(String dictName){
		JSONUtil.putQuietly(config, "name_dict",dictName);
	}

	public void setFaDict(String faDict){
		JSONUtil.putQuietly(config, "fa_dict",faDict);
	}
}
