/*
 * Keeps TaskHandlers in insertion order and starts or stops all of them; each stop waits for that
 * handler's thread before the next handler is stopped.
 */
package com.zenlalin.xeoma;

import java.util.ArrayList;
import java.util.List;

class TaskHandlerManager {
    private List<TaskHandler> taskHandlers = new ArrayList<>();

    void addHandler(TaskHandler h) {
        if (h == null) {
            throw new NullPointerException("TaskHandler instance is null");
        }
        taskHandlers.add(h);
    }

    void startHandlers() {
        for (TaskHandler handler : taskHandlers) {
            handler.start();
        }
    }

    void stopHandlers() {
        for (TaskHandler handler : taskHandlers) {
            handler.stop();
        }
    }
}
