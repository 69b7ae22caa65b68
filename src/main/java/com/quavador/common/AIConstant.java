/*
 * Holds the two type codes AIResult.bundleResults uses to decide between text and raw bytes.
 */
package com.quavador.common;

/**
 * The types of data an engine callback carries.
 */
public final class AIConstant {

    /** UTF-8 JSON text. */
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 0;
    /** Binary data, such as audio. */
    public static final int AIENGINE_MESSAGE_TYPE_BIN = 1;

    private AIConstant() {
    }
}
