package com.solledex.rForm.activity;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLookup;
import com.solledex.rForm.beans.ColumnLookupReference;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.RFormSubdetailView;
import app.rform.ui.OcrResultDialogFragment;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

    String formName;

    String reportCode;

    FormRecord currentRecord;

    boolean isEditable;

    boolean formLoaded;

    boolean cancelled;

    private List<Column> columns;

    LinkedHashMap<String, ColumnEditorView> fieldWidgets;

    LinkedHashMap<String, RFormSubdetailView> subdetails;

    Handler handler;

    LinkedHashMap<String, String> fieldValues;

    private OcrResultDialogFragment ocrDialog;

    private File tempPictureFile;

    private ConcurrentLinkedQueue<DeferredLayoutTask> pendingLayoutTasks;

    private ExecutorService executor;

    private RecordListener recordListener;

    class DeferredLayoutTask {

        private String reportCode;

        private String columnKey;

        private int optionId;

        private boolean cancelled;

        private String mimeType;

        private String fileName;

        public DeferredLayoutTask(String reportCode, String columnKey, int optionId) {
            this.reportCode = reportCode;
            this.columnKey = columnKey;
            this.optionId = optionId;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setStarted(boolean started) {
        }

        public int getOptionId() {
            return this.optionId;
        }

        public String getColumnKey() {
            return this.columnKey;
        }

        public String getReportCode2() {
            return this.reportCode;
        }

        public String getMimeType() {
            return this.mimeType;
        }

        public String getFileName() {
            return this.fileName;
        }
    }

    class CancelToken {

        private String name;

        private String alias;

        boolean cancelled;

        private String hint;

        private String columnKey;

        public CancelToken(String name, String alias, String bottom, String columnKey) {
            this.name = name;
            this.alias = alias;
            this.columnKey = columnKey;
            this.hint = bottom;
        }

        public String getColumnKey() {
            return this.columnKey;
        }

        public String getBottom() {
            return this.hint;
        }

        public String getAlias() {
            return this.alias;
        }

        public String getName() {
            return this.name;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setStarted(boolean started) {
        }
    }

    /**
     * True when the alias column exists, the field equals its original value or either side is
     * missing, and the alias is a label, read-only, on an inserted record, or this is not the
     * first load.
     */
    private boolean isFieldChanged(Column column, String alias, boolean rawFromControl, boolean allLookups, boolean firstLoad, FormRecord record, FormRecord originalRecord) {
        Column columnAlias = record.getReport().getColumn(alias);
        if (columnAlias != null) {
            FormRecordField field = record.getField(column.getKey());
            FormRecordField originalField = originalRecord.getField(column.getKey());
            if (!(field != null && originalField != null && RFormUtil.valuesDiffer(field.getValue(), originalField.getValue()))
                    && (columnAlias.getType() == ColumnType.Label || columnAlias.isReadOnly()
                    || record.getAction() == FormRecord.RecordAction.Insert || !firstLoad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves focus through the launch action's columns when the action applies to the record's
     * insert or update state; it stops at the first column that has no widget.
     */
    private void executeLaunchAction() {
        try {
            if (report != null && report.getLaunchAction() != null && currentRecord != null) {
                if (report.getLaunchAction().isExecuteOnInsert() || report.getLaunchAction().isExecuteOnUpdate()) {
                    if (report.getLaunchAction().isExecuteOnInsert() && !report.getLaunchAction().isExecuteOnUpdate() && currentRecord.getAction() != FormRecord.RecordAction.Insert) {
                        return;
                    }

                    if (report.getLaunchAction().isExecuteOnUpdate() && !report.getLaunchAction().isExecuteOnInsert() && currentRecord.getAction() == FormRecord.RecordAction.Insert) {
                        return;
                    }

                    if (report.getLaunchAction().getColumns() != null) {
                        for (String columnKey : report.getLaunchAction().getColumns()) {
                            if (!fieldWidgets.containsKey(columnKey)) {
                                return;
                            }

                            fieldWidgets.get(columnKey).focusIfEditable();
                        }
                    }
                }
            }

        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.executeLaunchAction", e);
        }
    }

    /**
     * A sub-detail row can be added only if the field is unchanged, the record is new or this is
     * not the first load, and the band's sub-detail report allows adding.
     */
    private boolean canAddSubDetail(Column column, String alias, boolean rawFromControl, boolean allLookups, boolean firstLoad, FormRecord record, FormRecord originalRecord) {
        FormRecordField field = record.getField(column.getKey());
        FormRecordField originalField = originalRecord.getField(column.getKey());
        if ((field != null && originalField != null && RFormUtil.valuesDiffer(field.getValue(), originalField.getValue()))
                || (record.getAction() != FormRecord.RecordAction.Insert && firstLoad)) {
            return false;
        }
        Report parentReport = null;

        if (report == null || report.getBands() == null || !report.getBands().containsKey(alias)) {
            return false;
        }

        parentReport = report.getBands().get(alias).getSubDetailReport();
        if (parentReport == null || parentReport.isReadOnly() || !parentReport.isAllowAdd()) {
            return false;
        }
        ConcurrentLinkedQueue<FormRecord> records = null;
        if (record.getDetails() != null && record.getDetails().containsKey(alias))
            records = record.getDetails().get(alias);
        // A missing or empty detail list always allows an add.
        if (records == null || records.size() <= 0) {
            return true;
        }

        // Existing detail rows can only be replaced when deleting is allowed.
        for (FormRecord rec : records) {
            if (rec.getAction() == FormRecord.RecordAction.None || rec.getAction() == FormRecord.RecordAction.Update) {
                return parentReport.isAllowDelete();
            }
        }
        return true;
    }

    /**
     * The dialog is shown only for a non-empty picture file and a non-empty OCR result, and never
     * twice, because the fragment tag is checked first.
     */
    private void showOcrResult(JsonNode ocrResult) {
        if (report == null) {
            return;
        }
        if (tempPictureFile != null && tempPictureFile.exists() && tempPictureFile.length() != 0) {
            if (ocrResult != null && !ocrResult.isNull() && ocrResult.size() != 0) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag("OCR_RESULT") == null) {
                    // The dialog instance is reused, and its inputs are set again on every show.
                    if (ocrDialog == null) {
                        ocrDialog = new OcrResultDialogFragment();
                        ocrDialog.setStyle(1, 0);
                    }
                    ocrDialog.setReport(report);
                    ocrDialog.setRecord(currentRecord);
                    ocrDialog.setImageFile(tempPictureFile);
                    ocrDialog.setOcrResult(ocrResult);
                    ocrDialog.show(fm, "OCR_RESULT");
                }
            }
        }
    }

    /**
     * Runs every applicable lookup for a column on the executor; results are applied only if the
     * token, the task and the record are all still valid when the lookup finishes.
     */
    final void executeLookup(final FormRecord record, Column column, final boolean calledFromInsert, final boolean isXmlField, final boolean nullValidationResult, final CancelToken token) {
        if (column == null || !this.isRecordValid(record)) {
            return;
        }
        // Lookups are not started while the activity is paused.
        if (isPaused()) {
            return;
        }
        try {
            final FormRecordField field = record.getField(column.getKey());
            if (field == null) {
                return;
            }
            // A lookup runs only if the column or one of its sub-detail lookups has references.
            boolean runLookup = false;
            if (column.getLookup() != null) {
                if (column.getLookup().getLookupReferences() != null && !column.getLookup().getLookupReferences().isEmpty()) {
                    runLookup = true;
                } else if (column.getLookup().getSubDetailLookups() != null) {
                    for (ColumnLookup subLookup : column.getLookup().getSubDetailLookups()) {
                        if (subLookup.getLookupReferences() != null && !subLookup.getLookupReferences().isEmpty()) {
                            runLookup = true;
                            break;
                        }
                    }
                }
            }
            if (!runLookup) {
                return;
            }

            // A record from another report code is treated as local data and uses the temp folder
            // for the lookup.
            boolean localData = !record.getReportCode().equalsIgnoreCase(this.reportCode);
            final FormRecordField finalField = field;
            String sourceReference = column.getKey();

            final List<ColumnLookupReference> referencesToApply = new ArrayList<>();
            List<ColumnLookup> subDetailLookups = null;
            boolean containsLabelOnly = false;
            boolean containsHiddenImageData = false;

            Column columnAlias = column;
            if (column.getLookup() != null && column.getLookup().getLookupReferences() != null && !column.getLookup().getLookupReferences().isEmpty()) {
                for (ColumnLookupReference reference : column.getLookup().getLookupReferences()) {
                    // A reference that targets the column itself names where the value comes from,
                    // so it changes the source key and the column used for applying results
                    // instead of being applied.
                    if (!RFormUtil.isEmpty2(reference.getTargetColumnName()) && reference.getTargetColumnName().equalsIgnoreCase(column.getKey())) {
                        sourceReference = reference.getSourceColumnName();
                        Column sourceColumn = column.getBand().getReport().getColumn(reference.getSourceColumnName());
                        if (sourceColumn != null) {
                            columnAlias = sourceColumn;
                        }
                    } else {
                        if (!RFormUtil.isEmpty2(reference.getSourceColumnName()) && !RFormUtil.isEmpty2(reference.getTargetColumnName())) {
                            referencesToApply.add(reference);
                            // Scanning stops once both flags are set, unless this is an XML field.
                            if (isXmlField || !containsLabelOnly || !containsHiddenImageData) {
                                Column targetColumn = column.getBand().getReport().getColumn(reference.getTargetColumnName());
                                if (targetColumn != null) {
                                    ColumnType targetType = targetColumn.getType();
                                    if (targetType == ColumnType.Label) {
                                        containsLabelOnly = true;
                                    } else if (targetColumn.isReadOnly() && (targetType == ColumnType.ImageData || targetType == ColumnType.ImageFile || targetType == ColumnType.ImagePath)) {
                                        containsHiddenImageData = true;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            if (column.getLookup() != null && column.getLookup().getSubDetailLookups() != null && !column.getLookup().getSubDetailLookups().isEmpty()) {
                subDetailLookups = column.getLookup().getSubDetailLookups();
                if (isXmlField || !containsLabelOnly || !containsHiddenImageData) {
                    for (ColumnLookup childLookup : subDetailLookups) {
                        if (childLookup.getLookupReferences() != null && !childLookup.getLookupReferences().isEmpty()) {
                            for (ColumnLookupReference reference : childLookup.getLookupReferences()) {
                                // Sub-detail references count toward the flags only when they
                                // target another column in the same band, with both source and
                                // target names set.
                                if (!RFormUtil.isEmpty2(reference.getTargetColumnName()) && !reference.getTargetColumnName().equalsIgnoreCase(column.getKey()) && !RFormUtil.isEmpty2(reference.getSourceColumnName()) && !RFormUtil.isEmpty2(reference.getTargetColumnName()) && RFormUtil.isEmpty2(reference.getTargetBandName())) {
                                    Column targetColumn = column.getBand().getReport().getColumn(reference.getTargetColumnName());
                                    if (targetColumn != null) {
                                        ColumnType targetType = targetColumn.getType();
                                        if (targetType == ColumnType.Label) {
                                            containsLabelOnly = true;
                                        } else if (targetColumn.isReadOnly() && (targetType == ColumnType.ImageData || targetType == ColumnType.ImageFile || targetType == ColumnType.ImagePath)) {
                                            containsHiddenImageData = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The lookup runs only when the field has a value and either the record is a new
            // insert not made offline, the validation result is false, or a target is a label or a
            // read-only image column that the user cannot fill in.
            if (field.getValue() != null && (record.getAction() == FormRecord.RecordAction.Insert && !record.isOfflined() || !nullValidationResult || containsLabelOnly || containsHiddenImageData)) {
                final boolean finalNullValidationResult = nullValidationResult;
                // The lookup works on a copy of the field's record, so results are built without
                // touching the live record until they are applied.
                final FormRecord toUpdateRecord = RFormUtil.copyRecord(field.getRecord(), false, false, false);
                final Column finalColumnAlias = columnAlias;
                if (record.getReportCode().equals(report.getReportCode()) && fieldWidgets.containsKey(column.getKey())) {
                    ColumnEditorView targetEditorView = fieldWidgets.get(column.getKey());
                }

                final String finalSourceReference = sourceReference;
                final boolean finalLocalData = localData;
                final boolean finalCalledFromInsert = calledFromInsert;

                // Unconditional sub-detail lookups first, then conditional ones, then the column's own lookup.
                List<ColumnLookup> lookupsToExecute = new ArrayList<>();
                if (subDetailLookups != null) {
                    for (ColumnLookup subLookup : subDetailLookups) {
                        if (!subLookup.isConditionalLookup()) {
                            lookupsToExecute.add(subLookup);
                        }
                    }
                    for (ColumnLookup subLookup : subDetailLookups) {
                        if (subLookup.isConditionalLookup()) {
                            lookupsToExecute.add(subLookup);
                        }
                    }
                }
                lookupsToExecute.add(column.getLookup());

                for (final ColumnLookup columnLookup : lookupsToExecute) {
                    // Lookups without a positive option ID cannot be executed and are skipped.
                    if (columnLookup.getOptionID() <= 0) {
                        continue;
                    }
                    final DeferredLayoutTask innerTask = new DeferredLayoutTask(record.getReportCode(), record.getRecordId(), columnLookup.getOptionID());
                    // Resolve conflicts with lookups already pending for the same record and option.
                    for (DeferredLayoutTask callback : pendingLayoutTasks) {
                        // A pending task is matched on option ID, record ID and report code; the
                        // column key field actually holds the record ID here.
                        if (callback.getOptionId() == columnLookup.getOptionID() && callback.getColumnKey().equals(record.getRecordId()) && callback.getReportCode2().equals(record.getReportCode())) {
                            // A plain lookup stores the field value it ran with in the MIME type
                            // slot; if the value has since changed the older task is cancelled,
                            // otherwise the new task is dropped as a duplicate unless the older
                            // one was already cancelled.
                            if (callback.getMimeType() != null) {
                                if (RFormUtil.valuesDiffer(callback.getMimeType(), finalField.getValue())) {
                                    callback.setCancelled(true);
                                } else if (!callback.cancelled) {
                                    innerTask.setCancelled(true);
                                }
                            } else if (callback.getFileName() != null) {
                                String recordXml = RFormUtil.buildRecordXml(finalField.getRecord(), false, false, true);
                                if (!callback.getFileName().equals(recordXml)) {
                                    callback.setCancelled(true);
                                } else if (!callback.cancelled) {
                                    innerTask.setCancelled(true);
                                }
                            } else {
                                callback.setCancelled(true);
                            }
                        }
                    }
                    // A task is queued only if neither the token nor the duplicate check cancelled
                    // it; the record is checked again just before queuing.
                    if ((token == null || !token.cancelled) && !innerTask.isCancelled()) {
                        if (!this.isRecordValid(record)) {
                            return;
                        }
                        pendingLayoutTasks.add(innerTask);
                        final Runnable postRun = new Runnable() {
                            public void run() {
                                try {
                                    if (pendingLayoutTasks.contains(innerTask)) {
                                        pendingLayoutTasks.remove(innerTask);
                                    }

                                    // The wake lock is released three seconds later and only if
                                    // nothing else is busy or pending, so a run of quick lookups
                                    // does not toggle it repeatedly.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (!isBusy() && !hasPendingWork()) {
                                                    releaseWakeLock();
                                                }
                                            } catch (Exception e) {
                                                RFormUtil.logException("ReportInScreen.executeLookup", e);
                                            }
                                        }
                                    }, 3000);

                                    if (columnLookup.getLookupReferences() != null) {
                                        for (ColumnLookupReference reference : columnLookup.getLookupReferences()) {
                                            if (!RFormUtil.isEmpty2(reference.getTargetBandName())) {
                                                Band subBand = report.getBand(reference.getTargetBandName());
                                                if (subBand != null && !RFormUtil.isEmpty2(subBand.getSubDetailReportCode()) && subdetails.containsKey(subBand.getSubDetailReportCode())) {
                                                    subdetails.get(subBand.getSubDetailReportCode()).hideLoading();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    RFormUtil.logException("ReportInScreen.executeLookup", e);
                                }
                            }
                        };

                        Runnable lookupRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (token != null && token.isCancelled()) {
                                        postRun.run();
                                        return;
                                    }

                                    if (innerTask.isCancelled()) {
                                        postRun.run();
                                        return;
                                    }

                                    if (!isRecordValid(record)) {
                                        postRun.run();
                                        return;
                                    }

                                    // This is checked again on the worker thread, because tasks
                                    // queued after this one was scheduled may have recorded a
                                    // different value or record XML by the time it runs.
                                    for (DeferredLayoutTask callback : pendingLayoutTasks) {
                                        if (callback != innerTask && !callback.isCancelled() && callback.getOptionId() == columnLookup.getOptionID() && callback.getColumnKey().equals(record.getRecordId()) && callback.getReportCode2().equals(record.getReportCode())) {
                                            if (callback.getMimeType() != null) {
                                                if (RFormUtil.valuesDiffer(callback.getMimeType(), finalField.getValue())) {
                                                    callback.setCancelled(true);
                                                }
                                            } else if (callback.getFileName() != null) {
                                                String recordXml = RFormUtil.buildRecordXml(finalField.getRecord(), false, false, true);
                                                if (!callback.getFileName().equals(recordXml)) {
                                                    callback.setCancelled(true);
                                                }
                                            } else {
                                                callback.setCancelled(true);
                                            }
                                        }
                                    }

                                    innerTask.setStarted(true);
                                    acquireWakeLock();
                                    // For a sub-detail reference lookup whose validation result is
                                    // false, the references are first applied with no result and
                                    // the target sub-detail bands show a loading indicator until
                                    // postRun hides it.
                                    if (!finalNullValidationResult && columnLookup.isSubDetailLookupReference()) {
                                        applyLookupResults(null, finalColumnAlias, finalSourceReference, columnLookup.getLookupReferences(), finalField.getValue(), finalCalledFromInsert, isXmlField, finalNullValidationResult, finalField.getRecord(), toUpdateRecord);

                                        for (ColumnLookupReference reference : columnLookup.getLookupReferences()) {
                                            if (!RFormUtil.isEmpty2(reference.getTargetBandName())) {
                                                Band subBand = report.getBand(reference.getTargetBandName());
                                                if (subBand != null && !RFormUtil.isEmpty2(subBand.getSubDetailReportCode()) && subdetails.containsKey(subBand.getSubDetailReportCode())) {
                                                    subdetails.get(subBand.getSubDetailReportCode()).showLoading();
                                                }
                                            }
                                        }
                                    }


                                    ObjectNode result = null;
                                    Exception runException = null;
                                    String currentReportCode = toUpdateRecord.getReportCode();
                                    String tempFolderName = finalLocalData ? getTempFolderName() : "";
                                    boolean applyFiltering = columnLookup.isConditionalLookup();
                                    if (applyFiltering) {
                                        boolean isOffline = !isOnline();
                                        String recordXml = RFormUtil.buildRecordXml(record, false, false, true);
                                        // This is recorded before the lookup runs so later
                                        // requests can compare against it; a null XML is stored as
                                        // an empty string so the task still counts as started with
                                        // a record snapshot.
                                        innerTask.fileName = recordXml != null ? recordXml : "";

                                        try {
                                            result = RFormUtil.executeLookupWithTimeout(currentReportCode, record, columnLookup.getOptionID(), 0, finalField.getValue(), tempFolderName, report.getTimeout());
                                        } catch (Exception initialException) {
                                            result = null;
                                        }

                                        // Retry with an empty value when the lookup with the field value failed.
                                        if (result == null) {
                                            try {
                                                result = RFormUtil.executeLookupWithTimeout(currentReportCode, record, columnLookup.getOptionID(), 0, "", tempFolderName, report.getTimeout());
                                            } catch (Exception fallbackException) {
                                                runException = fallbackException;
                                            }
                                        }

                                        // Conditional filters are applied locally only when
                                        // offline, on the assumption that the online lookup has
                                        // filtered its rows already.
                                        if (isOffline && result != null && columnLookup.getConditionalFilters() != null && !columnLookup.getConditionalFilters().isEmpty()) {
                                            result = RFormUtil.filterRows(result, record, columnLookup.getConditionalFilters());
                                        }
                                    } else {
                                        // The value the lookup runs with is stored so later
                                        // requests for the same option and record can detect a
                                        // stale result.
                                        innerTask.mimeType = finalField.getValue();

                                        try {
                                            result = RFormUtil.executeLookupWithTimeout(currentReportCode, record, columnLookup.getOptionID(), 0, finalField.getValue(), tempFolderName, report.getTimeout());
                                        } catch (Exception primaryException) {
                                            result = null;
                                        }

                                        if (result == null) {
                                            try {
                                                result = RFormUtil.executeLookupWithTimeout(currentReportCode, record, columnLookup.getOptionID(), 0, "", tempFolderName, report.getTimeout());
                                            } catch (Exception fallbackException) {
                                                runException = fallbackException;
                                            }
                                        }
                                    }

                                    // Results are applied only if no exception occurred and
                                    // neither the token nor this task was cancelled while the
                                    // lookup ran, so a superseded lookup never overwrites newer
                                    // data.
                                    if (runException != null) {
                                        showException(runException);
                                    } else if ((token == null || !token.cancelled) && !innerTask.isCancelled()) {
                                        applyLookupResults(result, finalColumnAlias, finalSourceReference, columnLookup.getLookupReferences(), finalField.getValue(), finalCalledFromInsert, isXmlField, finalNullValidationResult, finalField.getRecord(), toUpdateRecord);
                                    }
                                    // postRun runs on every exit path, including the early returns
                                    // and the catch, so the task always leaves the pending queue
                                    // and any sub-detail loading indicator is hidden.
                                    postRun.run();
                                } catch (Exception e) {
                                    RFormUtil.logException("ReportInScreen.executeLookup", e);
                                    postRun.run();
                                }
                            }
                        };

                        if ((token == null || !token.isCancelled()) && !innerTask.isCancelled()) {
                            executor.submit(lookupRunnable);
                        }

                    }
                }


            }


        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.executeLookup", e);
        }
    }
}
