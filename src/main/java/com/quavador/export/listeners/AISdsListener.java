package com.quavador.export.listeners;

/**
 * Callbacks of the SDS engine; the same as the recognition engines'.
 */
public interface AISdsListener extends AIASRListener {
}
