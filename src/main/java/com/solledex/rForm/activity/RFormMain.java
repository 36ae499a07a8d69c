/*
 * Lazily created, process-wide singleton. getTask returns null for an empty code and otherwise the
 * report stored on the device, with no caching of its own.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.util.RFormUtil;

/**
 * Gives the column scripts the report definitions they refer to by report code, read from the
 * reports stored on the device.
 */
class RFormMain {
    private static RFormMain instance;

    /**
     * Synchronized so that two threads asking at once still get one instance.
     */
    static synchronized RFormMain getInstance() {
        if (instance == null) {
            instance = new RFormMain();
        }
        return instance;
    }

    Report getTask(String reportCode) {
        if (RFormUtil.isEmpty(reportCode)) {
            return null;
        }
        return RFormUtil.getOfflineReport(reportCode);
    }
}
