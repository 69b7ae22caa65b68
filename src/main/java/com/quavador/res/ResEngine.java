/*
 * Wraps an AIEngine for one-shot resource requests, forwarding results and errors to a ResListener
 * through Android messages. start, cancel, release and the engine's run callback each post their
 * work onto the engine's executor. start serializes ResParams, starts the engine with this object
 * as callback, stores the returned record id against the requested callback type, then stops the
 * engine at once. run matches later callbacks to that callback type and sends messages to
 * ResEngineHandler: code 1 carries an AIError, code 2 an AIResult. The shared flags keep order:
 * started blocks a second start until a final result or error, and errored limits error reporting
 * to once per start and suppresses later results.
 */
package com.quavador.res;

import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngine2;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIListener;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 资源引擎封装
 *
 */

public class ResEngine implements AIEngine.aiengine_callback, AIEngine2 {
    public final String Tag = ResEngine.class.getName();
    private ResParams params;
    private AIEngine engine;
    ResListener listener;
    private String recordId;
    /**
     * Set by the first handleError after a start and cleared when the next start is accepted;
     * while it is true, run drops every result.
     */
    private AtomicBoolean errored = new AtomicBoolean(false);
    /**
     * True from the moment a start task wins its compareAndSet until reset() runs on a final
     * result or an error.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Maps each record id returned by engine.start to the callback type requested for it. start
     * and run lock the map itself, and cancel and release empty it.
     */
    private Map<String, Integer> callbackTypes = new HashMap<String, Integer>();
    private ResEngineHandler mHandler;
    private HandlerThread mHandlerThread;


    /**
     * 构造函数
     *
     * @param listener 回调监听
     * @param config   配置参数
     */
    public ResEngine(ResListener listener, AIEngineConfig config) {
        // Under unit testing, messages go to a dedicated HandlerThread instead of the
        // application's main looper. The thread is started first because getLooper returns null
        // for an unstarted thread.
        boolean isunittest = Util.isUnitTesting();
        if (isunittest) {
            mHandlerThread = new HandlerThread("handlerThread-ResEngine");
            mHandlerThread.start();
        }
        mHandler = new ResEngineHandler(this,
                isunittest ?
                        mHandlerThread.getLooper() :
                        AIEngineConfig.getContext().getMainLooper());
        // The listener must be a ResListener, because createEngine casts it.
        createEngine(listener, config);
    }

    /**
     * 创建引擎
     *
     * @param listener
     * @param config
     */
    public void createEngine(AIListener listener, AIEngineConfig config) {
        // VAD is switched off on the caller's config object before the engine is built from it, so
        // the change stays on that object.
        config.setVadEnable(false);
        AIEngine engine = new AIEngine(config, listener);
        // Throws ClassCastException when the listener is a plain AIListener.
        setResListener((ResListener) listener);
        engine.init();
        this.engine = engine;
    }

    /**
     * 设置结果监听
     *
     * @param AIListener
     */
    public void setResListener(ResListener AIListener) {
        listener = AIListener;
    }

