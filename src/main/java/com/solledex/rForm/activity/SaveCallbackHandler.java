package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

/**
 * After the first save pass succeeds, starts the second pass with true. An error clears submittingOffline and
 * stops the flow.
 */
class SaveCallbackHandler implements RFormUtil.FormRecordsResultCallback {
    final ConfirmSaveRunnable confirmRunnable;

    SaveCallbackHandler(ConfirmSaveRunnable confirmRunnable) {
        this.confirmRunnable = confirmRunnable;
    }

    @Override
    public void onError(Exception e) {
        // submittingOffline must be cleared on every end path, or later saves stay blocked.
        confirmRunnable.listener.reportScreen.submittingOffline = false;
        RFormUtil.logException("ReportInScreen.postFormRecord", e);
    }

    @Override
    public void onSuccess(LinkedHashMap<String, String> keyMap, FormRecord postedRecord) {
        try {
            confirmRunnable.listener.reportScreen.saveRecord(true, new SaveFinishCallback(this));

        } catch (Exception ex) {
            confirmRunnable.listener.reportScreen.submittingOffline = false;
            RFormUtil.logException("ReportInScreen.postFormRecord", ex);
        }
    }
}
