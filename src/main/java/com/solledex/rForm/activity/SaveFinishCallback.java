/*
 * Handles the result of the second saveRecord pass started by SaveCallbackHandler, reaching the
 * screen through handler.confirmRunnable.listener.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

/**
 * End of the two-pass save: always clears submittingOffline. On error, an offlined current record is reloaded
 * by id.
 */
class SaveFinishCallback implements RFormUtil.FormRecordsResultCallback {
    final SaveCallbackHandler handler;

    SaveFinishCallback(SaveCallbackHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onError(Exception e) {
        try {
            // Cleared first, before logging and the reload, so the flag is reset even when
            // loadFormRecordById throws and the catch below runs.
            handler.confirmRunnable.listener.reportScreen.submittingOffline = false;
            RFormUtil.logException("ReportInScreen.postFormRecord", e);
            // Online current records are left as they are, and a null current record skips the
            // reload.
            if (handler.confirmRunnable.listener.reportScreen.currentRecord != null && handler.confirmRunnable.listener.reportScreen
                .currentRecord.isOfflined()) {
                handler.confirmRunnable.listener.reportScreen.loadFormRecordById(handler.confirmRunnable.listener.reportScreen.currentRecord
                    .getRecordId());
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.postFormRecord", ex);
        }
    }

    @Override
    public void onSuccess(LinkedHashMap<String, String> keyMap, FormRecord postedRecord) {
        // Success does not reload the record; clearing the flag ends the flow.
        handler.confirmRunnable.listener.reportScreen.submittingOffline = false;
    }
}
