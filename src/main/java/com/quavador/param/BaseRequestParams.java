/*
 * Holds engine request parameters in one shared JSONObject that setters write into at once and
 * that toJSON returns as the same live instance, so subclasses add their own keys to params before
 * delegating upward. callbackType is kept only as a field and is never written into the JSON.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 请求一个具体的技术服务时的引擎参数。封装了所有引擎实现中的参数类型，以及通用的参数设置方法toJSON()。
 * 所有AI技术的请求参数均派生于该类。
 */
public class BaseRequestParams {

    // 一个存放引擎参数的JSONObject对象。
    protected JSONObject params = new JSONObject();

    private String res;

    protected final void setCoreType(String coreType) {
        JSONUtil.putQuietly(params, "coreType", coreType);
    }

    public void setRes(String res) {
        this.res = res;
        JSONUtil.putQuietly(params, "res", res);
    }

    public String getRes() {
        return res;
    }

    /**
     * 将参数转换成JSONObject格式
     *
     * @return 返回引擎参数组成的JSONObject对象
     */
    public JSONObject toJSON() {
        return params;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public int getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(int callbackType) {
        this.callbackType = callbackType;
    }

    protected int callbackType;


}
