/*
 * Runs the SDK's one-shot timeouts on a single shared daemon timer thread, created once with the
 * class.
 */
package com.quavador.common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The one timer the SDK's timeouts share, on a daemon thread.
 */
public final class AITimer {

    private static final AITimer INSTANCE = new AITimer();

    /**
     * A daemon thread does not keep the process alive, and because tasks run one after another, a
     * slow task delays the rest.
     */
    private final Timer timer = new Timer("AITimer", true);

    private AITimer() {
    }

    public static AITimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs task once after delay ms.
     *
     * @throws IllegalStateException if the task was already scheduled or cancelled
     */
    public void schedule(TimerTask task, long delay) {
        // A negative delay throws IllegalArgumentException.
        timer.schedule(task, delay);
    }

    /** Drops cancelled tasks from the queue. */
    public void purge() {
        timer.purge();
    }
}
