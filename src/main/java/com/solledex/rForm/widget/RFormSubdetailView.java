/*
 * An editor widget that shows the sub-detail records of the current parent form record as rows in
 * a grid, and lets the user add, edit, delete or scan them. bindColumn loads the sub-detail report
 * and decides which buttons appear. refreshGridData turns the records queue into a JSON dataset of
 * columns and rows, with a hidden __RECORDID__ column that ties each row back to its FormRecord.
 * Changes arrive in one of two ways: as inline cell edits in direct-edit mode, or from a separate
 * ReportInScreen form whose result returns through onActivityResult. addDetailRecord, updateRecord
 * and removeRecord merge those changes into the queue, patch the grid through updateDataRow and
 * notify the sub-detail listener. The refreshPending flag lets callers postpone a full rebuild
 * until dropFocus or applyPendingRefresh.
 */
package com.solledex.rForm.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.BinaryColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLookupReference;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;
import app.files.JsonHelper;
import app.files.Result;
import app.rform.ui.BarcodeScanDialog;
import toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RFormSubdetailView extends ColumnEditorView {
    private RelativeLayout headerLayout;
    private TextView titleView;
    private Button addButton;
    private Button editButton;
    private Button deleteButton;
    private Button deleteAllButton;
    private View gridBorder;
    private GridView grid;
    private ContentLoadingProgressBar progressBar;
    private BarcodeScanDialog scanDialog;

    /**
     * Loaded in bindColumn from the code of the sub band's sub-detail report. Almost every action
     * returns early while it is null, so a failed load leaves the widget showing rows but unable
     * to change them.
     */
    Report subDetailReport;
    /**
     * The detail records behind the grid. setDetailRecords stores the caller's queue itself, and
     * addDetailRecord creates one lazily if none was given. Records marked Delete stay in the
     * queue but get no grid row.
     */
    private ConcurrentLinkedQueue<FormRecord> records;
    /**
     * Set to true and back to false inside posted runnables, so it reflects what the UI thread has
     * actually applied. showLoading checks it so it does not post again while the indicator is
     * already shown.
     */
    private boolean loading;
    /**
     * Record id of the row the user works on. It is set by row selection, by addRecord and by a
     * scan, and editRecord and deleteRecord act on it. The delayed row searches compare it with
     * the hidden id cell.
     */
    private String selectedRecordId;
    /**
     * While true, refreshGridData and bindGrid return immediately, and updateDataRow does not fall
     * back to a full rebuild. deferRefresh sets it and applyPendingRefresh clears it.
     */
    private boolean refreshPending;
    /**
     * Recomputed on every refreshGridData. It is true only when at least one grid column came out
     * Editable. It decides whether addRecord adds an inline row or opens the detail form, whether
     * selecting a row opens that form, and whether a long press may scan.
     */
    private boolean directEdit;

    /**
     * Receives results from BarcodeScanDialog through either of its two decoder callbacks and
     * sends the decoded text into handleScanResult. onResultPoints is left empty, so intermediate
     * points are ignored.
     */
    private BarcodeScanDialog.ScanResultListener scanResultListener = new BarcodeScanDialog.ScanResultListener() {
        // Stores the scanned text in the first editable QRCode column of a sub-detail record. It
        // reuses an inserted record the user has not changed yet, or creates a new one. Then it
        // shows a toast with the column label and the value, and selects the row in the grid. All
        // errors are logged and never thrown back to the dialog.
        private void handleScanResult(String result) {
            try {
                // Sound and vibration have their own try block, so a device that cannot beep or
                // vibrate still gets the scanned value stored.
                BeepManager beepManager = new BeepManager(getActivity());
                beepManager.setBeepEnabled(true);
                beepManager.setVibrateEnabled(true);
                beepManager.playBeepSoundAndVibrate();
            } catch (Exception sr) {
                RFormUtil.logException("RFormSubdetailView.handleResult", sr);
            }

            try {
                // Nothing happens unless the host is a ReportInScreen with a current parent
                // record, because new records take their defaults and event listener from that
                // parent.
                if (getContext() == null || !(getActivity() instanceof ReportInScreen)) {
                    return;
                }

                ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                FormRecord parentRecord = reportInScreen.getCurrentRecord();
                if(parentRecord == null)
                    return;

                // The target column is searched first among the sub band's columns, in the band's
                // key order, and looked up in the sub-detail report. The first column that is not
                // read-only and has type QRCode wins. The long-press handler uses the same search,
                // so the two must stay in step.
                SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
                Column qrCodeColumn = null;
                if (subDetailBandColumn.getBand() != null && subDetailBandColumn.getBand().getReport() != null) {
                    Band subBand = subDetailBandColumn.getBand().getReport().getBand(subDetailBandColumn.getSubBandName());
                    if(subBand != null && !subBand.getColumns().isEmpty()) {
                        for (String fieldName : subBand.getColumns().keySet()) {
                            Column column = subDetailReport.getColumn(fieldName);
                            if (column != null && !column.isReadOnly() && column.getType() == ColumnType.QRCode) {
                                qrCodeColumn = column;
                                break;
                            }
                        }
                    }
                }

                // Fallback: when the band has no editable QRCode column, the columns of a launch
                // action that runs on insert are searched in the same way. If neither search finds
                // one, the scan is silently dropped.
                if (qrCodeColumn == null && subDetailReport.getLaunchAction() != null && subDetailReport.getLaunchAction().isExecuteOnInsert()) {
                    for (String fldName : subDetailReport.getLaunchAction().getColumns()) {
                        Column column = subDetailReport.getColumn(fldName);
                        if (column != null && !column.isReadOnly() && column.getType() == ColumnType.QRCode) {
                            qrCodeColumn = column;
                            break;
                        }
                    }
                }

                if (qrCodeColumn != null) {
                    FormRecord formRecord = null;
                    // Looking for an untouched Insert record first means a scan fills the blank
                    // row the user may already have added, instead of leaving it empty and adding
                    // another.
                    ConcurrentLinkedQueue<FormRecord> detailRecords = parentRecord.getDetailRecords(subDetailBandColumn.getSubBandName());
                    if (detailRecords != null) {
                        for (FormRecord rcd : detailRecords) {
                            if (rcd.getAction() == FormRecord.RecordAction.Insert && !rcd.isChangedByUser()) {
                                formRecord = rcd;
                                break;
                            }
                        }
                    }

                    // A new record needs its report code, its report and the Insert action before
                    // addDetailRecord, which appends it to the queue and the grid. addDetailRecord
                    // ignores a blank record unless the column is in direct-edit mode. Defaults
                    // are filled from the parent record after it is added.
                    if (formRecord == null) {
                        formRecord = new FormRecord();
                        formRecord.setReportCode(subDetailReport.getReportCode());
                        formRecord.setReport(subDetailReport);
                        formRecord.setAction(FormRecord.RecordAction.Insert);
                        addDetailRecord(formRecord);
                        formRecord.setEventListener(parentRecord.getEventListener());
                        formRecord.initDefaultValue(parentRecord);
                    }

                    // updateDataRow with Update rewrites the existing row's changed cells, or
                    // appends a row if the record has none yet. The listener is then told about an
                    // Update even for a freshly created record.
                    formRecord.setFieldValue(qrCodeColumn.getKey(), result);
                    updateDataRow(formRecord, FormRecord.RecordAction.Update);
                    if (getSubDetailChangedListener() != null)
                        getSubDetailChangedListener().onSubDetailChanged(RFormSubdetailView.this, formRecord, FormRecord.RecordAction.Update);

                    // Saved so that the delayed runnable below can find the matching grid row by
                    // its hidden id.
                    selectedRecordId = formRecord.getRecordId();
                    final Column targetQrCodeColumn = qrCodeColumn;

                    // Posting moves the toast and the row selection onto the UI thread, after the
                    // grid work queued above.
                    post(new Runnable() {
                        public void run() {
                            try {
                                String columnLabel;
                                // A column without a label is shown by its key passed through
                                // RFormUtil.toDisplayName. A labelled column uses the report's
                                // translation of the label.
                                if (RFormUtil.isEmpty(targetQrCodeColumn.getLabel()))
                                    columnLabel = RFormUtil.toDisplayName(targetQrCodeColumn.getKey());
                                else
                                    columnLabel = subDetailReport.getTranslatedText(targetQrCodeColumn.getLabel());

                                ToastHelper.Settings.getInstance().setAllowQueue(false).apply();
                                ToastHelper.makeToast(getContext(), String.format("%s: %s", columnLabel, result), Toast.LENGTH_LONG).show();

                                // The row search runs 200 ms later and reads the grid's filtered
                                // rows, not the records queue. So it only finds the new record
                                // once the grid holds a row for it.
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        try {
                                            JsonNode data = grid.getFilteredRows();
                                            if (data == null || data.size() <= 0)
                                                return;

                                            JsonNode columns = grid.getColumns();
                                            // Finds the position of the hidden id column, which
                                            // refreshGridData appends last. With three visible
                                            // columns the index ends at 3. If no column has that
                                            // name, the loop stops at columns.size() and the
                                            // method returns without selecting anything.
                                            int recordIdColumnIndex = 0;
                                            for (; recordIdColumnIndex < columns.size(); recordIdColumnIndex++) {
                                                JsonNode column = columns.get(recordIdColumnIndex);
                                                String columnName = JsonHelper.getText(column, "ColumnName");
                                                if (columnName.equals("__RECORDID__")) {
                                                    break;
                                                }
                                            }
                                            if (recordIdColumnIndex >= columns.size())
                                                return;

                                            // Every row whose hidden id equals selectedRecordId is
                                            // selected in turn. Ids are unique per record, so in
                                            // practice one row matches.
                                            for (int rowIndex = 0; rowIndex < data.size(); rowIndex++) {
                                                JsonNode row = data.get(rowIndex);
                                                String id = row.get(recordIdColumnIndex).asText("");
                                                if (!RFormUtil.isEmpty(id) && id.equals(selectedRecordId)) {
                                                    grid.setSelectedRowIndex(rowIndex);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            RFormUtil.logException("RFormSubdetailView.handleResult", ex);
                                        }
                                    }
                                }, 200);

                            } catch (Exception ex1) {
                                RFormUtil.logException("RFormSubdetailView.handleResult", ex1);
                            }
                        }
                    });
                }

            } catch (Exception ex) {
                RFormUtil.logException("RFormSubdetailView.handleResult", ex);
            }
        }

        @Override
        public void onBarcodeResult(BarcodeResult scanResult) {
            // A null text is ignored, so a scan that produced no text neither beeps nor creates a
            // record.
            if(scanResult.getText() == null)
                return;

            handleScanResult(scanResult.getText());
        }

        @Override
        public void onResultPoints(List<ResultPoint> list) {

        }

        @Override
        public void onBarcodeScanned(Barcode decodeResult) {
            // Same rule as above, for the other decoder: only a non-null raw value reaches
            // handleScanResult.
            if(decodeResult.getRawValue() == null)
                return;

            handleScanResult(decodeResult.getRawValue());
        }
    };

    /**
     * A plain tap always takes the normal add path, whatever columns the sub-detail has.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addRecord();
        }
    };

    // A long press scans a barcode when the sub-detail has an editable QR code column.
    View.OnLongClickListener addLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // scanBarcode stays false unless the grid is in direct-edit mode. In form mode a long
            // press does the same as a tap.
            boolean scanBarcode = false;
            if(directEdit) {
                SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
                if (subDetailBandColumn.getBand() != null && subDetailBandColumn.getBand().getReport() != null) {
                    Band subBand = subDetailBandColumn.getBand().getReport().getBand(subDetailBandColumn.getSubBandName());
                    if(subBand != null && !subBand.getColumns().isEmpty()) {
                        for (String fieldName : subBand.getColumns().keySet()) {
                            Column column = subDetailReport.getColumn(fieldName);
                            if (column != null && !column.isReadOnly() && column.getType() == ColumnType.QRCode) {
                                scanBarcode = true;
                                break;
                            }
                        }
                    }
                }
                // Same fallback as in handleScanResult: editable QRCode columns of a launch action
                // that runs on insert also enable scanning.
                if (!scanBarcode && subDetailReport.getLaunchAction() != null && subDetailReport.getLaunchAction().isExecuteOnInsert()) {
                    for (String fldName : subDetailReport.getLaunchAction().getColumns()) {
                        Column column = subDetailReport.getColumn(fldName);
                        if (column != null && !column.isReadOnly() && column.getType() == ColumnType.QRCode) {
                            scanBarcode = true;
                            break;
                        }
                    }
                }
            }

            if(scanBarcode) {
                addRecordsByScan();
            } else {
                addRecord();
            }

            // The long press is consumed, so the normal click does not add a second record.
            return true;
        }
    };

    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editRecord();
        }
    };

    /**
     * Removes the selected record after a confirmation dialog. Permission checks and the optional
     * delete validation happen in deleteRecord.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deleteRecord();
        }
    };

    /**
     * Removes every record the report permits after one confirmation. Each record may still be
     * kept back by its own validation.
     */
    View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deleteAllRecords();
        }
    };

    /**
     * Maps a tapped grid row back to a record through the hidden __RECORDID__ value. Only ids
     * found in the records queue change the selection.
     */
    GridView.OnRowSelectedListener rowSelectedListener = new GridView.OnRowSelectedListener() {
        @Override
        public void onRowSelected(LinkedHashMap<String, String> record) {
            try {
                if (record.containsKey("__RECORDID__")) {
                    String recordId = record.get("__RECORDID__");
                    if (!RFormUtil.isEmpty(recordId)) {
                        for (FormRecord r : records) {
                            if (!recordId.equals(r.getRecordId()))
                                continue;

                            selectedRecordId = recordId;
                            // In form mode, selecting a row opens its detail form at once. In
                            // direct-edit mode the row is only selected, because cells are edited
                            // in place.
                            if(!directEdit && subDetailReport != null)
                                editRecord();

                            break;
                        }
                    }
                }
            } catch (Exception sr) {
                RFormUtil.logException("RFormSubdetailView.onRowSelected", sr);
            }
        }

        @Override
        public void onRowEditModeChanged(LinkedHashMap<String, String> keyValues) {

        }
    };

    /**
     * Connects inline cell edits to the records: it writes the new value into the matching record,
     * notifies the sub-detail listener, and then starts field-level and possibly record-level
     * validation.
     */
    GridView.OnCellValueChangedListener cellValueChangedListener = new GridView.OnCellValueChangedListener() {
        @Override
        public void onCellValueChanged(String recordId, String columnName, String oldValue, String newValue) {
            try {
                // Without a sub-detail listener the edit is not copied into the record at all. The
                // grid cell then holds a value the records queue does not.
                if(records == null || getSubDetailChangedListener() == null)
                    return;

                for (FormRecord formRecord : records) {
                    if (!formRecord.getRecordId().equals(recordId))
                        continue;

                    FormRecordField formRecordField = formRecord.getField(columnName);
                    // An unchanged value ends the handling early, with no write, no notification
                    // and no validation. A field that is missing still counts as a change and is
                    // created by setFieldValue.
                    if (formRecordField != null && !RFormUtil.valuesDiffer(formRecordField.getValue(), newValue))
                        break;

                    formRecordField = formRecord.setFieldValue(columnName, newValue);
                    getSubDetailChangedListener().onSubDetailChanged(RFormSubdetailView.this, formRecord, FormRecord.RecordAction.Update);

                    // Validation runs only if the column has its own validation, or if the
                    // column's report validates before insert or before update. Otherwise handling
                    // ends once the value is stored.
                    Column column = formRecordField.getColumn();
                    if (!(column.isWithValidation() || (column.getBand() != null && column.getBand().getReport() != null &&
                            (column.getBand().getReport().isValidateBeforeInsert() || column.getBand().getReport().isValidateBeforeUpdate()))))
                        break;

                    if (column.isWithValidation()) {
                        // Field validation runs on the shared thread pool. Its result lands in the
                        // grid's per-cell error map in ValidateFieldValueTask.onPostExecute.
                        new ValidateFieldValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, formRecord, column, newValue);
                    }

                    // Despite its name, recordValidated becomes true when an Editable grid column
                    // is still empty for this record, and then record validation is skipped.
                    // Example: with three editable columns of which two are filled, nothing runs;
                    // once the third is filled, the record task is started.
                    boolean recordValidated = false;
                    if (column.getBand() != null && column.getBand().getReport() != null &&
                            (column.getBand().getReport().isValidateBeforeInsert() || column.getBand().getReport().isValidateBeforeUpdate())) {

                        // The whole record is validated only once every editable column has a value.
                        JsonNode cols = grid.getColumns();
                        for (JsonNode col : cols) {
                            if (JsonHelper.getBoolean(col, "Editable")) {
                                String colName = JsonHelper.getText(col, "ColumnName");
                                String value = formRecord.getFieldValue(colName);
                                if (RFormUtil.isEmpty(value)) {
                                    recordValidated = true;
                                    break;
                                }
                            }
                        }

                        if (!recordValidated) {
                            // Record validation waits 200 ms and then goes through the activity's
                            // runDeferred queue. Both callbacks are empty, so any outcome shows
                            // only through ValidateRecordTask.onPostExecute, which shows errors or
                            // hands them to handleResponseErrors.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        ((ReportInScreen) getActivity()).runDeferred(new Runnable() {
                                            public void run() {
                                                try {
                                                    new ValidateRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, formRecord, new ReportInScreen.ActionCallback() {
                                                        @Override
                                                        public void onSuccess() {

                                                        }

                                                        @Override
                                                        public void onError(Exception ex) {

                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    RFormUtil.logException("RFormSubdetailView.onCellValueChanged", ex);
                                                }
                                            }
                                        }, false);
                                    } catch (Exception ex) {
                                        RFormUtil.logException("RFormSubdetailView.onCellValueChanged", ex);
                                    }
                                }
                            }, 200);
                        }
                    }
                    // Record ids are unique, so handling stops after the first matching record.
                    break;
                }
            } catch (Exception ex) {
                RFormUtil.logException("RFormSubdetailView.onCellValueChanged", ex);
            }
        }

        // Lets the grid look up a record by id. It goes through the activity's current parent
        // record rather than the local queue, and returns null when the host is not a
        // ReportInScreen or has no current record.
        @Override
        public FormRecord getFormRecord(String recordId) {
            if (getActivity() == null || !(getActivity() instanceof ReportInScreen))
                return null;

            ReportInScreen reportInScreen = (ReportInScreen) getActivity();
            FormRecord parentRecord = reportInScreen.getCurrentRecord();
            if (parentRecord == null)
                return null;

            SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
            return parentRecord.getDetailRecord(subDetailBandColumn.getSubBandName(), recordId);
        }
    };

    public RFormSubdetailView(Context context, Column column) {
        // Convenience constructor with no attributes and the default style.
        this(context, null, 0, column);
    }

    /**
     * Inflates the sub-detail layout into this view and keeps references to its parts. Every
     * button starts hidden; bindColumn later decides which ones appear. The grid is set up for
     * sub-detail use, with no filtering, fixed column widths and multi-line text, and both grid
     * listeners are attached here.
     */
    public RFormSubdetailView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(inflater);
        li.inflate(com.solledex.reportnow.R.layout.view_rform_subdetail, this, true);

        headerLayout = (RelativeLayout)findViewById(com.solledex.reportnow.R.id.subdetailHeader);
        titleView = (TextView)findViewById(com.solledex.reportnow.R.id.title);
        addButton = (Button)findViewById(com.solledex.reportnow.R.id.addNewButton);
        addButton.setVisibility(GONE);
        // The add button must be long-clickable so that a long press can start barcode scanning.
        addButton.setLongClickable(true);
        addButton.setOnClickListener(addClickListener);
        addButton.setOnLongClickListener(addLongClickListener);
        editButton = (Button)findViewById(com.solledex.reportnow.R.id.editRecordButton);
        editButton.setVisibility(GONE);
        editButton.setOnClickListener(editClickListener);
        deleteButton = (Button)findViewById(com.solledex.reportnow.R.id.deleteRecordButton);
        deleteButton.setVisibility(GONE);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteAllButton = (Button)findViewById(com.solledex.reportnow.R.id.deleteAllButton);
        deleteAllButton.setVisibility(GONE);
        deleteAllButton.setOnClickListener(deleteAllClickListener);
        gridBorder = findViewById(com.solledex.reportnow.R.id.gridBorder);
        grid = (GridView)findViewById(com.solledex.reportnow.R.id.grid);
        grid.setAllowFiltering(false);
        grid.setAutoSizeColumnWidth(false);
        grid.setEnableMultilineText(true);
        grid.setIsSubDetail(true);
        grid.setOnRowSelectedListener(rowSelectedListener);
        grid.setOnCellValueChangedListener(cellValueChangedListener);
        progressBar = (ContentLoadingProgressBar)findViewById(com.solledex.reportnow.R.id.progressBar);
    }

    @Override
    protected void bindColumn(Column column) {
        // Sizes are given in dp, have a minimum of 100 for height and 200 for width, are converted
        // to pixels and then scaled for the font size. A column 80 dp high is laid out as 100 dp;
        // left and top have no minimum.
        int height = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getHeight())));
        int width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(200, column.getWidth())));
        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));

        // A read-only column hides all four buttons. Visibility is only set again further down
        // when the column is not read-only, except for the edit button, which has its own
        // condition.
        if (column.isReadOnly()) {
            addButton.setVisibility(GONE);
            editButton.setVisibility(GONE);
            deleteButton.setVisibility(GONE);
            deleteAllButton.setVisibility(GONE);
        }

        // Title, colours and the header background are reset first, so a view that is bound again
        // does not keep the previous column's look.
        titleView.setText(null);
        titleView.setTextColor(Color.BLACK);
        headerLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(left, top, 0, 0);
        setLayoutParams(params);
        if (column instanceof SubDetailBandColumn) {
            SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) column;
            if (subDetailBandColumn.getBand() != null && subDetailBandColumn.getBand().getReport() != null) {
                Band band = subDetailBandColumn.getBand().getReport().getBand(subDetailBandColumn.getSubBandName());
                if (band != null && band.getSubDetailReport() != null) {
                    try {
                        // The sub-detail report is loaded again by code through
                        // RFormUtil.loadReport instead of using the band's object. Any exception
                        // here is logged, and the buttons keep whatever visibility they had
                        // reached.
                        subDetailReport = RFormUtil.loadReport(band.getSubDetailReport().getReportCode());
                        titleView.setText(subDetailReport.getTranslatedText(subDetailReport.getTitle()));
                        grid.setReport(subDetailReport);
                        grid.setSubBandName(subDetailBandColumn.getSubBandName());
                        // A colour of zero means none was set, so the grid keeps its default
                        // header colours.
                        if(subDetailBandColumn.getHeaderBackgroundColor() != 0)
                            grid.setHeaderRowBackgroundColor(subDetailBandColumn.getHeaderBackgroundColor());
                        if(subDetailBandColumn.getHeaderFontColor() != 0)
                            grid.setHeaderRowFontColor(subDetailBandColumn.getHeaderFontColor());
                        // The rounded border is drawn unless the column asks to be shown without a
                        // border.
                        if(!subDetailBandColumn.isWithoutBorder())
                            gridBorder.setBackground(getResources().getDrawable(com.solledex.reportnow.R.drawable.rounded_border));
                        if (!subDetailBandColumn.isReadOnly()) {
                            if (!subDetailReport.isAllowAdd()) {
                                addButton.setVisibility(GONE);
                            } else {
                                addButton.setVisibility(VISIBLE);
                            }
                            // Delete and delete-all appear only in direct-edit mode, and only when
                            // the report allows adding or deleting. Adding counts because unsaved
                            // inserted records may be removed under the add permission.
                            if (subDetailBandColumn.isDirectEdit() && (subDetailReport.isAllowAdd() || subDetailReport.isAllowDelete())) {
                                deleteButton.setVisibility(VISIBLE);
                                deleteAllButton.setVisibility(VISIBLE);
                            } else {
                                deleteButton.setVisibility(GONE);
                                deleteAllButton.setVisibility(GONE);
                            }
                        }
                        // The edit button needs direct-edit mode, a visible edit button setting,
                        // and add or edit permission on the report.
                        if (subDetailBandColumn.isDirectEdit() && !subDetailBandColumn.isHideEditButton() && (subDetailReport.isAllowAdd() || subDetailReport.isAllowEdit())) {
                            editButton.setVisibility(VISIBLE);
                        } else {
                            editButton.setVisibility(GONE);
                        }
                    } catch (Exception ex) {
                        RFormUtil.logException("RFormSubdetailView.init", ex);
                    }
                }
            }
        }
        // Each bind ends by clearing the records and rebuilding the grid, so a newly bound column
        // starts with no rows until setDetailRecords supplies them.
        clearValue();
    }

    @Override
    public void clearValue() {
        if(records != null) {
            records.clear();
        }
        refreshGridData();
        super.clearValue();
    }

    /**
     * Keeps the given queue by reference and rebuilds the grid from it. Later adds and removals
     * through this view change that same queue.
     */
    public void setDetailRecords(ConcurrentLinkedQueue<FormRecord> records) {
        this.records = records;
        refreshGridData();
    }

    /**
     * Returns the live queue, not a copy.
     */
    public ConcurrentLinkedQueue<FormRecord> getDetailRecords() {
        return records;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Postpones grid rebuilds, for example during a batch of changes. The next dropFocus or
     * applyPendingRefresh performs one rebuild.
     */
    public void deferRefresh() {
        refreshPending = true;
    }

    /**
     * Losing focus is one of the two points where a postponed rebuild is carried out.
     */
    @Override
    public void dropFocus() {
        super.dropFocus();

        if(refreshPending)
            applyPendingRefresh();
    }

    public void applyPendingRefresh() {
        if(refreshPending) {
            // The flag must be cleared before the call, because refreshGridData returns at once
            // while it is set.
            refreshPending = false;
            refreshGridData();
        }
    }

    /**
     * Rebuilds the grid dataset from scratch as {Columns, Rows}. Columns come from the sub band's
     * column keys in order, after filtering and merging with the sub-detail report's columns.
     * There is one row per record not marked Delete. A hidden id column is appended last, and the
     * result is handed to the grid on the UI thread.
     */
    public void refreshGridData() {
        if(getColumn() == null || grid == null || refreshPending)
            return;

        try {
            SubDetailBandColumn column = null;
            if (getColumn() instanceof SubDetailBandColumn)
                column = (SubDetailBandColumn) getColumn();

            if (column == null || column.getBand() == null || column.getBand().getReport() == null)
                return;

            Band band = column.getBand().getReport().getBand(column.getSubBandName());
            if(band == null)
                return;

            JsonNodeFactory factory = JsonHelper.getMapper().getNodeFactory();
            ObjectNode dataset = factory.objectNode();
            ArrayNode cols = factory.arrayNode();
            ArrayNode rows = factory.arrayNode();
            // Reset here so it only reflects the columns of this build; the column loop sets it
            // again if an editable column is found.
            directEdit = false;

            if(band.getSubDetailReport() != null && band.getColumns() != null && !band.getColumns().isEmpty()) {
                Report subReport = band.getSubDetailReport();
                for (String colName : band.getColumns().keySet()) {
                    Column bandColumn = band.getColumn(colName);
                    // Group labels and drawing shapes carry no data and never become grid columns.
                    if (bandColumn.getType() == ColumnType.GroupLabel || bandColumn.getType() == ColumnType.DrawBox ||
                            bandColumn.getType() == ColumnType.DrawHorizontalLine || bandColumn.getType() == ColumnType.DrawLeftRight ||
                            bandColumn.getType() == ColumnType.DrawTopBottom || bandColumn.getType() == ColumnType.DrawVerticalLine)
                        continue;

                    Column labelLookupColumn = null;
                    // A label column is kept only if some column in any band of the sub report has
                    // a lookup reference whose target name equals the label's key, ignoring case.
                    // That column's key becomes LookupReferenceSource. The break only leaves the
                    // reference loop, so the last matching column across all bands wins.
                    if(bandColumn.getType() == ColumnType.Label) {
                        Iterator<Band> bnds = subReport.getBands().values().iterator();
                        while(bnds.hasNext()) {
                            for (Column c : bnds.next().getColumns().values()) {
                                if(c.getLookup() != null && c.getLookup().getLookupReferences() != null) {
                                    for(ColumnLookupReference lr : c.getLookup().getLookupReferences()) {
                                        if(bandColumn.getKey().equalsIgnoreCase(lr.getTargetColumnName())) {
                                            labelLookupColumn = c;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if(labelLookupColumn == null)
                            continue;
                    }

                    // Binary columns are dropped in web-client mode when the server version is
                    // blank or RFormUtil.isVersionAtLeast rejects it against "2.5". If that check
                    // throws, the error is logged and the column stays. BinaryData columns without
                    // a file-name column are always dropped.
                    if(bandColumn.isBinaryColumn()) {
                        try {
                            if(RFormUtil.isWebClientMode()) {
                                String serverVersion = AppConfig.getInstance().getWebClientVersion();
                                if(RFormUtil.isEmpty(serverVersion))
                                    continue;

                                if(!RFormUtil.isVersionAtLeast(serverVersion, "2.5"))
                                    continue;
                            }
                        } catch (Exception te) {
                            RFormUtil.logException("RFormSubdetailView.refreshGridData", te);
                        }
                        if(bandColumn.getType() == ColumnType.BinaryData && RFormUtil.isEmpty(((BinaryColumn)bandColumn).getFileNameColumn())) {
                            continue;
                        }
                    }

                    // The band column describes layout, while the report column with the same key
                    // supplies the data type. The same filters are applied to it, so either side
                    // can exclude the column. A report column's label lookup can set
                    // labelLookupColumn too.
                    Column col = subReport.getColumn(bandColumn.getKey());
                    if (col != null) {
                        if (col.getType() == ColumnType.GroupLabel || col.getType() == ColumnType.DrawBox ||
                                col.getType() == ColumnType.DrawHorizontalLine || col.getType() == ColumnType.DrawLeftRight ||
                                col.getType() == ColumnType.DrawTopBottom || col.getType() == ColumnType.DrawVerticalLine)
                            continue;

                        if(col.getType() == ColumnType.Label) {
                            Iterator<Band> bnds = subReport.getBands().values().iterator();
                            while(bnds.hasNext()) {
                                for (Column c : bnds.next().getColumns().values()) {
                                    if(c.getLookup() != null && c.getLookup().getLookupReferences() != null) {
                                        for(ColumnLookupReference lr : c.getLookup().getLookupReferences()) {
                                            if(col.getKey().equalsIgnoreCase(lr.getTargetColumnName())) {
                                                labelLookupColumn = c;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if(labelLookupColumn == null)
                                continue;
                        }

                        if(col.isBinaryColumn()) {
                            try {
                                if(RFormUtil.isWebClientMode()) {
                                    String serverVersion = AppConfig.getInstance().getWebClientVersion();
                                    if(RFormUtil.isEmpty(serverVersion))
                                        continue;

                                    if(!RFormUtil.isVersionAtLeast(serverVersion, "2.5"))
                                        continue;
                                }
                            } catch (Exception te) {
                                RFormUtil.logException("RFormSubdetailView.refreshGridData", te);
                            }
                            if(col.getType() == ColumnType.BinaryData && RFormUtil.isEmpty(((BinaryColumn)col).getFileNameColumn())) {
                                continue;
                            }
                        }
                    }

                    // Band column values come first, and the report column only fills blanks. The
                    // caption is the band label translated by the band's report, else the report
                    // label translated by the sub report, else the key. Example: band label empty,
                    // report label "Qty" gives the translated "Qty"; both empty gives the key
                    // itself.
                    String columnName = bandColumn.getKey();
                    ColumnType columnType = bandColumn.getType();
                    ColumnType displayType = columnType;
                    int height = bandColumn.getHeight();
                    int width = bandColumn.getWidth();
                    String format = bandColumn.getFormat();
                    // The band label is translated with the report that owns the band, while a
                    // report-column label is translated with the sub report.
                    String text = !RFormUtil.isEmpty(bandColumn.getLabel()) ? band.getReport().getTranslatedText(bandColumn.getLabel()) : null;
                    int fontSize = 0;
                    String fontColor = null;
                    if (bandColumn.getColor() != null) {
                        try {
                            fontColor = JsonHelper.getMapper().writeValueAsString(bandColumn.getColor());
                        } catch (Exception ms) {
                            RFormUtil.logException("RFormSubdetailView.refreshGridData", ms);
                        }
                    }

                    boolean editable = false;
                    if (col != null) {
                        displayType = col.getType();
                        // The display type always comes from the report column when one exists,
                        // while columnType stays the band column's type and is what the height
                        // rule checks further down.
                        text = RFormUtil.isEmpty(text) ? (!RFormUtil.isEmpty(col.getLabel()) ? subReport.getTranslatedText(col.getLabel()) : text) : text;
                        format = RFormUtil.isEmpty(format) ? (!RFormUtil.isEmpty(col.getFormat()) ? col.getFormat() : format) : format;
                        // Font size is taken from the report column first and overridden by the
                        // band column when that is positive. Colour works the other way: a report
                        // column colour replaces the band's.
                        fontSize = col.getFontSize() > 0 ? col.getFontSize() : fontSize;
                        if (col.getColor() != null) {
                            try {
                                fontColor = JsonHelper.getMapper().writeValueAsString(col.getColor());
                            } catch (Exception ms) {
                                RFormUtil.logException("RFormSubdetailView.refreshGridData", ms);
                            }
                        }
                        // A cell is editable only when the column is in direct-edit mode, is not
                        // binary, neither the column nor the sub report is read-only, and the
                        // display type is in the listed set. One such column is enough to put the
                        // whole view into direct-edit mode.
                        if (column.isDirectEdit() && !col.isBinaryColumn() && !col.isReadOnly() && !subReport.isReadOnly()) {
                            if (displayType == ColumnType.Data || displayType == ColumnType.Text || displayType == ColumnType.Numeric ||
                                    displayType == ColumnType.Integer || displayType == ColumnType.Float || displayType == ColumnType.NumPad ||
                                    displayType == ColumnType.DateTime || displayType == ColumnType.Date ||
                                    displayType == ColumnType.Time || displayType == ColumnType.CheckBox ||
                                    displayType == ColumnType.ComboBox || displayType == ColumnType.QRCode ||
                                    displayType == ColumnType.SelectionBox || displayType == ColumnType.CalculatedData) {
                                editable = true;
                                directEdit = true;
                            }
                        }
                    }

                    text = RFormUtil.isEmpty(text) ? columnName : text;
                    fontSize = bandColumn.getFontSize() > 0 ? bandColumn.getFontSize() : fontSize;
                    ObjectNode columnNode = factory.objectNode();
                    columnNode.put("ColumnName", columnName);
                    columnNode.put("DisplayType", displayType.getValue());
                    if (!RFormUtil.isEmpty(text)) {
                        columnNode.put("Caption", text);
                    }
                    if (!RFormUtil.isEmpty(format)) {
                        columnNode.put("Format", format);
                    }
                    if (width > 0) {
                        columnNode.put("Width", width);
                    }
                    // A height is sent only for image, signature, text and QR-image columns,
                    // judged by the band column's own type; other columns use the grid's row
                    // height.
                    if (height > 0 && (columnType == ColumnType.ImageData || columnType == ColumnType.ImageFile || columnType == ColumnType.ImagePath ||
                            columnType == ColumnType.Signature || columnType == ColumnType.SignatureFile || columnType == ColumnType.SignaturePath ||
                            columnType == ColumnType.Text || columnType == ColumnType.QRCodeImage)) {
                        columnNode.put("Height", height);
                    }
                    if (fontSize > 0) {
                        columnNode.put("FontSize", fontSize);
                    }
                    if (!RFormUtil.isEmpty(fontColor)) {
                        columnNode.put("Color", fontColor);
                    }
                    // Editable is written only when true. Later readers that look for it, such as
                    // the empty-column check in cellValueChangedListener, treat a missing key as
                    // not editable.
                    if(editable)
                        columnNode.put("Editable", editable);

                    if(labelLookupColumn != null) {
                        columnNode.put("LookupReferenceSource", labelLookupColumn.getKey());
                    }
                    cols.add(columnNode);
                }
            }

            // Rows are built only when at least one column survived the filters. Deleted records
            // are skipped, and each cell's text comes from getFieldValue.
            if (cols.size() > 0) {
                if (records != null && !records.isEmpty()) {
                    for (FormRecord record : records) {
                        if (record.getAction() == FormRecord.RecordAction.Delete)
                            continue;

                        ArrayNode values = factory.arrayNode();
                        boolean emptyRow = true;
                        for (JsonNode col : cols) {
                            String columnName = JsonHelper.getText(col, "ColumnName");
                            FormRecordField field = record.getField(columnName);
                            String value = getFieldValue(col, field);
                            // An image-type binary field whose value is an absolute path ("/"
                            // first) shows that path, so the grid can load the file instead of
                            // displaying a name.
                            if (field != null && field.isBinaryField() && field.getColumn() != null &&
                                    !RFormUtil.isEmpty(field.getValue()) && field.getValue().startsWith("/")) {
                                ColumnType displayType = field.getColumn().getType();
                                boolean isImageType = displayType == ColumnType.ImageData || displayType == ColumnType.ImageFile || displayType == ColumnType.ImagePath ||
                                        displayType == ColumnType.Signature || displayType == ColumnType.SignatureFile || displayType == ColumnType.SignaturePath ||
                                        displayType == ColumnType.QRCodeImage;
                                if(isImageType) {
                                    value = field.getValue();
                                }
                            }
                            // A null value becomes an empty cell. An empty string still counts as
                            // content, so only a record whose every cell is null is left out of
                            // the grid.
                            if (value == null)
                                value = "";
                            else
                                emptyRow = false;

                            values.add(value);
                        }

                        if (!emptyRow) {
                            // The record id is appended after the visible cells, matching the
                            // hidden column that is added last.
                            values.add(record.getRecordId());
                            rows.add(values);
                        }
                    }
                }
            }
            // Jackson's set keeps this same ArrayNode, so the hidden column added to cols
            // afterwards also ends up in the dataset.
            dataset.set("Columns", cols);
            dataset.set("Rows", rows);

            // Hidden column that links each grid row to its record.
            ObjectNode col = factory.objectNode();
            col.put("ColumnName", "__RECORDID__");
            col.put("DisplayType", ColumnType.Data.getValue());
            col.put("Hidden", true);
            cols.add(col);

            // The dataset is handed over on the UI thread. The runnable checks the grid and the
            // activity again because either may be gone by the time it runs.
            if(getActivity() != null) {
                post(new Runnable() {
                    public void run() {
                        try {
                            if(grid == null || getActivity() == null)
                                return;

                            grid.setDataset(dataset);
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormSubdetailView.refreshGridData", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.refreshGridData", ex);
        }
    }

    /**
     * Redraws the grid from its current dataset without rebuilding it. updateDataRow uses it after
     * patching rows in place, and it respects the pending flag just like refreshGridData.
     */
    public void bindGrid() {
        if(getColumn() == null || grid == null || refreshPending)
            return;

        try {
            grid.refresh();
        } catch(Exception ex) {
            RFormUtil.logException("RFormSubdetailView.dateBind", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1030 is the one showDetailForm starts the form with. The returned record's
        // action chooses the merge: Insert is added, Update is merged field by field, Delete is
        // removed, and any other action is ignored.
        if (requestCode == 1030) {
            if(resultCode == Activity.RESULT_OK && subDetailReport != null) {
                FormRecord formRecord = data.getParcelableExtra("FORM_RECORD");
                if(formRecord != null) {
                    switch (formRecord.getAction()) {
                        case Insert:
                            addDetailRecord(formRecord);
                            break;
                        case Update:
                            updateRecord(formRecord);
                            break;
                        case Delete:
                            removeRecord(formRecord);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 9002 is the camera request made by addRecordsByScan. When it is granted, the scan
        // is started again. A denial simply ends the attempt.
        if(requestCode == 9002)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                addRecordsByScan();
            }
        }
    }

    /**
     * Opens the barcode scan dialog when the report allows adding. Edit mode is left first, then
     * the camera's presence and permission are checked. A missing permission triggers a request
     * whose answer comes back through onRequestPermissionsResult.
     */
    private void addRecordsByScan() {
        try {
            if (subDetailReport != null && subDetailReport.isAllowAdd()) {
                if (getContext() != null && getActivity() instanceof ReportInScreen) {
                    ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                    reportInScreen.exitEditMode();
                    if (!isCameraAvailable()) {
                        reportInScreen.showErrorMessage(getResources().getString(com.solledex.reportnow.R.string.Alert_Camera_Not_Available));
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionsSafely(new String[]{Manifest.permission.CAMERA}, 9002);
                        return;
                    }
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    Fragment fragment = manager.findFragmentByTag("BARCODE_SCAN");
                    // The dialog is created once and reused. The fragment-tag lookup keeps a
                    // second copy from being shown while one is already open.
                    if (fragment == null) {
                        if (scanDialog == null) {
                            scanDialog = new BarcodeScanDialog();
                            scanDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                            scanDialog.setScanResultListener(scanResultListener);
                        }
                        scanDialog.show(manager, "BARCODE_SCAN");
                    }
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.addRecordsByScan", ex);
        }
    }

    /**
     * Adds a record in one of two ways. In direct-edit mode it reuses an untouched inserted record
     * or appends a new blank one, then focuses an editor in its row. Otherwise it opens a blank
     * detail form through showDetailForm(null), since newRecord is only looked up in direct-edit
     * mode.
     */
    private void addRecord() {
        try {
            if (subDetailReport != null && subDetailReport.isAllowAdd()) {
                if (getContext() != null && getActivity() instanceof ReportInScreen) {
                    ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                    reportInScreen.exitEditMode();
                    FormRecord formRecord = reportInScreen.getCurrentRecord();

                    FormRecord newRecord = null;
                    if(directEdit && formRecord != null) {
                        ConcurrentLinkedQueue<FormRecord> detailRecords = formRecord.getDetailRecords(((SubDetailBandColumn)getColumn()).getSubBandName());
                        if (detailRecords != null) {
                            for (FormRecord rcd : detailRecords) {
                                if (rcd.getAction() == FormRecord.RecordAction.Insert && !rcd.isChangedByUser()) {
                                    newRecord = rcd;
                                    break;
                                }
                            }
                        }
                    }

                    if (formRecord != null) {
                        if(directEdit) {
                            if (newRecord == null) {
                                newRecord = new FormRecord();
                                newRecord.setReportCode(subDetailReport.getReportCode());
                                newRecord.setReport(subDetailReport);
                                newRecord.setAction(FormRecord.RecordAction.Insert);
                                // addDetailRecord keeps this blank record only because the column
                                // is in direct-edit mode; defaults are filled after it is queued.
                                addDetailRecord(newRecord);
                                newRecord.initDefaultValue(formRecord);
                            }
                        } else {
                            showDetailForm(newRecord);
                        }

                        if(newRecord != null) {
                            selectedRecordId = newRecord.getRecordId();
                            if(directEdit) {
                                // After 200 ms the new row is found by its hidden id and selected,
                                // and an editor in it receives focus. Cell views are looked up
                                // with findViewWithTag using the integer column index.
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        try {
                                            JsonNode data = grid.getFilteredRows();
                                            if (data == null || data.size() <= 0)
                                                return;

                                            JsonNode columns = grid.getColumns();
                                            for (int recordIdColumnIndex = 0; recordIdColumnIndex < columns.size(); recordIdColumnIndex++) {
                                                JsonNode column = columns.get(recordIdColumnIndex);
                                                String columnName = JsonHelper.getText(column, "ColumnName");
                                                if (columnName.equals("__RECORDID__")) {
                                                    for (int rowIndex = 0; rowIndex < data.size(); rowIndex++) {
                                                        JsonNode row = data.get(rowIndex);
                                                        String id = row.get(recordIdColumnIndex).asText("");
                                                        if (!RFormUtil.isEmpty(id) && id.equals(selectedRecordId)) {
                                                            grid.setSelectedRowIndex(rowIndex);
                                                            View rowView = grid.getRowView(rowIndex);
                                                            if(rowView != null) {
                                                                // With a launch action that runs on insert, each of
                                                                // its listed columns gets focusIfEditable. The break
                                                                // after a name match moves on to the next listed
                                                                // field.
                                                                if(subDetailReport.getLaunchAction() != null && subDetailReport.getLaunchAction().isExecuteOnInsert()) {
                                                                    for (String fieldName : subDetailReport.getLaunchAction().getColumns()) {
                                                                        for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
                                                                            String name = JsonHelper.getText(columns.get(colIndex), "ColumnName");
                                                                            if (name.equals(fieldName)) {
                                                                                View cellView = rowView.findViewWithTag(colIndex);
                                                                                if (cellView != null && cellView instanceof ViewGroup) {
                                                                                    ViewGroup vg = (ViewGroup) cellView;
                                                                                    if (vg.getChildCount() > 0 && vg.getChildAt(0) instanceof ColumnEditorView) {
                                                                                        ColumnEditorView v = ((ColumnEditorView) vg.getChildAt(0));
                                                                                        v.focusIfEditable();
                                                                                    }
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Otherwise the first cell editor that is not
                                                                    // edit-blocked is activated and the search stops.
                                                                    // Combo, date, time and date-time text boxes open
                                                                    // their lookup, other text boxes open the keyboard,
                                                                    // and any other editor gets focusIfEditable.
                                                                    for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
                                                                        View cellView = rowView.findViewWithTag(colIndex);
                                                                        if (cellView != null && cellView instanceof ViewGroup) {
                                                                            ViewGroup vg = (ViewGroup) cellView;
                                                                            if (vg.getChildCount() > 0 && vg.getChildAt(0) instanceof ColumnEditorView) {
                                                                                ColumnEditorView v = ((ColumnEditorView) vg.getChildAt(0));
                                                                                if(!v.isEditBlocked()) {
                                                                                    if(v instanceof TextBoxView) {
                                                                                        TextBoxView tbox = (TextBoxView) v;
                                                                                        ColumnType type = tbox.getColumnType();
                                                                                        if (type == ColumnType.ComboBox || type == ColumnType.DateTime ||
                                                                                                type == ColumnType.Date || type == ColumnType.Time) {
                                                                                            tbox.showLookup();
                                                                                        } else {
                                                                                            tbox.showKeyboard();
                                                                                        }
                                                                                    } else {
                                                                                        v.focusIfEditable();
                                                                                    }
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            RFormUtil.logException("RFormSubdetailView.addRecord", ex);
                                        }
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.addRecord", ex);
        }
    }

    /**
     * Opens the detail form for the selected record. The record is taken from the parent record's
     * detail list rather than from this view's queue. Nothing happens when no row is selected.
     */
    private void editRecord() {
        try {
            if (subDetailReport != null && !RFormUtil.isEmpty(selectedRecordId)) {
                if (getContext() != null && getActivity() instanceof ReportInScreen) {
                    ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                    reportInScreen.exitEditMode();
                    FormRecord formRecord = reportInScreen.getCurrentRecord();

                    if (formRecord != null) {
                        SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
                        FormRecord detailRecord = formRecord.getDetailRecord(subDetailBandColumn.getSubBandName(), selectedRecordId);
                        if(detailRecord != null)
                            showDetailForm(detailRecord);
                    }
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.editRecord", ex);
        }
    }

    /**
     * Asks for confirmation, then removes the selected record. An inserted record may go under the
     * add permission, while a stored one needs the delete permission. If the report validates
     * before delete, a copy marked Delete is validated first, and the record is removed only on
     * success.
     */
    private void deleteRecord() {
        try {
            if (subDetailReport != null && !RFormUtil.isEmpty(selectedRecordId)) {
                if (getActivity() != null && getContext() instanceof ReportInScreen) {
                    ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                    reportInScreen.exitEditMode();
                    FormRecord formRecord = reportInScreen.getCurrentRecord();

                    if (formRecord != null) {
                        SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
                        FormRecord detailRecord = formRecord.getDetailRecord(subDetailBandColumn.getSubBandName(), selectedRecordId);
                        if(detailRecord != null) {
                            if ((detailRecord.getAction() == FormRecord.RecordAction.Insert && subDetailReport.isAllowAdd()) ||
                                    (detailRecord.getAction() != FormRecord.RecordAction.Insert && subDetailReport.isAllowDelete())) {

                                reportInScreen.showConfirm(getResources().getString(com.solledex.reportnow.R.string.Alert_Delete_Record_Confirmation),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    if(subDetailReport.isValidateBeforeDelete()) {
                                                        // Validation works on a copy, so setting the Delete
                                                        // action for the check leaves the real record
                                                        // untouched if validation fails.
                                                        FormRecord record = RFormUtil.copyRecord(detailRecord, false, false, false);
                                                        if(record != null) {
                                                            record.setAction(FormRecord.RecordAction.Delete);
                                                            new ValidateRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record, new ReportInScreen.ActionCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    try {
                                                                        removeRecord(detailRecord);
                                                                    } catch (Exception ex) {
                                                                        RFormUtil.logException("RFormSubdetailView.deleteRecord", ex);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(Exception ex) {

                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        removeRecord(detailRecord);
                                                    }
                                                } catch (Exception ex) {
                                                    RFormUtil.logException("RFormSubdetailView.deleteRecord", ex);
                                                }
                                            }
                                        }, null);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.deleteRecord", ex);
        }
    }

    /**
     * Collects every record the permissions allow before asking once for confirmation, so removals
     * cannot disturb the loop over the parent's detail queue. With validation on, each record is
     * checked separately, and only those that pass are removed.
     */
    private void deleteAllRecords() {
        try {
            if (subDetailReport != null && getContext() != null && getContext() instanceof ReportInScreen) {
                ReportInScreen reportInScreen = (ReportInScreen) getContext();
                reportInScreen.exitEditMode();
                FormRecord formRecord = reportInScreen.getCurrentRecord();

                if (formRecord != null) {
                    SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
                    // Inserted records count under the add permission and stored ones under
                    // delete. With add allowed and delete not, only unsaved rows are collected.
                    final ArrayList<FormRecord> toDelete = new ArrayList<FormRecord>();
                    ConcurrentLinkedQueue<FormRecord> detailRecords = formRecord.getDetailRecords(subDetailBandColumn.getSubBandName());
                    if (detailRecords != null) {
                        for(FormRecord rcd : detailRecords) {
                            if ((rcd.getAction() == FormRecord.RecordAction.Insert && subDetailReport.isAllowAdd()) ||
                                    (rcd.getAction() != FormRecord.RecordAction.Insert && subDetailReport.isAllowDelete())) {
                                toDelete.add(rcd);
                            }
                        }
                    }

                    if(!toDelete.isEmpty()) {
                        reportInScreen.showConfirm(getResources().getString(com.solledex.reportnow.R.string.Alert_Delete_All_Records_Confirmation),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            for(final FormRecord rcd : toDelete) {
                                                if(subDetailReport.isValidateBeforeDelete()) {
                                                    FormRecord record = RFormUtil.copyRecord(rcd, false, false, false);
                                                    if(record != null) {
                                                        record.setAction(FormRecord.RecordAction.Delete);
                                                        new ValidateRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record, new ReportInScreen.ActionCallback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                try {
                                                                    removeRecord(rcd);
                                                                } catch (Exception ex) {
                                                                    RFormUtil.logException("RFormSubdetailView.deleteAllRecords", ex);
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(Exception ex) {

                                                            }
                                                        });
                                                    }
                                                } else {
                                                    removeRecord(rcd);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            RFormUtil.logException("RFormSubdetailView.deleteAllRecords", ex);
                                        }
                                    }
                                }, null);
                    }
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.deleteAllRecords", ex);
        }
    }

    /**
     * Produces the text shown in a cell. The type comes from the field's column, or from the
     * dataset column's ResolvedColumnType or DisplayType when that is Unknown. Non-image binary
     * fields show their file name cut to its last segment unless it starts with "http". Example:
     * "a/b\c.pdf" becomes "b\c.pdf" after the slash and then "c.pdf".
     */
    private String getFieldValue(JsonNode col, FormRecordField field) {
        String value = null;
        if (field != null) {
            try {
                ColumnType displayType = ColumnType.Unknown;
                if(field.getColumn() != null) {
                    displayType = field.getColumn().getType();
                }
                if(displayType == ColumnType.Unknown) {
                    if(col.has("ResolvedColumnType")) {
                        displayType = ColumnType.fromInt(JsonHelper.getInt(col, "ResolvedColumnType"));
                    } else if(col.has("DisplayType")) {
                        displayType = ColumnType.fromInt(JsonHelper.getInt(col, "DisplayType"));
                    }
                }
                boolean isImageType = displayType == ColumnType.ImageData || displayType == ColumnType.ImageFile || displayType == ColumnType.ImagePath ||
                        displayType == ColumnType.Signature || displayType == ColumnType.SignatureFile || displayType == ColumnType.SignaturePath ||
                        displayType == ColumnType.QRCodeImage;

                // Image types keep the stored value, typically a path or data, while other binary
                // types show the binary file name instead.
                if (field.isBinaryField() && !isImageType)
                    value = field.getBinaryFileName();
                else
                    value = field.getValue();

                if (field.isBinaryField() && !isImageType && !RFormUtil.isEmpty(value) && !value.startsWith("http")) {
                    int index = value.lastIndexOf("/");
                    if (index >= 0)
                        value = value.substring(index + 1);
                    index = value.lastIndexOf("\\");
                    if (index >= 0)
                        value = value.substring(index + 1);
                }
            } catch (Exception ex) {
                RFormUtil.logException("RFormSubdetailView.getFieldValue", ex);
            }
        }
        return value;
    }

    /**
     * Patches the grid's current dataset in place instead of rebuilding it. The row whose hidden
     * id matches is removed for Delete or has its differing cells rewritten. Insert or Update
     * without a match appends a row. A changed row is redrawn with bindGrid, while a missing
     * dataset or unmatched Delete triggers a full refreshGridData unless one is pending.
     */
    public void updateDataRow(FormRecord formRecord, FormRecord.RecordAction action) {
        try {
            boolean rowUpdated = false;
            boolean needDataBinding = false;
            JsonNode tbl = grid.getDataset();
            if (tbl != null) {
                ArrayNode cols = (ArrayNode) tbl.get("Columns");
                ArrayNode rows = (ArrayNode) tbl.get("Rows");
                // The id column is found by name, so a dataset that lacks it, for instance before
                // the first refresh, leaves every row unmatched.
                int recordIdColumnIndex = -1;
                for (int i = 0; i < cols.size(); i++) {
                    JsonNode col = cols.get(i);
                    String columnName = col.get("ColumnName").asText();
                    if (columnName.equals("__RECORDID__")) {
                        recordIdColumnIndex = i;
                        break;
                    }
                }

                if (recordIdColumnIndex >= 0) {
                    for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                        ArrayNode row = (ArrayNode) rows.get(rowIndex);
                        // Rows shorter than the id position are skipped rather than read past
                        // their end.
                        if(row.size() > recordIdColumnIndex) {
                            String recordId = row.get(recordIdColumnIndex).asText("");
                            if (recordId.equals(formRecord.getRecordId())) {
                                rowUpdated = true;
                                if(action == FormRecord.RecordAction.Delete) {
                                    rows.remove(rowIndex);
                                } else {
                                    for (int i = 0; i < cols.size(); i++) {
                                        JsonNode col = cols.get(i);
                                        String columnName = col.get("ColumnName").asText();
                                        if (!columnName.equals("__RECORDID__")) {
                                            FormRecordField field = formRecord.getField(columnName);
                                            String value = getFieldValue(col, field);
                                            // A field the record lacks becomes an empty cell, so a
                                            // stale value from an earlier state is cleared.
                                            value = field == null ? "" : value;
                                            // Only cells whose text differs are rewritten, and
                                            // needDataBinding records whether any were. An update
                                            // that changes nothing therefore causes no redraw.
                                            if (!row.has(i) || RFormUtil.valuesDiffer(row.get(i).asText(), value)) {
                                                needDataBinding = true;
                                                row.set(i, new TextNode(value));
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                    if(!rowUpdated && (action == FormRecord.RecordAction.Insert || action == FormRecord.RecordAction.Update)) {
                        rowUpdated = true;
                        needDataBinding = true;
                        ArrayNode row = JsonHelper.getMapper().createArrayNode();
                        // New rows are built in dataset column order, with the record id placed at
                        // the hidden column's position, wherever that is.
                        for (int i = 0; i < cols.size(); i++) {
                            JsonNode col = cols.get(i);
                            String columnName = col.get("ColumnName").asText();
                            if (!columnName.equals("__RECORDID__")) {
                                FormRecordField field = formRecord.getField(columnName);
                                String value = getFieldValue(col, field);
                                value = field == null ? "" : value;
                                row.add(value);
                            } else {
                                row.add(formRecord.getRecordId());
                            }
                        }
                        rows.add(row);
                    }
                }
            }

            if(getActivity() != null && grid != null) {
                if (rowUpdated) {
                    if (needDataBinding) {
                        bindGrid();
                    }
                } else if(!refreshPending) {
                    refreshGridData();
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.updateDataRow", ex);
        }
    }

    /**
     * Adds a record or merges it into one with the same id. It requires add permission and a
     * non-null record. Blank records are dropped unless the column is in direct-edit mode.
     * Afterwards the record's binary files are moved, the grid row is patched, and the listener is
     * told about an Insert.
     */
    public void addDetailRecord(FormRecord formRecord) {
        if (RFormSubdetailView.this.subDetailReport == null || !subDetailReport.isAllowAdd() || formRecord == null)
            return;

        boolean ignoreEmptyRecord = false;
        // A record counts as blank when it has no fields or none of its fields is both changed and
        // non-null.
        if (formRecord.getFields() == null || formRecord.getFields().isEmpty()) {
            ignoreEmptyRecord = true;
        } else {
            boolean emptyRecord = true;
            for (FormRecordField formRecordField : formRecord.getFields().values()) {
                if (formRecordField.isChanged() && formRecordField.getValue() != null) {
                    emptyRecord = false;
                    break;
                }
            }
            if (emptyRecord)
                ignoreEmptyRecord = true;
        }

        if (ignoreEmptyRecord) {
            if(((SubDetailBandColumn)getColumn()).isDirectEdit()) {
                ignoreEmptyRecord = false;
            }
        }

        if(ignoreEmptyRecord)
            return;

        boolean recordUpdated = false;
        if (records != null) {
            // When the id already exists, only changed fields are copied onto the stored record,
            // including binary flag and file name. From here on the stored instance replaces the
            // argument, so the caller's object is not added twice.
            for (FormRecord r : records) {
                if (r.getRecordId().equals(formRecord.getRecordId())) {
                    recordUpdated = true;
                    boolean changed = false;
                    for (FormRecordField field : formRecord.getFields().values()) {
                        if(field.isChanged()) {
                            changed = true;
                            r.setIsCopyingFromSubdetail(true);
                            FormRecordField rf = r.setFieldValue(field.getKey(), field.getValue());
                            rf.setChanged(true);
                            if(field.isBinaryField()) {
                                rf.setBinaryField(true);
                                rf.setBinaryFileName(field.getBinaryFileName());
                            }
                        }
                    }

                    if(changed) {
                        // A merge keeps Update or Delete and otherwise marks the record Insert. An
                        // unchanged merge keeps its action.
                        if (r.getAction() != FormRecord.RecordAction.Update &&
                                r.getAction() != FormRecord.RecordAction.Delete) {
                            r.setAction(FormRecord.RecordAction.Insert);
                        }
                    }

                    formRecord = r;
                    break;
                }
            }
        }

        if (!recordUpdated) {
            // A new record keeps an Update or Delete action it arrives with; any other action
            // becomes Insert.
            if (formRecord.getAction() != FormRecord.RecordAction.Update && formRecord.getAction() != FormRecord.RecordAction.Delete) {
                formRecord.setAction(FormRecord.RecordAction.Insert);
            }
            if (records == null) {
                records = new ConcurrentLinkedQueue<FormRecord>();
            }
            records.add(formRecord);
            formRecord.setIsCopyingFromSubdetail(true);
        }
        moveBinaryFiles(formRecord);
        updateDataRow(formRecord, FormRecord.RecordAction.Insert);
        if(getSubDetailChangedListener() != null)
            getSubDetailChangedListener().onSubDetailChanged(this, formRecord, FormRecord.RecordAction.Insert);

        // The copying flag is set before the grid and listener work above, and it is reset only
        // once the activity runs its deferred queue, so it stays true through the listener call.
        if(formRecord.isIsCopyingFromSubdetail() && getActivity() != null && getActivity() instanceof ReportInScreen) {
            final FormRecord fr = formRecord;
            ((ReportInScreen)getActivity()).runDeferred(new Runnable() {
                public void run() {
                    fr.setIsCopyingFromSubdetail(false);
                }
            }, false);
        }
    }

    /**
     * Merges changed fields from an edited record, usually one returned by the detail form, into
     * the stored record with the same id. An Insert needs add permission and any other action
     * needs edit permission. Without a matching id, or with no changed field, nothing happens.
     */
    public void updateRecord(FormRecord formRecord) {
        if(subDetailReport == null || formRecord == null || records == null)
            return;

        if (formRecord.getAction() == FormRecord.RecordAction.Insert && !subDetailReport.isAllowAdd()) {
            return;
        }
        if (formRecord.getAction() != FormRecord.RecordAction.Insert && !subDetailReport.isAllowEdit()) {
            return;
        }

        for (FormRecord r : records) {
            if (r.getRecordId().equals(formRecord.getRecordId())) {
                boolean changed = false;
                for (FormRecordField field : formRecord.getFields().values()) {
                    if(field.isChanged()) {
                        changed = true;
                        r.setIsCopyingFromSubdetail(true);
                        FormRecordField rf = r.setFieldValue(field.getKey(), field.getValue());
                        rf.setChanged(true);
                        if(field.isBinaryField()) {
                            rf.setBinaryField(true);
                            rf.setBinaryFileName(field.getBinaryFileName());
                        }
                    }
                }

                if(changed) {
                    // An unsaved Insert stays Insert so it is still inserted later, and a Delete
                    // stays Delete; every other action becomes Update.
                    if (r.getAction() != FormRecord.RecordAction.Insert &&
                            r.getAction() != FormRecord.RecordAction.Delete) {
                        r.setAction(FormRecord.RecordAction.Update);
                    }

                    moveBinaryFiles(r);
                    updateDataRow(r, FormRecord.RecordAction.Update);
                    if(getSubDetailChangedListener() != null)
                        getSubDetailChangedListener().onSubDetailChanged(this, r, FormRecord.RecordAction.Update);

                    final FormRecord fr = r;
                    if(r.isIsCopyingFromSubdetail() && getActivity() != null && getActivity() instanceof ReportInScreen) {
                        ((ReportInScreen)getActivity()).runDeferred(new Runnable() {
                            public void run() {
                                fr.setIsCopyingFromSubdetail(false);
                            }
                        }, false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Removes a record by id under the same add/delete permission rule as deleteRecord. An unsaved
     * Insert is dropped from the queue, while a stored record is kept and marked Delete, so
     * refreshGridData hides it while it still stays in the queue.
     */
    public void removeRecord(FormRecord formRecord) {
        if(subDetailReport == null || formRecord == null || records == null)
            return;

        if (formRecord.getAction() == FormRecord.RecordAction.Insert && !subDetailReport.isAllowAdd()) {
            return;
        }
        if (formRecord.getAction() != FormRecord.RecordAction.Insert && !subDetailReport.isAllowDelete()) {
            return;
        }

        // The search runs backwards over an array snapshot, so removing from the queue cannot
        // disturb the loop.
        FormRecord[] recordArray = records.toArray(new FormRecord[records.size()]);
        for (int i = recordArray.length - 1; i >= 0; i--) {
            FormRecord r = recordArray[i];
            if (r.getRecordId().equals(formRecord.getRecordId())) {
                if (r.getAction() == FormRecord.RecordAction.Insert) {
                    records.remove(r);
                } else {
                    r.setAction(FormRecord.RecordAction.Delete);
                }
                // With the action now Delete, moveBinaryFiles deletes the record's files instead
                // of moving them. After that the row is removed and the grid redrawn.
                moveBinaryFiles(r);
                updateDataRow(r, FormRecord.RecordAction.Delete);
                grid.refresh();
                if(getSubDetailChangedListener() != null)
                    getSubDetailChangedListener().onSubDetailChanged(this, r, FormRecord.RecordAction.Delete);
                break;
            }
        }
    }

    /**
     * Returns the part after the last "/" and then after the last "\". When the path contains
     * neither, the result equals the input and null is returned. Example: "/x/a.png" gives
     * "a.png", while "a.png" gives null.
     */
    private String extractFileName(String fullPath) {
        if (!RFormUtil.isEmpty(fullPath)) {
            int lastIndex = fullPath.lastIndexOf("/");
            String fileName = fullPath;

            if (lastIndex >= 0) {
                fileName = fileName.substring(lastIndex + 1);
            }
            lastIndex = fileName.lastIndexOf("\\");
            if (lastIndex >= 0) {
                fileName = fileName.substring(lastIndex + 1);
            }

            if (!fileName.equals(fullPath)) {
                return fileName;
            }
        }
        return null;
    }

    /**
     * Returns a folder named after the record id inside the activity's temp folder, creating it
     * when needed. Null means there is no ReportInScreen host, no temp folder, or the folder could
     * not be created.
     */
    private File getRecordFileDirectory(FormRecord formRecord) {
        File recordTempFolder = null;
        if (getActivity() != null && getActivity() instanceof ReportInScreen) {
            recordTempFolder = ((ReportInScreen) getActivity()).getTempFolder(true);
            if (recordTempFolder != null && recordTempFolder.exists()) {
                File targetDir = new File(recordTempFolder.getAbsolutePath() + "//" + formRecord.getRecordId());
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                    targetDir.deleteOnExit();
                }
                if (targetDir.exists()) {
                    recordTempFolder = targetDir;
                } else {
                    recordTempFolder = null;
                }
            }
        }
        return recordTempFolder;
    }

    /**
     * For each binary field whose value is an existing absolute path, the file is deleted when the
     * record is marked Delete. Otherwise it is moved into a new random subfolder of the record's
     * folder under its binary file name, or its extracted name, and the field is updated to the
     * new path. The random subfolder keeps two fields with the same file name from overwriting
     * each other.
     */
    private void moveBinaryFiles(FormRecord formRecord) {
        if (formRecord != null && getActivity() != null && getActivity() instanceof ReportInScreen) {
            for (FormRecordField field : formRecord.getFields().values()) {
                if (field.isBinaryField() && !RFormUtil.isEmpty(field.getValue()) && field.getValue().startsWith("/")) {
                    File originalFile = new File(field.getValue());
                    if (originalFile.exists()) {
                        File recordTempFolder = getRecordFileDirectory(formRecord);
                        if (recordTempFolder != null && recordTempFolder.exists()) {
                            if (formRecord.getAction() == FormRecord.RecordAction.Delete) {
                                originalFile.delete();
                                continue;
                            }
                            String fileName = field.getBinaryFileName();
                            if (RFormUtil.isEmpty(fileName))
                                fileName = extractFileName(field.getValue());
                            if (!RFormUtil.isEmpty(fileName)) {
                                File fileSubFolder = new File(recordTempFolder.getAbsolutePath() + "//" + UUID.randomUUID().toString());
                                if (!fileSubFolder.exists()) {
                                    fileSubFolder.mkdirs();
                                    fileSubFolder.deleteOnExit();
                                }

                                if (fileSubFolder.exists()) {
                                    String newPath = fileSubFolder.getAbsolutePath() + "//" + fileName;

                                    // The field value changes only when the rename succeeds, so on
                                    // failure it keeps pointing at the original file.
                                    if (originalFile.renameTo(new File(newPath))) {
                                        formRecord.setFieldValue(field.getKey(), newPath);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a ReportInScreen for the sub-detail report code, with copies of the parent record and,
     * when given, of the record to edit. Its result returns to onActivityResult under code 1030. A
     * null record means a blank form for adding; errors are logged and shown.
     */
    private void showDetailForm(FormRecord formRecord) {
        try {
            if (subDetailReport == null || isDisabled() || getActivity() == null)
                return;

            if (formRecord == null && !subDetailReport.isAllowAdd())
                return;

            // A record with action None can only be opened when the report allows browsing.
            if (formRecord != null && formRecord.getAction() == FormRecord.RecordAction.None &&
                    !subDetailReport.isAllowBrowse()) {
                return;
            }

            if(getColumn() instanceof SubDetailBandColumn) {
                SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn)getColumn();
                // A direct-edit column with a hidden edit button never opens the form. This also
                // stops addRecord's form path when the view fell back to form mode because no
                // column was editable.
                if(subDetailBandColumn.isDirectEdit() && subDetailBandColumn.isHideEditButton())
                    return;
            }

            if(getActivity() != null && getActivity() instanceof ReportInScreen) {
                ReportInScreen reportInScreen = (ReportInScreen)getActivity();
                reportInScreen.exitEditMode();
            }

            SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) getColumn();
            if (subDetailBandColumn != null && !RFormUtil.isEmpty(subDetailBandColumn.getSubDetailReportCode())) {
                Intent intent = new Intent(getActivity(), ReportInScreen.class);
                intent.putExtra("Report_Code", subDetailBandColumn.getSubDetailReportCode());
                intent.putExtra("SUB_DETAIL_FORM", true);
                if(getActivity() != null && getActivity() instanceof ReportInScreen) {
                    FormRecord masterRecord = ((ReportInScreen)getActivity()).getCurrentRecord();
                    if(masterRecord != null) {
                        if(masterRecord.getReport() != null && masterRecord.getReport().getPrimaryKeys() != null) {
                            // Missing primary-key fields are added to the live parent record as
                            // empty primary-key fields before copying, so the copy sent to the
                            // form always carries every key.
                            for(String pk : masterRecord.getReport().getPrimaryKeys()) {
                                if(masterRecord.getField(pk) == null) {
                                    masterRecord.setFieldValue(pk, "").setPrimaryKey(true);
                                }
                            }
                        }

                        FormRecord masterRecord1 = RFormUtil.copyRecord(masterRecord, false, false, false);
                        if(masterRecord1 != null) {
                            intent.putExtra("PARENT_RECORD", masterRecord1);
                        }
                    }
                }
                if (formRecord != null) {
                    FormRecord formRecord1 = RFormUtil.copyRecord(formRecord, false, true, true);
                    if (formRecord1 != null) {
                        // In the copy each field's database value is set to its current value and
                        // its changed flag cleared. Only what the user edits in the form then
                        // comes back marked changed, and updateRecord and addDetailRecord copy
                        // only changed fields.
                        formRecord1.setParentRecord(null);
                        for(FormRecordField fld : formRecord1.getFields().values()) {
                            fld.setDbValue(fld.getValue());
                            fld.setChanged(false);
                        }
                        intent.putExtra("FORM_RECORD", formRecord1);
                    }
                }
                startActivityForResultSimple(intent, 1030);
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormSubdetailView.showDetailForm", ex);
            showError(ex);
        }

    }

    public Report getSubDetailReport() {
        return subDetailReport;
    }

    /**
     * Hides the grid's list and shows the progress bar on the UI thread; the header is disabled
     * meanwhile.
     */
    public void showLoading() {
        if(!loading && getActivity() != null) {
            post(new Runnable() {
                public void run() {
                    loading = true;
                    if(grid != null && grid.getListView() != null)
                        grid.getListView().setVisibility(View.GONE);
                    headerLayout.setEnabled(false);
                    progressBar.show();
                }
            });
        }
    }

    /**
     * Reverses showLoading on the UI thread. It runs even when loading is already false.
     */
    public void hideLoading() {
        if(getActivity() == null)
            return;

        post(new Runnable() {
            public void run() {
                loading = false;
                progressBar.hide();
                headerLayout.setEnabled(true);
                if(grid != null && grid.getListView() != null) {
                    grid.getListView().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Besides the base behaviour, enables or disables the add button and the grid. The add button
     * is shown again only when enabled, not edit-blocked, and adding is allowed; other buttons
     * keep their visibility.
     */
    @Override
    public void setIsDisabled(boolean disabled) {
        super.setIsDisabled(disabled);
        if(addButton != null) {
            addButton.setEnabled(!disabled);
            addButton.setFocusableInTouchMode(!disabled);
            addButton.setFocusable(!disabled);
            if (!disabled && !isEditBlocked()) {
                if (subDetailReport != null && subDetailReport.isAllowAdd())
                    addButton.setVisibility(VISIBLE);
            } else
                addButton.setVisibility(GONE);
        }
        if(grid != null) {
            grid.setIsDisabled(disabled);
        }
    }

    @Override
    public void focusIfEditable() {
        super.focusIfEditable();
        // Focusing an empty sub-detail that allows adding starts an add at once: an inline row in
        // direct-edit mode or the detail form otherwise.
        if(!isEditBlocked() && (records == null || records.isEmpty())) {
            if(subDetailReport != null && subDetailReport.isAllowAdd())
                addRecord();
        }
    }

    /**
     * Validates a whole record off the UI thread. params[0] is the record and params[1] an
     * optional callback. A JSON array result is reduced with ReportInScreen.distinctErrors. On the
     * UI thread, errors go to handleResponseErrors with the callback, no errors call onSuccess,
     * and an exception is shown and passed to onError.
     */
    class ValidateRecordTask extends AsyncTask<Object, Void, Result<List<JsonNode>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        FormRecord record;
        ReportInScreen.ActionCallback callback;

        @Override
        protected Result<List<JsonNode>> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                callback = (ReportInScreen.ActionCallback) params[1];

                List<JsonNode> data = null;
                if (record != null) {
                    Date stats = RFormUtil.logEventStart("RFormSubdetailView.ValidateFormRecordTask", "ValidateFormRecord", String.format("reportCode: %s, tableName: %s",
                            record.getReportCode(), record.getReport().getTableName()));
                    // The timeout comes from this view's sub-detail report even though validation
                    // uses the record's own report.
                    JsonNode result = RFormUtil.validateFormRecord(record.getReport(), record, subDetailReport.getTimeout());
                    if (result != null && !result.isNull() && result.isArray()) {
                        data = ReportInScreen.distinctErrors(result);
                    }
                    RFormUtil.logEventAt(stats, "RFormSubdetailView.ValidateFormRecordTask", "ValidateFormRecord", String.format("reportCode: %s, tableName: %s",
                            record.getReportCode(), record.getReport().getTableName()));
                }
                return new Result<>(data);
            } catch (Exception ex) {
                return new Result<>(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<List<JsonNode>> result) {
            super.onPostExecute(result);
            // If the activity is gone or finishing, neither callback runs, so callers waiting for
            // onSuccess, such as a pending delete, do nothing.
            if (getActivity() == null || getActivity().isFinishing() || !(getActivity() instanceof ReportInScreen))
                return;

            Activity a = getActivity();
            if (result != null && result.getError() != null) {
                RFormUtil.logException("RFormSubdetailView.ValidateFormRecordTask", result.getError());
                showError(result.getError());
                if(callback != null)
                    callback.onError(result.getError());
                return;
            }

            if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
                ((ReportInScreen) a).handleResponseErrors(record, result.getValue(), callback);
            } else {
                if(callback != null)
                    callback.onSuccess();
            }
        }
    }

    /**
     * Validates one column value off the UI thread; params are the record, the column and the
     * value. Results are stored in the grid's error map, keyed by record id and then column key,
     * and the grid is redrawn to show them.
     */
    class ValidateFieldValueTask extends AsyncTask<Object, Void, Result<List<JsonNode>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        FormRecord record;
        Column column;

        @Override
        protected Result<List<JsonNode>> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                column = (Column) params[1];
                String value = (String) params[2];

                List<JsonNode> data = null;
                if (subDetailReport != null && column != null) {
                    Date stats = RFormUtil.logEventStart("RFormSubdetailView.ValidateFieldValueTask", "ValidateFormColumnData", String.format("reportCode:%s, tableName:%s, columnName:%s",
                            record.getReportCode(), record.getReport().getTableName(), column.getKey()));
                    JsonNode result = RFormUtil.validateColumnData(record.getReport(), column, record);
                    if (result != null && !result.isNull() && result.isArray()) {
                        data = ReportInScreen.distinctErrors(result);
                    }
                    RFormUtil.logEventAt(stats, "RFormSubdetailView.ValidateFieldValueTask", "ValidateFormColumnData", String.format("reportCode:%s, tableName:%s, columnName:%s",
                            record.getReportCode(), record.getReport().getTableName(), column.getKey()));
                }
                return new Result<>(data);
            } catch (Exception ex) {
                return new Result<>(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<List<JsonNode>> result) {
            super.onPostExecute(result);
            if (getActivity() == null || getActivity().isFinishing())
                return;

            if (result != null && result.getError() != null) {
                RFormUtil.logException("RFormSubdetailView.ValidateFieldValueTask", result.getError());
                showError(result.getError());
                return;
            }

            // The grid gets an error map on first use, so later tasks add to the same map.
            LinkedHashMap<String, LinkedHashMap<String, String>> errors = grid.getFieldValidationErrors();
            if (errors == null) {
                errors = new LinkedHashMap<String, LinkedHashMap<String, String>>();
                grid.setFieldValidationErrors(errors);
            }

            StringBuilder sb = new StringBuilder();
            if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
                // Errors are joined with line breaks as text followed by its code. Two errors "A"
                // with code 5 and "B" with code 7 give "A\r\nCode: 5\r\nB\r\nCode: 7".
                for (JsonNode e : result.getValue()) {
                    int errorCode = JsonHelper.getInt(e, "ErrorCode");
                    String errorText = JsonHelper.getText(e, "ErrorText");
                    if (sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(String.format("%s\r\nCode: %d", errorText, errorCode));
                }
            }
            if (sb.length() > 0) {
                LinkedHashMap<String, String> cellErrors = null;
                if (!errors.keySet().contains(record.getRecordId())) {
                    cellErrors = new LinkedHashMap<String, String>();
                    errors.put(record.getRecordId(), cellErrors);
                } else {
                    cellErrors = errors.get(record.getRecordId());
                }
                cellErrors.put(column.getKey(), sb.toString());
            } else {
                // A clean result removes that cell's earlier error, and removes the record's entry
                // once none of its cells has errors left.
                if (errors.keySet().contains(record.getRecordId())) {
                    LinkedHashMap<String, String> rowErrors = errors.get(record.getRecordId());
                    if (rowErrors.keySet().contains(column.getKey())) {
                        rowErrors.remove(column.getKey());
                    }
                    if (rowErrors.isEmpty()) {
                        errors.remove(record.getRecordId());
                    }
                }
            }
            grid.refresh();
        }
    }

}
