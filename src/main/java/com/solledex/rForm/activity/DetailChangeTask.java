/*
 * Runs on the screen's background executor to react to an inserted, updated or deleted sub-detail
 * record. It finds the sub-detail column on the open report that matches the record's report code
 * and logs the change. It schedules a formula recalculation when that column feeds formulas, and
 * posts a grid rebind for the matching sub-detail view. parentRecordId is the snapshot
 * DetailRecordListener took of the current record's id when the change arrived.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.reportnow.util.RFormUtil;

class DetailChangeTask implements Runnable {
    final  DetailRecordListener listener;
    final  FormRecord record;
    final  FormRecord.RecordAction recordAction;
    /**
     * Current record id at event time, or null when no record was open; it is only compared once
     * the live current record is known to be non-null.
     */
    final String parentRecordId;
    final boolean loadingRecord;

    DetailChangeTask(DetailRecordListener listener, FormRecord record, FormRecord.RecordAction recordAction, String
        parentRecordId, boolean loadingRecord) {
        this.listener =listener;
        this.record = record;
        this.recordAction = recordAction;
        this.parentRecordId = parentRecordId;
        this.loadingRecord = loadingRecord;
    }

    @Override
    public void run() {
        SubDetailBandColumn sc;
        try {
            // Scans every band's columns in map order. The first SubDetailBandColumn whose
            // sub-detail report code equals the record's report code, ignoring case, is handled,
            // and the return below ends the scan, so later matches are never processed.
            for (Band band : listener.reportScreen.report.getBands().values()) {
                for (Column col : band.getColumns().values()) {
                    if (col instanceof SubDetailBandColumn) {
                        sc = (SubDetailBandColumn) col;
                        if (sc.getSubDetailReportCode().equalsIgnoreCase(record.getReportCode())) {
                            if (recordAction == FormRecord.RecordAction.Insert) {
                                RFormUtil.logInfo("SubDetailChanged", String.format("subdetail record inserted:%s",
                                    sc.getSubBandName()));
                            } else if (recordAction == FormRecord.RecordAction.Update) {
                                RFormUtil.logInfo("SubDetailChanged", String.format("subdetail record updated:%s",
                                    sc.getSubBandName()));
                            } else if (recordAction == FormRecord.RecordAction.Delete) {
                                RFormUtil.logInfo("SubDetailChanged", String.format("subdetail record deleted:%s",
                                    sc.getSubBandName()));
                            }
                            // Recalculation is scheduled only when there are calculated columns
                            // and the live current record's id equals the captured parentRecordId,
                            // i.e. the screen still shows the parent this event belongs to.
                            if (sc.isPartOfFormula()) {
                                if (listener.reportScreen.currentRecord != null &&
                                    listener.reportScreen.calculatedColumns != null && !listener.reportScreen.calculatedColumns
                                    .isEmpty() && parentRecordId.equals(listener.reportScreen.currentRecord.getRecordId())) {
                                    // Queued on the screen's handler with a 100 ms delay instead
                                    // of running here on the executor thread.
                                    listener.reportScreen.handler.postDelayed(new SubDetailFormulaTask(this, sc), 100);
                                }
                            }
                            if (listener.reportScreen.subDetailViews.containsKey(record.getReportCode())) {
                                final RFormSubdetailView subdetailView = listener.reportScreen.subDetailViews.get(record.getReportCode());
                                // Skipped when the view reports a refresh already pending.
                                // Otherwise bindGrid is posted to the screen's handler, and its
                                // exceptions are caught inside the posted runnable because they
                                // happen outside this try block.
                                if (subdetailView.isRefreshPending()) {
                                    //ignore. it is already pending
                                } else {
                                    listener.reportScreen.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                subdetailView.bindGrid();
                                            } catch (Exception ex) {
                                                RFormUtil.logException("ReportInScreen.onDetailRecordChanged", ex);
                                            }
                                        }
                                    });
                                }
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from the scan is logged and the event is dropped without retry.
            RFormUtil.logException("ReportInScreen.onDetailRecordChanged", ex);
        }
    }
}
