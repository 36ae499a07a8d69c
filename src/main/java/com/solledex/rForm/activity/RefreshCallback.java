/*
 * Completes the non-forced save started by RefreshRunnable. Both outcomes end the same way: when
 * the current record is offlined it is reloaded by its id, whether or not the post succeeded.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

class RefreshCallback implements RFormUtil.FormRecordsResultCallback {
    final  RefreshRunnable refreshRunnable;

    RefreshCallback(RefreshRunnable refreshRunnable) {
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void onError(Exception e) {
        // The reload sits inside its own try, so a failure there is only logged and never escapes
        // the callback.
        try {
            RFormUtil.logException("ReportInScreen.postFormRecord", e);
            if (refreshRunnable.confirmRunnable.listener.reportScreen.currentRecord != null && refreshRunnable.confirmRunnable.listener
                .reportScreen.currentRecord.isOfflined()) {
                refreshRunnable.confirmRunnable.listener.reportScreen.loadFormRecordById(refreshRunnable.confirmRunnable.listener
                    .reportScreen.currentRecord.getRecordId());
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.postFormRecord", ex);
        }
    }

    @Override
    public void onSuccess(LinkedHashMap<String, String> keyMap, FormRecord postedRecord) {
        try {
            if (refreshRunnable.confirmRunnable.listener.reportScreen.currentRecord != null && refreshRunnable.confirmRunnable.listener
                .reportScreen.currentRecord.isOfflined()) {
                // Online and null current records are not reloaded; only offlined ones are.
                refreshRunnable.confirmRunnable.listener.reportScreen.loadFormRecordById(refreshRunnable.confirmRunnable.listener
                    .reportScreen.currentRecord.getRecordId());
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.postFormRecord", ex);
        }
    }
}
