/*
 * Runs a speech engine on its own thread, driven by numbered messages on a queue. The public
 * synchronized methods only post messages: 1 to create the engine, 2 to start with cloned params,
 * 9 to send audio, 4 to cancel, 3 to stop and 7 to release. Code that calls pollMessage takes
 * these messages in order and uses initEngine, startEngine and the static engine helpers.
 * releaseKernel blocks its caller until onReleased gives back a semaphore permit. onReleased also
 * drops the queue, so later posts are ignored and polls return null.
 */
package com.quavador;

import android.content.Context;

import com.quavador.common.Util;
import com.quavador.common.Logger;
import com.quavador.message.Message2;
import com.quavador.message.MessageQueue;
import com.quavador.params2.BaseParams2;
import com.quavador.speech.AIAuthEngine;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * 线程公共父类，处理线程公用消息
 * Title:BaseThread
 */
public class KernelThread extends Thread implements AIEngine.aiengine_callback {

    private String tag = "BaseThread";

    /**
     * Set to null by onReleased; after that postMessage does nothing and pollMessage returns null.
     */
    private MessageQueue messageQueue;
    /**
     * Starts with zero permits, so the first acquire in releaseKernel waits until onReleased
     * releases one.
     */
    private Semaphore releaseSignal;
    protected QuavaDorUtil responseUtil;
    /**
     * Written only by checkAuth, which initEngine calls once resources are ready.
     */
    private boolean authed = false;
    /**
     * Set by newKernel and cleared by releaseEngine; initEngine passes it to Util.copyResource.
     */
    private Context context;

    protected AIConfig config;
    /**
     * Maps each recordId returned by startEngine to its params name; every access locks the map
     * itself.
     */
    protected Map<String, String> recordParams;

    public KernelThread(String tag) {
        this.recordParams = new HashMap<String, String>();
        this.releaseSignal = new Semaphore(0);
        this.tag = tag;
        messageQueue = new MessageQueue();
        responseUtil = new QuavaDorUtil();
    }

    /*
     * 初始化引擎的方法
     */
    protected final int initEngine(AIConfig config, AIEngine aiengine) {
        // With a null config nothing is posted and the method returns -1.
        if (config != null) {

            String[] resources = config.getServerList();
            Map<String, String> paths = config.extraParams;

            if (resources != null && resources.length > 0) {
                for (String resource : resources) {
                    // The folder for a resource comes from extraParams keyed by the resource name,
                    // and is null when there is no entry or no map.
                    String inFolders = null;
                    if(paths != null){
                        inFolders = paths.get(resource);
                    }
                    
                    // A result of -1 stops at the first missing resource, before the licence check
                    // or engine creation, and posts error 70920 as message type 8.
                    int ret = Util.copyResource(context, resource, inFolders);

                    // 判断是否存在相应的资源
                    if (ret == -1) {
                        Logger.error(tag, "file " + resource + " not found in assest folder, Did you forget add it?");
                        AIError error = new AIError(70920, resource + "资源准备失败，请检查是否存放在assets目录下");
                        this.postMessage(new Message2(8, error));
                        return -1;
                    }
                }
            }

            checkAuth();

            String jsonString = config == null ? null : config.toString();
            Logger.debug(tag, "config" + jsonString);
            // A failed licence check posts error 70925 but does not stop engine creation; the
            // return value depends only on the handle.
            if (!authed) {
                this.postMessage(new Message2(8, new AIError(70925,
                        AIAuthEngine.getInstance().getErrorText())));
            }
            long handle = aiengine.createEngine(jsonString, this);
            Logger.debug(tag, "AIEngine create return " + handle + ".");
            // A nonzero handle gives 0; a zero handle falls through to -1.
            if (handle != 0) {
                Logger.debug(tag, "引擎初始化成功");
                return 0;
            } else {
                Logger.debug(tag, "引擎初始化失败");
            }

        }
        return -1;
    }

