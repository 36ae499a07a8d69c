package com.solledex.rForm.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.ChildBandColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLink;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.rForm.widget.TwoDScrollView;
import com.solledex.reportnow.util.RFormUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import operations.PendingOperation;
import services.ReportService;
import storage.FormDataStore;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

    // A pending value change of one column, used to drop outdated or duplicate changes
    class FormFieldHint {
        private boolean done;
        private String reportCode;
        private String columnKey;
        private String value;

        public FormFieldHint(String reportCode, String columnKey, String value) {
            this.reportCode = reportCode;
            this.columnKey = columnKey;
            this.value = value;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getValue() {
            return value;
        }

        public String getReportCode() {
            return reportCode;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean flag) {
            done = flag;
        }

        /**
         * Has no effect; the applied state is not stored.
         */
        public void setApplied(boolean flag) {}
    }

    /**
     * Holds a column key and hint with a cancelled flag; markHandled has no effect.
     */
    class CancelToken {
        boolean cancelled;
        private String name;
        private String alias;
        private String columnKey;
        private String hint;

        public CancelToken(String name, String alias, String columnKey, String hint) {
            this.name = name;
            this.alias = alias;
            this.columnKey = columnKey;
            this.hint = hint;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getHint() {
            return hint;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean flag) {
            cancelled = flag;
        }

        public void markHandled(boolean flag) {}
    }

    /**
     * Holds a column key and hint with a processed flag; markHandled has no effect.
     */
    class FieldChangeTask {
        private boolean processed;
        private String name;
        private String alias;
        private String columnKey;
        private String hint;

        public FieldChangeTask(String name, String alias, String columnKey, String hint) {
            this.name = name;
            this.alias = alias;
            this.columnKey = columnKey;
            this.hint = hint;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getHint() {
            return hint;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        public boolean isProcessed() {
            return processed;
        }

        public void setProcessed(boolean flag) {
            processed = flag;
        }

        public void markHandled(boolean flag) {}
    }

    /**
     * Holds the report code, column key and option id with a cancelled flag; label and target name
     * are never set by its constructor.
     */
    class DeferredLayoutTask {
        private String targetName;
        private String label;
        private boolean cancelled;
        private String reportCode;
        private String columnKey;
        private int optionId;

        public DeferredLayoutTask(String reportCode, String columnKey, int optionId) {
            this.reportCode = reportCode;
            this.columnKey = columnKey;
            this.optionId = optionId;
        }

        public String getLabel() {
            return label;
        }

        public String getTargetName() {
            return targetName;
        }

        public int getOptionId() {
            return optionId;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getReportCode() {
            return reportCode;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean flag) {
            cancelled = flag;
        }

        public void markHandled(boolean flag) {}
    }

    public interface RecordListener {
        void onRecordLoaded(FormRecord record);

        void onRecordCreated(FormRecord record);

        void onRecordSaved(FormRecord record);

        void onRecordDeleted(FormRecord record);

        void onRecordCopied(FormRecord record);

        void onRecordRefreshed(FormRecord record);

        void onRecordValidated(FormRecord record);

        void onRecordsCleared();

        void onRecordFiltered(FormRecord record);

        void onRecordChanged(FormRecord record);

        void onRecordClosed(FormRecord record);
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    LinkedHashMap<String, RFormSubdetailView> subDetailViews;
    private LinkedHashMap<String, RelativeLayout> bandLayouts;
    LinkedHashMap<Column, List<String>> columnValueKeys;
    FormRecord currentRecord;
    private FormRecord keyRecord;
    List<CalculatedColumn> calculatedColumns;
    private List<Column> colorSourceColumns;
    private List<Column> enableSourceColumns;
    private LinkedHashMap<String, FieldEntry> columnStates;
    ConcurrentLinkedQueue<FieldChangeTask> pendingFieldChanges;
    private ConcurrentLinkedQueue<DeferredLayoutTask> pendingCallbackQueue;
    ConcurrentLinkedQueue<CancelToken> pendingTasks;
    private ConcurrentLinkedQueue<FormFieldHint> pendingValueChanges;
    private ConcurrentHashMap<String, String> pendingValues;
    private RecordListener recordListener;
    private ResultCallback loadCallback;
    private File tempFile;
    private ReportService reportService;
    WebView webView;
    ExecutorService backgroundExecutor;
    private ExecutorService secondaryExecutor;
    ScheduledExecutorService scheduler;
    Handler handler;
    private PendingOperation saveOperation;
    protected ProgressDialog progressDialog;
    private PendingOperation loadOperation;
    private PendingOperation deleteOperation;
    String reportCode;
    private PendingOperation refreshOperation;
    LinearLayout baseLayout;
    private PendingOperation exportOperation;
    private TwoDScrollView scrollView;
    private PendingOperation validateOperation;
    private Toolbar toolbar;
    private PendingOperation printOperation;
    private TextView titleView;
    private PendingOperation syncOperation;
    private FormDataStore dataStore;
    private androidx.appcompat.app.a_2 actionBar;
    boolean recordLoaded;
    boolean isRefreshing;
    boolean loadingRecord;
    private boolean skipValidation;
    boolean formModified;
    private boolean layoutCreated;
    boolean saving;
    private boolean closing;
    boolean editMode;
    boolean readOnly;
    private boolean menuCreated;
    private boolean keyboardVisible;
    private boolean drillDownOpen;
    private boolean paused;
    private boolean destroyed;
    private String currentFormTitle;
    // Token of the current wait for pending operations, null when none is running
    String waitToken;
    LinkedHashMap<String, String> fieldValues;
    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    private LinkedHashMap<String, ColumnEditorView> detailFieldViews;
    /**
     * Tokens treated as separators when reading a calculated column's expression; the space is
     * included.
     */
    private final ArrayList<String> operatorSymbols = new ArrayList<>(Arrays.asList(new String[]{"+", "-", "*", "/", "%", "&", "(",
            ")", " "}));
    /**
     * Matches a function call with one dotted argument, as in NAME(band.field): a name of at least
     * three letters, then two word groups split by a dot, captured as groups 1 to 3; case is
     * ignored.
     */
    final Pattern functionPattern = Pattern.compile("(?i)([a-zA-Z]{3,})[(](\\w+?)[.]{1}?(\\w+?)[)]");
    private String currentQuery = null;

    /**
     * Tapping a band or touching a view leaves edit mode; the touch listener returns false so the
     * touch still reaches the view.
     */
    View.OnClickListener bandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitEditMode();
        }
    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            exitEditMode();
            return false;
        }
    };
    ColumnEditorView.OpenDrillDownListener drillDownListener = new ColumnEditorView.OpenDrillDownListener() {
        @Override
        public void onOpenDrillDown(ColumnEditorView sender, ColumnLink columnLink) {
            try {
                // The drill-down gets a record built from the current screen values, so unsaved
                // edits are included.
                FormRecord current = buildRecordForSave(false, false, false);
                openDrillDown(columnLink, current);
            } catch (Exception e) {
                RFormUtil.logException("ReportInScreen.openDrillDownListener", e);
            }
        }
    };
    ColumnEditorView.SubDetailChangedListener detailRecordListener = new ColumnEditorView.SubDetailChangedListener() {
        @Override
        public void onSubDetailChanged(final ColumnEditorView sender, final FormRecord firstRecord, final FormRecord.RecordAction recordAction) {
            try {
                if (sender != null && currentRecord != null) {
                    // Detail changes of another report or of another parent record are ignored;
                    // the same checks are repeated in the background task because the current
                    // record can change before it runs.
                    if (firstRecord.getParentRecord() != null && !reportCode.equals(firstRecord.getParentRecord().getReportCode())) {
                        return;
                    }
                    if (currentRecord != null && firstRecord.getParentRecord() != null
                            && !currentRecord.getRecordId().equals(firstRecord.getParentRecord().getRecordId())) {
                        return;
                    }

                    // Focus is dropped on the UI thread, since this listener's work is continued
                    // on the background executor.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sender.dropFocus();
                            } catch (Exception e) {
                                RFormUtil.logException("ReportInScreen.onDetailRecordChanged", e);
                            }
                        }
                    });

                    backgroundExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (firstRecord.getParentRecord() != null && !reportCode.equals(firstRecord.getParentRecord().getReportCode())) {
                                    return;
                                }
                                if (currentRecord != null && firstRecord.getParentRecord() != null
                                        && !currentRecord.getRecordId().equals(firstRecord.getParentRecord().getRecordId())) {
                                    return;
                                }

                                Column column = sender.getColumn();
                                if (column.getType() == ColumnType.SubDetailBand) {

                                    Report subreport = null;
                                    // The column is typed as SubDetailBand here, so the cast is
                                    // expected to hold.
                                    ChildBandColumn bandColumn = (SubDetailBandColumn) column;
                                    ColumnEditorView view = sender;
                                    if (view instanceof RFormSubdetailView) {
                                        subreport = ((RFormSubdetailView) view).getSubDetailReport();
                                    }

                                    // Actions other than Insert, Update or Delete leave the record
                                    // unchanged.
                                    if (recordAction == FormRecord.RecordAction.Insert) {
                                        currentRecord.insertDetailRecord(bandColumn.getSubBandName(), firstRecord, subreport);
                                    } else if (recordAction == FormRecord.RecordAction.Update) {
                                        currentRecord.updateDetailRecord(bandColumn.getSubBandName(), firstRecord, subreport);
                                    } else if (recordAction == FormRecord.RecordAction.Delete) {
                                        currentRecord.deleteDetailRecord(bandColumn.getSubBandName(), firstRecord, subreport);
                                    }
                                }
                            } catch (Exception e) {
                                RFormUtil.logException("ReportInScreen.onDetailRecordChanged", e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                RFormUtil.logException("ReportInScreen.onDetailRecordChanged", e);
            }
        }
    };
    FormRecord.FormRecordEventListener recordEventListener = new DetailRecordListener(this);
    ColumnEditorView.ValueChangedListener valueChangeListener = new ColumnEditorView.ValueChangedListener() {
        @Override
        public void onValueChanged(final ColumnEditorView sender, final String previousValue, final String newValue) {
            try {
                if (sender != null && sender.getColumn() != null) {
                    // The new value is trimmed before comparing, so a change that only adds or
                    // removes surrounding whitespace is ignored; a null value stays null.
                    final String current = newValue != null ? newValue.trim() : newValue;
                    if (!RFormUtil.valuesDiffer(previousValue, current)) {
                        return;
                    }

                    // Busy, loading and refreshing are captured on the calling thread at the
                    // moment of the change, because the background task runs later when these
                    // flags may have changed.
                    final boolean busy = isBusy();
                    final boolean loading = loadingRecord;
                    final boolean refreshing = isRefreshing;
                    final Column column = sender.getColumn();

                    final String recordId = currentRecord != null ? currentRecord.getRecordId() : null;
                    final FormFieldHint fieldHint = new FormFieldHint(reportCode, column.getKey(), sender.getCurrentValue());
                    // Cancel older changes of this column with another value; skip this change if one with the same value is still pending
                    for (FormFieldHint hint : pendingValueChanges) {
                        // Only hints for the same column of the same report are compared; a hint
                        // with a different value is marked done so its queued background task
                        // returns without applying the older value.
                        if (hint.getColumnKey().equals(column.getKey()) && hint.getReportCode().equals(reportCode)) {
                            if (RFormUtil.valuesDiffer(hint.getValue(), sender.getCurrentValue())) {
                                hint.setDone(true);
                                continue;
                            }
                            // A still-pending hint with the same value means this change is
                            // already on its way, so the new hint is marked done and never queued.
                            if (!hint.done) {
                                fieldHint.setDone(true);
                            }
                        }
                    }

                    // Duplicate of a pending change: nothing is queued and no background task is
                    // submitted.
                    if (fieldHint.isDone()) {
                        return;
                    }

                    pendingValueChanges.add(fieldHint);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sender.dropFocus();
                            } catch (Exception e) {
                                RFormUtil.logException("ReportInScreen.valueChangedListener", e);
                            }
                        }
                    });

                    final boolean refreshingAtChange = refreshing;
                    final boolean loadingAtChange = loading;
                    final boolean busyAtChange = busy;
                    backgroundExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A newer change of the same column may have marked this hint done
                                // while it waited in the executor.
                                if (fieldHint.isDone()) {
                                    return;
                                }

                                // The record was switched after the change was made, so the value
                                // belongs to another record and is dropped.
                                if (recordId != null && currentRecord != null && !recordId.equals(currentRecord.getRecordId())) {
                                    return;
                                }

                                // The editor now shows a different value than this hint carries,
                                // meaning a later change supersedes it; two nulls count as equal
                                // here.
                                if ((fieldHint.getValue() != null || sender.getCurrentValue() != null)
                                        && RFormUtil.valuesDiffer(fieldHint.getValue(), sender.getCurrentValue())) {
                                    return;
                                }

                                // Second pass from the background thread: any other still-pending
                                // hint for this column with a different value is cancelled, so
                                // only the value now shown in the editor gets applied.
                                for (FormFieldHint hint : pendingValueChanges) {
                                    if (hint != fieldHint && !hint.isDone() && hint.getColumnKey().equals(column.getKey())
                                            && hint.getReportCode().equals(reportCode)
                                            && RFormUtil.valuesDiffer(hint.getValue(), sender.getCurrentValue())) {
                                        hint.setDone(true);
                                    }
                                }

                                fieldHint.setApplied(true);
                                setFieldValueAndNotify(column.getKey(), current, refreshingAtChange, loadingAtChange);

                                // Validation runs only for changes made by the user, not while the
                                // screen was busy, loading or refreshing, and only for columns
                                // flagged for validation.
                                if (!busyAtChange && !loadingAtChange && !refreshingAtChange && !skipValidation
                                        && column.isWithValidation()) {
                                    validateColumn(column, current);
                                }

                                // Columns whose color depends on this column get the new value on
                                // the UI thread, unless the hint was cancelled in the meantime.
                                if (colorSourceColumns != null && colorSourceColumns.contains(column)) {
                                    for (ColumnEditorView target : fieldWidgets.values()) {
                                        if (target.getColumn() != null && target.getColumn().getColor() != null
                                                && !RFormUtil.isNullOrEmpty(target.getColumn().getColor().getSourceColumnName())
                                                && target.getColumn().getColor().getSourceColumnName().equalsIgnoreCase(column.getKey())) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (!fieldHint.isDone()) {
                                                            target.onValueSet(current);
                                                        }
                                                    } catch (Exception ex) {
                                                        RFormUtil.logException("ReportInScreen.valueChangedListener", ex);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                if (enableSourceColumns != null && enableSourceColumns.contains(column)) {
                                    evaluateEnableConditions(Arrays.asList(new Column[]{column}));
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("ReportInScreen.valueChangedListener", ex);
                                showException(ex);
                            } finally {
                                // The hint leaves the pending queue whether it was applied,
                                // skipped or failed, so later changes of the same column are not
                                // blocked by it.
                                if (pendingValueChanges.contains(fieldHint)) {
                                    pendingValueChanges.remove(fieldHint);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                RFormUtil.logException("ReportInScreen.valueChangedListener", e);
            }
        }
    };
    ColumnEditorView.GetFormRecordListener recordProvider = new ColumnEditorView.GetFormRecordListener() {
        @Override
        public FormRecord getRecord(ColumnEditorView sender) {
            return getCurrentRecord();
        }
    };

    /**
     * Validation runs on the AsyncTask thread pool with the record as it is at call time; nothing
     * happens when validation is disabled.
     */
    private void validateColumn(Column column, String value) {
        if (!isValidationEnabled()) {
            return;
        }
        new ValidateFieldValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCurrentRecord(), column, value);
    }

    final void runAfterOperations(Runnable onComplete, boolean waitForDatabase, ArrayList<Boolean> sendLock) {
        // A wait is started only when the database must be awaited, no other wait is running and
        // work is still pending; otherwise only the completion task is scheduled.
        if (waitForDatabase && waitToken == null && hasPendingWork()) {
            // The token identifies this wait; the delayed check below acts only if the same wait
            // is still the current one.
            String finalToken = waitToken = UUID.randomUUID().toString();
            // Orientation and wake lock are set while pending work finishes, so the screen keeps
            // running during the wait.
            setRequestedOrientation(4);
            acquireWakeLock();
            // The progress dialog appears only if work is still pending after 500 ms, so short
            // waits show no dialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean pendingWork = hasPendingWork();
                        // A non-empty sendLock suppresses the dialog for this wait.
                        if (waitToken != null && finalToken.equals(waitToken) && pendingWork && sendLock.isEmpty()) {
                            // The dialog is created once and reused by later waits.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(ReportInScreen.this);
                                progressDialog.setTitle(getResources().getString(com.solledex.reportnow.R.string.Alert_Wait));
                                progressDialog.setMessage(getResources().getString(com.solledex.reportnow.R.string.Alert_Connecting));
                                progressDialog.setCancelable(false);
                                progressDialog.setIndeterminate(false);
                            }
                            ProgressDialog dialog = progressDialog;
                            if (dialog != null) {
                                dialog.show();
                            }
                        } else if (!pendingWork && !isBusy()) {
                            setRequestedOrientation(4);
                            releaseWakeLock();
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("waitUntilAllOperationsAreFinished", e);
                    }
                }
            }, 500L);
        }
        // The completion task is always scheduled, whether or not a wait was started above.
        scheduler.submit(new WaitForOperationsTask(this, onComplete, waitForDatabase, sendLock));
    }
}
