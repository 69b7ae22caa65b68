/*
 * Base for core parameters. A subclass sets coreType in its constructor, and toJson writes
 * resBinPath (only when non-empty) and coreType into json.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

public class CoreParams implements JsonParams {

	/**
	 * Shared with subclasses, which add their own keys before calling super.toJson.
	 */
	protected JSONObject json = new JSONObject();

	private String resBinPath;
	private String coreType;

	/**
	 * 核心资源二进制文件的路径，为空时不写入参数
	 */
	public final void setResBinPath(String path) {
		resBinPath = path;
	}

	@Override
	public JSONObject toJson() {
		if (!TextUtils.isEmpty(resBinPath))
			QuavaDorUtil.putJson(json, "resBinPath", resBinPath);
		QuavaDorUtil.putJson(json, "coreType", coreType);
		return json;
	}

	public final void setCoreType(String coreType) {
		this.coreType = coreType;
	}
}
