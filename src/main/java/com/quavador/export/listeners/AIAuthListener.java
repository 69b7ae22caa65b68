/*
 * Reports whether authorization succeeded, or gives the failure message.
 */
package com.quavador.export.listeners;

/**
 * Result of AIAuthEngine.doAuth.
 */
public interface AIAuthListener {

    void onAuthSuccess();

    void onAuthFailed(String msg);
}
