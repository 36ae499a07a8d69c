/*
 * Hashtable holding one entry, reportType, read from the task's typeHolder at construction;
 * Hashtable throws NullPointerException for a null type.
 */
package com.solledex.reportnow.util;

import java.util.Hashtable;

class ReportTypeParams extends Hashtable<String, Object> {

    final ReportExtensionTask task;

    ReportTypeParams(ReportExtensionTask task) {
        this.task = task;
        this.put("reportType", task.typeHolder.get());
    }
}
