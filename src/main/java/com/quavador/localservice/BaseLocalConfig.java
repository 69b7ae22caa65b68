/*
 * Keeps a local core's settings in a JSON object that subclasses fill in, and wraps that object
 * under the core type when output.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

public class BaseLocalConfig implements LocalConfig {
	protected JSONObject config = new JSONObject();
	private String coreType;

	public void setResDir(String path) {
		JSONUtil.putQuietly(config, "dir", path);
	}

	public void setResBinFile(String resBinFilePath) {
		JSONUtil.putQuietly(config, "resBinFile", resBinFilePath);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		// For core type "cn.sv" the result is {"cn.sv": {settings}}.
		JSONUtil.putQuietly(object, coreType, config);
		return object;
	}

	public String getCoreType() {
		return coreType;
	}

	public void setCoreType(String coreType) {
		this.coreType = coreType;
	}

}
