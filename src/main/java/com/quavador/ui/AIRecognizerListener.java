/*
 * Listener for the recognizer dialog: recognition callbacks plus the user's cancel and the dialog
 * closing.
 */
package com.quavador.ui;

import com.quavador.AIListener;

/**
 * AIRecognizerDialog's callbacks: the AIListener ones, plus cancel (cancel button or Back) and
 * the dialog's dismissal.
 */
public interface AIRecognizerListener extends AIListener {

    void onCancel();

    void onDismiss();
}