    /*
     * 启动引擎
     * @param mapRecordId,是否记录recordId与名称的对应
     */
    protected final String startEngine(BaseParams2 params, AIEngine aiengine, boolean mapRecordId) {

        String speechParams = params.toString();
        Logger.debug(tag, "SpeechParams:\t" + speechParams);

        Logger.debug(tag, "engine start before");
        String recordId = aiengine.startEngine(speechParams);
        Logger.debug(tag, "engine start end");

        Logger.debug(tag, "recordId:" + recordId);
        // A null recordId is reported as error 70902 (message type 8), returned to the caller as
        // null, and not added to the map.
        if (recordId == null) {
            AIError error = new AIError(70902, "无法启动引擎!");
            messageQueue.enqueue(new Message2(8, error));
            return recordId;
        }

        // The recordId is mapped to the params name only when mapRecordId is set. The map is
        // locked because cancelKernel clears it from the caller's thread.
        if (mapRecordId && this.recordParams != null) {
            synchronized (this.recordParams) {
                this.recordParams.put(recordId, params.getName());
            }
        }

        return recordId;

    }

    /**
     * Always returns true; the real result goes into authed.
     */
    private boolean checkAuth() {
        authed = isAuthed();
        return true;
    }

    /**
     * The licence check, also run by the recorder kernel.
     */
    static boolean isAuthed() {
        // Runs init, then innerCheckAuth, then reads isAuthed. A FileNotFoundException from any of
        // them gives false, while other exceptions reach the caller.
        try {
            AIAuthEngine.getInstance().init();
            AIAuthEngine.getInstance().innerCheckAuth();
            return AIAuthEngine.getInstance().isAuthed();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 停止引擎的方法
     */
    protected static void stopEngine(AIEngine aiengine) {
        if (aiengine != null)
            aiengine.stopEngine();
    }

    /*
     * 取消引擎的操作
     */
    protected static void cancelEngine(AIEngine aiengine) {
        if (aiengine != null) {
            aiengine.cancelEngine();
        }
    }

    /*
     * 释放引擎
     */
    protected final void releaseEngine(AIEngine aiengine) {
        if (aiengine != null) {
            aiengine.deleteEngine();
        }
        // After release the context stays null until newKernel sets it again.
        context = null;
    }

    public final synchronized void startKernel(BaseParams2 params) {
        Logger.debug(tag, "startKernel");
        try {
            // The queue gets a clone, not the caller's object. If cloning throws, nothing is
            // posted and only a stack trace is printed.
            postMessage(new Message2(2, params.clone()));
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public final synchronized void newKernel(AIConfig config) {
        Logger.debug(tag, "newKernel");
        // The context is read again from QuavaDor on each call, before message 1 is queued.
        this.context = QuavaDor.getContext();
        this.config = config;
        postMessage(new Message2(1));
    }

    public final synchronized void writeAudio(byte[] buffer) {
        // The caller's buffer is queued as is.
        postMessage(new Message2(9, buffer));
    }

    public synchronized void cancelKernel() {
        Logger.debug(tag, "cancelKernel");

        // Clears the map before posting so that no earlier recordId keeps its name after a cancel.
        // It locks the map as startEngine does, since the two run on different threads.
        if (recordParams != null) {
            synchronized (recordParams) {
                recordParams.clear();
            }
        }

        postMessage(new Message2(4));
    }

    public synchronized void stopKernel() {
        Logger.debug(tag, "stopKernel");
        postMessage(new Message2(3));
    }

    public final synchronized void releaseKernel() {
        Logger.debug(tag, "releaseKernel");
        // The wait below holds this object's monitor, so other synchronized kernel calls on this
        // instance block until onReleased runs. If the thread is interrupted, the method returns
        // without waiting.
        postMessage(new Message2(7));
        try {
            Logger.info(tag, "Semaphore acquire before");
            releaseSignal.acquire();
            Logger.info(tag, "Semaphore acquire end");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected final void onReleased() {
        if (messageQueue != null) {
            // The queue is cleared and nulled before the permit is released, so once releaseKernel
            // returns, any pending or later messages are gone.
            messageQueue.clear();
            messageQueue = null;
        }
        this.releaseSignal.release();
        Logger.info("SpeechEngine", "Semaphore release");
    }

    protected final void postMessage(Message2 msg) {
        if (this.messageQueue != null)
            messageQueue.enqueue(msg);
    }

    protected final Message2 pollMessage() {
        if (messageQueue != null) {
            return messageQueue.dequeue();
        } else {
            return null;
        }
    }

    // aiengine_callback回调方法

    @Override
    public int run(byte[] id, int type, byte[] json, int binsize) {
        // 子类负责处理callback
        return 0;
    }

}
