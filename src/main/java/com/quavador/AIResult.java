/*
 * Wraps one native engine callback as a result. bundleResults sets the type, recordId and
 * timestamp, and stores the payload either as decoded text or as raw bytes. The caller marks the
 * session's final result with setLast. Consumers should check getResultType before casting
 * getResultObject.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

/**
 * One result from the native engine. A JSON result (type {@link AIConstant#AIENGINE_MESSAGE_TYPE_JSON})
 * carries its text as a String, a binary one (type {@link AIConstant#AIENGINE_MESSAGE_TYPE_BIN})
 * its bytes as a byte[].
 */
public class AIResult {

    /** Whether this is the session's last result; read directly by some callers. */
    public boolean last = false;
    /**
     * Holds either AIConstant.AIENGINE_MESSAGE_TYPE_JSON or AIConstant.AIENGINE_MESSAGE_TYPE_BIN,
     * which tells callers whether resultObject is a String or a byte[].
     */
    private int resultType;
    private Object resultObject;
    private String recordId;
    /**
     * Wall-clock milliseconds taken when bundleResults built the result.
     */
    private long timestamp;

    /**
     * Wraps one engine callback. Type 0 keeps the data as UTF-8 JSON text, any other type the
     * bytes themselves. last starts false; the timestamp is now.
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.setResultType(type);
        result.setRecordId(recordId);
        result.setTimestamp(System.currentTimeMillis());
        // For example, type 0 with the UTF-8 bytes of {"eof":1} stores that text; null data stores
        // "" because Util.newUTF8String maps null to "".
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            result.setResultObject(Util.newUTF8String(data));
        } else {
            // Every other type, not only AIENGINE_MESSAGE_TYPE_BIN, keeps the very array it was
            // given, so later changes to that array show through.
            result.setResultObject(data);
        }
        return result;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Binary results show their length rather than their bytes. */
    @Override
    public String toString() {
        // For example, a 3200-byte audio result prints as "resultObject=3200 bytes" rather than
        // its contents.
        String object = resultObject instanceof byte[]
                ? ((byte[]) resultObject).length + " bytes"
                : String.valueOf(resultObject);
        return "AIResult [recordId=" + recordId + ", resultType=" + resultType + ", last=" + last
                + ", timestamp=" + timestamp + ", resultObject=" + object + "]";
    }
}
