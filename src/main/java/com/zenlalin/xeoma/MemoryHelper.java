/*
 * Answers whether the system currently reports low memory, querying ActivityManager afresh on
 * every call.
 */
package com.zenlalin.xeoma;

import android.app.ActivityManager;
import android.content.Context;

class MemoryHelper {
    private ActivityManager activityManager;

    MemoryHelper(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    boolean isLowMemoryDetected() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.lowMemory;
    }
}
