package com.quavador.speech;

/**
 * Passed to SpeechListener.onReadyForSpeech when recording has started.
 */
public class SpeechReadyInfo {
}