    /**
     * 启动
     *
     * @param params
     */
    @Override
    public void start(final BaseRequestParams params) {
        // Once release has nulled the engine, start does nothing.
        if (engine != null) {
            engine.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String oldTname = Thread.currentThread().getName();
                    Thread.currentThread().setName(oldTname + " - ResEngine : start");
                    try {
                        // Only one request may be in flight. A start made while started is true
                        // logs a warning and is ignored.
                        if (!started.compareAndSet(false, true)) {
                            Log.w(Tag, "\u8d44\u6e90\u5f15\u64ce\u5df2\u7ecf\u542f\u52a8\uff0c\u8bf7\u53d6\u6d88\u4e0a\u4e00\u6b21\u64cd\u4f5c\u540e\u91cd\u65b0\u5f00\u59cb!");
                            return;
                        }
                        // Clearing errored re-enables error reporting and result delivery for the
                        // new request.
                        errored.set(false);
                        ResEngine.this.params = (ResParams) params;
                        // Replaces the placeholder id that ResParams sets when no context existed
                        // with an id taken from the context.
                        if (ResEngine.this.params.getUserId().equals("unknown_user_id")) {
                            ResEngine.this.params.setUserId(Util.getUserId(AIEngineConfig.getContext()));
                        }
                        String paramStr = ResEngine.this.params.toString();
                        Log.i(Tag, "Params:\t" + paramStr);
                        // Holding the map's lock across engine.start and the put means a run task
                        // checking the map can't see the new record id before its callback type is
                        // stored.
                        synchronized (callbackTypes) {
                            String tmp = engine.start(paramStr, ResEngine.this);
                            // A null record id is reported as error 70902 through handleError,
                            // which also clears started.
                            if (tmp == null) {
                                handleError(new AIError(70902, "\u65e0\u6cd5\u542f\u52a8\u8bed\u97f3\u5f15\u64ce!"));
                                return;
                            }
                            recordId = tmp;
                            callbackTypes.put(recordId, ResEngine.this.params.getCallbackType());
                        }
                        // The request is ended right after it starts, and its results come back
                        // later through run.
                        engine.stop();
                    } finally {
                        Thread.currentThread().setName(oldTname);
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        // TODO 资源引擎没有stop接口
    }

    /**
     * 取消
     */
    @Override
    public void cancel() {
        if (engine != null) {
            engine.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String oldTname = Thread.currentThread().getName();
                    Thread.currentThread().setName(oldTname + " - ResEngine : cancel");
                    try {
                        // The engine is cancelled first. Its record ids are then dropped so late
                        // callbacks are ignored in run, and handleError(null) clears started and
                        // sets errored without sending any message.
                        engine.cancel();
                        callbackTypes.clear();
                        handleError(null);
                    } finally {
                        Thread.currentThread().setName(oldTname);
                    }
                }
            });
        }
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        if (engine != null) {
            engine.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String oldTname = Thread.currentThread().getName();
                    Thread.currentThread().setName(oldTname + " - ResEngine : release");
                    try {
                        // Does the same clearing as cancel, then destroys and nulls the engine, so
                        // later start, cancel, release and run calls skip their work.
                        callbackTypes.clear();
                        handleError(null);
                        engine.destroy();
                        engine = null;
                    } finally {
                        Thread.currentThread().setName(oldTname);
                    }
                }
            });
        }
    }

    @Override
    public int run(final byte[] _recordId, final int subCbType, final byte[] data, final int size) {
        if (engine != null) {
            engine.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String oldTname = Thread.currentThread().getName();
                    Thread.currentThread().setName(oldTname + " - ResEngine : run callback");
                    try {
                        // trim strips trailing NUL and whitespace characters so the id matches the
                        // key that start stored.
                        String tmp = new String(_recordId).trim();
                        String recordId = tmp;
                        // Only the first size bytes are kept, so a size of 0 gives an empty
                        // buffer.
                        byte[] newBuff = new byte[size];
                        System.arraycopy(data, 0, newBuff, 0, size);
                        Log.i(Tag, "[subCbType = " + subCbType + ", recordId = " + recordId + ", data.length() = " + newBuff.length + ",size:" + size + "]");
                        synchronized (callbackTypes) {
                            // Ids that aren't in the map are discarded, for example after cancel
                            // or release cleared it.
                            if (!callbackTypes.containsKey(recordId)) {
                                Log.w(Tag, "recordid not found in type-hashmap, unknown type!");
                                return;
                            }
                        }
                        int cbType = callbackTypes.get(recordId);
                        Log.i(Tag, "cbType:" + cbType);
                        // A JSON payload is first checked for error markers. An error is reported
                        // only while started is true; otherwise it is just logged and dropped.
                        if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                            String result = new String(newBuff);
                            Log.i(Tag, "callback:" + result.trim());
                            if (porcessErrorCallbak(new String(newBuff))) {
                                Log.i(Tag, "onError:" + started.get());
                                if (started.get() && subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                                    handleError(new AIError(Util.newUTF8String(newBuff), recordId));
                                }
                                return;
                            }
                        }
                        // isLast is true only for an empty payload and is used only on the binary
                        // branch.
                        boolean isLast = false;
                        if (size == 0) {
                            isLast = true;
                        }
                        // A JSON result always ends the request: started is reset and the result
                        // is marked last, so a JSON callback with size 0 is also delivered as
                        // final text.
                        if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                            AIResult result = new AIResult();
                            result.setTimestamp(System.currentTimeMillis());
                            result.setResponseType(cbType);
                            result.setRecordId(recordId);
                            result.setResultType(subCbType);
                            result.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(newBuff) : newBuff);
                            Log.d(Tag, result.toString());
                            reset();

                            result.setLast(true);
                            // Nothing is delivered if an earlier error or a cancel has set
                            // errored.
                            if (!errored.get()) {
                                Message msg = Message.obtain(mHandler, 2, result);
                                msg.sendToTarget();
                            }
                        } else if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                            AIResult result = new AIResult();
                            result.setTimestamp(System.currentTimeMillis());
                            result.setResponseType(cbType);
                            result.setRecordId(recordId);
                            result.setResultType(subCbType);

                            result.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(newBuff) : newBuff);
                            Log.d(Tag, result.toString());
                            if (isLast) {
                                reset();
                                result.setLast(true);
                            }
                            if (!errored.get()) {
                                Message msg = Message.obtain(mHandler, 2, result);
                                msg.sendToTarget();
                            }
                        }
                    } finally {
                        Thread.currentThread().setName(oldTname);
                    }
                }
            });
        }
        return 0;
    }

    /**
     * 错误回调判断 处理技巧思想
     *
     * @param strResult 返回得json
     * @return true为error情况
     */
    public boolean porcessErrorCallbak(String strResult) {
        // Lower-casing with the English locale makes key checks case-insensitive, so {"errId":1}
        // becomes {"errid":1} and yields true. {"result":{"errid":5}} also yields true, while
        // {"result":{"score":1}} yields false. Text that isn't JSON, or a non-object "result"
        // (optJSONObject returns null), ends in the catch and returns false.
        if (TextUtils.isEmpty(strResult)) {
            return false;
        }
        strResult = strResult.toLowerCase(Locale.ENGLISH);
        boolean isFailed = false;
        try {
            if (!TextUtils.isEmpty(strResult)) {
                JSONObject jsonResult = new JSONObject(strResult);
                if (jsonResult.has("errid") || jsonResult.has("error")) {
                    isFailed = true;
                } else if (jsonResult.has("result")) {
                    JSONObject jsonResult2 = jsonResult.optJSONObject("result");
                    if (jsonResult2.has("errid")) {
                        isFailed = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFailed;
    }

    /**
     * 只上报一次错误并重置状态，error为null时只重置
     *
     * @param error
     */
    private void handleError(AIError error) {
        // compareAndSet lets only the first call after a start act. Later calls do nothing until
        // start clears errored.
        if (errored.compareAndSet(false, true)) {
            String tmp = recordId;
            // Clearing started lets a new start be accepted even though no final result arrived.
            reset();
            if (error != null) {
                Log.w(Tag, "ResEngine.onError():" + error.toString());
                // Code 1 makes ResEngineHandler call onError on its looper.
                Message msg = Message.obtain(mHandler, 1, error);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Clears started so the next start is accepted.
     */
    private void reset() {
        engine.getConfig().isLogEnable();
        started.set(false);
    }

    @Override
    public String getInfo(int infoType) {
        return engine.getInfo(infoType);
    }

}
