package com.quavador;

import com.quavador.params.JsonParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * 引擎初始化时需要的参数
 */
public final class AIConfig {
    private boolean cloudEnabled = true; // 是否使用云端
    private JsonParams nativeConfig = null; // 离线识别引擎参数
    private boolean recordEnabled = true; // 是否录音
    private String userData = ""; // 用户数据
    private String server = "ws://s.api.voice.example:1028,ws://s.api.voice.example:80";
    private String[] serverList;
    /**
     * Seconds; passed through unchecked, so zero or negative values reach the engine as given.
     */
    private int connectTimeout = 2; // 网络连接超时 单位s
    private int serverTimeout = 60; // 服务器响应超时
    private boolean useCustomFeed = false; // 是否使用自定义音频数据输入
    /**
     * Only server and the two timeouts are serialized. serverList, userData, extraParams, useCustomFeed
     * and recordEnabled never reach this JSON.
     */
    private JSONObject buildCloudJson() {
        JSONObject json = new JSONObject();
        QuavaDorUtil.putJson(json, "server", server);
        QuavaDorUtil.putJson(json, "connectTimeout", connectTimeout);
        QuavaDorUtil.putJson(json, "serverTimeout", serverTimeout);
        return json;
    }

    private JSONObject buildConfigJson() {
        JSONObject json = new JSONObject();
        QuavaDorUtil.putJson(json, "appKey", QuavaDor.appKey);
        QuavaDorUtil.putJson(json, "secretKey", QuavaDor.secretKey);
        // A native config leaves cloud out of this JSON only, so clearing nativeConfig brings cloud
        // back unless disableCloud was called. The "native" and "cloud" sections are never both
        // written.
        boolean cloud = cloudEnabled;
        if (nativeConfig != null)
            cloud = false; // 离线不使用云端

        // 离线引擎参数
        if (nativeConfig != null)
            QuavaDorUtil.putJson(json, "native", nativeConfig.toJson());
        // 云端引擎参数
        if (cloud)
            QuavaDorUtil.putJson(json, "cloud", buildCloudJson());
        return json;
    }

    /**
     * Builds the JSON afresh on each call, with the current appKey and secretKey from QuavaDor.
     */
    @Override
    public final String toString() {
        return buildConfigJson().toString();
    }

    /**
     * 不使用云端
     */
    public final void disableCloud() {
        cloudEnabled = false;
    }

    /**
     * 配置离线引擎,只可配置一个离线引擎
     * 
     * @param config
     */
    public final void setNativeConfig(JsonParams config) {
        nativeConfig = config;
    }

    /**
     * 设置云端连接超时时间
     */
    public final void setConnectTimeout(int second) {
        connectTimeout = second;
    }

    /**
     * 设置云端服务响应超时时间(s)
     */
    public final void setServerTimeout(int second) {
        serverTimeout = second;
    }

    /**
     * 返回云端服务器
     *
     * @return
     */
    public final String getServer() {
        return server;
    }

    /**
     * 配置云端服务器，多个用逗号隔开(a,b,c？d=1&e=2&f=3)
     * 
     * @param server
     */
    public final void setServer(String server) {
        // A single string; several servers are separated by commas inside it. It is not kept in
        // sync with serverList.
        this.server = server;
    }

    /**
     * 设置云端服务器列表
     * 
     * @param serverList
     */
    public final void setServerList(String[] serverList) {
        this.serverList = serverList;
    }

    /**
     * 获取云端服务器列表
     */
    public final String[] getServerList() {
        return serverList;
    }

    /**
     * 额外请求参数
     * 
     * @param extraParams
     */
    public final void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * 设置是否录音
     * 
     * @param enable
     */
    public final void setRecordEnabled(boolean enable) {
        recordEnabled = enable;
    }

    /**
     * 是否录音
     * 
     * @return
     */
    public final boolean isRecordEnabled() {
        return recordEnabled;
    }

    /**
     * 是否使用自定义音频数据输入
     * 
     * @return
     */
    public final boolean isUseCustomFeed() {
        return useCustomFeed;
    }

    /**
     * 设置是否使用自定义音频数据输入
     * 
     * @param enabled
     */
    public final void setUseCustomFeed(boolean enabled) {
        useCustomFeed = enabled;
    }

    /**
     * 设置业务数据
     * 
     * @param data
     */
    public final void setUserData(String data) {
        userData = data;
    }

    /**
     * 获取业务数据
     * 
     * @return
     */
    public final String getUserData() {
        return userData;
    }

    Map<String, String> extraParams;

}
