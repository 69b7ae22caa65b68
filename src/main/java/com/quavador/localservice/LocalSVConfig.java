/*
 * Settings for the "cn.sv" core. The resource binary path and speaker model directory are held in
 * fields and written to the JSON only when toJSON runs.
 */
package com.quavador.localservice;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;

import org.json.JSONObject;

public class LocalSVConfig extends BaseLocalConfig {
	public static final String TAG = LocalSVConfig.class.getCanonicalName();
	private String resBinPath;
	private String spkModelDir;

	private static String resBinPathKey = "resBinPath";
	private static String spkModelDirKey = "spkrModelDir";

	public LocalSVConfig() {
		setCoreType("cn.sv");
	}

	public String getResBinPath() {
		return resBinPath;
	}

	public void setResBinPath(String resBinPath) {
		// A null or empty path is logged and ignored, so the previous value stays.
		if (TextUtils.isEmpty(resBinPath)) {
			Log.e(TAG, "Invalid resBinPath");
			return;
		}
		this.resBinPath = resBinPath;
	}

	public String getSpkModelDir() {
		return spkModelDir;
	}

	public void setSpkModelDir(String spkModelDir) {
		if (TextUtils.isEmpty(spkModelDir)) {
			Log.e(TAG, "Invalid spkModelDir");
			return;
		}
		this.spkModelDir = spkModelDir;
	}

	@Override
	public JSONObject toJSON() {
		// Written at output time, so the values set last are used; a path never set goes in as
		// null.
		JSONUtil.putQuietly(config, resBinPathKey, resBinPath);
		JSONUtil.putQuietly(config, spkModelDirKey, spkModelDir);
		return super.toJSON();
	}
}
