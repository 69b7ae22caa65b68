/*
 * Settings for the "cn.semantic" core that only add a semantic resource path under "semResPath".
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

public class LocalSemanticConfig extends BaseLocalConfig{
    public LocalSemanticConfig(){ setCoreType("cn.semantic"); }
    public void setSemPath(String semPath){ JSONUtil.putQuietly(config,"semResPath",semPath);}
}
