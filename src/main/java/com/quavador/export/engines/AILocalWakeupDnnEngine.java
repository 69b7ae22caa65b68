/*
 * Runs local keyword wakeup by wrapping a WakeupProcessor. Callers set a model path, words,
 * thresholds and a user id, then call init, start, feedData (or let the processor record) and
 * finally stop or destroy. init resolves the model path into a WakeupParams inside the AIConfig,
 * and start hands over the LocalWakeupDnnParams that the setters fill in. ListenerAdapter turns
 * processor events into AILocalWakeupDnnListener callbacks. resBinPath is read only in init and
 * wakeupConfig only in start, so their setters must run before those calls; many other setters
 * have empty bodies.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.wakeup.WakeupProcessor;
import com.quavador.params.WakeupParams;
import com.quavador.params2.LocalWakeupDnnParams;
import com.quavador.speech.SpeechEventListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AILocalWakeupDnnEngine {
    private WakeupProcessor processor;

    private AIConfig config=new AIConfig();
    private WakeupParams  modelConfig=new WakeupParams();

    private LocalWakeupDnnParams wakeupConfig=new LocalWakeupDnnParams();

    private String resBinPath;

    /**
     * Static, so setOneShotCacheTime on any instance changes the value for every instance; nothing
     * in this class reads it besides the getter.
     */
    private static int oneShotCacheTime=1200;


    private AILocalWakeupDnnEngine(){
        processor= new WakeupProcessor();
    }

    @Deprecated
    public static AILocalWakeupDnnEngine getInstance(){
        return new AILocalWakeupDnnEngine();
    }

    public static AILocalWakeupDnnEngine createInstance(){
        return new AILocalWakeupDnnEngine();
    }

    public void setOneShotCacheTime(int oneShotCacheTime) {
        AILocalWakeupDnnEngine.oneShotCacheTime = oneShotCacheTime;
    }

    public static int getOneShotCacheTime() {
        return oneShotCacheTime;
    }

    /**
     * resBinPath must be set before this call, since new File(null) throws a NullPointerException.
     */
    public void init(AILocalWakeupDnnListener listener){

        Context context= QuavaDor.getContext();
        File f=new File(resBinPath);

        // A path with a directory part, such as "/sdcard/wake.bin" (parent "/sdcard"), is used as
        // given. A bare name such as "wake.bin" has no parent and is resolved under
        // Util.getResourceDir(context).
        if(f.getParent()!=null){
            if(new File(resBinPath).exists()){
                modelConfig.setResBinPath(resBinPath);
            }else{
                Logger.error("AILocalWakeupDnnEngine","Model file :" + resBinPath + " not found !!");
                // A missing file is only logged, and init still goes on with a null model path.
                modelConfig.setResBinPath(null);
            }

        }else{

            // An empty name is only logged; the resource-dir path is still built from it.
            if(TextUtils.isEmpty(resBinPath)){
                Logger.error("QuavaDor Error","res file name not set!");
            }

            config.setServerList(new String[]{resBinPath});
            modelConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBinPath);
        }

        config.setNativeConfig(modelConfig);
        // The adapter tolerates a null listener, because each callback checks it before
        // forwarding.
        processor.init(new ListenerAdapter(listener),config);
    }


    /**
     * The null guards here and in stop, destroy and feedData never trigger after construction,
     * since the constructor always creates the processor.
     */
    public void start(){
        if(processor!=null){
            processor.start(wakeupConfig);
        }
    }

    public void stop(){
        if(processor!=null)
            processor.cancel();
    }

    public void destroy(){
        if(processor!=null){
            processor.release();
        }
        // Clearing the path means a later init needs setResBinPath or setResBin to be called
        // again.
        resBinPath = null;
    }



    public void setResBinPath(String resBinPath){
        this.resBinPath = resBinPath;
    }

    public void setResBin(String resBinPath){
        this.resBinPath = resBinPath;
    }

    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess){
    }

    public void setMaxSpeechTimeS(int i){}

    public void setSaveAudioPath(String audioPath){}

    public void setDBable(String dbPath){}

    public void setUserId(String userId){
        wakeupConfig.setUserId(userId);
    }
    public void setDeviceId(String deviceId){}

    @Deprecated
    public void setVolEnable(boolean volEnable){}

    public void setUseCustomFeed(boolean useCustomFeed){
        config.setUseCustomFeed(useCustomFeed);
    }

    /**
     * The one-shot switch is stored as the verbose flag of wakeupConfig.
     */
    public void setUseOneShotFunction(boolean useOneShotFunction){
        wakeupConfig.setVerbose(useOneShotFunction);
    }

    /**
     * Bytes go straight to the processor with no check of engine state in this method.
     */
    public void feedData(byte[] data){
        if(processor!=null){
            processor.feed(data);
        }
    }

    public void setTmpDir(String s){}

    @Deprecated
    public void setTmpDirMaxSize(int size){}

    public void setUploadEnable(boolean uploadEnable){}

    public void setUploadServer(String url){}

    @Deprecated
    public void setUploadInterval(int uploadInterval){}

    public void setUploadQueueSize(int size){}

    public void setNetWorkState(String state){}

    public void setEchoWavePath(String echoWaveFile) {
    }

    /**
     * Thresholds and words are stored side by side in wakeupConfig and take effect at the next
     * start.
     */
    public void setThreshold(float[] threshold){
        wakeupConfig.setThresholds(threshold);
    }

    public void setWords(String[] wordsArr){
        wakeupConfig.setWords(wordsArr);
    }

    public void setWakeupSavePath(String path){
        wakeupConfig.setWakeupSavePath(path);
    }

    public void setUseIndividualThread(boolean useIndividualThread) {
    }

    /**
     * Bridges SpeechEventListener events to the public listener. onReady, onEnd and onClose are
     * dropped.
     */
    final class ListenerAdapter implements SpeechEventListener {

        private AILocalWakeupDnnListener listener;

        public ListenerAdapter(AILocalWakeupDnnListener l) {
            this.listener = l;
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onState(int state) {
            if (listener != null) {
                listener.onInit(state);
            }
        }

        @Override
        public final void onResult(AIResult result) {
            // only results of type 0 are handled
            if(result.getResultType() != AIConstant.AIENGINE_MESSAGE_TYPE_JSON)
                return;
            // Expected text looks like
            // {"recordId":"r1","result":{"confidence":0.9,"wakeupWord":"hello"}}, which gives
            // onWakeup("r1", 0.9, "hello").
            Object resultObject = result.getResultObject();
            try {
                // If the text is not valid JSON, the JSONException is printed and no wakeup is
                // reported.
                JSONObject jsonObject = new JSONObject(resultObject.toString());
                // A missing recordId becomes an empty string through optString.
                String recordId = jsonObject.optString("recordId");
                // A missing confidence becomes NaN through optDouble, and a missing wakeupWord
                // becomes an empty string.
                double confidence = jsonObject.optJSONObject("result").optDouble("confidence");
                String wakeupWord = jsonObject.optJSONObject("result").optString("wakeupWord");
                if (listener != null) {
                    listener.onWakeup(recordId, confidence, wakeupWord);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onReady() {
        }


        @Override
        public final void onAudioData(byte[] data) {
            if(listener!=null){
                listener.onBufferReceived(data);
            }
        }

        @Override
        public final void onEnd() {
        }

        @Override
        public final void onCancel() {
            // Cancel events are reported as the engine stopping, while stop events (below) are
            // reported as the recorder being released.
            if(listener!=null){
                listener.onWakeupEngineStopped();
            }
        }

        @Override
        public final void onBegin() {
            // Begin events are logged and then reported as ready for speech.
            Logger.debug("AILocalWakeupDnnEngine", "onReadyForSpeech");
            if(listener!=null){
                listener.onReadyForSpeech();
            }
        }


        @Override
        public final void onVolumeChanged(float volume) {
            if(listener!=null){
                listener.onRmsChanged(volume);
            }
        }

        @Override
        public final void onStop() {
            if(listener!=null){
                listener.onRecorderReleased();
            }
        }

        @Override
        public final void onClose() {
        }
    }
}
