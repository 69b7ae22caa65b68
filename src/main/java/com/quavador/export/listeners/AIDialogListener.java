package com.quavador.export.listeners;

/**
 * Callbacks of the dialog engine; the same as the recognition engines'.
 */
public interface AIDialogListener extends AIASRListener {
}
