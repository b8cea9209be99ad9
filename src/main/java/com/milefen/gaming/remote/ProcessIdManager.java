/*
 * Produces an id for the running process and keeps it in the gamesdk.conf preferences under
 * "process_id". getProcessId returns the stored id and creates one only when none is stored, while
 * createProcessId generates and stores a new one on every call.
 */
package com.milefen.gaming.remote;

import android.content.Context;

import com.milefen.gaming.utils.Logger;
import com.milefen.gaming.utils.PrefsHelper;

public class ProcessIdManager {
    private static Logger logger = new Logger(ProcessIdManager.class.getSimpleName());
    private static final ProcessIdManager instance = new ProcessIdManager();
    private ProcessIdManager() {}

    private String generateProcessId() {
        // Combines current milliseconds, "X" and the OS pid; at 1000 ms with pid 42 the id is
        // "1000X42".
        return Long.toString(System.currentTimeMillis()) + 'X' + Integer.toString(android.os.Process.myPid());
    }

    public static ProcessIdManager getInstance() {
        return instance;
    }

    public String getProcessId(Context androidContext) {
        String processId = PrefsHelper.getString(androidContext, "gamesdk.conf", "process_id");
        return null == processId || processId.isEmpty() ? this.createProcessId(androidContext) : processId;
    }

    public String createProcessId(Context androidContext) {
        String processId = this.generateProcessId();
        // The new id is returned even when storing it fails, in which case a later getProcessId
        // will not find it.
        if (!PrefsHelper.putString(androidContext, "gamesdk.conf", "process_id", processId)) {
            ProcessIdManager.logger.warn("Fail to reset process ID.");
        } else {
            ProcessIdManager.logger.info("New process ID: " + processId);
        }
        return processId;
    }
}
