/*
 * Receives record events from FormRecord and hands the work to background tasks on the screen's
 * executor. Detail-record changes become DetailChangeTask runs. Field value changes are filtered,
 * de-duplicated through CancelToken entries in reportScreen.pendingTasks, and then submitted as
 * FieldChangeTask runs. Screen flags are read on the calling thread and passed into the tasks as
 * snapshots.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.reportnow.util.RFormUtil;

class DetailRecordListener implements FormRecord.FormRecordEventListener {

    final  ReportInScreen reportScreen;

    DetailRecordListener(ReportInScreen reportInScreen){
        this.reportScreen = reportInScreen;
    }

    @Override
    public void onDetailRecordChanged(FormRecord record, FormRecord.RecordAction action) {
        try {
            // Acts only on details whose parent belongs to this screen's report and is the open
            // record, or on any such detail when no record is open.
            if (record.getParentRecord() != null && reportScreen.reportCode.equals(record.getParentRecord().getReportCode()) &&
                (reportScreen.currentRecord == null || reportScreen.currentRecord.getRecordId().equals(record.getParentRecord()
                .getRecordId()))) {
                String parentRecordId;
                boolean loadingRecord = reportScreen.loadingRecord;
                if (reportScreen.currentRecord != null)
                    parentRecordId = reportScreen.currentRecord.getRecordId();
                else
                    parentRecordId = null;

                reportScreen.backgroundExecutor.submit(new DetailChangeTask(this,record,action,parentRecordId,loadingRecord));
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.onDetailRecordChanged", ex);
        }
    }

    @Override
    public void onFieldValueChanged(FormRecordField field, String prevVal) {
        try {
            if (reportScreen.report == null)
                return;

            if (!reportScreen.isFieldDisplayable(field)) {
                // exclude non-displayed
                return;
            }

            // An event whose new value does not differ from prevVal, as judged by
            // RFormUtil.valuesDiffer, creates no task.
            if (!RFormUtil.valuesDiffer(field.getValue(), prevVal)) {
                return;
            }

            ReportInScreen.CancelToken item = reportScreen.new CancelToken(field.getRecord().getReportCode(),field.getRecord()
                .getRecordId(),field.getKey(),field.getValue());

            // Compares against every pending token with the same report code, record id and column
            // key. Example: with a pending token for qty=5, a new change to 6 cancels that token
            // and proceeds. A new change back to 5 is itself cancelled unless the pending one was
            // already cancelled.
            for (ReportInScreen.CancelToken pending : reportScreen.pendingTasks) {
                if (pending.getColumnKey().equals(field.getKey()) && pending.getRecordId().equals(field.getRecord().getRecordId()) &&
                    pending.getReportCode().equals(field.getRecord().getReportCode())) {
                    // same column, same record
                    if (RFormUtil.valuesDiffer(pending.getValue(), field.getValue())) {
                        // changed. cancel the one being processed
                        pending.setCancelled(true);
                    } else {
                        // same value so cancel the new one
                        if (!pending.cancelled) {
                            item.setCancelled(true);
                        }
                    }
                }
            }
            if (item.isCancelled()) {
                return;
            }

            // The token is registered before submission so a later change to the same field can
            // find it and set it cancelled.
            reportScreen.pendingTasks.add(item);

            // Snapshots of the screen flags at the time of the change; the task receives these
            // values, not the live fields.
            boolean formLoaded = reportScreen.formLoaded;
            boolean busy = reportScreen.isBusy();
            boolean loadingRecord = reportScreen.loadingRecord;
            boolean isRefreshing = reportScreen.isRefreshing;
            reportScreen.backgroundExecutor.submit(new FieldChangeTask(this,item,field,prevVal,loadingRecord,formLoaded,busy));
            return;
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.onFieldValueChanged", ex);
        }
    }
}
