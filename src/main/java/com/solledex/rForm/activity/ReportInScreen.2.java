package com.solledex.rForm.activity;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLookupReference;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import io.realm.Realm;
import store.FormDataStore;
import app.files.JsonHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {
    String reportCode;
    String formName;
    FormRecord currentRecord;
    LinkedHashMap<String, RFormSubdetailView> subDetailViews;
    Handler handler;
    boolean isEditable;
    boolean formLoaded;
    private boolean destroyed;
    private String currentQuery = null;
    private FormDataStore backgroundTask;

    private List<Column> columns;
    private boolean fromCaller;
    private RecordListener recordListener;
    private File tempFile;
    private ConcurrentHashMap<String, String> pendingValues;


    public interface ResultCallback {
        void onResult(boolean result);
    }

    FormRecord.FormRecordEventListener recordEventListener = new DetailRecordListener(this);


    /**
     * Applies a lookup result (a JSON object with "Columns" headers and positional "Rows") to the
     * record: field-level references are written into currentRecord, band-level references rebuild
     * sub-detail records. Does nothing unless both records pass isRecordValid.
     */
    private void applyLookupResults(
            ObjectNode result,
            Column sourceColumn,
            String lookupColumnCode,
            List<ColumnLookupReference> lookupRefs,
            String selectedValue,
            boolean updateDefault,
            boolean onlyChanged,
            boolean skipIfUnchanged,
            FormRecord currentRecord,
            FormRecord previousRecord) {
        if (report == null)
            return;

        if (!isRecordValid(currentRecord) || !isRecordValid(previousRecord)) {
            return;
        }

        int columnIndex = -1;
        JsonNode columnNodes;
        JsonNode rows;
        JsonNode matchingRow = null;

        if (result != null) {
            JsonNode firstCol;
            columnNodes = result.get("Columns");
            rows = result.get("Rows");
            // An empty selection skips row matching entirely, so matchingRow stays null and field
            // lookups run in clear mode, while band lookups fall back to every row in the result.
            boolean bootstrap = RFormUtil.isEmpty2(selectedValue);
            if (!bootstrap) {
                if (columnNodes != null) {
                    for (int i = 0; i < columnNodes.size(); i++) {
                        firstCol = columnNodes.get(i);
                        String colName = JsonHelper.getText(firstCol, "ColumnName");
                        if (lookupColumnCode.equalsIgnoreCase(colName)) {
                            columnIndex = i;
                            break;
                        }
                    }
                }

                if (rows != null && rows.size() > 0) {
                    // A column index of 0 and "not found" (-1) both compare against the first
                    // cell, so a failed header match still tries the first column.
                    int index = (columnIndex > 0) ? columnIndex : 0;
                    if (rows.size() == 1) {
                        firstCol = rows.get(0);
                        boolean match = false;
                        if (firstCol.size() > index) {
                            String text = firstCol.get(index).asText();
                            if (selectedValue != null && (text != null && selectedValue.equalsIgnoreCase(text))) {
                                match = true;
                                matchingRow = firstCol;
                            }
                        }
                        if (!match) {
                            // With a single row and no matching column header, that row is used
                            // even when its value differs from the selection; if the header was
                            // found but the value differs, nothing matches.
                            if (columnIndex < 0)
                                matchingRow = firstCol;
                        }
                    } else {
                        ArrayNode candidates = JsonHelper.getMapper().createArrayNode();
                        for (JsonNode r : rows) {
                            if (index >= 0 && r.size() > index) {
                                String rVal = r.get(index).asText();
                                if (selectedValue != null && (rVal != null && selectedValue.equalsIgnoreCase(rVal))) {
                                    if (matchingRow == null)
                                        matchingRow = r;

                                    candidates.add(r);
                                }
                            }
                        }
                        // For multiple rows, only rows whose compared cell equals the selection
                        // (ignoring case) are kept, and the first of them is the field-level
                        // match; band lookups later see only this filtered set.
                        rows = candidates;
                    }
                }
            }
        } else {
            columnNodes = rows = null;
        }

        // 1. Split lookup references into field-level and band-level ones
        List<ColumnLookupReference> fieldRefs = new ArrayList<>();
        // Insertion order is kept so bands are processed in the order their references were
        // declared.
        LinkedHashMap<String, List<ColumnLookupReference>> bandRefs = new LinkedHashMap<>();
        if (lookupRefs != null)
            for (ColumnLookupReference ref : lookupRefs) {
                if (!RFormUtil.isEmpty2(ref.getTargetBandName())) {
                    List<ColumnLookupReference> refs;
                    if (!bandRefs.containsKey(ref.getTargetBandName())) {
                        refs = new ArrayList<>();
                        bandRefs.put(ref.getTargetBandName(), refs);
                    } else
                        refs = bandRefs.get(ref.getTargetBandName());
                    refs.add(ref);
                } else
                    fieldRefs.add(ref);
            }


        // 2. Apply field lookups
        if (matchingRow != null && matchingRow.size() > 0 && columnNodes != null && columnNodes.size() > 0) {
            LinkedHashMap<String, String> resultMap = new LinkedHashMap<>();
            for (int i = 0; i < columnNodes.size(); i++) {
                if (matchingRow.size() <= i)
                    break;
                JsonNode colNode = columnNodes.get(i);
                String colName = JsonHelper.getText(colNode, "ColumnName");
                // Keys are upper-cased so later lookups by source column name match regardless of
                // header case; this assumes the names they are looked up with are upper case too.
                // A row shorter than the header list stops early, dropping the trailing columns.
                resultMap.put(colName.toUpperCase(), matchingRow.get(i).asText());
            }
            applyLookupToFields(
                    resultMap,
                    sourceColumn,
                    fieldRefs,
                    selectedValue,
                    updateDefault,
                    onlyChanged,
                    skipIfUnchanged,
                    currentRecord,
                    previousRecord
            );
        } else {
            // no matching row: still update field-level lookups
            if (!fieldRefs.isEmpty())
                applyLookupToFields(
                        null,
                        sourceColumn,
                        fieldRefs,
                        selectedValue,
                        updateDefault,
                        onlyChanged,
                        skipIfUnchanged,
                        currentRecord,
                        previousRecord
                );
        }

        if (!bandRefs.isEmpty()) {
            JsonNode candidateRow = rows;
            // If filtering left no rows, band lookups fall back to the full "Rows" array, so
            // sub-detail records are still built from every returned row.
            if ((candidateRow == null || candidateRow.size() == 0) && result != null && result.has("Rows"))
                candidateRow = result.get("Rows");

            if (candidateRow != null && candidateRow.size() > 0 && columnNodes != null && columnNodes.size() > 0) {
                List<LinkedHashMap<String, String>> resultMaps = new ArrayList<>();
                for (int i = 0; i < candidateRow.size(); i++) {
                    LinkedHashMap<String, String> rowMap = new LinkedHashMap<>();
                    JsonNode currentRow = candidateRow.get(i);
                    for (int j = 0; j < columnNodes.size(); j++) {
                        if (currentRow.size() <= j)
                            break;
                        JsonNode colNode = columnNodes.get(j);
                        String colName = JsonHelper.getText(colNode, "ColumnName");
                        rowMap.put(colName.toUpperCase(), currentRow.get(j).asText());
                    }
                    resultMaps.add(rowMap);
                }

                applySubDetailLookups(
                        resultMaps,
                        sourceColumn,
                        bandRefs,
                        updateDefault,
                        onlyChanged,
                        skipIfUnchanged,
                        currentRecord,
                        previousRecord
                );
            } else {
                // still delete prior detail records
                applySubDetailLookups(
                        null,
                        sourceColumn,
                        bandRefs,
                        updateDefault,
                        onlyChanged,
                        skipIfUnchanged,
                        currentRecord,
                        previousRecord
                );
            }
        }
    }

    /**
     * Writes looked-up values into fields of currentRecord. With a null map, fields targeted by
     * the references are overwritten with the (empty) selected source value unless skipIfUnchanged
     * is set.
     */
    private void applyLookupToFields(
            LinkedHashMap<String, String> valuesByField, // null = clear fields only
            Column sourceColumn,
            List<ColumnLookupReference> refs,
            String selectedValue,
            final boolean updateDefault,
            boolean onlyChanged,
            boolean skipIfUnchanged,
            FormRecord currentRecord,
            FormRecord previousRecord
    ) {
        if (report == null)
            return;

        if (!isRecordValid(currentRecord) || !isRecordValid(previousRecord)) {
            return;
        }

        Report reportClone = currentRecord.getReport();
        if (reportClone == null)
            return;

        boolean updatedRecord = false;
        // currentRecord may be a detail record of another report; in that case changes are pushed
        // back into the owning record at the end.
        boolean refreshRecord = !currentRecord.getReportCode().equals(report.getReportCode());

        String field = sourceColumn.getKey();
        LinkedHashMap<String, ColumnLookupReference> refsToClear = new LinkedHashMap<>();
        String selField = null;
        if (valuesByField != null && valuesByField.containsKey(field)) {
            String value = valuesByField.get(field);
            if (value != null)
                selField = value;
        }
        // The literal text "null" (as produced by asText on a JSON null) is treated as empty.
        if (selField == null || selField.equals("null"))
            selField = "";

        for (ColumnLookupReference ref : refs) {
            if (RFormUtil.isEmpty2(ref.getTargetColumnName()))
                continue;
            final Column targetColumn = reportClone.getColumn(ref.getTargetColumnName());
            if (targetColumn == null || targetColumn.getLookup() == null || targetColumn.getLookup().getLookupReferences() == null || targetColumn.getLookup().getLookupReferences().isEmpty())
                continue;

            // Keys have the form "recordId|targetColumn"; an entry means a chained lookup is
            // already expected to fill that target with the stored value.
            String pendingKey = String.format("%s|%s", currentRecord.getRecordId(), ref.getTargetColumnName());

            if (pendingValues.keySet().contains(pendingKey) && !RFormUtil.isEmpty2(selField)) {
                String awaitedValue = pendingValues.get(pendingKey);
                // The target is skipped only while a chained lookup is awaiting exactly this
                // value, which avoids re-applying a value that a cascading lookup is about to set.
                if (!RFormUtil.valuesDiffer(awaitedValue, selField)) {
                    continue;
                }
            }
            refsToClear.put(pendingKey, ref);
        }

        // Second pass adds references whose targets have no lookup of their own; the first pass
        // handles only targets that are lookups themselves, so those are processed first in
        // refsToClear order.
        for (ColumnLookupReference ref : refs) {
            String pendingKey = String.format("%s|%s", currentRecord.getRecordId(), ref.getTargetColumnName());

            if (!refsToClear.containsKey(pendingKey)) {
                Column targetColumn = reportClone.getColumn(ref.getTargetColumnName());
                if (targetColumn == null)
                    continue;

                if (pendingValues.keySet().contains(pendingKey) && !RFormUtil.isEmpty2(selField)) {
                    String awaitedValue = pendingValues.get(pendingKey);
                    if (!RFormUtil.valuesDiffer(awaitedValue, selField)) {
                        continue;
                    }
                }

                refsToClear.put(pendingKey, ref);
            }
        }

        if (valuesByField != null) {

            boolean lookupOnly = false;
            FormRecordField fd = currentRecord.getField(field);
            // When the source field's default already equals the selection, updated values also
            // become the new defaults so the field stays unmodified relative to its default.
            if (fd != null && !RFormUtil.isEmpty2(fd.getDefaultValue())
                    && !RFormUtil.valuesDiffer(fd.getDefaultValue(), selectedValue)) {
                lookupOnly = true;
            }

            if (!RFormUtil.isEmpty2(selField) && RFormUtil.valuesDiffer(selectedValue, selField)) {
                if (isFieldChanged(sourceColumn, field, updateDefault, onlyChanged, skipIfUnchanged, currentRecord, previousRecord)) {
                    // Empty branch: writing is skipped when the field already holds the resolved
                    // value, or is absent and the value is empty.
                    if ((fd != null || RFormUtil.isEmpty2(selField)) && (fd == null || !RFormUtil.valuesDiffer(fd.getValue(), selField)))
                        ;
                    else {
                        fd = currentRecord.setFieldValue(field, selField);
                        if (lookupOnly && RFormUtil.valuesDiffer(fd.getDefaultValue(), selField))
                            fd.setDefaultValue(selField);
                        updatedRecord = true;
                    }
                }
            }

            for (ColumnLookupReference ref : refsToClear.values()) {
                final Column targetColumn = reportClone.getColumn(ref.getTargetColumnName());
                if (targetColumn == null)
                    continue;

                if (!isFieldChanged(sourceColumn, ref.getTargetColumnName(), updateDefault, onlyChanged, skipIfUnchanged, currentRecord, previousRecord))
                    continue;
                if (!valuesByField.containsKey(ref.getSourceColumnName()))
                    continue;

                String value = valuesByField.get(ref.getSourceColumnName());
                if (value == null || value.equals("null"))
                    value = "";

                fd = currentRecord.getField(ref.getTargetColumnName());
                // A field is written when it exists with a different value, or is absent and the
                // value is non-empty.
                if ((fd != null || !RFormUtil.isEmpty2(value)) && (fd == null || RFormUtil.valuesDiffer(fd.getValue(), value))) {
                    if (targetColumn.getLookup() != null && targetColumn.getLookup().getLookupReferences() != null && !targetColumn.getLookup().getLookupReferences().isEmpty()) {
                        for (ColumnLookupReference ref1 : targetColumn.getLookup().getLookupReferences()) {
                            if (RFormUtil.isEmpty2(ref1.getTargetColumnName()))
                                continue;
                            for (ColumnLookupReference ref2 : refsToClear.values()) {
                                if (ref2 != ref && !RFormUtil.isEmpty2(ref2.getTargetColumnName()) &&
                                        ref2.getTargetColumnName().equalsIgnoreCase(ref1.getTargetColumnName())) {
                                    if (ref2.getSourceColumnName() != null && valuesByField.containsKey(ref2.getSourceColumnName())) {
                                        final String pendingKey = String.format("%s|%s", currentRecord.getRecordId(), ref1.getTargetColumnName());
                                        // Marks the chained target as awaiting this value so the
                                        // cascading lookup it triggers is not re-applied; the
                                        // deferred task clears the mark afterwards.
                                        pendingValues.put(pendingKey, value);
                                        runDeferred(new Runnable() {
                                            public void run() {
                                                if (pendingValues.keySet().contains(pendingKey))
                                                    pendingValues.remove(pendingKey);
                                            }
                                        }, false);
                                    }
                                }
                            }
                        }
                    }
                    FormRecordField dummy = currentRecord.setFieldValue(ref.getTargetColumnName(), value);
                    if (lookupOnly && RFormUtil.valuesDiffer(dummy.getDefaultValue(), value))
                        dummy.setDefaultValue(value);
                    updatedRecord = true;
                }
            }
        } else if (!skipIfUnchanged) {
            FormRecordField fd;
            for (ColumnLookupReference ref : refsToClear.values()) {
                if (!isFieldChanged(sourceColumn, ref.getTargetColumnName(), updateDefault, onlyChanged, skipIfUnchanged, currentRecord, previousRecord))
                    continue;
                fd = currentRecord.getField(ref.getTargetColumnName());
                if (fd == null || RFormUtil.valuesDiffer(fd.getValue(), selField)) {
                    currentRecord.setFieldValue(ref.getTargetColumnName(), selField);
                    updatedRecord = true;
                }
            }
        }

        if (updatedRecord && refreshRecord) {
            this.currentRecord.updateDetailRecord(currentRecord.getReport().getTableName(), currentRecord, currentRecord.getReport());
        }

        // Pending marks for every handled target are dropped once this pass finishes, so they last
        // only through one application.
        for (String pendingKey : refsToClear.keySet()) {
            if (pendingValues.keySet().contains(pendingKey))
                pendingValues.remove(pendingKey);
        }
    }

    /**
     * Replaces the detail records of each referenced band: all existing details are deleted first,
     * then one new Insert record is created per result row. With a null or empty list the band is
     * simply emptied.
     */
    private void applySubDetailLookups(List<LinkedHashMap<String, String>> valuesByField, Column sourceColumn,
                                       LinkedHashMap<String, List<ColumnLookupReference>> refsByBand, boolean updateDefault,
                                       boolean onlyChanged, boolean skipIfUnchanged, FormRecord currentRecord, FormRecord previousRecord) {
        if (report == null || report.getBands() == null || this.currentRecord == null)
            return;

        if (!isRecordValid(currentRecord) || !isRecordValid(previousRecord)) {
            return;
        }

        for (String bandReference : refsByBand.keySet()) {
            if (!report.getBands().containsKey(bandReference))
                continue;

            Band band = report.getBands().get(bandReference);
            Report childReport = band.getSubDetailReport();
            if (childReport == null || !canAddSubDetail(sourceColumn, bandReference, updateDefault, onlyChanged, skipIfUnchanged, currentRecord, previousRecord))
                continue;
            List<ColumnLookupReference> refs = new ArrayList<>();
            for (ColumnLookupReference ref : refsByBand.get(bandReference)) {
                if (RFormUtil.isEmpty2(ref.getTargetColumnName()))
                    continue;
                Column targetColumn = childReport.getColumn(ref.getTargetColumnName());
                if (targetColumn == null || targetColumn.getLookup() == null || targetColumn.getLookup().getLookupReferences() == null || targetColumn.getLookup().getLookupReferences().isEmpty())
                    continue;
                refs.add(ref);
            }
            // References whose targets are lookups come first, then the rest, so cascading targets
            // are set before plain ones.
            for (ColumnLookupReference ref : refsByBand.get(bandReference))
                if (!refs.contains(ref))
                    refs.add(ref);

            RFormSubdetailView subDetailView = null;
            if (subDetailViews.containsKey(childReport.getReportCode())) {
                subDetailView = subDetailViews.get(childReport.getReportCode());
                final RFormSubdetailView viewRef = subDetailView;
                // Refresh of the view is deferred on the UI thread before the records change;
                // applyPendingRefresh later releases it. Exceptions in these UI posts are
                // swallowed.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            viewRef.deferRefresh();
                        } catch (Exception error) {
                        }
                    }
                });
            }

            FormRecord[] details;
            if (currentRecord.getDetails() != null && currentRecord.getDetails().containsKey(bandReference)) {
                details = new FormRecord[currentRecord.getDetails().get(bandReference).size()];
                // Details are copied to an array first so deletion does not modify the collection
                // being iterated.
                details = (FormRecord[]) currentRecord.getDetails().get(bandReference).toArray(details);
                for (FormRecord clone : details) {
                    currentRecord.deleteDetailRecord(bandReference, clone, childReport);
                }
            }

            if (valuesByField != null && !valuesByField.isEmpty()) {
                for (LinkedHashMap<String, String> valueMap : valuesByField) {
                    FormRecord sub = new FormRecord(childReport.getReportCode(), childReport);
                    sub.setReportCode(childReport.getReportCode());
                    sub.setAction(FormRecord.RecordAction.Insert);
                    sub.setEventListener(recordEventListener);
                    sub.initDefaultValue(currentRecord);

                    for (ColumnLookupReference ref : refs) {
                        Column targetColumn = childReport.getColumn(ref.getTargetColumnName());
                        if (targetColumn == null)
                            continue;
                        if (!valueMap.containsKey(ref.getSourceColumnName()))
                            continue;

                        String value = valueMap.get(ref.getSourceColumnName());
                        if (value == null || value.equals("null"))
                            value = "";

                        FormRecordField fd = sub.getField(ref.getTargetColumnName());
                        if ((fd == null && RFormUtil.isEmpty2(value)) || (fd != null && !RFormUtil.valuesDiffer(fd.getValue(), value)))
                            continue;

                        if (targetColumn.getLookup() != null && targetColumn.getLookup().getLookupReferences() != null && !targetColumn.getLookup().getLookupReferences().isEmpty()) {
                            for (ColumnLookupReference ref1 : targetColumn.getLookup().getLookupReferences()) {
                                if (RFormUtil.isEmpty2(ref1.getTargetColumnName()))
                                    continue;
                                for (ColumnLookupReference ref2 : refs) {
                                    if (ref2 != ref && !RFormUtil.isEmpty2(ref2.getTargetColumnName()) &&
                                            ref2.getTargetColumnName().equalsIgnoreCase(ref1.getTargetColumnName())) {
                                        if (ref2.getSourceColumnName() != null && valueMap.containsKey(ref2.getSourceColumnName())) {
                                            final String pendingKey = String.format("%s|%s", sub.getRecordId(), ref1.getTargetColumnName());
                                            pendingValues.put(pendingKey, value);
                                            runDeferred(new Runnable() {
                                                public void run() {
                                                    if (pendingValues.keySet().contains(pendingKey))
                                                        pendingValues.remove(pendingKey);
                                                }
                                            }, false);

                                        }
                                    }
                                }
                            }
                        }
                        sub.setFieldValue(ref.getTargetColumnName(), value);
                    }

                    // A new row that received no field values is not inserted.
                    if (sub.getFields() == null || sub.getFields().isEmpty()) {
                        continue;
                    }

                    currentRecord.insertDetailRecord(bandReference, sub, childReport);
                }
            }

            if (subDetailView != null && currentRecord.getDetails() != null && currentRecord.getDetails().containsKey(bandReference)) {
                final ConcurrentLinkedQueue<FormRecord> details2 = currentRecord.getDetails().get(bandReference);
                final RFormSubdetailView viewRef = subDetailView;
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            viewRef.setDetailRecords(details2);
                            viewRef.applyPendingRefresh();
                        } catch (Exception error) {
                        }
                    }
                });
                // Grid data is reloaded in a later deferred step, after the detail records have
                // been handed to the view.
                runDeferred(new Runnable() {
                    public void run() {
                        try {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        viewRef.refreshGridData();
                                    } catch (Exception error) {
                                    }
                                }
                            });
                        } catch (Exception error) {
                        }
                    }
                }, false);
            }
        }
    }

    /**
     * Ignores clicks while an action is running (isEditable), after destroy, or while busy. Before
     * the form has loaded, the click is retried every 50 ms.
     */
    final void handleMenuItemClicked(MenuItem item) {
        try {
            if (isEditable || destroyed || isBusy()) {
                return;
            }
            if (!formLoaded) {
                handler.postDelayed(new MenuItemClickRunnable(this, item), 50L);
                return;
            }
            final int id = item.getItemId();
            // Set before dispatch so repeated clicks are dropped until the action resets it.
            isEditable = true;
            runDeferred(new MenuActionRunnable(this, id), true);
        } catch (Exception error) {
            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", error);
            showException(error);
        }
    }

    /**
     * True when at least one stored record exists for reportCode; the Realm instance is closed
     * even if the count fails.
     */
    private boolean hasStoredReport() {
        boolean isStored = false;
        Realm realm = RealmUtil.getRealmInstance();
        try {
            long count = RealmUtil.countFormRecordEntitiesByReport(realm, reportCode);
            if (count > 0)
                isStored = true;
        } finally {
            realm.close();
        }
        return isStored;
    }

    /**
     * Returns whether the soft keyboard was actually hidden; focus is cleared regardless, and
     * errors are only logged.
     */
    private boolean hideKeyboard() {
        boolean visible = false;
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                visible = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        } catch (Exception error) {
            RFormUtil.logException("ReportInScreen.hideKeyboard", error);
        }
        return visible;
    }

    private void loadReportAsync(ResultCallback callback) {
        // Runs on the thread pool executor, so this load may run in parallel with other tasks
        // instead of waiting behind them in the serial default queue.
        new LoadReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                reportCode, callback);
    }

}
