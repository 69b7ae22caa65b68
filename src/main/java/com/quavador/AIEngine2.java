/*
 * Declares the engine contract: start runs one request with its parameters, stop or cancel ends
 * it, release frees the engine, and getInfo reports details as text.
 */
package com.quavador;

import com.quavador.param.BaseRequestParams;

/**
 * An engine that runs requests: start one, stop or cancel it, and release the engine when done.
 */
public interface AIEngine2 {

    void start(BaseRequestParams params);

    void stop();

    void cancel();

    void release();

    /**
     * Engine information of the given type, as text.
     */
    String getInfo(int infoType);
}
