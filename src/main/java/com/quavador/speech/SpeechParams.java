/*
 * Holds the settings for one speech request and turns them into a single JSON object. Most values
 * live in three nested parameter objects (core, app/device and audio), and this class adds its own
 * timing, file and mock fields. The object can be built empty, taking the user ID from the
 * engine's global context, or from a JSON string whose "vadEnable", "coreProvideType", "app",
 * "audio", "extra" and "request" sections are read into the same fields. Most getters and setters
 * just forward to the nested objects. toJSON then collects them again, together with the core
 * parameters' JSON, under the "audio", "app", "extra" and "request" keys.
 */
package com.quavador.speech;

import com.quavador.AIEngineConfig;
import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.CoreParams;
import com.quavador.params2.AudioParams;
import com.quavador.params2.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechParams extends BaseRequestParams {

    public static final String KEY_AUDIO_PATH = "audio_path";

    /**
     * Name of the nested object that holds the max speech time, the no-speech timeout and the
     * callback type; the JSON constructor reads it and toJSON writes it.
     */
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_MAX_SPEECH_TIME = "max_speech_time";
    public static final String KEY_NO_SPEECH_TIMEOUT = "no_speech_timeout";

    private CoreParams coreParams;
    private DeviceInfo appParams;

    private AudioParams audioParams;

    /**
     * Maximum recording length in seconds, 60 by default; setMaxSpeechTimeS stores any value,
     * including zero or negative ones, without a check.
     */
    private int maxSpeechTimeS = 60;
    /**
     * No-speech timeout in milliseconds, 5000 by default; only positive values can replace it.
     */
    private int noSpeechTimeout = 5000;
    private String audioFilePath;
    /**
     * Set together with audioFilePath; the one-argument setAudioFilePath always resets it to
     * false.
     */
    private boolean useRecordIdFilename = false;
    private byte[] data;
    private boolean useMock = false;
    private boolean simulateSpeed = true;

    public SpeechParams() {
        coreParams = new CoreParams();
        appParams = new DeviceInfo();
        audioParams = new AudioParams();

        // Either the context-derived ID or a fixed placeholder is stored, so this constructor
        // always sets a user ID.
        if (null != AIEngineConfig.getContext()) {
            setUserId(Util.getUserId(AIEngineConfig.getContext()));
        } else {
            setUserId("unknown_user_id");
        }
    }

    /**
     * Unlike the no-argument constructor, this one sets a user ID only when an "app" section is
     * present. Sections that are absent leave their fields at the defaults.
     */
    public SpeechParams(String jsonString) {
        coreParams = new CoreParams();
        appParams = new DeviceInfo();
        audioParams = new AudioParams();
        try {
            JSONObject json = new JSONObject(jsonString);
            // Only the integer 1 enables VAD; a missing key or any other number turns it off.
            setVadEnable(json.optInt("vadEnable", 0) == 1);
            // A missing provider type falls back to "cloud".
            setType(json.optString("coreProvideType", "cloud"));
            if (json.has("app")) {
                setUserId(json.getJSONObject("app").optString("userId", "unknown_user_id"));
            }

            if (json.has("audio")) {
                // Without a "sampleRate" key the 16 kHz value is used, and without a "quality" key
                // quality is 8.
                setSampleRate(AISampleRate.toAISampleRate(json.getJSONObject("audio").
                        optInt("sampleRate",AISampleRate.SAMPLE_RATE_16K.getValue())));
                setQuality(json.getJSONObject("audio").optInt("quality", 8));
            }

            if (json.has(KEY_EXTRA)) {
                // Missing keys fall back to the field defaults. A timeout of 0 or less is dropped
                // by setNoSpeechTimeout, so the timeout stays at 5000, and a missing callback_type
                // becomes 0.
                setMaxSpeechTimeS(json.getJSONObject(KEY_EXTRA).optInt(KEY_MAX_SPEECH_TIME, 60));
                setNoSpeechTimeout(json.getJSONObject(KEY_EXTRA).optInt(KEY_NO_SPEECH_TIMEOUT, 5 * 1000));
                setCallbackType(json.getJSONObject(KEY_EXTRA).optInt("callback_type"));
            }

            if (json.has("request")) {
                // The inherited request object is replaced wholesale by this section, and toJSON
                // writes it back under the same key.
                params = json.getJSONObject("request");
            }

        } catch (JSONException e) {
            // Malformed input is only printed, not thrown; the object keeps whatever the steps
            // before the failing one had set.
            e.printStackTrace();
        }
    }

    /**
     * 设置录音最长时间，可用于防止后端长录音<br>
     * <p>
     * 默认60秒，单位秒
     * </p>
     *
     * @param second 最大录音时间
     */
    public void setMaxSpeechTimeS(int second) {
        this.maxSpeechTimeS = second;
    }

    /**
     * 获取最大录音时间
     *
     * @return int
     * @see SpeechParams#setMaxSpeechTimeS(int)
     */
    public int getMaxSpeechTimeS() {
        return maxSpeechTimeS;
    }

    /**
     * 获取录音静音超时时间
     *
     * @return int
     * @see SpeechParams#setNoSpeechTimeout(int)
     */
    public int getNoSpeechTimeout() {
        return noSpeechTimeout;
    }

    /**
     * 设置静音超时时间，不大于0的值将被忽略<br>
     * <p>
     * 默认5秒，单位毫秒
     * </p>
     *
     * @param millis 毫秒
     */
    public void setNoSpeechTimeout(int millis) {
        // For example, setNoSpeechTimeout(0) or setNoSpeechTimeout(-1) keeps the previous value,
        // which is 5000 on a fresh object.
        if (millis > 0) {
            this.noSpeechTimeout = millis;
        }
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    /**
     * 设置录音文件保存路径<br>
     *
     * @param path wav录音保存路径
     */
    public void setAudioFilePath(String path) {
        setAudioFilePath(path, false);
    }

    /**
     * 设置录音文件保存路径<br>
     *
     * @param path            wav文件保存路径
     * @param useRecordIdFile {@code true}文件名自动生成,跟随路径。{@code false}自定义文件名{@link
     *                        SpeechParams#setAudioFilePath(String path)}
     */
    public void setAudioFilePath(String path, boolean useRecordIdFile) {
        this.audioFilePath = path;
        this.useRecordIdFilename = useRecordIdFile;
    }

    /**
     * 是否使用RecordId为文件名
     *
     * @return useRecordIdFile {@code true}文件名自动生成,跟随路径。{@code false}自定义文件名{@link
     * SpeechParams#setAudioFilePath(String path)}
     */
    public boolean isUseRecordIdFilename() {
        return this.useRecordIdFilename;
    }

    /**
     * 设置语音输入音频采样率<br>
     *
     * @param sampleRate 采样率
     * @see com.quavador.AISampleRate
     */
    public void setSampleRate(AISampleRate sampleRate) {
        audioParams.setSampleRate(sampleRate);
    }

    /**
     * 获取当前采样率
     *
     * @return 采样率
     */
    public AISampleRate getSampleRate() {
        return audioParams.getSampleRate();
    }

    /**
     * 设置引擎质量<br>
     *
     * @param quality 质量模式
     */
    final void setQuality(int quality) {
        // Package-private and final; from outside the package, quality can be set only through the
        // "audio" section of the JSON constructor.
        audioParams.setQuality(quality);
    }

    /**
     * 设置语音数据压缩格式<br>
     *
     * @param compress 压缩格式
     */
    public void setCompress(String compress) {
        audioParams.setCompress(compress);
    }

    /**
     * 获取当前设置压缩格式
     *
     * @return 压缩格式
     */
    public String getCompress() {
        return audioParams.getCompress();
    }

    /**
     * 设置Speex压缩编码复杂度<br>
     *
     * @param complexity 复杂度
     */
    public void setComplexity(int complexity) {
        audioParams.setComplexity(complexity);
    }

    /**
     * 获取Speex压缩编码复杂度
     *
     * @return 压缩编码复杂度
     */
    public int getComplexity() {
        return audioParams.getComplexity();
    }

    /**
     * 获取data里音频编码类型
     *
     * @return 音频编码类型
     * @see com.quavador.param.AudioParams
     */
    public String getAudioType() {
        return audioParams.getAudioType();
    }

    /**
     * 设置当前使用引擎
     *
     * @param type 引擎类型
     */
    public void setType(String type) {
        coreParams.setType(type);
    }

    /**
     * 获取当前引擎类型
     *
     * @return 当前引擎类型
     */
    public String getType() {
        return coreParams.getType();
    }

    /**
     * 是否启用vad断句<br>
     *
     * @param vadEnable 是否启用
     */
    public void setVadEnable(boolean vadEnable) {
        coreParams.setVadEnable(vadEnable);
    }

    /**
     * 获取vad状态
     *
     * @return 是否启用vad断句
     */
    public boolean getVadEnable() {
        return coreParams.isVadEnable();
    }

    /**
     * 设置是否启用vol<br>
     *
     * @param volEnable 是否启用vol
     */
    public void setVolEnable(boolean volEnable) {
        coreParams.setVolEnable(volEnable);
    }

    /**
     * 是否启用vol<br>
     *
     * @return 是否启用vol
     */
    public boolean isVolEnable() {
        return coreParams.isVolEnable();
    }

    /**
     * 设置用户ID，以区分不同用户<br>
     *
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        appParams.setUserId(userId);
    }

    /**
     * 获取用户ID
     *
     * @return 用户ID
     */
    public String getUserId() {
        return appParams.getUserId();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setUseMock(boolean useMock) {
        this.useMock = useMock;
    }

    public boolean isUseMock() {
        return useMock;
    }

    public void setIsSimulateSpeed(boolean simulate) {
        this.simulateSpeed = simulate;
    }

    public boolean isSimulateSpeed() {
        return this.simulateSpeed;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The core parameters' JSON is added first, and the audio, app, extra and request sections
        // are written under their own keys after it.
        JSONUtil.putQuietly(json, coreParams.toJSON());
        JSONUtil.putQuietly(json, "audio", audioParams.getJson());
        JSONUtil.putQuietly(json, "app", appParams.getDeviceInfo());

        JSONObject extra = new JSONObject();
        // These are the same extra keys that the JSON constructor reads.
        JSONUtil.putQuietly(extra, KEY_MAX_SPEECH_TIME, getMaxSpeechTimeS());
        JSONUtil.putQuietly(extra, KEY_NO_SPEECH_TIMEOUT, getNoSpeechTimeout());
        JSONUtil.putQuietly(extra, "callback_type", getCallbackType());
        JSONUtil.putQuietly(json, KEY_EXTRA, extra);

        JSONUtil.putQuietly(json, "request", this.params);
        return json;
    }

    @Override
    public String toString() {
        // Builds a new JSON object on each call, so the string always reflects the current field
        // values.
        return this.toJSON().toString();
    }
}
