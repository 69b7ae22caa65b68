package com.quavador.grammar;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Implemented by GrammarProcessor.GrammarCallback, which turns these events into processor state
 * changes and messages.
 */
public interface GrammarListener {

    /**
     * this callback will tell you after {@link GrammarProcessor#initialize initializing},
     * whether we have been initialized successfully or not.
     *
     * @param status 0 means success, otherwise indicates a particular problem.
     */
    void onInit(int status);

    /**
     * this callback will tell you exceptions come out in the progress of
     * grammar - processor.
     */
    void onError(AIError error);

    /**
     * this callback will tell you the results of grammar, callback {@link AIResult}
     * in it.
     */
    void onResult(AIResult result);
}
