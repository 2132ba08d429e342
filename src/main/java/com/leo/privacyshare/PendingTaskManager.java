/*
 * An enum singleton that holds named ActionDispatcher tasks in a HashMap. executeAndRemove runs
 * the task stored under a key and then drops it. executeAll walks the key set and passes each key
 * to executeAndRemove.
 */
package com.leo.privacyshare;

import com.leo.privacyshare.base.ActionDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 回调任务的执行以及移除
 * <p>
 */
public enum  PendingTaskManager {
    Instance;

    private static final String TAG = PendingTaskManager.class.getSimpleName();

    private Map<String, ActionDispatcher> taskMap;

    PendingTaskManager() {
        taskMap = new HashMap<>();
    }

    /**
     * 执行并且移除任务
     */
    public final void executeAndRemove(String key) {
        // A missing key does nothing. dispatchAction runs before removal, so a task whose dispatch
        // throws stays in the map.
        if (taskMap.containsKey(key)) {
            taskMap.get(key).dispatchAction();
            taskMap.remove(key);
        }
    }

    /**
     * 执行所有任务
     */
    public final void executeAll() {
        Set<String> keys = taskMap.keySet();
        for (String key: keys) {
            executeAndRemove(key);
        }
    }
}
