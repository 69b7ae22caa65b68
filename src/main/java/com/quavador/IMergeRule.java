package com.quavador;

/**
 * Picks the result a mixed (local + cloud) recognition reports.
 */
public interface IMergeRule {

    /**
     * @param local the local result, or null when there is none
     * @param cloud the cloud result, or null when there is none
     * @return the result to report
     */
    AIResult mergeResult(AIResult local, AIResult cloud);
}
