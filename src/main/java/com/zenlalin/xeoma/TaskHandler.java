/*
 * Runs a callback repeatedly on one background thread. start() sets a shared AtomicBoolean and
 * launches a fresh thread that calls processTask, sleeping sleepInterval milliseconds between
 * calls. stop() clears the flag and waits for the thread to end, and onStop then runs once on that
 * thread.
 */
package com.zenlalin.xeoma;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

class TaskHandler {
    private TaskHandlerCallback taskRunnerCallback;
    private Thread internalRunnerThread;
    private InternalRunner internalRunner;
    private long sleepInterval;
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    interface TaskHandlerCallback {
        void processTask();
        void onStop();
    }

    private class InternalRunner implements Runnable {
        @Override public void run() {
            // The flag is checked only between iterations, so stop() waits for the current
            // processTask and any sleep to finish.
            while (isRunning.get()) {
                taskRunnerCallback.processTask();
                if (sleepInterval > 0) {
                    try {
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            taskRunnerCallback.onStop();
        }
    }

    /**
     * Rejects negative intervals and a null callback; zero means no sleep between calls.
     */
    TaskHandler(long sleepInterval, TaskHandlerCallback callback) {
        if (sleepInterval < 0) {
            throw new IllegalArgumentException("Sleep interval must be >= 0");
        }
        this.sleepInterval = sleepInterval;
        Objects.requireNonNull(callback);
        this.taskRunnerCallback = callback;
        setRunningFlag(false);
    }

    void start() {
        setRunningFlag(true);
        // A new Thread is made on every start because a Thread cannot be started twice; the
        // runnable is reused.
        recreateThreadProcessors();
        internalRunnerThread.start();
    }

    void stop() {
        setRunningFlag(false);
        try {
            internalRunnerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setRunningFlag(boolean isRunning) {
        this.isRunning.set(isRunning);
    }

    private void recreateThreadProcessors() {
        if (internalRunner == null) {
            internalRunner = new InternalRunner();
        }
        internalRunnerThread = new Thread(internalRunner);
    }
}
