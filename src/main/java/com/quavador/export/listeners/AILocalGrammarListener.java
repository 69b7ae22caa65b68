/*
 * Reports init status and errors, and tells when a grammar build is done.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * AILocalGrammarEngine's callbacks: init status, errors, and the path of a built grammar.
 */
public interface AILocalGrammarListener {

    void onInit(int status);

    void onError(AIError error);

    /**
     * outputPath is where the built grammar was written.
     */
    void onUpdateCompleted(String recordId, String outputPath);
}
