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
import android.view.inputmethod.InputMethodManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.ColumnLookupReference;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.reportnow.util.RealmUtil;
import io.realm.Realm;
import app.files.JsonHelper;
import android.graphics.Color;
import app.files.FirebaseReporter;
import com.solledex.rForm.beans.ColumnEnableConditon;
import com.solledex.rForm.beans.ColumnLinkPair;
import com.solledex.rForm.beans.ColumnLookup;
import com.solledex.rForm.widget.DashboardView;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.parsertokens.Token;
import android.content.Intent;
import com.solledex.rForm.beans.BinaryColumn;
import com.solledex.rForm.widget.BinaryFieldView;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.WebServiceUtil;
import java.net.URLEncoder;
import java.util.Iterator;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout.LayoutParams;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solledex.rForm.beans.SelectionBoxColumn;
import com.solledex.rForm.widget.ImageColumnView;
import com.solledex.rForm.widget.LabelView;
import com.solledex.rForm.widget.LineView;
import com.solledex.rForm.widget.SegmentedSelectionView;
import app.files.DensityUtil;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.solledex.rForm.beans.FormRecord.RecordAction;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.rForm.widget.SystemValueColumnView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.activity.BaseActivity;
import app.files.FileUtil;
import app.rform.ui.OcrResultDialogFragment;
import java.io.FileOutputStream;
import org.altbeacon.beacon.BeaconManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.solledex.rForm.widget.RFormMultilineTextBoxView;
import com.solledex.rForm.widget.RFormBinaryViewBase;
import com.solledex.rForm.widget.ComboBoxView;
import com.solledex.rForm.widget.DateView;
import com.solledex.rForm.widget.LocationView;
import com.solledex.rForm.widget.RFormNumpadView;
import com.solledex.reportnow.activity.AboutScreen;
import com.solledex.reportnow.activity.ReportListScreen;
import com.solledex.reportnow.activity.SettingScreen;
import androidx.fragment.app.FragmentManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.util.RTagMonitor;
import app.files.ValueHolder;
import com.solledex.rForm.realm.FormRecordEntity;
import io.realm.RealmResults;
import io.realm.Sort;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.SubMenu;
import com.solledex.rForm.beans.ReportType;
import com.solledex.reportnow.activity.ReportOptionsScreen;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import java.util.concurrent.Executors;
import android.view.KeyEvent;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;
import app.files.Result;
import java.io.BufferedInputStream;
import java.io.InputStream;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.DimenHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * Activity that displays a report's entry form.
 * <p>
 * Activity that shows one report's entry form and loads, inserts and saves its FormRecord through
 * background tasks, reporting outcomes to RecordListener and to the callbacks passed in.
 * <p>
 * Screen for entering and posting form records; background save and post results come back through
 * UpdateFormRecordTask and PostFormRecordTask2, which read and write this activity's fields on the UI
 * thread.
 */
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
        private String reportCode;
        private String recordId;
        private String columnKey;
        private String value;

        public CancelToken(String reportCode, String recordId, String columnKey, String value) {
            this.reportCode = reportCode;
            this.recordId = recordId;
            this.columnKey = columnKey;
            this.value = value;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getHint() {
            return value;
        }

        public String getRecordId() {
            return recordId;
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

        public String getValue() {
            return this.value;
        }

        /**
         * Does nothing; the cancelled flag is changed only through setCancelled.
         */
        public void resetSelectedFlag(boolean flag) {}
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

    private static final int RequestCode_Capture_Photo = 101;
    private static final int RequestCode_Capture_Document = 102;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1001;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION_RTAG = 1002;

    private static final int PERMISSION_REQUEST_PrintForm = 9005;
    final public static int PERMISSION_REQUEST_OCRPhotoCapture = 9007;

    LinkedHashMap<String, RFormSubdetailView> subDetailViews;
    private LinkedHashMap<String, RelativeLayout> bandLayouts;
    LinkedHashMap<Column, List<String>> columnValueKeys;
    // This is the current record.
    FormRecord currentRecord;
    private FormRecord parentRecord;
    // Calculated column related
    List<CalculatedColumn> calculatedColumns;
    private List<Column> columns;
    private List<Column> columns2;
    private LinkedHashMap<String, ColumnLayout> columnStates;
    ConcurrentLinkedQueue<PendingFieldChange> pendingFieldChanges;
    private ConcurrentLinkedQueue<PendingLookup> pendingLookups;
    /**
     * This is a concurrent queue, because tokens may be added and drained from different threads.
     */
    ConcurrentLinkedQueue<CancelToken> pendingTasks;
    private ConcurrentLinkedQueue<FormFieldHint> pendingImageTasks;
    private ConcurrentHashMap<String, String> pendingValues;
    private RecordListener recordListener;
    private ResultCallback loadCallback;
    // 其他
    private File tempFile;
    WebView webView;
    ExecutorService backgroundExecutor;
    private ExecutorService executor;
    ScheduledExecutorService scheduler;
    Handler handler;
    protected ProgressDialog progressDialog;
    private AlertDialog rTagPopup;
    String reportCode;
    LinearLayout baseLayout;
    private TwoDScrollView scrollView;
    private Toolbar toolbar;
    private TextView titleView;
    private Drawer drawer;
    private PrimaryDrawerItem reportsMenuItem;
    private PrimaryDrawerItem repositoryMenuItem;
    private PrimaryDrawerItem scheduleMenuItem;
    private PrimaryDrawerItem settingsMenuItem;
    private PrimaryDrawerItem aboutMenuItem;
    private PrimaryDrawerItem messagingMenuItem;
    private PrimaryDrawerItem offlineRecordsMenuItem;
    private PrimaryDrawerItem favoritesMenuItem;
    private OcrResultDialogFragment ocrResultDialog;
    boolean recordLoaded;
    boolean isRefreshing;
    /**
     * Marks whether a record load cycle is currently in progress.
     */
    /**
     * Set while a record load is running. On the success path it is not reset here; loadFormRecord
     * takes over from that point.
     */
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
    boolean destroyed;
    boolean formLoaded;
    boolean isEditable;
    /**
     * This is read by DeleteFormRecordTask on the background thread and again in onPostExecute, so
     * it selects both the server action and the UI path.
     */
    boolean cancelled;
    boolean submittingOffline;
    boolean isDirty;
    private boolean fromCaller;
    private boolean finishOnDone;
    private boolean entryFormReady;
    private boolean entryFormTarget;
    private boolean bluetoothEnabling;
    private boolean isClosing;
    private boolean clearingForm;
    private String tempFolderName;
    // Year and month selection that CalculatedFieldUpdater hands to formatted print strings; the
    // entry form offers no such selection, so both stay 0.
    int selectedYear, selectedMonth;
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
    /**
     * Any touch on a view using this listener leaves edit mode; returning false lets the view
     * still handle the event normally.
     */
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
                    for (FormFieldHint hint : pendingImageTasks) {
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

                    pendingImageTasks.add(fieldHint);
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
                                for (FormFieldHint hint : pendingImageTasks) {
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
                                if (columns != null && columns.contains(column)) {
                                    for (ColumnEditorView target : fieldWidgets.values()) {
                                        if (target.getColumn() != null && target.getColumn().getColor() != null
                                                && !RFormUtil.isEmpty(target.getColumn().getColor().getSourceColumnName())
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

                                if (columns2 != null && columns2.contains(column)) {
                                    evaluateEnableConditions(Arrays.asList(new Column[]{column}));
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("ReportInScreen.valueChangedListener", ex);
                                showException(ex);
                            } finally {
                                // The hint leaves the pending queue whether it was applied,
                                // skipped or failed, so later changes of the same column are not
                                // blocked by it.
                                if (pendingImageTasks.contains(fieldHint)) {
                                    pendingImageTasks.remove(fieldHint);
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
    // Supplies the form's record to the field views.
    ColumnEditorView.GetFormRecordListener recordProvider = new ColumnEditorView.GetFormRecordListener() {
        @Override
        public FormRecord getFormRecord(ColumnEditorView sender) {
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
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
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
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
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
            boolean bootstrap = RFormUtil.isEmpty(selectedValue);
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
                if (!RFormUtil.isEmpty(ref.getTargetBandName())) {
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
                // header case; the names they are looked up with are upper-cased as well.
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
        if (valuesByField != null && valuesByField.containsKey(field.toUpperCase())) {
            String value = valuesByField.get(field.toUpperCase());
            if (value != null)
                selField = value;
        }
        // The literal text "null" (as produced by asText on a JSON null) is treated as empty.
        if (selField == null || selField.equals("null"))
            selField = "";

        for (ColumnLookupReference ref : refs) {
            if (RFormUtil.isEmpty(ref.getTargetColumnName()))
                continue;
            final Column targetColumn = reportClone.getColumn(ref.getTargetColumnName());
            if (targetColumn == null || targetColumn.getLookup() == null || targetColumn.getLookup().getLookupReferences() == null || targetColumn.getLookup().getLookupReferences().isEmpty())
                continue;

            // Keys have the form "recordId|targetColumn"; an entry means a chained lookup is
            // already expected to fill that target with the stored value.
            String pendingKey = String.format("%s|%s", currentRecord.getRecordId(), ref.getTargetColumnName());

            if (pendingValues.keySet().contains(pendingKey) && !RFormUtil.isEmpty(selField)) {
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

                if (pendingValues.keySet().contains(pendingKey) && !RFormUtil.isEmpty(selField)) {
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
            if (fd != null && !RFormUtil.isEmpty(fd.getDefaultValue())
                    && !RFormUtil.valuesDiffer(fd.getDefaultValue(), selectedValue)) {
                lookupOnly = true;
            }

            if (!RFormUtil.isEmpty(selField) && RFormUtil.valuesDiffer(selectedValue, selField)) {
                if (isFieldChanged(sourceColumn, field, updateDefault, onlyChanged, skipIfUnchanged, currentRecord, previousRecord)) {
                    // Empty branch: writing is skipped when the field already holds the resolved
                    // value, or is absent and the value is empty.
                    if ((fd != null || RFormUtil.isEmpty(selField)) && (fd == null || !RFormUtil.valuesDiffer(fd.getValue(), selField)))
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
                if (ref.getSourceColumnName() == null || !valuesByField.containsKey(ref.getSourceColumnName().toUpperCase()))
                    continue;

                String value = valuesByField.get(ref.getSourceColumnName().toUpperCase());
                if (value == null || value.equals("null"))
                    value = "";

                fd = currentRecord.getField(ref.getTargetColumnName());
                // A field is written when it exists with a different value, or is absent and the
                // value is non-empty.
                if ((fd != null || !RFormUtil.isEmpty(value)) && (fd == null || RFormUtil.valuesDiffer(fd.getValue(), value))) {
                    if (targetColumn.getLookup() != null && targetColumn.getLookup().getLookupReferences() != null && !targetColumn.getLookup().getLookupReferences().isEmpty()) {
                        for (ColumnLookupReference ref1 : targetColumn.getLookup().getLookupReferences()) {
                            if (RFormUtil.isEmpty(ref1.getTargetColumnName()))
                                continue;
                            for (ColumnLookupReference ref2 : refsToClear.values()) {
                                if (ref2 != ref && !RFormUtil.isEmpty(ref2.getTargetColumnName()) &&
                                        ref2.getTargetColumnName().equalsIgnoreCase(ref1.getTargetColumnName())) {
                                    if (ref2.getSourceColumnName() != null && valuesByField.containsKey(ref2.getSourceColumnName().toUpperCase())) {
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
                if (RFormUtil.isEmpty(ref.getTargetColumnName()))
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
                        if (ref.getSourceColumnName() == null || !valueMap.containsKey(ref.getSourceColumnName().toUpperCase()))
                            continue;

                        String value = valueMap.get(ref.getSourceColumnName().toUpperCase());
                        if (value == null || value.equals("null"))
                            value = "";

                        FormRecordField fd = sub.getField(ref.getTargetColumnName());
                        if ((fd == null && RFormUtil.isEmpty(value)) || (fd != null && !RFormUtil.valuesDiffer(fd.getValue(), value)))
                            continue;

                        if (targetColumn.getLookup() != null && targetColumn.getLookup().getLookupReferences() != null && !targetColumn.getLookup().getLookupReferences().isEmpty()) {
                            for (ColumnLookupReference ref1 : targetColumn.getLookup().getLookupReferences()) {
                                if (RFormUtil.isEmpty(ref1.getTargetColumnName()))
                                    continue;
                                for (ColumnLookupReference ref2 : refs) {
                                    if (ref2 != ref && !RFormUtil.isEmpty(ref2.getTargetColumnName()) &&
                                            ref2.getTargetColumnName().equalsIgnoreCase(ref1.getTargetColumnName())) {
                                        if (ref2.getSourceColumnName() != null && valueMap.containsKey(ref2.getSourceColumnName().toUpperCase())) {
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

	private void initEntryForm(Report report, ResultCallback callback) {
		try {
			this.report = report;

			if (this.report != null) {
				String name = this.report.getTranslatedText(this.report.getTitle());

				if (!RFormUtil.isEmpty(name)) {
					FirebaseReporter.initAnalytics(this).setCurrentScreen(this, name, null);
				}
			}

			updateTitle();
			invalidateOptionsMenu();
			// For mobile layouts, drawing widgets are left out of auto-adjust and the final form
			// resize is skipped.
			entryFormReady = this.report.isMobileLayout();
			baseLayout.setBackgroundColor(Color.WHITE);
			// Kept hidden while widgets are built and arranged, and each band stays invisible
			// until its layout is adjusted.
			baseLayout.setVisibility(View.INVISIBLE);
			fieldWidgets = new LinkedHashMap<>();
			detailFieldViews = new LinkedHashMap<>();
			subDetailViews = new LinkedHashMap<>();
			calculatedColumns = new ArrayList<>();
			columns = new ArrayList<>();
			columns2 = new ArrayList<>();
			columnValueKeys = new LinkedHashMap<>();
			
			bandLayouts = new LinkedHashMap<>();
			
			String jsonItem = null;
			Map<String, List<ColumnEditorView>> optionalWidgets = new LinkedHashMap<>(); 
			
			// First pass collects formula columns, including those inside sub-detail reports, with
			// no duplicates. It also collects color and enable-condition source columns and flags
			// columns targeted by lookups in the same band.
			if (this.report.getBands() != null && !this.report.getBands().isEmpty()) {
				for (Band band : this.report.getBands().values()) {
					if (band.isSubDetailBand() && !RFormUtil.isEmpty(band.getSubDetailReportCode())) {
						Report subDetailReport = band.getSubDetailReport();

						if (subDetailReport != null) {
							for (Band subBand : subDetailReport.getBands().values()) {
								for (Column subColumn : subBand.getColumns().values()) {
									if (subColumn instanceof CalculatedColumn && !calculatedColumns.contains(subColumn)) {
										CalculatedColumn formulaColumn = (CalculatedColumn) subColumn;

										if (!RFormUtil.isEmpty(formulaColumn.getFormula())) {
											calculatedColumns.add(formulaColumn);
										}
									}
								}
							}
						}
					} else {
						for (Column column : band.getColumns().values()) {
							if (column instanceof CalculatedColumn && !calculatedColumns.contains(column)) {
								CalculatedColumn formulaColumn = (CalculatedColumn) column;

								if (!RFormUtil.isEmpty(formulaColumn.getFormula())) {
									calculatedColumns.add(formulaColumn);
								}
							}

							if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getSourceColumnName())) {
								Column actionColumn = this.report.getColumn(column.getColor().getSourceColumnName());

								if (actionColumn != null && !columns.contains(actionColumn)) {
									columns.add(actionColumn);
								}
							}

							if (column.getEnableConditions() != null && !column.getEnableConditions().isEmpty()) {
								for (ColumnEnableConditon condition : column.getEnableConditions()) {
									if (!RFormUtil.isEmpty(condition.getSourceColumnName()) && condition.getValues() != null && !condition.getValues().isEmpty()) {
										Column actionColumn = this.report.getColumn(condition.getSourceColumnName());

										if (actionColumn != null && !columns2.contains(actionColumn)) {
											columns2.add(actionColumn);
										}
									}
								}
							}

							if (column.getLookup() != null) {
								if (column.getLookup().getLookupReferences() != null && !column.getLookup().getLookupReferences().isEmpty()) {
									for (ColumnLookupReference ref : column.getLookup().getLookupReferences()) {
										// A reference with no target band points into this report,
										// so that column is marked as referenced.
										if (RFormUtil.isEmpty(ref.getTargetBandName()) && !RFormUtil.isEmpty(ref.getTargetColumnName())) {
											Column targetColumn = this.report.getColumn(ref.getTargetColumnName());

											if (targetColumn != null) {
												targetColumn.setIsReferencedColumn(true);
											}
										}
									}
								}

								if (column.getLookup().getSubDetailLookups() != null && !column.getLookup().getSubDetailLookups().isEmpty()) {
									for (ColumnLookup lookup : column.getLookup().getSubDetailLookups()) {
										if (lookup.getLookupReferences() != null && !lookup.getLookupReferences().isEmpty()) {
											for (ColumnLookupReference ref : lookup.getLookupReferences()) {
												if (!RFormUtil.isEmpty(ref.getTargetColumnName())
														&& !ref.getTargetColumnName().equalsIgnoreCase(column.getKey())) {
													if (!RFormUtil.isEmpty(ref.getSourceColumnName()) && !RFormUtil.isEmpty(ref.getTargetColumnName())
															&& RFormUtil.isEmpty(ref.getTargetBandName())) {
														Column targetColumn = this.report.getColumn(ref.getTargetColumnName());

														if (targetColumn != null) {
															targetColumn.setIsReferencedColumn(true);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				for (Map.Entry<String, Band> entry : this.report.getBands().entrySet()) {
					String key = entry.getKey();
					Band band = entry.getValue();
					
					// Only top-level bands with columns get their own layout; child and sub-detail
					// bands are shown through their band column widgets.
					if (!band.isChildBand() && !band.isSubDetailBand() && band.getColumns() != null && !band.getColumns().isEmpty()) {
						RelativeLayout bandLayout = new RelativeLayout(this);
						bandLayout.setBackgroundColor(Color.WHITE);
						bandLayout.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT
						));
						// The view id comes from the band key's hash; two band keys with the same
						// absolute hash would get the same id.
						bandLayout.setId(Math.abs(key.hashCode()));
						bandLayout.setOnClickListener(bandClickListener);
						bandLayout.setOnTouchListener(touchListener);
						bandLayout.setVisibility(View.INVISIBLE);
						baseLayout.addView(bandLayout);
						bandLayouts.put(key, bandLayout);
						
						Map<Column, ColumnEditorView> headerWidgets = new LinkedHashMap<>();
						Map<Column, ColumnEditorView> widgets = new LinkedHashMap<>();

						List<Column> sortedColumns = new ArrayList<Column>(band.getColumns().values());
						
						if (sortedColumns.size() > 1) {
							Collections.sort(sortedColumns, new Comparator<Column>() {
								@Override
								public int compare(Column column1, Column column2) {
									int value1 = column1.getTop();
									int value2 = column2.getTop();
									
									if (value1 == value2) {
										value1 = column1.getLeft();
										value2 = column2.getLeft();
									}
									
									// Orders columns top to bottom, then left to right when the
									// tops are equal, so widgets are created and added in reading
									// order. Subtraction is fine for on-screen coordinates.
									return value1 - value2;
								}
							});
						}
						
						for (Column column : sortedColumns) {
							ColumnEditorView widget = createWidget(column);
							
							if (widget == null) {
								continue;
							}

                            ColumnType type = column.getType();

                            if (type == ColumnType.DrawBox ||
                                    type == ColumnType.DrawHorizontalLine ||
                                    type == ColumnType.DrawLeftRight ||
                                    type == ColumnType.DrawTopBottom ||
                                    type == ColumnType.DrawVerticalLine) {
                                // Drawing columns go into a separate map so they are added to the
                                // layout first and drawn beneath the input controls.
                                headerWidgets.put(column, widget);// Add lines below other controls
                            } else {
                                widgets.put(column, widget);
                            }
							
							// The first widget for a key wins, so a repeated key in a later band
							// keeps the earlier widget.
							if (!fieldWidgets.containsKey(column.getKey())) {
								fieldWidgets.put(column.getKey(), widget);
							}

							// Only editable widgets are kept here, and again the first one for
							// each key wins.
							if (widget.canEdit() && !detailFieldViews.containsKey(column.getKey())) {
								detailFieldViews.put(column.getKey(), widget);
							}
							
							if (widget instanceof RFormSubdetailView) {
								RFormSubdetailView subReportWidget = (RFormSubdetailView) widget;
								SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) column;
								// Sub-detail widgets are indexed by their sub-report code, so a
								// later band using the same code replaces the earlier widget.
								subDetailViews.put(subDetailBandColumn.getSubDetailReportCode(), subReportWidget);
							}

							if (widget instanceof DashboardView && column.getColumnLink() != null && column.getColumnLink().getLinkedColumns() != null && !column.getColumnLink().getLinkedColumns().isEmpty()) {
								for (ColumnLinkPair link : column.getColumnLink().getLinkedColumns()) {
									if (!RFormUtil.isEmpty(link.getSourceColumnName())) {
										Column sourceColumn = this.report.getColumn(link.getSourceColumnName());

										if (sourceColumn != null) {
											List<String> targetPieceKeys;

											// Builds a reverse index from each source column to
											// the dashboard keys it feeds, with no duplicate keys
											// per source.
											if (this.columnValueKeys.containsKey(sourceColumn)) {
												targetPieceKeys = this.columnValueKeys.get(sourceColumn);
											} else {
												targetPieceKeys = new ArrayList<>();
												this.columnValueKeys.put(sourceColumn, targetPieceKeys);
											}

											if (!targetPieceKeys.contains(column.getKey())) {
												targetPieceKeys.add(column.getKey());
											}
										}
									}
								}
							}

							// Band-type widgets report changes to their detail records; all other
							// widgets report value changes and can open drill-downs.
							if (type == ColumnType.SubDetailBand || type == ColumnType.ChildBand) {
								widget.setSubDetailChangedListener(detailRecordListener);
							} else {
								widget.setValueChangedListener(valueChangeListener);
								widget.setOpenDrillDownListener(drillDownListener);
							}
							
							widget.setGetFormRecordListener(recordProvider);

							if (!column.isHidden() && column.getEnableConditions() != null) {
								// Enable conditions are serialized to JSON to use as a grouping
								// key, so widgets with identical conditions share one list.
								// Serialization can throw, which ends the whole set-up in the
								// catch below.
								jsonItem = JsonHelper.getMapper().writeValueAsString(column.getEnableConditions());
								List<ColumnEditorView> itemList;

								if (optionalWidgets.keySet().contains(jsonItem)) {
									itemList = optionalWidgets.get(jsonItem);
								} else {
									itemList = new ArrayList<>();
									optionalWidgets.put(jsonItem, itemList);
								}

								itemList.add(widget);
							}
						}
						
						// Add headerWidgets first
						for (Map.Entry<Column, ColumnEditorView> header : headerWidgets.entrySet()) {
							Column column = header.getKey();
							ColumnEditorView widget = header.getValue();
							bandLayout.addView(widget);

							if (column.isHidden()) {
								widget.setVisibility(View.INVISIBLE);
							}
						}
						
						// Add other widgets
						for (Map.Entry<Column, ColumnEditorView> entry2 : widgets.entrySet()) {
                            Column column = entry2.getKey();
							ColumnEditorView widget = entry2.getValue();
							bandLayout.addView(widget);

                            if (column.isHidden()) {
                                widget.setVisibility(View.INVISIBLE);
                            }
						}

                        List<ColumnEditorView> tempWidgets = new ArrayList<>();

                        // Drawing widgets are only auto-adjusted when the report is not laid out
                        // for mobile.
                        if (!entryFormReady) {
                            tempWidgets.addAll(headerWidgets.values());
                        }

                        tempWidgets.addAll(widgets.values());

                        autoAdjustLayout(tempWidgets);

						bandLayout.setVisibility(View.VISIBLE);
					} 
				}

                // The overall form is resized only for the non-mobile layout.
                if (!entryFormReady) {
					resizeFormLayout();
				}
			}

			for (CalculatedColumn column : calculatedColumns) {
				if (!RFormUtil.isEmpty(column.getFormula())) {
					// A formula that is just a column key is a direct reference, so only that
					// column is flagged and no tokenizing is needed.
					Column refColumn = this.report.getColumn(column.getFormula());

					if (refColumn != null) {
						refColumn.setIsPartOfFormula(true);
					} else {
						// Mapped to "+" so the formula parses as an expression and yields tokens;
						// only the tokens are used here, never a computed value.
						Expression e = new Expression(column.getFormula().replace("&", "+"));
						List<Token> tokens = e.getCopyOfInitialTokens();

						if (tokens != null && !tokens.isEmpty()) {
							boolean processed;

							for (int i = 0; i < tokens.size(); i++) {
								Token token = tokens.get(i);
								processed = false;

								if (!RFormUtil.isEmpty(token.tokenStr)) {
									int nextPosition = i + 3;

									// Aggregate over a sub-detail column, written as FUNC(band.column)
									if (nextPosition < tokens.size() && (token.tokenStr.equalsIgnoreCase("SUM") || token.tokenStr.equalsIgnoreCase("AVG")
										|| token.tokenStr.equalsIgnoreCase("MIN") || token.tokenStr.equalsIgnoreCase("MAX") || token.tokenStr.equalsIgnoreCase("COUNT"))) {
										Token space = tokens.get(i + 1);
										// Relies on the parser splitting "SUM(band.col)" into
										// name, "(", identifier and ")" as consecutive tokens; the
										// identifier must contain exactly one dot, e.g.
										// "Items.Qty" splits into band "Items" and column "Qty".
										Token id = tokens.get(i + 2);
										Token space2 = tokens.get(nextPosition);

										if (!RFormUtil.isEmpty(space.tokenStr) && !RFormUtil.isEmpty(id.tokenStr) && !RFormUtil.isEmpty(space2.tokenStr)
											&& space.tokenStr.equalsIgnoreCase("(") && id.tokenStr.contains(".") && space2.tokenStr.equalsIgnoreCase(")")) {
											String[] items = id.tokenStr.split("\\.");

											if (items != null && items.length == 2) {
												String subBandName = items[0];
												String subColumnName = items[1];

												for (Band band : column.getBand().getReport().getBands().values()) {
													for (Column refColumn2 : band.getColumns().values()) {
														if (refColumn2 instanceof SubDetailBandColumn) {
															SubDetailBandColumn pBandColumn = (SubDetailBandColumn) refColumn2;

															if (pBandColumn.getSubBandName().equalsIgnoreCase(subBandName)) {
																Band subBand = column.getBand().getReport().getBand(subBandName);

																if (subBand != null && subBand.getSubDetailReport() != null) {
																	Column linkedColumn = subBand.getSubDetailReport().getColumn(subColumnName);

																	if (linkedColumn != null) {
																		if (pBandColumn.getFormulaSources() == null) {
																			pBandColumn.setFormulaSources(new ArrayList<>());
																		}

																		pBandColumn.getFormulaSources().add(column);
																		pBandColumn.setIsPartOfFormula(true);

																		if (linkedColumn.getFormulaSources() == null) {
																			linkedColumn.setFormulaSources(new ArrayList<>());
																		}

																		linkedColumn.getFormulaSources().add(column);
																		linkedColumn.setIsPartOfFormula(true);
																	}
																}

																// Marked processed once the sub-detail band name
																// matches, even if the linked column is missing, so
																// the aggregate token is never retried as a plain
																// key.
																processed = true;
																break;
															}
														}
													}

													if (processed) {
														break;
													}
												}

												// Skips past the closing parenthesis so the bracket
												// and identifier are not also matched as plain
												// column keys; together with the loop increment,
												// scanning resumes at i + 4.
												i = nextPosition;
											}
										}
									}

									// Any leftover token that is not an operator is treated as a
									// possible column key; only the first column with a matching
									// key (ignoring case) across all bands is linked.
									if (!processed && !RFormUtil.isEmpty(token.tokenStr) && !this.operatorSymbols.contains(token.tokenStr)) {
										for (Band band2 : column.getBand().getReport().getBands().values()) {
											for (Column refColumn2 : band2.getColumns().values()) {
												if (refColumn2.getKey().equalsIgnoreCase(token.tokenStr)) {
													if (refColumn2.getFormulaSources() == null) {
														refColumn2.setFormulaSources(new ArrayList<>());
													}

													refColumn2.getFormulaSources().add(column);
													refColumn2.setIsPartOfFormula(true);
													processed = true;
													break;
												}
											}

											if (processed) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Enable-condition state is built only when some condition names a source column and
			// at least one visible widget has conditions.
			if (columns2 != null && !columns2.isEmpty() && !optionalWidgets.isEmpty()) {
				columnStates = new LinkedHashMap<>();
				for (Band band : report.getBands().values()) {
					for (Column c : band.getColumns().values()) {
                        // Columns without a widget, such as those where no widget was created, get
                        // no state entry.
                        if (!fieldWidgets.containsKey(c.getKey())) {
                            continue;
                        }

                        ColumnEditorView widget = fieldWidgets.get(c.getKey());
                        ColumnLayout entryState = new ColumnLayout(widget);
                        columnStates.put(entryState.key, entryState);
					}
				}

				int order = 0;
				List<ColumnEditorView> list;
				
				// Each group of identical conditions gets the next order number, starting at 1, in
				// insertion order. The first widget in the group is the parent and the other
				// visible widgets share its order.
				for (Object rawKey : optionalWidgets.keySet()) {
					list = optionalWidgets.get(rawKey);

					if (!list.isEmpty()) {
						ColumnEditorView mainWidget = list.get(0);
						// Assumes every grouped widget's column has a state entry; this holds
						// because grouped widgets come from report bands that also populate
						// fieldWidgets.
						ColumnLayout entryState = columnStates.get(mainWidget.getColumn().getKey());
						entryState.groupId = ++order;

						if (list.size() > 1) {
							ColumnEditorView widget;

							for (int i = 1; i < list.size(); i++) {
								widget = list.get(i);

								if (widget.getColumn() != null && !widget.getColumn().getKey().equals(entryState.key) && !widget.getColumn().isHidden()) {
									ColumnLayout childEntryState = columnStates.get(widget.getColumn().getKey());
									childEntryState.groupId = entryState.groupId;
									childEntryState.parent = entryState;
								}
							}
						}
					}
				}
				
				evaluateEnableConditions(columns2);
			}
			
			// Completion is posted with a short delay so views added above can be laid out before
			// the callback runs. On an exception this is skipped, so the callback is never called.
			handler.postDelayed(new InitEntryFormTask(this, callback), 50L);
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.initEntryForm", ex);
		}
	}

    private void initMediaUrls(final FormRecord record) {
        try {
            // Media URLs are only built for records already on the server; an inserted record has
            // no server copy to download from.
            if (!isOnline() || record.getAction() == FormRecord.RecordAction.Insert) return;
            if (record.getReport() == null) return;
            if (record.getReport().getPrimaryKeys() == null || record.getReport().getPrimaryKeys().isEmpty()) return;
            String baseUrl = WebServiceUtil.getInstance().getWebClientUrl();
            String sessionId = WebServiceUtil.getInstance().getSessionId();
            // Without a server URL and session there is no way to form a download link, so fields
            // are left untouched.
            if (RFormUtil.isEmpty(baseUrl) || RFormUtil.isEmpty(sessionId)) return;
            LinkedHashMap<String, String> values = RFormUtil.getPrimaryKeyValues(record);
            if (values != null && !values.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (sb.length() > 0) sb.append("&");
                    // Each key becomes FIELD_<key>=<encoded value>, joined by "&"; with keys ID=7
                    // and Line=2 this gives "FIELD_ID=7&FIELD_Line=2". The "utf-8" argument is
                    // passed to String.format, not to URLEncoder.encode, so the single-argument
                    // encode is the one called.
                    sb.append(String.format("FIELD_%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue()), "utf-8"));
                }
                if (sb.length() > 0) {
                    for (Band b : record.getReport().getBands().values()) {
                        // Sub-detail bands are skipped here; their records are handled by the
                        // recursive call over getDetails below.
                        if (b.isSubDetailBand()) continue;
                        for (Column c : b.getColumns().values()) {
                            if (!c.isBinaryColumn()) continue;
                            String action = null;
                            ColumnType type = c.getType();
                            if (type == ColumnType.ImageData || type == ColumnType.ImageFile
                                    || type == ColumnType.ImagePath
                                    || type == ColumnType.Signature || type == ColumnType.SignatureFile
                                    || type == ColumnType.SignaturePath
                                    || c.getType() == ColumnType.QRCodeImage)
                                action = "loadimage";
                            else if (type == ColumnType.AudioData || type == ColumnType.AudioFile
                                    || type == ColumnType.AudioPath)
                                action = "loadaudio";
                            else if (type == ColumnType.VideoData || type == ColumnType.VideoFile
                                    || type == ColumnType.VideoPath)
                                action = "loadvideo";
                            else if (type == ColumnType.BinaryData || type == ColumnType.BinaryFile
                                    || type == ColumnType.BinaryPath)
                                action = "loadbinary";

                            // Binary columns whose type matches none of the groups above get no
                            // URL.
                            if (RFormUtil.isEmpty(action)) continue;

                            FormRecordField field = record.getField(c.getKey());
                            FormRecordField binaryField = null;
                            if (type == ColumnType.BinaryData || type == ColumnType.BinaryFile || type == ColumnType.BinaryPath) {
                                //setup binary file name
                                BinaryColumn binaryColumn = (BinaryColumn) c;
                                if (!RFormUtil.isEmpty(binaryColumn.getFileNameColumn())) {
                                    binaryField = record.getField(binaryColumn.getFileNameColumn());
                                }
                                // When the file name column is unset or empty, the binary column's
                                // own value is used as the file name source.
                                if (binaryField == null || RFormUtil.isEmpty(binaryField.getValue()))
                                    binaryField = record.getField(binaryColumn.getKey());
                            }
                            // A value already starting with "http" or "/" is kept as is; anything
                            // else, including empty, is replaced by a server download URL built
                            // from the primary key query string.
                            if (field == null || RFormUtil.isEmpty(field.getValue()) || (!field.getValue().toLowerCase().startsWith("http") && !field.getValue().toLowerCase().startsWith("/"))) {
                                String url = String.format("%s/RForm_File.ashx?SessionID=%s&ReportCode=%s&Column=%s&Action=%s&%s&Timestamp=%s",
                                        baseUrl, sessionId, record.getReportCode(), c.getKey(), action, sb, getTempFolderName());
                                field = record.setFieldValue(c.getKey(), url);
                                field.setDbValue(url);
                            }
                            //setup binary field
                            if (binaryField != null && !RFormUtil.isEmpty(binaryField.getValue())
                                    && !binaryField.getValue().toLowerCase().startsWith("http"))
                                field.setBinaryFileName(binaryField.getValue());
                        }
                    }
                }
            }

            // Detail records are processed even when this record's own keys gave no query string,
            // so each level checks its own conditions.
            if (record.getDetails() != null) {
                for (ConcurrentLinkedQueue<FormRecord> detailRecords : record.getDetails().values()) {
                    for (FormRecord r2 : detailRecords)
                        initMediaUrls(r2);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.initMediaUrl", e);
        }
    }

    private boolean isBinaryFileSupported() {
        // The version check runs only when cancelled is set; otherwise binary files are always
        // treated as supported.
        if (cancelled) {
            try {
                // older server versions cannot deliver binary files
                if (RFormUtil.isServerConnected()) {
                    String versionString = AppConfig.getInstance().getSystemVersion();
                    if (RFormUtil.isEmpty(versionString))
                        return false;
                    // Servers reporting a version below 2.1.20180916, or none at all, are treated
                    // as unable to deliver binary files.
                    if (!RFormUtil.isVersionAtLeast(versionString, "2.1.20180916"))
                        return false;
                }
            } catch (Exception e) {
                RFormUtil.logException("ReportInScreen.isBinaryFileSupported", e);
                // A failed check counts as unsupported.
                return false;
            }
        }
        return true;
    }

    final boolean isFieldDisplayable(FormRecordField field) {
        if (field == null || field.getRecord() == null) return false;
        if (!isRecordValid(field.getRecord())) return false;
        return true;
    }

    private boolean isRecordValid(FormRecord record) {
        if (record == null || record.getReport() == null) return false;
        if (record.getAction() == FormRecord.RecordAction.Delete) return false;  //don't support deleted record
        // A record of the same report but with a different record id than the one on screen
        // belongs to another form instance and is not displayed.
        if (currentRecord != null && currentRecord.getReportCode().equals(record.getReportCode()) && !currentRecord.getRecordId().equals(record.getRecordId()))
            return false;
        return true;
    }

    /**
     * True while any queue holds work or either executor still has active tasks; errors are
     * swallowed and report whatever was found so far.
     */
    final boolean hasPendingWork() {
        boolean busy = false;
        try {
            if (!pendingTasks.isEmpty()
                    || !pendingImageTasks.isEmpty()
                    || !pendingFieldChanges.isEmpty()
                    || !pendingLookups.isEmpty()) {
                busy = true;
            } else if (backgroundExecutor != null && RFormUtil.getActiveTaskCount(backgroundExecutor) > 0L) {
                busy = true;
            } else if (executor == null) {
                busy = false;
            } else if (RFormUtil.getActiveTaskCount(executor) > 0L) {
                busy = true;
            }
        } catch (Exception e) {
        }

        return busy;
    }

    final void loadFormRecord(final FormRecord record, final RFormUtil.FormRecordListener listener) {
        // Loading waits, polling every 50 ms, until the form layout is built, because the field
        // widgets must exist before values are assigned.
        if (!formLoaded) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFormRecord(record, listener);
                }
            }, 50L);
            return;
        }
        loadingRecord = true;
        if (!cancelled)
            showBusy();

        //another record is shown, reset state
        if (currentRecord != null && (record == null || !currentRecord.getRecordId().equals(record.getRecordId()))) {
            fieldValues = null;
            setCurrentRecord(null);
            clearFormState();
        }

        postDeferred(new Runnable() {
            @Override
            public void run() {
                try {
                    if (record != null) {
                        setCurrentRecord(record);
                        if (record.getAction() != FormRecord.RecordAction.Insert) {
                            //update field value
                            fieldValues = RFormUtil.getPrimaryKeyValues(record);
                            if (isOnline()) {
                                initMediaUrls(record);
                            }
                        }

                        //update fields
                        if (record.getFields() != null && !record.getFields().isEmpty()) {
                            for (Map.Entry<String, FormRecordField> entry : record.getFields().entrySet()) {
                                String columnName = entry.getKey();
                                FormRecordField val = entry.getValue();
                                if (fieldWidgets.containsKey(columnName)) {
                                    ColumnEditorView ed = fieldWidgets.get(columnName);

                                    // Binary widgets are filled only when binary files are
                                    // supported, or when an offline record already holds a local
                                    // value.
                                    if (!ed.getColumn().isBinaryColumn() || (ed.getColumn().isBinaryColumn() && isBinaryFileSupported()) || (record.isOfflined() && !RFormUtil.isEmpty(val.getValue()))) {
                                        if (val.isBinaryField()) {
                                            if (!RFormUtil.isEmpty(val.getBinaryFileName()) && ed instanceof BinaryFieldView) {
                                                //setup file name
                                                ColumnType type = ed.getColumn().getType();
                                                if (type == ColumnType.BinaryData || type == ColumnType.BinaryFile || type == ColumnType.BinaryPath)
                                                    ((BinaryFieldView) ed).setFileName(val.getBinaryFileName());
                                            }
                                            //a local value that is neither url nor path is not shown
                                            if (!RFormUtil.isEmpty(val.getValue()) && !val.getValue().toLowerCase().startsWith("http") && !val.getValue().startsWith("/"))
                                                continue;
                                        }
                                        ed.setCurrentValue(val.getValue());
                                    }
                                }
                            }
                        }

                        //support sub-details
                        if (record.getDetails() != null && !record.getDetails().isEmpty()) {
                            for (Map.Entry<String, ConcurrentLinkedQueue<FormRecord>> entry : record.getDetails().entrySet()) {
                                String key = entry.getKey();
                                ConcurrentLinkedQueue<FormRecord> val = entry.getValue();
                                // The detail map key defaults to the widget key; when a sub-detail
                                // column names this sub band (case-insensitive), that column's key
                                // is used instead.
                                String bandKey = entry.getKey();
                                for (Band b : report.getBands().values()) {
                                    for (Column c : b.getColumns().values()) {
                                        if (c.getType() == ColumnType.SubDetailBand) {
                                            SubDetailBandColumn sc = (SubDetailBandColumn) c;
                                            if (!RFormUtil.isEmpty(sc.getSubBandName()) && sc.getSubBandName().equalsIgnoreCase(key)) {
                                                bandKey = sc.getKey();
                                                // This break leaves only the inner column loop;
                                                // later bands are still scanned and a later match
                                                // overrides the earlier one.
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (fieldWidgets.containsKey(bandKey)) {
                                    ColumnEditorView ed = fieldWidgets.get(bandKey);
                                    if (ed instanceof RFormSubdetailView)
                                        ((RFormSubdetailView) ed).setDetailRecords(val);
                                }
                            }
                        }

                        //refresh calculated and QR code fields
                        for (FormRecordField field : record.getFields().values()) {

                            // Calculated and QR code widgets are synced to the stored value only
                            // when the user has not changed the field and the values differ.
                            if (field.getDbValue() == null)
                                continue;
                            if (field.getColumn() == null)
                                continue;

                            ColumnType type = field.getColumn().getType();
                            if ((type == ColumnType.CalculatedData || type == ColumnType.QRCodeData || type == ColumnType.QRCodeImage)
                                    && fieldWidgets.keySet().contains(field.getKey())) {
                                if (!field.isChangedByUser()) {
                                    ColumnEditorView ed = fieldWidgets.get(field.getKey());
                                    if (RFormUtil.valuesDiffer(field.getDbValue(), ed.getCurrentValue()))
                                        ed.setCurrentValue(field.getDbValue());
                                }
                            }
                        }
                    }
                    // State is reset after all values are applied and before the deferred launch
                    // action, formula and loaded events are queued.
                    resetState();

                    if (currentRecord != null) {
                        invalidateOptionsMenu();
                        //execute launch actions now
                        if (report.getLaunchAction() != null && (report.getLaunchAction().isExecuteOnInsert() && currentRecord.getAction() == FormRecord.RecordAction.Insert ||
                                report.getLaunchAction().isExecuteOnUpdate() && currentRecord.getAction() != FormRecord.RecordAction.Insert)) {
                            runDeferred(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    executeLaunchAction();
                                                } catch (Exception e) {
                                                    RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                                    }
                                }
                            }, false);
                        }

                        //auto assign formula
                        if (calculatedColumns != null && !calculatedColumns.isEmpty()) {
                            runDeferred(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (currentRecord != null) {
                                                        for (Band band : report.getBands().values()) {
                                                            for (Column c : band.getColumns().values()) {
                                                                if (c.isPartOfFormula() && c.getFormulaSources() != null) {
                                                                    // Formulas are recomputed for every source column;
                                                                    // the fourth argument is true for existing records
                                                                    // and false for inserts.
                                                                    if (currentRecord.getAction() == FormRecord.RecordAction.Insert)
                                                                        onFieldChanged(currentRecord, null, c.getFormulaSources(), false, true);
                                                                    else
                                                                        onFieldChanged(currentRecord, null, c.getFormulaSources(), true, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                                    }
                                }
                            }, false);
                        }

                        //events
                        runDeferred(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                loadRecordAndFinish(currentRecord, listener);
                                            } catch (Exception e) {
                                                RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                                }
                            }
                        }, false);


                    } else {
                        // With no record, a new blank record is created and listeners are told
                        // with null.
                        loadingRecord = false;
                        addFormRecord();

                        loadRecordAndFinish(null, listener);
                    }
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.loadFormRecord", e);
                }
            }
        });
    }

    private void loadFormRecordByIntent(Intent intent) {
        try {
            boolean isOfflineMode = intent.getBooleanExtra("OFFLINE_MODE", false);
            //support primary key hints
            String primaryKeysJson = intent.getStringExtra("PRIMARY KEY");
            if (!RFormUtil.isEmpty(primaryKeysJson)) {
                // The hint arrives as a JSON object of column name to value.
                LinkedHashMap<String, String> primaryKeys = JsonHelper.getMapper().readValue(primaryKeysJson, LinkedHashMap.class);
                if (primaryKeys != null && !primaryKeys.isEmpty()) {
                    // Offline loads look the record up locally by the __RECORDID__ entry only;
                    // other keys are ignored in that mode.
                    if (isOfflineMode) {
                        if (primaryKeys.containsKey("__RECORDID__")) {
                            String recordId = primaryKeys.get("__RECORDID__");
                            if (!RFormUtil.isEmpty(recordId))
                                loadFormRecordById(recordId);
                        }
                    } else {
                        loadFormRecordByPrimaryKeys(primaryKeys);
                    }
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.loadFormRecordByIntent", e);
        }
    }

    final void loadFormRecordByPrimaryKeys(LinkedHashMap<String, String> primaryKeys) {
        loadFormRecordByPrimaryKeysWithCallback(primaryKeys, null);
    }

    private void loadFormRecordByPrimaryKeysWithCallback(final LinkedHashMap<String, String> primaryKeys, final RFormUtil.FormRecordListener listener) {
        if (primaryKeys == null || primaryKeys.isEmpty())
            return;

        if (!formLoaded) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry calls the overload without a listener, so a listener passed before
                    // the form is ready is not delivered.
                    loadFormRecordByPrimaryKeys(primaryKeys);
                }
            }, 50L);
            return;
        }

        if (currentRecord != null) {
            fieldValues = null;
            setCurrentRecord(null);
            clearFormState();
        }

        postDeferred(new Runnable() {
            @Override
            public void run() {
                try {
                    //filter by real primary keys
                    LinkedHashMap<String, String> hints = new LinkedHashMap<>();
                    for (String key : report.getPrimaryKeys()) {
                        if (primaryKeys.containsKey(key)) {
                            String s = primaryKeys.get(key);
                            if (!RFormUtil.isEmpty(s)) {
                                Column column = report.getColumn(key);
                                // Date-type key values are normalized to "yyyy-MM-dd HH:mm:ss"; if
                                // formatting gives nothing, the original string is kept.
                                if (column != null && (column.getType() == ColumnType.Date || column.getType() == ColumnType.DateTime || column.getType() == ColumnType.SysDateTime || column.getType() == ColumnType.SysLastDateTime)) {
                                    //special processing for numeric date/datetime variable
                                    String s2 = RFormUtil.formatDateTime(s, "yyyy-MM-dd HH:mm:ss");
                                    if (!RFormUtil.isEmpty(s2)) {
                                        s = s2;
                                    }
                                }
                                hints.put(key, s);
                            }
                        }
                    }

                    //no key matched by name, match by position
                    if (hints.size() == 0 && primaryKeys.size() >= report.getPrimaryKeys().size()) {
                        String[] keys = primaryKeys.keySet().toArray(new String[primaryKeys.size()]);
                        for (int j = 0; j < report.getPrimaryKeys().size(); j++) {
                            try {
                                String key = report.getPrimaryKeys().get(j);
                                String s = primaryKeys.get(keys[j]);
                                if (!RFormUtil.isEmpty(s)) {
                                    Column column = report.getColumn(key);
                                    if (column != null && (column.getType() == ColumnType.Date || column.getType() == ColumnType.DateTime || column.getType() == ColumnType.SysDateTime || column.getType() == ColumnType.SysLastDateTime)) {
                                        //special processing for numeric date/datetime variable
                                        String s2 = RFormUtil.formatDateTime(s, "yyyy-MM-dd HH:mm:ss");
                                        if (!RFormUtil.isEmpty(s2)) {
                                            s = s2;
                                        }
                                    }
                                    hints.put(key, s);
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("ReportInScreen.loadFormRecordByPrimaryKeys", ex);
                            }
                        }
                    }
                    // The record is loaded only when every report primary key got a non-empty
                    // value; a partial key set is dropped silently.
                    if (hints.size() == 0 || hints.size() != report.getPrimaryKeys().size())
                        return;

                    // The trailing 0, 1 and 2 passed by the three callers select the load mode: a
                    // key lookup, a quiet reload and a normal reload.
                    new LoadFormRecordTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportCode, hints, listener, 0);
                } catch(Exception e) {
                    RFormUtil.logException("ReportInScreen.loadFormRecordByPrimaryKeys", e);
                }
            }
        });
    }

    final void reloadSavedRecord(RFormUtil.FormRecordListener listener) {
        // A reload needs the key values saved from the last loaded non-insert record; without them
        // nothing happens.
        if (fieldValues == null || fieldValues.isEmpty())
            return;
        new LoadFormRecordTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportCode, fieldValues, listener, 2);
    }

    final void loadFormRecordById(String recordId) {
        if (RFormUtil.isEmpty(recordId))
            return;
        Realm realm = RealmUtil.getRealmInstance();
        FormRecord record = RealmUtil.getFormRecord(realm, reportCode, recordId);
        // The realm is closed before the record is loaded into the form.
        realm.close();
        if (record != null)
            loadFormRecord(record, null);
    }

    final void reloadSavedRecordQuietly(RFormUtil.FormRecordListener listener) {
        if (fieldValues == null || fieldValues.isEmpty())
            return;
        new LoadFormRecordTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportCode, fieldValues, listener, 1);
    }

    private void stackWidgetsVertically() {
        if (!entryFormReady || fieldWidgets.values() == null) return;
        //1. widen and tall every widget as it can be to avoid text left out
        for (ColumnEditorView widget : fieldWidgets.values()) {
            Column c = widget.getColumn();
            LayoutParams lp = (LayoutParams) widget.getLayoutParams();
            lp.leftMargin = 0;
            if (!(widget instanceof LineView) && !(widget instanceof ImageColumnView)) {
                // Non-line, non-image widgets are widened to the screen width less 120 px so text
                // wraps instead of being cut off; lines and images keep their size.
                lp.width = RFormUtil.getScreenSize().x - 120;
                if (widget instanceof SegmentedSelectionView) {
                    SelectionBoxColumn sbc = (SelectionBoxColumn) widget.getColumn();
                    try {
                        ObjectMapper om = JsonHelper.getMapper();
                        // The selection column is copied by a JSON round trip so that switching it
                        // to vertical with width 0 changes only this widget's copy, not the shared
                        // column object.
                        String json = om.writeValueAsString(sbc);
                        SelectionBoxColumn dup = om.readValue(json, SelectionBoxColumn.class);
                        dup.setVertical(true);
                        dup.setWidth(0);
                        widget.setColumn(dup);
                        // Swapping the copy into columns2 keeps that list pointing at the column
                        // the widget now uses; a column not already in the list is not added.
                        if (columns2.contains(sbc)) {
                            columns2.remove(sbc);
                            columns2.add(dup);
                        }
                    } catch (Exception e) {
                        String msg = e.getMessage();
                    }
                }
                // Width is capped at the new lp.width and height is left unbounded, so the
                // measured height is the widget's full wrapped height.
                widget.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                lp.height = widget.getMeasuredHeight();
            }
        }
        //2-1. shift top position to avoid overlap
        int top = 0;
        for (ColumnEditorView widget : fieldWidgets.values()) {
            if (widget instanceof LineView) continue;
            Column c = widget.getColumn();
            LayoutParams lp = (LayoutParams) widget.getLayoutParams();
            // lastTop and lastHeight are read before lp.topMargin is changed, so the running top
            // is built from the heights set in step 1.
            int lastTop = lp.topMargin;
            int lastHeight = lp.height;
            int newHeight = widget.getMeasuredHeight();
            // The first widget reached keeps its position and the stack starts at its bottom edge.
            // If its top plus height is 0, top stays 0 and the next widget is treated as the first
            // one too.
            if (top == 0) {
                top = lastTop + lastHeight;
            } else {
                lp.topMargin = top;
                top += lastHeight;
                // Plain labels sit directly under the previous widget; any other widget, or a
                // label with a column link, adds a 20 px gap below itself. Example: tops 0 and
                // heights 100, 40, 60 give the second widget top 100, and the third widget top 160
                // if the second is not a plain label.
                if (!(widget instanceof LabelView) || c.getColumnLink() != null) {
                    top += 20;
                }
            }
        }
    }

    private void autoAdjustLayout(List<ColumnEditorView> widgets) {
        // With fewer than two widgets there is nothing to align against.
        if (widgets.size() < 2) return;
        //sort by top position, then by left position
        Collections.sort(widgets, new Comparator<ColumnEditorView>() {
            @Override
            public int compare(ColumnEditorView v1, ColumnEditorView v2) {
                Column o1 = v1.getColumn();
                Column o2 = v2.getColumn();
                int top1 = o1.getTop();
                int top2 = o2.getTop();
                if (top1 == top2) {
                    top1 = o1.getLeft();
                    top2 = o2.getLeft();
                }
                return top1 - top2;
            }
        });
        //first, check whether it is mobile layout
        int maxBandWidth = 0;
        int formWidth = RFormUtil.getScreenSize().x;//screen width
        // Every band is measured with no width limit to find its natural width; if any band is
        // wider than the screen, the narrow-screen branch is used.
        for (RelativeLayout lnLayout : bandLayouts.values()) {
            lnLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int bandWidth = lnLayout.getMeasuredWidth();
            if (bandWidth > maxBandWidth) maxBandWidth = bandWidth;
        }
        // Setting entryFormReady to false here means every later call takes this branch, even when
        // a band is wider than the screen.
        if (!entryFormReady || maxBandWidth <= formWidth) {//in normal(non-mobile) style, simply adjust band
            entryFormReady = false;
            //run the adjustment three times
            for (int mg = 3; mg > 0; mg--) {
                for (ColumnEditorView widget1 : widgets) {
                    if (widget1 instanceof LineView) continue;
                    Column col1 = widget1.getColumn();
                    if (col1.isHidden()) continue;
                    LayoutParams lp = (LayoutParams) widget1.getLayoutParams();
                    // Pixel positions come from the layout params, while the rules compare the
                    // designed positions from the Column; both sets of numbers are used below.
                    int col1Top = lp.topMargin;
                    int col1Left = lp.leftMargin;
                    int col1Height = lp.height;
                    int col1Width = lp.width;
                    // Widgets with a negative pixel top or left are left out as anchors.
                    if (col1Top < 0 || col1Left < 0) continue;
                    //rule 1:items placed at same top, make top value consistent
                    for (ColumnEditorView widget2 : widgets) {
                        if (widget2 == widget1) continue;
                        Column col2 = widget2.getColumn();
                        if (col2.isHidden()) continue;
                        int col2Top = col2.getTop();
                        if (col2Top < col1.getTop()) continue;//Skip high position boxes
                        LayoutParams lp2 = (LayoutParams) widget2.getLayoutParams();
                        // Widgets that share a designed top are pulled down to the anchor's pixel
                        // top; they are never pulled up.
                        if (col2Top == col1.getTop()) {
                            if (lp2.topMargin < col1Top) {
                                RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old top:%d, new top:%d, source:%s",
                                        col2.getKey(), lp2.topMargin, col1Top, col1.getKey()));
                                lp2.topMargin = col1Top;
                            }
                        } else {
                            int lp2Top = lp2.topMargin;
                            // Keeps the designed vertical gap, converted from dp to px. Example:
                            // anchor designed top 10 and height 20, widget designed top 40, gives
                            // 10 dp, or 20 px at density 2; with the anchor at pixel top 30 and
                            // height 50, the new top is 100.
                            int verticalMargin = DensityUtil.dpToPx(this, col2.getTop() - (col1.getTop() + col1.getHeight()));
                            int newVMargin = (lp2Top - (col1Top + col1Height));
                            //is overlap, then check horizontal overlap
                            if (verticalMargin < 0) {
                                int col2Left = lp2.leftMargin;
                                int col2Width = lp2.width;//checking width overlap
                                if (col2Left >= col1Left && col2Left <= col1Left + col1Width) {
                                    verticalMargin = DensityUtil.dpToPx(this, 4.0f);
                                } else if ((col2Left + col2Width) >= col1Left && (col2Left + col2Width) <= col1Left + col1Width) {
                                    verticalMargin = DensityUtil.dpToPx(this, 4.0f);
                                }
                            }

                            // A widget is moved only when its current pixel gap differs from the
                            // wanted gap. A zero or negative wanted gap never moves it.
                            if (verticalMargin > 0 && newVMargin != verticalMargin) {
                                int newTop = col1Top + col1Height + verticalMargin;
                                // Moves only downwards, so an earlier push is never undone.
                                if (newTop > lp2Top) {//only move downwards
                                    RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old top:%d, new top:%d, source:%s",
                                            col2.getKey(), lp2.topMargin, newTop, col1.getKey()));
                                    lp2.topMargin = newTop;
                                }
                            }
                        }
                        widget2.setLayoutParams(lp2);
                    }
                    //rule 2:items placed at same left, make left value consistent
                    for (ColumnEditorView widget2 : widgets) {
                        if (widget2 == widget1) continue;
                        Column col2 = widget2.getColumn();
                        if (col2.isHidden()) continue;
                        int col2Left = col2.getLeft();
                        if (col2Left < col1.getLeft()) continue;//Skip left position boxes
                        LayoutParams lp2 = (LayoutParams) widget2.getLayoutParams();
                        // Widgets that share a designed left are pushed right to the anchor's
                        // pixel left; they are never pushed left.
                        if (col2Left == col1.getLeft()) {
                            if (lp2.leftMargin < col1Left) {
                                RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old left:%d, new left:%d, source:%s",
                                        col2.getKey(), lp2.leftMargin, col1Left, col1.getKey()));
                                lp2.leftMargin = col1Left;
                            }
                        } else {
                            int lp2Left = lp2.leftMargin;
                            int horizontalMargin = DensityUtil.dpToPx(this, col2.getLeft() - (col1.getLeft() + col1.getWidth()));
                            int newHMargin = (lp2Left - (col1Left + col1Width));
                            //only boxes lying within the vertical range of col1 are adjusted
                            if (col2.getTop() < col1.getTop() || col2.getTop() + col2.getHeight() > col1.getTop() + col1.getHeight()) continue;
                            // If both columns have the same number of enable conditions and each
                            // pair names the same source column, but no pair has matching values,
                            // the two columns are never enabled together and may share space. In
                            // that case they are not pushed apart.
                            if (col1.getEnableConditions() != null && col2.getEnableConditions() != null) {
                                if (!col1.getEnableConditions().isEmpty() && col1.getEnableConditions().size() == col2.getEnableConditions().size()) {
                                    boolean sameKey = true;
                                    boolean sameValue = true;
                                    for (int i = 0; i < col1.getEnableConditions().size(); i++) {
                                        ColumnEnableConditon ec1 = col1.getEnableConditions().get(i);
                                        ColumnEnableConditon ec2 = col2.getEnableConditions().get(i);
                                        // A condition with an empty source name, or a different
                                        // source name, counts as a different key and allows the
                                        // push.
                                        if (RFormUtil.isEmpty(ec1.getSourceColumnName()) || !ec1.getSourceColumnName().equals(ec2.getSourceColumnName())) {
                                            sameKey = false;
                                            sameValue = false;
                                            break;
                                        }
                                        if (!RFormUtil.containsSameValues(ec1.getValues().toArray(new String[]{}), ec2.getValues().toArray(new String[]{}))) {
                                            sameValue = false;
                                            continue;
                                        }
                                        sameValue = true;
                                        break;
                                    }
                                    //skip when every condition has the same source column but other values
                                    if (sameKey && !sameValue) continue;
                                }
                            }
                            //is overlap, then check vertical overlap
                            if (horizontalMargin < 0) {
                                int col2Top = lp2.topMargin;
                                int col2Height = lp2.height;
                                if ((col2Top >= col1Top && col2Top <= col1Top + col1Height)) {
                                    horizontalMargin = DensityUtil.dpToPx(this, 4.0f);
                                } else if ((col2Top + col2Height) >= col1Top && (col2Top + col2Height) <= col1Top + col1Height) {
                                    horizontalMargin = DensityUtil.dpToPx(this, 4.0f);
                                }
                            }

                            if (horizontalMargin > 0 && newHMargin != horizontalMargin) {
                                int newLeft = col1Left + col1Width + horizontalMargin;
                                // Moves only rightwards, matching the downward-only rule above.
                                if (newLeft > lp2Left) {//only move rightwards
                                    RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old left:%d, new left:%d, source:%s",
                                            col2.getKey(), lp2.leftMargin, newLeft, col1.getKey()));
                                    lp2.leftMargin = newLeft;
                                }
                            }
                        }
                        widget2.setLayoutParams(lp2);
                    }

                    widget1.setLayoutParams(lp);
                }
                //adjust border & lines
                for (ColumnEditorView widget1 : widgets) {
                    if (!(widget1 instanceof LineView)) continue;
                    Column col1 = widget1.getColumn();
                    if (col1.isHidden()) continue;
                    LayoutParams lp = (LayoutParams) widget1.getLayoutParams();
                    int col1Top = lp.topMargin;
                    int col1Left = lp.leftMargin;
                    int col1Height = lp.height;
                    int col1Width = lp.width;
                    if (col1Top < 0 || col1Left < 0) continue;
                    ColumnEditorView top = null;
                    ColumnEditorView left = null;
                    ColumnEditorView bottom = null;
                    ColumnEditorView right = null;
                    //rule 1: use the nearest widgets above and on the left, and the lowest and rightmost
                    //widgets inside the line's area as benchmarks
                    for (ColumnEditorView widget2 : widgets) {
                        if (widget1 == widget2) continue;
                        if (widget2 instanceof LineView) continue;
                        Column col2 = widget2.getColumn();
                        if (col2.isHidden()) continue;
                        if (col2.getTop() + col2.getHeight() <= col1.getTop()
                                && (top == null || col2.getTop() > top.getColumn().getTop())) {
                            top = widget2;
                        }
                        if (col2.getLeft() + col2.getWidth() <= col1.getLeft()
                                && (left == null || col2.getLeft() > left.getColumn().getLeft())) {
                            left = widget2;
                        }
                        // Boxes and two-sided borders use both bottom and right; vertical lines
                        // use only bottom; horizontal lines use only right.
                        if (col1.getType() == ColumnType.DrawBox || col1.getType() == ColumnType.DrawTopBottom
                                || col1.getType() == ColumnType.DrawLeftRight) {
                            if (col2.getTop() < col1.getTop() || col2.getTop() > (col1.getTop() + col1.getHeight())
                                    || col2.getLeft() < col1.getLeft() || col2.getLeft() > (col1.getLeft() + col1.getWidth()))
                                continue;
                            if (bottom == null || col2.getTop() + col2.getHeight() > bottom.getColumn().getTop() + bottom.getColumn().getHeight()) {
                                bottom = widget2;
                            }
                            if (right == null || col2.getLeft() + col2.getWidth() > right.getColumn().getLeft() + right.getColumn().getWidth()) {
                                right = widget2;
                            }
                        } else if (col1.getType() == ColumnType.DrawVerticalLine) {
                            if (col2.getTop() >= col1.getTop() && col2.getTop() <= (col1.getTop() + col1.getHeight())) {
                                if (bottom == null || col2.getTop() + col2.getHeight() > bottom.getColumn().getTop() + bottom.getColumn().getHeight()) {
                                    bottom = widget2;
                                }
                            }
                        } else if (col1.getType() == ColumnType.DrawHorizontalLine) {
                            if (col2.getLeft() >= col1.getLeft() && col2.getLeft() <= (col1.getLeft() + col1.getWidth())) {
                                if (right == null || col2.getLeft() + col2.getWidth() > right.getColumn().getLeft() + right.getColumn().getWidth()) {
                                    right = widget2;
                                }
                            }
                        }
                    }

                    // The line's top is moved so its pixel gap to the widget above equals the
                    // designed gap converted to px.
                    if (top != null) {//keep the designed gap to the widget above
                        Column topCol = top.getColumn();
                        LayoutParams lptop = (LayoutParams) top.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, col1.getTop() - (topCol.getTop() + topCol.getHeight()));
                        if (((col1Top - (lptop.topMargin + lptop.height)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old top:%d, new top:%d, source:%s", col1.getKey(), lptop.topMargin, lptop.topMargin + lptop.height + gap, topCol.getKey()));
                            lp.topMargin = lptop.topMargin + lptop.height + gap;
                        }
                    }
                    if (left != null) {
                        Column leftCol = left.getColumn();
                        LayoutParams lpleft = (LayoutParams) left.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, col1.getLeft() - (leftCol.getLeft() + leftCol.getWidth()));
                        if (((col1Left - (lpleft.leftMargin + lpleft.width)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old left:%d, new left:%d, source:%s", col1.getKey(), lpleft.leftMargin, lpleft.leftMargin + lpleft.width + gap, leftCol.getKey()));
                            lp.leftMargin = lpleft.leftMargin + lpleft.width + gap;
                        }
                    }
                    // Bottom and right change the line's height and width, not its position, so
                    // the line stretches to keep the designed gap past the furthest inner widget.
                    if (bottom != null) {
                        Column bottomCol = bottom.getColumn();
                        LayoutParams lpbottom = (LayoutParams) bottom.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, (col1.getTop() + col1.getHeight()) - (bottomCol.getTop() + bottomCol.getHeight()));
                        if (((col1Top + col1Height - (lpbottom.topMargin + lpbottom.height)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old height:%d, new height:%d, source:%s", col1.getKey(), lpbottom.height, (lpbottom.topMargin + lpbottom.height) + gap - col1Top, bottomCol.getKey()));
                            lp.height = (lpbottom.topMargin + lpbottom.height) + gap - col1Top;
                        }
                    }
                    if (right != null) {
                        Column rightCol = right.getColumn();
                        LayoutParams lpright = (LayoutParams) right.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, (col1.getLeft() + col1.getWidth()) - (rightCol.getLeft() + rightCol.getWidth()));
                        if (((col1Left + col1Width - (lpright.leftMargin + lpright.width)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old width:%d, new width:%d, source:%s", col1.getKey(), lpright.width, (lpright.leftMargin + lpright.width) + gap - col1Left, rightCol.getKey()));
                            lp.width = (lpright.leftMargin + lpright.width) + gap - col1Left;
                        }
                    }

                    widget1.setLayoutParams(lp);
                }
            }
        } else {
            //mobile(narrow screen) layout
            int top = 0;
            // Narrow screens ignore the design columns. Visible widgets are stacked in sorted
            // order with the same 20 px rule as stackWidgetsVertically.
            for (ColumnEditorView widget : widgets) {
                if (widget instanceof LineView) continue;
                Column c = widget.getColumn();
                if (c.isHidden()) continue;
                LayoutParams lp = (LayoutParams) widget.getLayoutParams();
                int lastTop = lp.topMargin;
                int lastHeight = lp.height;
                if (top == 0) {
                    top = lastTop + lastHeight;
                } else {
                    lp.topMargin = top;
                    top += lastHeight;
                    if (!(widget instanceof LabelView) || c.getColumnLink() != null) {
                        top += 20;
                    }
                }
                widget.setLayoutParams(lp);
            }
            // Widens, re-measures and restacks all widgets, including hidden ones, using the
            // heights found after widening.
            stackWidgetsVertically();
        }
    }

    /**
     * Method For Post Record
     */
    final void postFormRecord(boolean showPrintDialog, RFormUtil.FormRecordsResultCallback callback) {
        // The busy state is shown and edit mode is ended before posting, so the record is sent
        // after editing has stopped.
        showBusy();
        exitEditMode();
        // After a cancel, a record whose action is neither Insert nor Update is marked Update so
        // that the post still writes it.
        if (cancelled && currentRecord != null && currentRecord.getAction() != FormRecord.RecordAction.Insert && currentRecord.getAction() != FormRecord.RecordAction.Update)
            currentRecord.setAction(FormRecord.RecordAction.Update);
        postDeferred(new PostFormRecordTask(ReportInScreen.this, showPrintDialog, callback));
    }

    private void purgeExecutors() {
        // purge only removes cancelled tasks still waiting in the queue; running tasks keep
        // running. It is called only while at least one thread is active.
        if (backgroundExecutor != null && backgroundExecutor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpe = (ThreadPoolExecutor) backgroundExecutor;
                if (tpe.getActiveCount() > 0) {
                    tpe.purge();
                }
        }
        if (executor != null && executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) executor;
            if (tpe.getActiveCount() > 0) {
                tpe.purge();
            }
        }
    }

	/**
	 * Simple internal callback for a boolean result.
	 */
	public interface BooleanCallback {
		void onDecision(boolean shouldDiscard);
	}

	/**
	 * Starts the camera for OCR. Each missing permission triggers a request and returns, so the
	 * user has to call this again once the permission result arrives; nothing resumes on its own.
	 */
	final void captureOcrImage() {
		try {
			if (!getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
				showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
				return;
			}
			int i1 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			int i2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When both permissions are missing they are asked for in one request, so the user
			// sees a single prompt rather than two in a row.
			if (i1 != PackageManager.PERMISSION_GRANTED && i2 != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_OCRPhotoCapture);
				return;
			}
			if (i1 != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_OCRPhotoCapture);
				return;
			}
			if (i2 != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_OCRPhotoCapture);
				return;
			}
			// The previous capture file is deleted first so that only one temp image exists at a
			// time; uploadCapturedFile reads whatever tempFile points to.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
			String reportFolder = AppConfig.getInstance().getReportFolder();
			// With no report folder there is nowhere to put the image, so the capture is dropped
			// without any message.
			if (RFormUtil.isEmpty(reportFolder)) {
				return;
			}
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				tempFile = RFormUtil.createTempFile("jpg", new File(reportFolder));
				if (tempFile != null && tempFile.exists()) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					} else {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
					}
					takePictureIntent.putExtra("return-data", false);
					startActivityForResult(takePictureIntent, RequestCode_Capture_Photo);
				}
			}
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.captureOcrImage", ex);
			showException(ex);
		}
	}

    /**
     * Fits the scroll view to the form. The form is shifted left by the smallest visible left
     * margin, the width becomes match_parent (-1) when the content fits the screen and
     * wrap_content (-2) when it does not, and the height is stretched to fill the screen when the
     * content is shorter.
     */
    private void resizeFormLayout() {
        if (bandLayouts == null || bandLayouts.isEmpty())
            return;

        final View scrollview = findViewById(R.id.base_ll);
        final int maxWidth = RFormUtil.getScreenSize().x - scrollview.getPaddingLeft()
                - scrollview.getPaddingRight();
        int maxHeight = RFormUtil.getScreenSize().y - scrollview.getPaddingTop()
                - scrollview.getPaddingBottom();

        Integer marginX = null;
        // leave room for the action bar
        TypedValue actionBarSize = new TypedValue();
        // The action bar height is subtracted so a form that just fills the screen is not treated
        // as short. Example: a 1920 px screen with 0 padding and a 168 px action bar gives
        // maxHeight 1752.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true)) {
            maxHeight -= TypedValue.complexToDimensionPixelSize(actionBarSize.data,
                    getResources().getDisplayMetrics());
        }
        int contentWidth = 0, height = 0;

        /*
		 * Shift everything to the left for the narrowest left margin.
		 */
        for (ColumnEditorView cev : fieldWidgets.values()) {
            if (cev.getLayoutParams() != null && cev.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				/*true if the field is hidden or not shown*/
                boolean invisible = cev.getColumn() != null && cev.getColumn().isHidden();
                invisible = invisible || cev.getVisibility() != View.VISIBLE;
                if (!invisible) {
                    final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cev.getLayoutParams();
                    // Negative margins are ignored, and marginX stays null when no visible widget
                    // has RelativeLayout params, which turns off the shift.
                    if (rlp.leftMargin >= 0 && (marginX == null || rlp.leftMargin < marginX)) {
                        marginX = rlp.leftMargin;
                    }
                }
            }
        }
        for (RelativeLayout lc : bandLayouts.values()) {
            // Each band is measured at most as wide as the screen and with an unbounded height, so
            // the summed heights give the full scrollable length.
            lc.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (lc.getMeasuredWidth() > contentWidth) {
                contentWidth = lc.getMeasuredWidth();
            }
            height += lc.getMeasuredHeight();
        }
        if (contentWidth > 0) {
            if (marginX != null && marginX.intValue() > 0) {
                for (ColumnEditorView cev : fieldWidgets.values()) {
                    if (cev.getLayoutParams() != null && cev.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
						/*true if the field is hidden or not shown*/
                        boolean invisible = cev.getColumn() != null && cev.getColumn().isHidden();
                        invisible = invisible || cev.getVisibility() != View.VISIBLE;
                        if (!invisible) {
                            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cev.getLayoutParams();
                            // Only margins at least marginX are reduced, so no margin goes below
                            // zero. Example: margins 40 and 100 with marginX 40 become 0 and 60,
                            // and contentWidth drops by 40.
                            if (rlp.leftMargin >= marginX.intValue()) {
                                rlp.leftMargin -= marginX.intValue();
                            }
                        }
                    }
                }
                contentWidth = contentWidth - marginX.intValue();
            }
            if (contentWidth < maxWidth) {
                // This width is applied to the scrollView field, while the height below is applied
                // to the view found by R.id.base_ll.
                scrollView.getLayoutParams().width = -1;
            } else {
                scrollView.getLayoutParams().width = -2;
            }
        }
        if (height < maxHeight) {
            scrollview.getLayoutParams().height = maxHeight;
        } else {
            scrollview.getLayoutParams().height = -2;
        }
    }

    /**
     * Renders baseLayout to a PNG and sends it through the PRINT action. The work is posted
     * through post2, so it runs after the current layout pass instead of inside the caller.
     */
    final void printForm() {
		postDeferred(new Runnable() {

			@Override
			public void run() {
				int readPermission = ContextCompat.checkSelfPermission(ReportInScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// Without write permission the request is made and the method returns, so printing
				// has to be started again after the permission is granted.
				if (readPermission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(ReportInScreen.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PERMISSION_REQUEST_PrintForm);
					return;
				}
				File file = null;
				Bitmap bitmap = null;
				try {
					file = RFormUtil.createTempFile("png", FileUtil.getReportFolder());
					// createBitmap throws when width or height is 0, which is the case before the
					// layout has been measured; the catch then leaves bitmap null and the user
					// sees the toast.
					bitmap = Bitmap.createBitmap(baseLayout.getWidth(), baseLayout.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					baseLayout.draw(canvas);
				} catch (Exception e) {
					RFormUtil.logException("ReportInScreen.printForm", e);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
				if (bitmap == null || file == null) {
					Toast.makeText(ReportInScreen.this, "Cannot render the bitmap", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					FileOutputStream out = new FileOutputStream(file);
					// PNG is lossless, so the quality value 70 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
					out.close();
					// The file is kept for the receiving app to read and is only removed when the
					// process exits.
					file.deleteOnExit();
				} catch (Exception e) {
					RFormUtil.logException("ReportInScreen.printForm", e);
					file.delete();
				} finally {
					bitmap.recycle();
				}
				if (!file.exists()) {
					Toast.makeText(ReportInScreen.this, "Cannot render the bitmap", Toast.LENGTH_LONG).show();
					return;
				}

				Intent shareIntent = new Intent();
				shareIntent.setAction("com.solledex.reportnow.PRINT");
				if (currentQuery != null && currentQuery.length() > 0) {
					shareIntent.putExtra(Intent.EXTRA_TEXT, currentQuery);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareIntent.setType("image/*");
				if (shareIntent.resolveActivity(getPackageManager()) != null) {
					Intent chooseFile = Intent.createChooser(shareIntent, "choose");
					startActivityForResult(chooseFile, RequestCode_Capture_Document);
				} else {
					createDialogWithButton(null,
							getResources().getString(R.string.Alert_Install_Plugin),
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The store is opened only when online. The market: scheme is
									// tried first, and the web page is the fallback when no app
									// handles that scheme.
									if (RFormUtil.isNetworkAvailable()) {
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri
													.parse("market://details?id=com.solledex.reportnowprintingplugin")));
										} catch (android.content.ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id=com.solledex.reportnowprintingplugin")));
										}
									}
								}
							}).show();
				}
			}
		});
    }

	/**
	 * Asks the user before unsaved changes are discarded. The callback gets false when the user
	 * discards the changes or there is nothing to save, and true when the user chooses to keep
	 * editing.
	 */
	final void checkPendingChanges(BooleanCallback confirmListener) {
		checkPendingChangesWith(true, confirmListener);
	}

	private void uploadCapturedFile() {
		if ((tempFile != null) && tempFile.exists() && tempFile.length() != 0) {
			new ProcessOcrImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempFile);
		}
	}

    private void checkPendingChangesWith(boolean needConfirm, BooleanCallback confirmListener) {
        boolean pending = false;
        try {
            if (!isBusy()) {
                exitEditMode();
            }
            // Changes only count as pending when the user edited them and the report allows that
            // action: adding for a new record, editing for an existing one. Read-only reports and
            // reports with the warning turned off never prompt.
            if (report != null && !report.isReadOnly() && !report.isDisableDiscardChangesWarning()) {
                if (currentRecord != null && currentRecord.isChangedByUser()) {
                    if (currentRecord.getAction() == RecordAction.Insert && report.isAllowAdd()
                            || currentRecord.getAction() != RecordAction.Insert && report.isAllowEdit()) {
                        pending = true;
                    }
                }
            }
            if (pending) {
                if (needConfirm) {
                    showConfirm(getResources().getString(R.string.Alert_Discard_Changes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (hasPendingWork()) {
                                            // Queued work is cancelled only when the user agrees
                                            // to discard, so a user who stays on the form keeps
                                            // the pending work.
                                            purgeExecutors();
                                        }
                                        if (confirmListener != null) {
                                            confirmListener.onDecision(false);
                                        }
                                    } catch (Exception ex1) {
                                        RFormUtil.logException("ReportInScreen.checkPendingChanges", ex1);
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (confirmListener != null) {
                                            confirmListener.onDecision(true);
                                        }
                                    } catch (Exception ex1) {
                                        RFormUtil.logException("ReportInScreen.checkPendingChanges", ex1);
                                    }
                                }
                            });
                } else {
                    // Here pending is always true, so the callback is told to keep the changes
                    // without any dialog. confirmListener is not null-checked on this path.
                    confirmListener.onDecision(pending);
                }
            } else {
                if (!pending && hasPendingWork()) {
                    purgeExecutors();
                }
                if (confirmListener != null) {
                    confirmListener.onDecision(pending);
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.checkPendingChanges", ex);
            // On an exception the callback still runs with whatever pending was computed, so the
            // caller is never left waiting.
            if (confirmListener != null) {
                confirmListener.onDecision(pending);
            }
        }
    }

    /**
     * Used only when this report is the app's main form. After 5 s, and only if the activity is
     * still active, a session exists and the service is online, the settings are refreshed on a
     * background thread. The app restarts at AppEntrance when the main form has changed or its
     * definition is newer than the last sync.
     */
    private void refreshAppSettings() {
		try {
			AppConfig appConf = AppConfig.getInstance();
			if (!RFormUtil.isEmpty(appConf.getMainFormReportCode())
					&& appConf.getMainFormReportCode().equals(reportCode)) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (isPaused() || isDestroyed()) return;
							checkSession(new BaseActivity.SessionCallback() {
								@Override
								public void onResult(String session) {
									try {
										if (isPaused() || isDestroyed())
											return;
										if (RFormUtil.isEmpty(session)) {
											return;
										}
										if (!RFormUtil.isOnlineAvailable()) {
											return;
										}
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													RFormUtil.refreshAppSettings();
													Runnable startNewApp = new Runnable() {

														@Override
														public void run() {
															try {
																if (!isPaused()) {
																	// startNewApp may run on the background thread, so
																	// the activity switch is posted to the handler that
																	// the delayed work used.
																	handler.post(new Runnable() {

																		public void run() {
																			Intent intent = new Intent(ReportInScreen.this, AppEntrance.class);
																			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																			startActivity(intent);
																			finish();
																		}
																	});
																}
															} catch (Exception ex) {
																RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
															}
														}
													};
													String reportCode2 = AppConfig.getInstance().getMainFormReportCode();
													// The comparison ignores case here, while the check
													// at the top of the method uses equals.
													if (RFormUtil.isEmpty(reportCode2) || !reportCode2.equalsIgnoreCase(reportCode)) {
														startNewApp.run();
													} else {
														RFormUtil.getReportList(false);
														try (Realm r1 = RealmUtil.getRealmInstance()) {
															ReportEntity re = RealmUtil.getReportEntity(r1, reportCode);
															if (re != null
																	&& re.getLastUpdateDate() != null && re.getBeanLastSyncDate() != null
																	&& re.getLastUpdateDate().getTime() > re.getBeanLastSyncDate().getTime()) {
																startNewApp.run();
															}
														}
													}
												} catch (Exception ex) {
													RFormUtil.logException("ReportInScreen.refreshAppSettings",
															ex);
												}
											}
										}).start();
									} catch (Exception ex) {
										RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
									}
								}
							});
						} catch (Exception ex) {
							RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
						}
					}
				}, 5000);
			}
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
		}
	}

	/**
	 * Runs onReady only when location services are on, beacons are available and fine location is
	 * granted. Otherwise a message is shown or a permission request is made, and onReady does not
	 * run.
	 */
	final void ensureLocationAndBluetooth(final boolean highAccuracy, final boolean checkBluetooth,
										  final Runnable onReady) {
		boolean locationAndBluetoothReady = true;
		// The request code tells the permission result which flow asked, high accuracy or not, so
		// it can retry the right one.
		final int requestCode = highAccuracy ? PERMISSION_REQUEST_COARSE_LOCATION_RTAG : PERMISSION_REQUEST_COARSE_LOCATION;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationAndBluetoothReady = false;
			showMessageResId(R.string.Alert_RTagLocationServiceIsDisabled);
		} else {
			if (checkBluetooth) {
				BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
				// When Bluetooth is off, it is turned on and the check runs again after 2 s with
				// checkBluetooth false, so an adapter that is slow to turn on cannot cause a loop.
				// STATE_TURNING_ON already counts as on.
				if (bluetoothAdapter != null && bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
						&& bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
					// Enable bluetooth and check again after a short delay.
					bluetoothEnabling = true;
					bluetoothAdapter.enable();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							ensureLocationAndBluetooth(highAccuracy, false, onReady);
						}
					}, 2000);
					return;
				}
			}
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
			if (!beaconManager.checkAvailability()) {
				locationAndBluetoothReady = false;
				showMessageResId(R.string.Alert_RTagBluetoothIsDisabled);
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					locationAndBluetoothReady = false;
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
				}
			}
		}
		if (locationAndBluetoothReady)
			onReady.run();
	}

	/**
	 * Clears the form's field values. isRefreshing and clearingForm stay true until the deferred
	 * step resets them, so field changes made during the clear can tell they came from the clear.
	 */
	final void clearFormState() {
        isRefreshing = true;
        clearingForm = true;
        if (fieldWidgets != null) {
            for (ColumnEditorView cev : fieldWidgets.values()) {
                // getColumn() is called here without a null check, so the null check that follows
                // cannot protect this line.
                boolean active = cev.canEdit() || cev.getColumn().isReferencedColumn();
                // Fields the user cannot edit that have no system default keep their values,
                // except calculated and QR labels. Editable fields, referenced fields,
                // system-value fields and fields with a system default are always cleared.
                if (!active && !(cev instanceof SystemValueColumnView)
                        && (cev.getColumn() == null ||
                        RFormUtil.isEmpty(cev.getColumn().getDefaultValueSystemField()))) {
					/*always clear calculated and QR code labels*/
                    if (cev.getColumn().getType() == ColumnType.CalculatedLabel || cev.getColumn().getType() == ColumnType.QRCodeLabel) {
                        cev.clearValue();
                    }
                } else {
                    cev.clearValue();
                }
            }
        }
        onFieldChanged(currentRecord, null, null, false, false);
        clearTempFiles();
        runDeferred(new Runnable() {

            @Override
            public void run() {
                tempFolderName = null;
                isRefreshing = false;
                clearingForm = false;
                if (columns2 != null && columnStates != null && !columns2.isEmpty() && !columnStates.isEmpty()) {
                    /*reset before a new calculation starts*/
                    for (ColumnLayout cl : columnStates.values()) {
                        // Every column is reset to enabled and visible before the enable
                        // conditions are evaluated again from a known state.
                        cl.disabled = false;
                        cl.visible = true;
                    }
                    evaluateEnableConditions(columns2);
                }
                if (recordListener != null) {
                    recordListener.onRecordsCleared();
                }
            }
        }, false);
    }

	/**
	 * Tears down the whole form: the views, the queues and the report model.
	 * setCurrentRecord(null) is called before and after clearing, so no record stays attached once
	 * the fields are gone.
	 */
	private void reset() {
		/*also clear the entire form*/
		try {
			titleView.setText("");
			clearFormState();
			//reset the status
			setCurrentRecord(null);
			baseLayout.removeAllViews();
			pendingFieldChanges.clear();
			pendingLookups.clear();
			pendingTasks.clear();
			pendingImageTasks.clear();
			report = null;
			fieldWidgets = null;
			detailFieldViews = null;
			subDetailViews = null;
			calculatedColumns = null;
			columns = null;
			fieldValues = null;
			bandLayouts = null;
			setCurrentRecord(null);
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.reset", ex);
		}
	}

    // Result of a confirmation or validation step.
    /**
     * This reports the outcome of a validation step. Exactly one of the two methods is called per
     * run by ValidateDeleteTask, unless the activity is finishing.
     */
    public interface ActionCallback {
        void onError(Exception e);
        void onSuccess();
    }

    /**
     * Releases files this screen created. Everything runs inside one try block, so any failure is
     * logged and the remaining deletions are skipped rather than crashing the activity.
     */
    private void clearTempFiles() {
        try {
            Glide.get(this).clearMemory();

            // When cancelled, widget temp files, record files and the temp folder are all kept;
            // only tempFile below is still removed.
            if (!cancelled) {
                if (fieldWidgets != null) {
                    for (com.solledex.rForm.widget.ColumnEditorView widget : fieldWidgets.values()) {
                        if (widget instanceof RFormBinaryViewBase) {
                            RFormBinaryViewBase binaryFile = (RFormBinaryViewBase) widget;
                            binaryFile.deleteTempFile();
                        }
                    }
                }

                // Delete temp files referenced by the record and its details
                if (currentRecord != null) {
                    deleteRecordFiles(currentRecord);
                }

                // Delete the record's temp folder
                File tempFolder = getTempFolder(false);
                // File.delete on a folder only succeeds when it is empty, so this runs after the
                // widget and record files have been removed.
                if (tempFolder != null && tempFolder.exists()) {
                    tempFolder.delete();
                }
            }

            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
                // Cleared so a second call does not try to delete the same file again.
                tempFile = null;
            }
        }
        catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.clearTempFiles", ex);
        }
    }

    final void saveRecord(final boolean offline, final RFormUtil.FormRecordsResultCallback callback) {
        // Pending editor input is gathered and edit mode closed before the save task is queued, so
        // the saved record reflects what is on screen.
        hideKeyboard();
        exitEditMode();

        // A cancelled screen must not send a record whose action is neither Insert nor Update;
        // forcing Update keeps the save from running as a delete or no-op action.
        if (cancelled && currentRecord != null && (currentRecord.getAction() != FormRecord.RecordAction.Insert && currentRecord.getAction() != FormRecord.RecordAction.Update)) {
            currentRecord.setAction(FormRecord.RecordAction.Update);
        }

        // The save runs through post2 rather than inline, so it starts after the current UI work
        // has finished.
        postDeferred(new ReportSaveTask(this, offline, callback));
    }

    /**
     * Deletes binary field files of a record and, recursively, of all its sub-detail records. Does
     * nothing when the temp folder is missing.
     */
    private void deleteRecordFiles(FormRecord record) {
        File tempFolder = getTempFolder(false);
        if (tempFolder == null || !tempFolder.exists()) {
            return;
        }

        if (record.getFields() != null) {
            for (FormRecordField field : record.getFields().values()) {
                // Only values that look like absolute paths are treated as files; empty values and
                // other binary values are skipped.
                if (field.isBinaryField() && !RFormUtil.isEmpty(field.getValue()) && field.getValue().startsWith("/")) {
                    File file = new File(field.getValue());
                    // The containment check limits deletion to files under the temp folder, so
                    // files the user picked from elsewhere are left alone.
                    if (file.exists() && file.getAbsolutePath().contains(tempFolder.getAbsolutePath())) {
                        file.delete();
                    }
                }
            }
        }

        if (record.getDetails() != null) {
            // Recursion depth follows the nesting of sub-detail records.
            for (ConcurrentLinkedQueue<FormRecord> subDetailRecords : record.getDetails().values()) {
                for (FormRecord subDetailRecord : subDetailRecords) {
                    deleteRecordFiles(subDetailRecord);
                }
            }
        }
    }

    /**
     * Opens the search screen for this report. In offline mode the search is refused with an alert
     * when no record is stored locally.
     */
    final void openSearchScreen(boolean offlineMode) {
        if (offlineMode && !hasStoredReport()) {
            showMessageResId(R.string.Alert_No_Offline_Record);
            return;
        }

        Intent changeReportIntent = new Intent(this, ReportInSearchScreen.class);
        changeReportIntent.putExtra("Report_Code", reportCode);
        changeReportIntent.putExtra("REPORT", report);
        changeReportIntent.putExtra("PRIMARY KEY", report.getPrimaryKeys());
        changeReportIntent.putExtra("OFFLINE_MODE", offlineMode);
        if (report.isReadOnly()) {
            changeReportIntent.putExtra("BROWSE_MODE", true);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Tells the search screen to rotate when this screen is in landscape, that is at 90 or 270
        // degrees.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            changeReportIntent.putExtra("NEED_ROTATE", true);

        // Request code 1000 identifies this search result when it comes back to the activity.
        startActivityForResult(changeReportIntent, 1000);
    }

    /**
     * Builds the navigation drawer once; later calls return early because drawer is
     * already set.
     */
    private void initDrawer() {

        if (drawer != null) {
            return;
        }

        reportsMenuItem = new PrimaryDrawerItem().withIdentifier(1L).withName(getResources().getString(R.string.reports))
                .withIcon(getResources().getDrawable(R.drawable.reports));
        favoritesMenuItem = new PrimaryDrawerItem().withIdentifier(2L).withName(getResources().getString(R.string.favorites))
                .withIcon(getResources().getDrawable(R.drawable.favorites));
        repositoryMenuItem = new PrimaryDrawerItem().withIdentifier(3L).withName(getResources().getString(R.string.repository))
                .withIcon(getResources().getDrawable(R.drawable.repository));
        scheduleMenuItem = new PrimaryDrawerItem().withIdentifier(4L).withName(getResources().getString(R.string.schedule))
                .withIcon(getResources().getDrawable(R.drawable.schedules));
        messagingMenuItem = new PrimaryDrawerItem().withIdentifier(5L).withName(getResources().getString(R.string.messaging))
                .withIcon(getResources().getDrawable(R.drawable.messaging));
        settingsMenuItem = new PrimaryDrawerItem().withIdentifier(7L).withName(getResources().getString(R.string.settings))
                .withIcon(getResources().getDrawable(R.drawable.settings));
        aboutMenuItem = new PrimaryDrawerItem().withIdentifier(8L).withName(getResources().getString(R.string.menu_about))
                .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_info_circle)
                        .color(getResources().getColor(R.color.ActionBarBackground)));
        // Id 6 is created but never added to the drawer below, so the offline branch in the click
        // handler is only reached if it is added elsewhere.
        offlineRecordsMenuItem = new PrimaryDrawerItem().withIdentifier(6L).withName(getResources().getString(R.string.OfflineRecords))
                .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_cloud_upload_alt)
                        .color(getResources().getColor(R.color.ActionBarBackground)));

        ImageView imgView = new ImageView(this);
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imgView.setImageDrawable(getResources().getDrawable(R.drawable.logo_reportnow));
        imgView.setAdjustViewBounds(true);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setPadding(60, 160, 60, 60);

        LinearLayout logoView = new LinearLayout(this);
        logoView.setBackgroundColor(getResources().getColor(R.color.ActionBarBackground));
        logoView.addView(imgView);

        DimenHolder drawerItem = new DimenHolder();
        drawerItem.setDp(150);

        (drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(logoView)
                .withHeaderHeight(drawerItem)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(true)
                .withDrawerWidthDp(220)
                .withHeaderPadding(false)
                .withSelectedItem(-1L)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        Intent intent = null;

                        long itemId = drawerItem.getIdentifier();

                        // Ids 1 to 5 all open the list screen and differ only in LIST_TYPE, from
                        // 1000 for id 1 up to 1004 for id 5.
                        if (itemId >= 1L && itemId <= 5L) {

                            // Lists need a valid session unless offline mode is on.
                            if (WebServiceUtil.getInstance().isSessionValid() || AppConfig.getInstance().isOfflineModeEnabled()) {

                                intent = new Intent(ReportInScreen.this, ReportListScreen.class);

                                if (itemId == 1L) {
                                    intent.putExtra("LIST_TYPE", 1000);
                                } else if (itemId == 2L) {
                                    intent.putExtra("LIST_TYPE", 1001);
                                } else if (itemId == 3L) {
                                    intent.putExtra("LIST_TYPE", 1002);
                                } else if (itemId == 4L) {
                                    intent.putExtra("LIST_TYPE", 1003);
                                } else if (itemId == 5L) {
                                    intent.putExtra("LIST_TYPE", 1004);
                                }
                            } else {
                                // No intent is created here, so nothing starts until the user logs
                                // in.
                                showNetworkUnusable();
                            }

                        } else if (itemId == 6L) {

                            intent = new Intent(ReportInScreen.this, OfflineRecordListScreen.class);

                        } else if (itemId == 7L) {
                            intent = new Intent(ReportInScreen.this, SettingScreen.class);
                            // CLEAR_TOP reuses an existing settings screen in the back stack
                            // instead of stacking a new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else if (itemId == 8L) {
                            intent = new Intent(ReportInScreen.this, AboutScreen.class);
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        // Set the selected item to none.
                        drawer.setSelection(-1L);

                        // Returning false leaves the click unconsumed, so the drawer still applies
                        // its normal behaviour after the selection.
                        return false;
                    }
                }).build())
                .getActionBarDrawerToggle().getDrawerArrowDrawable().setColor(-1);

        drawer.addItem(reportsMenuItem);
        drawer.addItem(favoritesMenuItem);
        drawer.addItem(repositoryMenuItem);
        drawer.addItem(scheduleMenuItem);
        drawer.addItem(messagingMenuItem);
        drawer.addItem(settingsMenuItem);
        drawer.addItem(aboutMenuItem);
    }

    /**
     * Swaps the current record. The old record's files are deleted and its listener detached only
     * when the record id changes or the new record is null; setting the same id again keeps its
     * files.
     */
    private void setCurrentRecord(FormRecord record) {

        // getRecordId is called on the current record without a null check, so a current record
        // must always carry an id.
        if (currentRecord != null && (record == null || !currentRecord.getRecordId().equals(record.getRecordId()))) {
            deleteRecordFiles(currentRecord);
            currentRecord.setEventListener(null);
            currentRecord = null;
        }

        if (record != null) {
            // The incoming record is stamped with this screen's report code, so later comparisons
            // such as the RTag check in deleteFormRecord match this report.
            record.setReportCode(reportCode);
            record.setEventListener(recordEventListener);
        }

        currentRecord = record;
    }

    // Create appropriate widget or editor for the specified column.
    private com.solledex.rForm.widget.ColumnEditorView createWidget(Column column) {

        com.solledex.rForm.widget.ColumnEditorView widget = null;

        switch (column.getType()) {

            case Label:
            case GroupLabel:
            case CalculatedLabel:

                widget = new LabelView(this, column);
                break;

            case Data:
            case Integer:
            case Float:
            case CalculatedData:
            case ProcedureData:

                widget = new com.solledex.rForm.widget.TextBoxView(this, column);
                break;

            case Text:

                widget = new RFormMultilineTextBoxView(this, column);
                break;

            case Date:
            case DateTime:
            case Time:

                widget = new DateView(this, column);

                break;

            case ComboBox:

                widget = new ComboBoxView(this, column);
                break;

            case CheckBox:

                widget = new com.solledex.rForm.widget.RFormCheckBoxView(this, column);
                break;

            case CheckBoxGroup:

                widget = new com.solledex.rForm.widget.RFormCheckBoxGroupView(this, column);
                break;

            case SelectionBox:

                widget = new com.solledex.rForm.widget.SegmentedSelectionView(this, column);
                break;

            case ImagePath:
            case ImageFile:
            case ImageData:

                widget = new com.solledex.rForm.widget.ImageColumnView(this, column);
                break;

            // Signature and QR image columns need binary file support, while QR data, QR label and
            // logo columns below are always shown.
            case SignaturePath:
            case SignatureFile:
            case Signature:
            case QRCodeImage:

                if (isBinaryFileSupported()) {
                    widget = new com.solledex.rForm.widget.ImageColumnView(this, column);
                }

                break;

            case QRCodeData:
            case QRCodeLabel:
            case RFormLogo:

                widget = new com.solledex.rForm.widget.ImageColumnView(this, column);

                break;

            case AudioPath:
            case AudioFile:
            case AudioData:

                if (isBinaryFileSupported()) {
                    widget = new com.solledex.rForm.widget.RFormAudioView(this, column);
                }
                break;

            case VideoData:
            case VideoFile:
            case VideoPath:

                if (isBinaryFileSupported()) {
                    widget = new com.solledex.rForm.widget.VideoFieldView(this, column);
                }
                break;

            case BinaryPath:
            case BinaryFile:
            case BinaryData:

                if (isBinaryFileSupported()) {
                    widget = new com.solledex.rForm.widget.BinaryFieldView(this, column);
                }
                break;

            case Location:

                widget = new LocationView(this, column);
                break;

            case QRCode:

                widget = new com.solledex.rForm.widget.RFormQRCodeView(this, column);
                break;

            case DrawHorizontalLine:

            case DrawVerticalLine:

            case DrawLeftRight:

            case DrawTopBottom:

            case DrawBox:

                // Line shapes are drawn only before the entry form is ready.
                if (!entryFormReady) {
                    widget = new LineView(this, column);
                }

                break;

            case SysUserID:
            case SysDateTime:
            case SysLastUserID:
            case SysLastDateTime:
            case SysAutoNumber:
            case SysUserEmail:

                widget = new com.solledex.rForm.widget.SystemValueColumnView(this, column);

                break;

            case SubDetailBand:

                // Only show the subdetail band column if it has the sub-detail report code specified.
                if (!cancelled && !RFormUtil.isEmpty(((SubDetailBandColumn) column).getSubDetailReportCode())){
                    widget = new RFormSubdetailView(this, column);
                }
                break;

            case ButtonSave:
                // Save stays available even when cancelled, unlike New and Post below, so an
                // edited record can still be stored.
                if (!report.isReadOnly() && (report.isAllowAdd() || report.isAllowEdit())) {
                    widget = new com.solledex.rForm.widget.RFormButtonView(this, column);
                }
                break;

            case ButtonNew:
                if (!cancelled && !report.isReadOnly() && report.isAllowAdd()) {
                    widget = new com.solledex.rForm.widget.RFormButtonView(this, column);
                }
                break;

            case ButtonPost:
                if (!cancelled && !report.isReadOnly() && report.isAllowPost()) {
                    widget = new com.solledex.rForm.widget.RFormButtonView(this, column);
                }
                break;

            case Button:
                widget = new com.solledex.rForm.widget.RFormButtonView(this, column);
                break;

            case Dashboard:
                widget = new DashboardView(this, column);
                break;

            case NumPad:
                widget = new RFormNumpadView(this, column);
                break;
        }

        return widget;
    }

    /**
     * Deletes the current record in up to three steps: optional RTag confirmation, optional server
     * validation, then the delete task. Any error is logged, the progress dialog closed and the
     * callback told.
     */
    final void deleteFormRecord(final RFormUtil.FormRecordListener callback) {

        hideKeyboard();
        exitEditMode();

        postDeferred(new Runnable() {
            @Override
            public void run() {

                Runnable validateAndDelete = new Runnable() {
                    @Override
                    public void run() {

                        Runnable doDelete = new Runnable() {
                            @Override
                            public void run() {

                                FormRecord deleteRecord = null;
                                if (currentRecord != null) {
                                    // A copy is sent so the delete action is not set on the record
                                    // the screen still shows. If there is no current record, null
                                    // is passed to the task.
                                    deleteRecord = RFormUtil.copyRecord(currentRecord, false, false, true);
                                    deleteRecord.setAction(FormRecord.RecordAction.Delete);
                                }

                                new DeleteFormRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteRecord, callback);
                            }
                        };

                        if (report.isValidateBeforeDelete()) {
                            // Validation uses a record rebuilt from the form, with each sub-detail
                            // record also marked Delete so every nested row is checked.
                            FormRecord deleteRecord = buildRecordForSave(false, false, true);
                            deleteRecord.setAction(FormRecord.RecordAction.Delete);
                            if (deleteRecord.getDetails() != null) {
                                for (ConcurrentLinkedQueue<FormRecord> subDetailRecords : deleteRecord.getDetails().values()) {
                                    for (FormRecord subDetailRecord : subDetailRecords) {
                                        subDetailRecord.setAction(FormRecord.RecordAction.Delete);
                                    }
                                }
                            }

                            ValidateDeleteTask validateTask = new ValidateDeleteTask();
                            validateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteRecord, new ActionCallback() {
                                @Override
                                public void onError(Exception e) {
                                    RFormUtil.logException("ReportInScreen.deleteFormRecord", e);
                                    hideBusyDialog();
                                    if (callback != null) {
                                        callback.onError(e);
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    doDelete.run();
                                }
                            });
                        }
                        else {
                            doDelete.run();
                        }
                    }
                };

                // currentRecord is dereferenced here without a null check, so the RTag path
                // requires a current record. Offline records and expired sessions skip the
                // confirmation.
                if (report.isRTagControl() && report.getReportCode().equals(currentRecord.getReportCode())
                        && !currentRecord.isOfflined() && WebServiceUtil.getInstance().isSessionValid()) {
                    showRTagConfirmationPopup(new ActionCallback() {
                        @Override
                        public void onError(Exception e) {
                            RFormUtil.logException("ReportInScreen.deleteFormRecord", e);
                            hideBusyDialog();
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            validateAndDelete.run();
                        }
                    });
                }
                else {
                    validateAndDelete.run();
                }
            }
        });
    }

    private void updateTitle() {
        if (report == null || RFormUtil.isEmpty(report.getTitle())) {
            // With no report or an empty title, the app name is shown.
            titleView.setText(buildTitle(null, R.string.reportNOW));
        }
        else {
            titleView.setText(buildTitle(report.getTranslatedText(report.getTitle()), R.string.reportNOW));
        }
    }

	/**
	 * Recomputes each column's disabled state from its enable conditions against the changed
	 * columns, then regroups, shifts and hides the layout; the view updates always run on the
	 * handler, even after an exception.
	 */
	private void evaluateEnableConditions(final List<Column> columns) {
		if (columns == null || this.columnStates == null || columns.isEmpty() || this.columnStates.isEmpty())
			return;

		try
		{
			for (Column column : columns)
			{
				for (ColumnEditorView fieldView : this.fieldWidgets.values())
				{
					Column relColumn = fieldView.getColumn();

					// Only columns with conditions and a tracked layout state are evaluated;
					// children (parent set) inherit their group head's state instead.
					if (relColumn != null && relColumn.getEnableConditions() != null && !relColumn.getEnableConditions().isEmpty() && this.columnStates.containsKey(relColumn.getKey()))
					{
						ColumnLayout colState = this.columnStates.get(relColumn.getKey());

						if (colState.parent != null)
							continue;

						List<ColumnEnableConditon> conditions = relColumn.getEnableConditions();

						boolean hasSource = false;
						// A column is re-evaluated only if at least one of its conditions reads
						// from a column in the changed list, compared case-insensitively.
						for (ColumnEnableConditon condition : conditions) {
							if (!RFormUtil.isEmpty(condition.getSourceColumnName()) && condition.getSourceColumnName().equalsIgnoreCase(column.getKey()))
								hasSource = true;
						}

						if (hasSource == false)
							continue;

						try {
							// disabled as soon as one condition has no matching value
							boolean disabledFlag = false;
							// Conditions are ANDed, values within one condition are ORed: the
							// column is disabled as soon as one condition has no matching value.
							for (ColumnEnableConditon condition : conditions) {
								if (RFormUtil.isEmpty(condition.getSourceColumnName()))
									continue;

								boolean conditionMatched = false;
								if (this.currentRecord != null) {
									for (String condValue : condition.getValues()) {

										String currVal = null;
										// The record's stored value wins; the live widget value is
										// used only when the record has none.
										Column sourceColumn = this.report.getColumn(condition.getSourceColumnName());
										if (sourceColumn != null) {
											FormRecordField recordField = this.currentRecord.getField(condition.getSourceColumnName());
											if (recordField != null)
												currVal = recordField.getValue();

											if (currVal == null && this.fieldWidgets.keySet().contains(condition.getSourceColumnName())) {
												currVal = this.fieldWidgets.get(condition.getSourceColumnName()).getCurrentValue();
											}
										}

										// With no current value this condition value cannot match,
										// so a missing source value leaves the condition unmet.
										if (currVal == null)
											continue;

										Number currValNum = null;
										if (RFormUtil.isNumeric(currVal)) {
											try {currValNum = RFormUtil.parseNumber(currVal);}
											catch (Exception localException) {RFormUtil.logException("ReportInScreen.evalEnableConditions", localException);}
										}

										Number condValNum = null;
										if (RFormUtil.isNumeric(condValue))
										{
											try {condValNum = RFormUtil.parseNumber(condValue);}
											catch (Exception localException) {RFormUtil.logException("ReportInScreen.evalEnableConditions", localException);}
										}

										boolean match = false;
										// Both sides are compared through formatNumber so
										// differently written numbers match, e.g. "5" and "5.0"
										// give the same text; non-finite numbers fall back to text
										// comparison.
										if (condValNum != null && !Double.isInfinite(condValNum.doubleValue()) && !Double.isNaN(condValNum.doubleValue())) {
											if (currValNum != null && !Double.isInfinite(currValNum.doubleValue()) && !Double.isNaN(currValNum.doubleValue())) {
												String p1 = RFormUtil.formatNumber(condValNum.doubleValue(), null);
												String p2 = RFormUtil.formatNumber(currValNum.doubleValue(), null);
												match = p1.equals(p2);
											}
											else {
												match = condValue.equalsIgnoreCase(currVal);
											}
										}
										else
										{
											if (sourceColumn.getType() == ColumnType.CheckBoxGroup || sourceColumn.getType() == ColumnType.SelectionBox)
											{
												// Multi-value columns store "|"-separated values:
												// "A|B" matches "b|a" as a set, and a single "B"
												// matches inside "A|B".
												if (currVal.contains("|") && condValue.contains("|") && RFormUtil.containsSameValues(currVal.toUpperCase().split("\\|"), condValue.toUpperCase().split("\\|")))
												{
													match = true;
												}
												else if (currVal.contains("|") && Arrays.asList(currVal.toUpperCase().split("\\|")).contains(condValue.toUpperCase()))
												{
													match = true;
												}
												else if (condValue.equalsIgnoreCase(currVal))
													match = true;
											}
											else
											{
												match = condValue.equalsIgnoreCase(currVal);
											}

										}
										if (match) {
											conditionMatched = true;
											break;
										}
									}
								}
								if (!conditionMatched) {
									disabledFlag = true;
									break;
								}
							}


							// A changed head state is copied to every column whose parent is this
							// state, so a group shows and hides together.
							if (colState.disabled != disabledFlag) {
								colState.disabled = disabledFlag;

								for (ColumnLayout child : this.columnStates.values()) {
									ColumnLayout pState = child.parent;
									if (pState != null && pState.equals(colState)) {
										if (child.disabled != colState.disabled) {
											child.disabled = colState.disabled;
										}
									}
								}
							}
						}
						catch (Exception innerEx) {
							RFormUtil.logException("ReportInScreen.evalEnableConditions", innerEx);
						}
					}
				}
			}
			// Group bounds and shifts are rebuilt from scratch each pass; the null groupTop forces
			// the recalculation below.
			for (ColumnLayout state : this.columnStates.values()) {
				state.overlapped = false;
				state.shiftedTop = null;
				state.groupTop = null;
				state.groupHeight = null;
				state.groupBottom = null;
			}
			for (ColumnLayout state : this.columnStates.values()) {
				// Only group heads are processed; the parent links are reassigned inside this
				// loop.
				if (state.groupId == null || state.parent != null) {
					continue;
				}

				Integer newT = state.groupTop;
				Integer newH = state.groupHeight;
				Integer newB = state.groupBottom;

				if (newT == null || newH == null || newB == null) {
					newT = state.top;
					newH = state.height;
					newB = newT + newH;
					for (ColumnLayout pairedState : this.columnStates.values()) {
						if (pairedState.groupId == null || !state.groupId.equals(pairedState.groupId) || state.equals(pairedState)) {
							continue;
						}
						int pairedT = pairedState.top;
						int pairedB = pairedT + pairedState.height;
						// a column outside the group between the two tops keeps the group from growing upwards
						boolean topBlocked = false;
						// A member above the head extends the group top only if no outside column
						// starts between the two tops; an extension blocked either way detaches
						// that member from the group.
						if (pairedT < newT) {
							for (ColumnLayout overlappedState : this.columnStates.values()) {
								boolean skip = (overlappedState.groupId != null && state.groupId.equals(overlappedState.groupId)) ||
										state.equals(overlappedState) ||
										pairedState.equals(overlappedState) ||
										overlappedState.top < pairedT ||
										overlappedState.top > newT;
								if (!skip) {
									topBlocked = true;
									break;
								}
							}
							if (!topBlocked) {
								newT = pairedT;
							}
						}
						// likewise between the two bottoms
						boolean bottomBlocked = false;
						if (pairedB > newB) {
							for (ColumnLayout overlappedState : this.columnStates.values()) {
								boolean skip = (overlappedState.groupId != null && state.groupId.equals(overlappedState.groupId)) ||
										state.equals(overlappedState) ||
										pairedState.equals(overlappedState) ||
										overlappedState.top > pairedB ||
										overlappedState.top < newB;
								if (!skip) {
									bottomBlocked = true;
									break;
								}
							}
							if (!bottomBlocked) {
								newB = pairedB;
							}
						}
						if (topBlocked || bottomBlocked) {
							pairedState.parent = null;
						} else {
							pairedState.parent = state;
						}
						newH = newB - newT;
					}
					// The group top is then raised to the lowest bottom of any other column ending
					// above it, e.g. a column ending at 120 lifts a group top of 100 to 120 only
					// if 120 < 100, so it only applies when that bottom is below newT.
					int maxB = 0;
					for (ColumnLayout overlappedState : this.columnStates.values()) {
						if (state.equals(overlappedState)) {
							continue;
						}
						int otherB = overlappedState.top + overlappedState.height;
						if (otherB < newT && otherB > maxB) {
							maxB = otherB;
						}
					}
					if (maxB > 0) {
						newT = maxB;
						newH = newB - newT;
					}
					state.groupTop = newT;
					state.groupHeight = newH;
					state.groupBottom = newB;
				}

				// A group is overlapped when its own span crosses the computed span of another
				// disabled column; overlapped groups never shift the rest.
				if (newH > 0) {
					for (ColumnLayout overlapCheckState : this.columnStates.values()) {
						if (state.equals(overlapCheckState) || !overlapCheckState.disabled ||
								overlapCheckState.groupTop == null || overlapCheckState.groupHeight == null ||
								overlapCheckState.groupBottom == null) {
							continue;
						}
						int stateT = state.top;
						int stateB = state.height + stateT;
						int otherT = overlapCheckState.groupTop;
						int otherB = overlapCheckState.groupBottom;
						if ((stateT < otherT || stateT > otherB) && (stateB < otherT || stateB > otherB) &&
								(otherT < stateT || otherT > stateB) && (otherB < stateT || otherB > stateB)) {
							continue;
						}
						state.overlapped = true;
						break;
					}
					// a disabled group that overlaps nothing pulls the columns below it upwards
					if (state.disabled && !state.overlapped) {
						for (ColumnLayout otherState : this.columnStates.values()) {
							if (state.equals(otherState)) {
								continue;
							}
							int stateT = otherState.top;
							// shiftedTop accumulates, so two collapsed groups of heights 40 and 30
							// above a column at 500 move it to 430.
							if (stateT > newB) {
								stateT = otherState.shiftedTop == null ? stateT : otherState.shiftedTop;
								otherState.shiftedTop = stateT - newH;
							}
						}
					}
				}
			}

			for (ColumnLayout state : this.columnStates.values()) {
				if (state.groupId == null || state.parent != null) {
					continue;
				}

				if (state.view != null) {
					// Visibility follows disabled for group heads and their attached children;
					// columns without a group keep their current visibility.
					if (state.disabled) {
						if (state.visible)
							state.visible = false;
					} else if (!state.visible)
						state.visible = true;
				}

				for (ColumnLayout childState : this.columnStates.values()) {
					if (state.equals(childState) ||
							childState.view == null ||
							childState.parent == null || !childState.parent.equals(state))

						continue;
					if (childState.disabled) {
						if (childState.visible)
							childState.visible = false;
					} else if (!childState.visible)
						childState.visible = true;
				}
			}
		}
		catch (Exception ex)
		{
			RFormUtil.logException("ReportInScreen.evalEnableConditions", ex);
		}
		finally
		{
			// View changes are posted to the handler so they run on its thread; applied* fields
			// remember what the view already shows, so only differences touch the view.
			this.handler.post(new Runnable() {
				public void run() {
					try {
						for (ColumnLayout state : ReportInScreen.this.columnStates.values()) {

							if (state.appliedDisabled != state.disabled) {
								state.appliedDisabled = state.disabled;

								// This line calls the view without a null check, so every tracked
								// state must have a view here.
								if (state.view.isDisabled() != state.appliedDisabled) {
									state.view.setIsDisabled(state.appliedDisabled);
								}
							}

							Integer newT = state.shiftedTop == null ? state.top : state.shiftedTop;
							// appliedTop must be non-null before the first pass, or this
							// comparison throws and the remaining states are skipped.
							if (!state.appliedTop.equals(newT)) {
								state.appliedTop = newT;

								if (state.view != null && state.view.getLayoutParams() != null &&
										state.view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

									RelativeLayout.LayoutParams positions = (RelativeLayout.LayoutParams) state.view.getLayoutParams();
									if (positions.topMargin != state.appliedTop) {
										positions.topMargin = state.appliedTop;
										state.view.setLayoutParams(positions);
									}
								}
							}

							if (state.appliedVisible != state.visible) {
								state.appliedVisible = state.visible;

								if (state.appliedVisible) {
									state.view.setVisibility(View.VISIBLE);

									// A dashboard that becomes visible is refreshed, passing
									// whether it had already loaded.
									if (state.view instanceof DashboardView) {
										((DashboardView) state.view).refreshDashboard(((DashboardView) state.view).isLoaded());
									}
								} else {
									state.view.setVisibility(View.GONE);
								}
							}
						}
						// The form is resized once after all positions and visibilities are
						// applied.
						ReportInScreen.this.resizeFormLayout();
					} catch (Exception layoutEx1) {
						RFormUtil.logException("ReportInScreen.evalEnableConditions", layoutEx1);
					}
				}
			});
		}
	}

    class PendingLookup {

        private String reportCode;

        private String recordId;

        private int optionId;

        private boolean cancelled;

        private String fieldValue;

        private String recordXml;

        public PendingLookup(String reportCode, String recordId, int optionId) {
            this.reportCode = reportCode;
            this.recordId = recordId;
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

        public String getRecordId() {
            return this.recordId;
        }

        public String getReportCode() {
            return this.reportCode;
        }

        public String getFieldValue() {
            return this.fieldValue;
        }

        public String getRecordXml() {
            return this.recordXml;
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
        if (tempFile != null && tempFile.exists() && tempFile.length() != 0) {
            if (ocrResult != null && !ocrResult.isNull() && ocrResult.size() != 0) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag("OCR_RESULT") == null) {
                    // The dialog instance is reused, and its inputs are set again on every show.
                    if (ocrResultDialog == null) {
                        ocrResultDialog = new OcrResultDialogFragment();
                        ocrResultDialog.setStyle(1, 0);
                    }
                    ocrResultDialog.setReport(report);
                    ocrResultDialog.setRecord(currentRecord);
                    ocrResultDialog.setImageFile(tempFile);
                    ocrResultDialog.setOcrResult(ocrResult);
                    ocrResultDialog.show(fm, "OCR_RESULT");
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
                    if (!RFormUtil.isEmpty(reference.getTargetColumnName()) && reference.getTargetColumnName().equalsIgnoreCase(column.getKey())) {
                        sourceReference = reference.getSourceColumnName();
                        Column sourceColumn = column.getBand().getReport().getColumn(reference.getSourceColumnName());
                        if (sourceColumn != null) {
                            columnAlias = sourceColumn;
                        }
                    } else {
                        if (!RFormUtil.isEmpty(reference.getSourceColumnName()) && !RFormUtil.isEmpty(reference.getTargetColumnName())) {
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
                                if (!RFormUtil.isEmpty(reference.getTargetColumnName()) && !reference.getTargetColumnName().equalsIgnoreCase(column.getKey()) && !RFormUtil.isEmpty(reference.getSourceColumnName()) && !RFormUtil.isEmpty(reference.getTargetColumnName()) && RFormUtil.isEmpty(reference.getTargetBandName())) {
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
                    final PendingLookup innerTask = new PendingLookup(record.getReportCode(), record.getRecordId(), columnLookup.getOptionID());
                    // Resolve conflicts with lookups already pending for the same record and option.
                    for (PendingLookup callback : pendingLookups) {
                        // A pending task is matched on option ID, record ID and report code.
                        if (callback.getOptionId() == columnLookup.getOptionID() && callback.getRecordId().equals(record.getRecordId()) && callback.getReportCode().equals(record.getReportCode())) {
                            // A plain lookup stores the field value it ran with; if the value
                            // has since changed the older task is cancelled,
                            // otherwise the new task is dropped as a duplicate unless the older
                            // one was already cancelled.
                            if (callback.getFieldValue() != null) {
                                if (RFormUtil.valuesDiffer(callback.getFieldValue(), finalField.getValue())) {
                                    callback.setCancelled(true);
                                } else if (!callback.cancelled) {
                                    innerTask.setCancelled(true);
                                }
                            } else if (callback.getRecordXml() != null) {
                                String recordXml = RFormUtil.buildRecordXml(finalField.getRecord(), false, false, true);
                                if (!callback.getRecordXml().equals(recordXml)) {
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
                        pendingLookups.add(innerTask);
                        final Runnable postRun = new Runnable() {
                            public void run() {
                                try {
                                    if (pendingLookups.contains(innerTask)) {
                                        pendingLookups.remove(innerTask);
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
                                            if (!RFormUtil.isEmpty(reference.getTargetBandName())) {
                                                Band subBand = report.getBand(reference.getTargetBandName());
                                                if (subBand != null && !RFormUtil.isEmpty(subBand.getSubDetailReportCode()) && subDetailViews.containsKey(subBand.getSubDetailReportCode())) {
                                                    subDetailViews.get(subBand.getSubDetailReportCode()).hideLoading();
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
                                    for (PendingLookup callback : pendingLookups) {
                                        if (callback != innerTask && !callback.isCancelled() && callback.getOptionId() == columnLookup.getOptionID() && callback.getRecordId().equals(record.getRecordId()) && callback.getReportCode().equals(record.getReportCode())) {
                                            if (callback.getFieldValue() != null) {
                                                if (RFormUtil.valuesDiffer(callback.getFieldValue(), finalField.getValue())) {
                                                    callback.setCancelled(true);
                                                }
                                            } else if (callback.getRecordXml() != null) {
                                                String recordXml = RFormUtil.buildRecordXml(finalField.getRecord(), false, false, true);
                                                if (!callback.getRecordXml().equals(recordXml)) {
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
                                            if (!RFormUtil.isEmpty(reference.getTargetBandName())) {
                                                Band subBand = report.getBand(reference.getTargetBandName());
                                                if (subBand != null && !RFormUtil.isEmpty(subBand.getSubDetailReportCode()) && subDetailViews.containsKey(subBand.getSubDetailReportCode())) {
                                                    subDetailViews.get(subBand.getSubDetailReportCode()).showLoading();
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
                                        innerTask.recordXml = recordXml != null ? recordXml : "";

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
                                        innerTask.fieldValue = finalField.getValue();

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

    /**
     * Waits for an RTag to be detected, stores its major/minor values in the current record and
     * then reports to the callback. If no RTag is detected yet, a popup asks the user to approach one.
     */
    final void showRTagConfirmationPopup(ActionCallback callback) {
        // The destroyed flag works as a re-entrancy guard here. A second call while one
        // confirmation is still pending fails at once with a null error. The flag is cleared only
        // in the finally block of onDetected.
        if (destroyed) {
            callback.onError(null);
            return;
        }
        destroyed = true;
        try {
            final ReportNowApplication app = ReportNowApplication.from(this);
            final RTagMonitor monitor = RTagMonitor.getInstance();

            // Holders are used because the anonymous Runnables below can only capture effectively
            // final locals, yet these values must change later.
            final ValueHolder<Boolean> stopMonitoring = new ValueHolder<>(false);
            final ValueHolder<Boolean> completed = new ValueHolder<>(false);
            final ValueHolder<Boolean> alreadyDetected = new ValueHolder<>(false);

            // Monitoring is started only when it is off, and stopMonitoring records that. After
            // detection, monitoring is turned off again only in that case, leaving an already
            // running monitor untouched.
            if (!app.isRTagMonitoringEnabled()) {
                app.startRTagMonitoring();
                stopMonitoring.set(true);
            }

            final Runnable dismissPopup = new Runnable() {
                @Override
                public void run() {
                    // A null rTagPopup means no popup was shown (immediate detection) or it
                    // was already dismissed, so nothing is cleared.
                    if (rTagPopup != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rTagPopup.dismiss();
                                    rTagPopup = null;
                                } catch (Exception e2) {
                                    RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e2);
                                }
                            }
                        });
                    }
                }
            };

            final Runnable onDetected = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs at most once per confirmation, and only while the guard set above
                        // is still active.
                        if (completed.get() || !destroyed) {
                            return;
                        }

                        if (!RFormUtil.isEmpty(report.getRTagMajorMinorColumn()) && report.getColumn(report.getRTagMajorMinorColumn()) != null) {
                            // Set the report field value based on RTag properties
                            int major = monitor.getMajor() != null ? monitor.getMajor() : -1;
                            int minor = monitor.getMinor() != null ? monitor.getMinor() : -1;

                            // iBeacon major and minor values are 16-bit, in the range 0 to 65535.
                            // Returning here leaves completed false, but the finally block still
                            // dismisses the popup and clears the guard, and no callback is
                            // invoked.
                            if (major < 0 || major > 0xFFFF || minor < 0 || minor > 0xFFFF || currentRecord == null)
                                return;
                            // Stored as "major,minor". For example, major 12 and minor 345 are
                            // stored as "12,345".
                            FormRecordField field = currentRecord.setFieldValue(report.getRTagMajorMinorColumn(), String.format("%s,%s", major, minor));
                            if (field == null || RFormUtil.isEmpty(field.getValue()))
                                return; //couldn't update the value
                            field.setChanged(true);
                        }

                        completed.set(true);

                        // vibrate the device to indicate RTag detection
                        try {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // VibrationEffect exists only from API 26. Older devices use the
                            // deprecated duration overload with the same 100 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                v.vibrate(100);
                            }
                        } catch (Exception e) {
                            RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
                        }

                        if (stopMonitoring.get()) {
                            app.disableRTagMonitoring();
                        }
                        // The Bluetooth adapter is disabled only when this screen turned it on, as
                        // tracked by bluetoothEnabling.
                        if (bluetoothEnabling) {
                            bluetoothEnabling = false;
                            ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().disable();
                        }

                        dismissPopup.run();
                        if (callback != null) {
                            // Success is reported only when an RTag was actually seen. A popup
                            // closed with Cancel also reaches here, and it reports onError(null).
                            if (alreadyDetected.get())
                                callback.onSuccess();
                            else
                                callback.onError(null);
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
                    } finally {
                        // Runs even after an early return or an exception, so the popup is always
                        // closed and the guard released.
                        dismissPopup.run();
                        destroyed = false;
                    }
                }
            };

            if (monitor.isDetected()) {
                alreadyDetected.set(true);
                onDetected.run();
            } else {
                hideBusyDialog();
                dismissLoading();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);

                final ImageView iv = new ImageView(this);
                // Reserves 60% of the screen height for the image. On a 1920 px tall screen, that
                // is 1920 * 6 / 10 = 1152 px.
                iv.setMinimumHeight(RFormUtil.getScreenSize().y * 6 / 10);
                Glide.with(this)
                        .load(R.drawable.rtag_ibeacon)
                        .into(iv);

                TextView tv = new TextView(this);
                tv.setText(R.string.Alert_RTagApproachToSubmitRecord);
                tv.setTextSize(24);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);

                ll.addView(iv);
                ll.addView(tv);

                // The popup cannot be dismissed by back or an outside touch. The Cancel button is
                // the only way to close it, and the poll below notices that by checking
                // isShowing().
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.Cancel, null);

                builder.setView(ll);

                AlertDialog dialog = builder.create();
                dialog.show();
                rTagPopup = dialog;

                final Handler handler = new Handler();
                // Polls every 200 ms until an RTag is detected or the popup is closed
                final Runnable check = new Runnable() {
                    public void run() {
                        try {
                            if (completed.get()) {
                                return;
                            }

                            boolean complete = false;
                            if (monitor.isDetected()) {
                                alreadyDetected.set(true);
                                onDetected.run();
                                complete = true;
                            } else if (rTagPopup != null && !rTagPopup.isShowing()) {
                                onDetected.run();
                                complete = true;
                            }

                            // The check reposts itself every 200 ms on this thread's Handler until
                            // one of the branches above completes it.
                            if (!complete) handler.postDelayed(this, 200);
                        } catch (Exception e) {
                            RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
                        }
                    }
                };
                // The first check runs synchronously instead of waiting 200 ms.
                check.run();
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
        }
    }

    /**
     * Completes loading of a record after a short delay: resets the column states, re-evaluates the
     * columns, clears the loading flag and notifies the listener and the record listener.
     */
    private void loadRecordAndFinish(final FormRecord record, final RFormUtil.FormRecordListener listener) {
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Column states are reset only when both the columns and their states exist.
                    // Every column starts enabled and visible, and evaluateEnableConditions then
                    // recomputes the real state.
                    if (columns2 != null && columnStates != null && !columns2.isEmpty() && !columnStates.isEmpty()) {
                        for (ColumnLayout col : columnStates.values()) {
                            col.disabled = false;
                            col.visible = true;
                        }
                        evaluateEnableConditions(columns2);
                    }
                    // loadingRecord is cleared before finishLoadingRecord and the listeners run,
                    // so they see the load as finished.
                    loadingRecord = false;
                    finishLoadingRecord();
                    if (listener != null)
                        listener.onSuccess(record);
                    if (recordListener != null)
                        recordListener.onRecordClosed(record);
                }
            };

            // When submittingOffline is set, the busy dialog stays up for whatever else is still running.
            if (!submittingOffline)
                hideBusyDialog();

            postDeferred(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The final step is delayed 200 ms after post2 delivers it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run();
                            }
                        }, 200);
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.finishLoadingRecord", e);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.finishLoadingRecord", e);
        }
    }

    /**
     * Marks the entry form as loaded, updates the busy state and notifies the callbacks.
     * Refreshes the app settings when this report is the configured main form.
     */
    final void finishedInitEntryForm(final boolean success, final ResultCallback callback) {
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The form layout is resized only while the entry form is not yet marked
                        // ready.
                        if (!entryFormReady)
                            resizeFormLayout();
                        formLoaded = true;
                        // When submittingOffline is false, a record load still in progress switches the busy
                        // dialog to the loading state instead of hiding it. finishLoadingRecord
                        // later handles the end of the load.
                        if (!submittingOffline) {
                            if (!loadingRecord)
                                hideBusyDialog();
                            else
                                showBusy();
                        }

                        // Both the given callback and the stored loadCallback receive the same
                        // success value, and either one may be null.
                        if (callback != null)
                            callback.onResult(success);

                        if (loadCallback != null)
                            loadCallback.onResult(success);

                        AppConfig appConfig = AppConfig.getInstance();
                        // App settings are refreshed only when this screen shows the configured
                        // main form. The emptiness check keeps a missing code from matching.
                        if (!RFormUtil.isEmpty(appConfig.getMainFormReportCode()) && appConfig.getMainFormReportCode().equals(reportCode)) {
                            refreshAppSettings();
                        }

                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.finishedInitEntryForm", e);
                    }
                }
            };

            postDeferred(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.finishedInitEntryForm", e);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.finishedInitEntryForm", e);
        }
    }

    final void reloadRecord() {
        if (currentRecord == null) return;

        showBusy();

        // Online records reload by primary key values; offline ones reload by stored record id.
        if (!currentRecord.isOfflined()) {
            loadFormRecordByPrimaryKeys(fieldValues);
        } else {
            loadFormRecordById(currentRecord.getRecordId());
        }
    }

    class PendingFieldChange {
        private boolean processed;
        private String reportCode;
        private String key;
        private String value;
        private String recordId;

        public PendingFieldChange(String reportCode, String recordId, String key, String value) {
            this.reportCode = reportCode;
            this.recordId = recordId;
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }


        public String getRecordId() {
            return recordId;
        }

        public String getReportCode() {
            return reportCode;
        }

        public boolean isProcessed() {
            return processed;
        }

        public void setProcessed(boolean processed) {
            this.processed = processed;
        }

        /**
         * Does nothing; the processed flag is changed only through setProcessed.
         */
        public void resetSelectedFlag(boolean checked) {
        }
    }

    final void onFieldChanged(FormRecord changedRecord, FormRecordField field, List<CalculatedColumn> calculatedColumList, boolean saveRecord, boolean popFromQueue) {
        // Nothing to recalculate without calculated columns or a report. Records marked for
        // deletion are skipped as well.
        if (calculatedColumns == null || calculatedColumns.size() == 0 || changedRecord == null || changedRecord.getReport() == null)
            return;

        if (changedRecord.getAction() == FormRecord.RecordAction.Delete) return;

        // Ignores changes to another record of the same report while one is open, so calculations
        // for that record do not run against the open form.
        if (currentRecord != null && currentRecord.getReportCode().equals(changedRecord.getReportCode()) && !currentRecord.getRecordId().equals(changedRecord.getRecordId()))
            return;

        // A null field becomes an empty key and value, which still queues a recalculation for the
        // whole record.
        String keyOfChangedField = field != null ? field.getKey() : "";
        String valueOfChangedField = field != null ? field.getValue() : "";

        PendingFieldChange task = new PendingFieldChange(changedRecord.getReportCode(), changedRecord.getRecordId(), keyOfChangedField, valueOfChangedField);
        // Deduplicates against queued tasks with the same key, record id and report code. If the
        // queued value differs from the new one, the queued task is marked; if it matches and is
        // not yet marked, the new task is dropped as a duplicate.
        for (PendingFieldChange taskx : pendingFieldChanges) {
            if (taskx.getKey().equals(keyOfChangedField)
                    && taskx.getRecordId().equals(changedRecord.getRecordId())
                    && taskx.getReportCode().equals(changedRecord.getReportCode())) {
                if (RFormUtil.valuesDiffer(taskx.getValue(), valueOfChangedField)) {
                    taskx.setProcessed(true);
                } else if (!taskx.isProcessed()) {
                    task.setProcessed(true);
                }
            }
        }

        if (!task.isProcessed()) {
            pendingFieldChanges.add(task);
            backgroundExecutor.submit(new CalculatedFieldUpdater(this, task, changedRecord, keyOfChangedField, valueOfChangedField, saveRecord, calculatedColumList, field, popFromQueue));
        }
    }

    /**
     * Example: codes [-1, 0, -1] with the same text give one element with code -1. The 0 is
     * dropped because a negative code exists, and the second -1 is a duplicate. Text compare
     * ignores case. Result keeps input order.
     */
    public static List<JsonNode> distinctErrors(JsonNode errorNodes) {
        List<JsonNode> result = new ArrayList<>();

        // 是否存在 ErrorCode < 0 的元素
        boolean hasCode = false;
        for (JsonNode node : errorNodes) {
            if (JsonHelper.getInt(node, "ErrorCode") < 0) {
                hasCode = true;
                break;
            }
        }

        for (JsonNode node : errorNodes) {
            int code = JsonHelper.getInt(node, "ErrorCode");
            if (hasCode && code >= 0) {
                // 有 < 0 的 code 存在时，跳过 >= 0 的元素
                continue;
            }
            String text = JsonHelper.getText(node, "ErrorText");

            boolean duplicate = false;
            for (JsonNode existing : result) {
                // 判断唯一性：ErrorCode 和 ErrorText 都相同才算重复
                if (JsonHelper.getInt(existing, "ErrorCode") == code && JsonHelper.getText(existing, "ErrorText").equalsIgnoreCase(text)) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                result.add(node);
            }
        }

        return result;
    }

    final void syncServerTime() {
        // 获取服务器时钟。确保与服务器时钟同步
        boolean bHasSysDate = false;
        if (fieldWidgets != null && !fieldWidgets.isEmpty()) {
            for (ColumnEditorView widget : fieldWidgets.values()) {
                // A SysDateTime field counts only for a new form with no current record. A
                // SysLastDateTime field always counts.
                if (widget.getColumnType() == ColumnType.SysDateTime && currentRecord == null) {
                    bHasSysDate = true;
                    break;
                }
                if (widget.getColumnType() == ColumnType.SysLastDateTime) {
                    bHasSysDate = true;
                    break;
                }
            }
        }

        try {
            if (bHasSysDate) {
                Date serverTime = WebServiceUtil.getInstance().getServerTime();
                if (serverTime != null) {
                    // The formatted result is discarded; only the fetch and any exception matter
                    // here.
                    RFormUtil.formatDate(serverTime, true, true, true);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.updateCurrentTimeFromServer", e);
            showException(e);
        }
    }

    @Override
    protected void onNetworkConnectionChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateTitle();
                    invalidateOptionsMenu();

                    // In local mode, loading finishes at once without waiting on the server.
                    if (isLocalMode()) {
                        ReportInScreen.this.finishLoadingRecord();
                    }
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.onNetworkConnectionChanged", e);
                }
            }
        });
    }

    private void submitOfflineRecords() {
        if (submittingOffline) return;
        submittingOffline = true;
        final Realm realm = RealmUtil.getRealmInstance();
        try {
            final LinkedHashMap<String, List<String>> x = new LinkedHashMap<>();
            RealmResults<FormRecordEntity> fe = RealmUtil.getFormRecordEntities(realm);
            if (fe != null && !fe.isEmpty()) {
                // Newest first, so each report's list of record ids is in descending date order.
                fe = fe.sort("date", Sort.DESCENDING);

                for (FormRecordEntity re : fe) {
                    // Skips entries with no action, no record id, or neither fields nor details,
                    // since there is nothing to submit for them.
                    if (re.getAction() == null || RFormUtil.isEmpty(re.getRecordId()) || ((re.getFields() == null || re.getFields().isEmpty()) && (re.getDetails() == null || re.getDetails().isEmpty())))
                        continue;
                    List<String> r;
                    // Groups record ids by report code. The LinkedHashMap keeps reports in the
                    // order each is first seen, which is the order the worker thread processes
                    // them.
                    if (!x.containsKey(re.getReport().getReportCode())) {
                        r = new ArrayList<>();
                        x.put(re.getReport().getReportCode(), r);
                    } else {
                        r = x.get(re.getReport().getReportCode());
                    }
                    r.add(re.getRecordId());
                }
            }

            // An empty queue calls finish() but does not return, so the worker thread below still
            // starts, and its completion dialog still appears with no counts.
            if (x.isEmpty()) {
                this.submittingOffline = false;
                this.finish();
            }
            this.submittingOffline = true;
            // Blocks touch input on the window while the background submission drives the form.
            // The flag is cleared in the worker's final UI post.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            showBusy();

            new Thread(new Runnable() {
                private int successCount, failCount;

                private void initEntryAndWait(final java.lang.String key, final Report reportx) throws InterruptedException {
                    Runnable it = new Runnable() {
                        @Override
                        public void run() {
                            reset();
                            ReportInScreen.this.reportCode = key;
                            report = reportx;
                            initEntryForm(report, new ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    synchronized (key) {
                                        key.notifyAll();
                                    }
                                }
                            });
                        }
                    };
                    // Posts to the UI thread and blocks on the key string as monitor until the
                    // initEntryForm callback notifies it. The post happens inside the synchronized
                    // block, so the notify cannot run before wait() starts and be missed.
                    synchronized (key) {
                        handler.post(it);
                        key.wait();
                    }
                }

                private void loadRecordAndWait(final java.lang.String key) throws InterruptedException {
                    Runnable it = new Runnable() {
                        @Override
                        public void run() {
                            loadFormRecordById(key);
                            synchronized (key) {
                                key.notifyAll();
                            }
                        }
                    };
                    // Notifies right after loadFormRecordById returns on the UI thread, so the
                    // wait ends when that call returns. Anything it leaves to finish later may
                    // still be running when the caller's fixed sleep starts.
                    synchronized (key) {
                        handler.post(it);
                        key.wait();
                    }
                }

                private void submitAndWait(final java.lang.String key) throws InterruptedException {
                    // Polls every 3 seconds, by recursion, until no work is pending, then saves.
                    // Each retry adds a stack frame, so a long pending state grows the stack.
                    if (hasPendingWork()) {
                        Thread.sleep(3000);
                        submitAndWait(key);
                        return;
                    }
                    // Lock is taken before saveRecord so that a callback firing at once still has
                    // to wait for key.wait() to release the monitor before it can notify.
                    synchronized (key) {
                        saveRecord(true, new RFormUtil.FormRecordsResultCallback() {
                            @Override
                            public void onError(Exception e) {
                                ++failCount;
                                showException(e);
                                synchronized (key) {
                                    key.notifyAll();
                                }
                            }

                            @Override
                            public void onSuccess(LinkedHashMap<String, String> map, FormRecord formRecord) {
                                ++successCount;
                                synchronized (key) {
                                    key.notifyAll();
                                }
                            }
                        });
                        key.wait();
                    }
                }

                @Override
                public void run() {
                    try {
                        // Labeled so that losing connectivity partway through a record list stops
                        // the whole run, not just the current report.
                        next:
                        for (Map.Entry<String, List<String>> e : x.entrySet()) {
                            if (!RFormUtil.isOnlineAvailable()) break;
                            String reportCode = e.getKey();
                            List<String> recordCodes = e.getValue();

                            Report reportx = RFormUtil.loadReport(reportCode);
                            if (reportx == null) continue;

                            try {
                                initEntryAndWait(reportCode, reportx);
                                // Fixed pause after building the form, giving the posted UI work
                                // time to settle before records are loaded into it.
                                Thread.sleep(3000);
                            } catch (Exception ex) {
                                RFormUtil.logException("ReportInScreen.submitOfflineRecords", ex);
                                continue;
                            }

                            for (String recordCode : recordCodes) {
                                try {
                                    if (RFormUtil.isOnlineAvailable()) {
                                        loadRecordAndWait(recordCode);
                                        Thread.sleep(3000);
                                    } else {
                                        break next;
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("ReportInScreen.submitOfflineRecords", ex);
                                    continue;
                                }
                                // Submits only when the record now shown is the one asked for,
                                // ignoring case. A failed or mismatched load skips the record
                                // without counting it as success or failure.
                                if (currentRecord != null && currentRecord.getRecordId().equalsIgnoreCase(recordCode)) {
                                    try {
                                        if (RFormUtil.isOnlineAvailable()) {
                                            submitAndWait(recordCode);
                                        } else {
                                            break next;
                                        }
                                    } catch (Exception ex) {
                                        RFormUtil.logException("ReportInScreen.submitOfflineRecords", ex);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.submitOfflineRecords", e);
                    } finally {
                        // Always posted back to the UI thread, even after an exception, so that
                        // the busy flag, the dialog and the touch block are cleared, and the run
                        // ends by finishing the activity.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                submittingOffline = false;
                                hideBusyDialog();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                StringBuilder msg = new StringBuilder(getResources().getString(R.string.Alert_Process_Completed));
                                if (successCount > 0)
                                    msg.append(String.format("\r\n%s: %d", getResources().getString(R.string.Success), successCount));
                                if (failCount > 0)
                                    msg.append(String.format("\r\n%s: %d", getResources().getString(R.string.Fail), failCount));
                                showMessageDialog(null, msg.toString(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.submitOfflineRecords", e);
            showException(e);
        } finally {
            // Closes the Realm opened here once the ids have been collected. The worker thread
            // uses only the plain strings in x, never the Realm results.
            realm.close();
        }
    }

    public LinkedHashMap<String, ColumnEditorView> getWidgetMap() {
        return detailFieldViews;
    }

    public Report getReport() {
        return report;
    }

    public String getCurrentReportCode() {
        return reportCode;
    }

    public void postDeferred(Runnable runnable) {
        runDeferred(runnable, false);
    }

    public File getTempFolder(boolean create) {
        File folder = null;
        try {
            String tempFolder = AppConfig.getInstance().getTempFolder();
            if (RFormUtil.isEmpty(tempFolder)) return null;

            folder = new File(tempFolder);
            // Creates at most two levels, via mkdir, only when create is true. A missing base
            // folder gives back the base path, unchecked. The subfolder is marked deleteOnExit.
            if (folder.exists() || (create && folder.mkdir())) {
                folder = new File(folder.getAbsolutePath() + "/" + getTempFolderName());
                if (folder.exists() || (create && folder.mkdir())) {
                    folder.deleteOnExit();
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.getTempFolder", e);
        }
        return folder;
    }

    public void runDeferred(Runnable runnable, boolean reverse) {
        // Starts with a fresh, empty flag list for each deferred run.
        runAfterOperations(runnable, reverse, new ArrayList<Boolean>());
    }

    public String getTempFolderName() {
        // The name is computed once from epoch seconds and then cached in tempFolderName, so
        // later calls return the same folder name.
        if (RFormUtil.isEmpty(tempFolderName))
            tempFolderName = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return tempFolderName;
    }

    public boolean isLoadingRecord() {
        return loadingRecord;
    }

    public void submitForm() {
        loadFormRecordByPrimaryKeys(fieldValues);
    }

  /**
   * Generate new form record.
   */
  public void addFormRecord() {
    // Until the form is loaded, the call retries itself every 50 ms through the handler and
    // runDeferred, with no retry limit, so it only proceeds once formLoaded becomes true.
    if (!formLoaded) {
      handler.postDelayed(new Runnable() {
        public void run() {
          try {
            runDeferred(new Runnable() {
              public void run() {
                try {
                  addFormRecord();
                } catch (Exception e) {
                  RFormUtil.logException("ReportInScreen.addFormRecord", e);
                }
              }
            }, true);
          } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.addFormRecord", e);
          }
        }
      }, 50);
      return;
    }

    // Any record already shown is detached and the form state cleared before a new record is
    // built, so values from the previous record do not carry over.
    if (currentRecord != null) {
      fieldValues = null;
      setCurrentRecord(null);
      clearFormState();
    }

    postDeferred(new Runnable() {
      public void run() {
        // The new record is built inside post2 rather than inline, so it is created after the
        // clearing above has been queued.
        FormRecord record = new FormRecord(reportCode, report);
        record.setAction(FormRecord.RecordAction.Insert);
        record.setIsNew(true);
        // Defaults are initialised from the parent record first; the loop below only fills fields
        // those defaults left empty.
        record.initDefaultValue(parentRecord);

        if (parentRecord != null) {
          for (FormRecordField f : parentRecord.getFields().values()) {
            if (!RFormUtil.isEmpty(f.getValue())) {
              // In a sub-detail form, primary-key fields already valued in the parent are locked,
              // so the child cannot change the key that links it to the parent.
              if (cancelled && f.isPrimaryKey()) {
                if (fieldWidgets.containsKey(f.getKey())) {
                  fieldWidgets.get(f.getKey()).setIsDisabled(true);
                }
              }

              Column column = record.getReport().getColumn(f.getKey());
              // Columns this report does not define, and binary columns, are never copied from the
              // parent record.
              if (column == null || column.isBinaryColumn()) {
                continue;
              }

              FormRecordField fx = record.getField(f.getKey());
              // A field that already has a value, such as one set by initDefaultValue, keeps it
              // and is not overwritten by the parent's value.
              if (fx != null && !RFormUtil.isEmpty(fx.getValue())) {
                continue;
              }

              // The parent's value is also stored as the default, so it is what the field returns
              // to when cleared.
              record.setFieldValue(f.getKey(), f.getValue()).setDefaultValue(f.getValue());
            }
          }
        }

        loadFormRecord(record, null);
      }
    });
  }

  public void openDrillDown(ColumnLink link, final FormRecord record) {
    try {
      // Drill-down needs the network unless offline mode is enabled in the app configuration.
      if (!isOnline() && !AppConfig.getInstance().isOfflineModeEnabled()) {
        showNetworkUnusable();
        return;
      }

      if (record == null || link == null) {
        return;
      }

      if (RFormUtil.isEmpty(link.getLinkedReportCode())) {
        return;
      }

      final String reportCode = link.getLinkedReportCode();
      if (RFormUtil.isEmpty(reportCode)) {
        return;
      }

      final List options = new ArrayList<>();
      List<ColumnLinkPair> linkedColumns = link.getLinkedColumns();

      if (linkedColumns != null && !linkedColumns.isEmpty()) {
        for (ColumnLinkPair pair : linkedColumns) {
          String sourceColumnName = pair.getSourceColumnName();
          String targetColumnName = pair.getTargetColumnName();
          int targetOptionId = pair.getTargetOptionId();

          // at least one of targetColumnName and targetOptionId must be provided.
          if (!RFormUtil.isEmpty(sourceColumnName) && (targetOptionId > 0 || !RFormUtil.isEmpty(targetColumnName))) {
            String value = null;
            FormRecordField field = record.getField(sourceColumnName);

            if (field != null) {
              value = field.getValue();
            }

            // A missing source field or an empty value is sent as an empty string.
            if (value == null || RFormUtil.isEmpty(value)) {
              value = "";
            } else if (value.contains(",")) {
              value = String.format("\"%s\"", value);
            }

            ReportOptionsBean option = new ReportOptionsBean();
            option.setName(targetColumnName);
            option.setId(targetOptionId);
            option.setOperator("INC");
            option.setValue1(value);
            options.add(option);
          }
        }
      }

      // This is true when there are no link pairs, or when every pair produced an option. One
      // skipped pair makes it false, and then the direct drill-down below is not run.
      boolean populated = linkedColumns == null || options.size() == linkedColumns.size();

      // In this branch the target report's options screen opens. The options built above are not
      // passed to it, and it runs even when populated is false.
      if (link.getLinkedReportOptions()) {
        // open the report options screen of the linked report
        RFormUtil.loadReportAsync(reportCode, new RFormUtil.ReportCallback() {
          @Override
          public void onError(Exception e) {
            RFormUtil.logException("ReportInScreen.openDrillDown", e);
            showException(e);
          }

          @Override
          public void onReport(Report report) {
            ReportInScreen.this.showBusy();
            new Thread(new Runnable() {
              public void run() {
                try {
                  RnElement rnElement = new RnElement();
                  rnElement.setReportCode(reportCode);
                  rnElement.setReportDesp(link.getLinkedReportTitle());
                  // The report options are fetched on a worker thread. Only startActivity is
                  // posted back to the UI thread.
                  rnElement.setReportOption(WebServiceUtil.getInstance().getReportOptions(reportCode));
                  final Intent intent = new Intent(ReportInScreen.this, ReportOptionsScreen.class);
                  intent.putExtra("REPORT_ELEMENT", rnElement);

                  runOnUiThread(new Runnable() {
                    public void run() {
                      ReportInScreen.this.startActivity(intent);
                    }
                  });
                } catch (Exception e) {
                  RFormUtil.logException("ReportInScreen.openDrillDown", e);
                  hideBusyDialog();
                  showException(e);
                } finally {
                  // The busy dialog shown before the thread started is hidden on every path,
                  // including errors.
                  hideBusyDialog();
                }
              }
            }).start();
          }
        });
      } else if (!populated) {
        // do nothing if linked columns have not been populated
      } else {
        RFormUtil.loadReportAsync(reportCode, new RFormUtil.ReportCallback() {
          @Override
          public void onError(Exception e) {
            RFormUtil.logException("ReportInScreen.openDrillDown", e);
            showException(e);
          }

          @Override
          public void onReport(Report report) {
            // Remembers that the target is an entry form, so the result can be handled as one.
            if (report != null && report.getType() == ReportType.EntryForm) {
              entryFormTarget = true;
            }

            RnElement element = new RnElement();
            element.setReportCode(reportCode);
            // Request code 1000 matches the branch in onActivityResult that loads the returned
            // record through loadFormRecordByIntent.
            ReportInScreen.this.executeReport(element, options, 1000, ReportInScreen.this);
          }
        });
      }
    } catch (Exception e) {
      // Errors thrown while building the drill-down are logged only. The user is not told.
      RFormUtil.logException("ReportInScreen.openDrillDown", e);
    }
  }

  public void postRecord() {
    // Records marked as offline are confirmed with the offline flag set, so SaveClickListener can
    // handle them separately.
    showPostConfirmation(currentRecord != null && currentRecord.isOfflined());
  }

  public void showPostConfirmation(final boolean isOffined) {
    showConfirm(getResources().getString(R.string.Alert_Post_Record), new SaveClickListener(ReportInScreen.this, isOffined), null);
  }

  /**
   * Refreshes the dashboard widgets after the record is loaded.
   */
  public void finishLoadingRecord() {
    try {
      if (fieldWidgets == null || fieldWidgets.isEmpty()) {
        return;
      }

      // The dashboard refresh is queued through post2 and then run on the UI thread, because the
      // views must be touched there.
      postDeferred(new Runnable() {
        public void run() {
          runOnUiThread(new Runnable() {
            public void run() {
              for (ColumnEditorView widget : fieldWidgets.values()) {
                if (widget instanceof DashboardView) {
                  DashboardView dashboardView = (DashboardView) widget;
                  dashboardView.refreshDashboard(dashboardView.isLoaded());
                }
              }
            }
          });
        }
      });
    } catch (Exception e) {
      RFormUtil.logException("ReportInScreen.finishLoadingRecord", e);
    }
  }

  /**
   * The value is written only when the field is missing or the value differs. If the value is
   * unchanged and not empty, and either rule flag is set, the change listener is still fired so
   * the rules run. It returns null when there is no current record.
   */
  public FormRecordField setFieldValueAndNotify(String key, String value, boolean triggerInitialRules, boolean triggerUpdateRules) {
    FormRecordField ff = null;

    if (currentRecord != null) {
      ff = currentRecord.getField(key);
      if (ff == null || RFormUtil.valuesDiffer(ff.getValue(), value)) {
        ff = currentRecord.setFieldValue(key, value);
      } else if (!RFormUtil.isEmpty(ff.getValue()) && (triggerInitialRules || triggerUpdateRules)) {
        recordEventListener.onFieldValueChanged(ff, null);
      }
    }

    return ff;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      super.onActivityResult(requestCode, resultCode, data);

      if (resultCode == RESULT_OK) {
        // Request codes: 101 is a captured file to upload, 1000 is a record picked from a
        // drill-down, and 102 is printer selection.
        if (requestCode == RequestCode_Capture_Photo) {
          uploadCapturedFile();
        } else if (requestCode == 1000) {
          loadFormRecordByIntent(data);
        } else if (requestCode == RequestCode_Capture_Document) {
          // Get the extra data from the intent
          String printerName = data.getStringExtra("mPrinterName");
          if (printerName != null && printerName.length() > 0) {
            // An empty printer name leaves the previous selection in place.
            currentQuery = printerName;
          }
        }
      } else if (resultCode == RESULT_CANCELED && requestCode == RequestCode_Capture_Document) {
        if (data != null) {
          String errorMsg = data.getStringExtra("error");
          Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
      }
    } catch (Exception e) {
      RFormUtil.logException("ReportInScreen.onActivityResult", e);
    }
  }

  @Override
  public void onBackPressed() {
    // Back presses are ignored while busy. Otherwise edit mode is left first, so the
    // pending-changes check sees the latest edits.
    if (!isBusy()) {
      exitEditMode();

      checkPendingChanges(new BooleanCallback() {
        public void onDecision(boolean result) {
          // The screen finishes only when the callback reports false. A true result keeps the
          // screen open.
          if (!result) {
            finish();
          }
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // A relayout is done only for a loaded form that is not an entry form.
    if (!formLoaded || entryFormReady) {
      return;
    }

    resizeFormLayout();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.reportin);

    ReportNowApplication app = (ReportNowApplication) this.getApplicationContext();
    app.getCurrentActivity();

    baseLayout = (LinearLayout) findViewById(R.id.base_ll);
    // Touching the background or the scroll area leaves edit mode. The listener returns false so
    // scrolling still works.
    baseLayout.setOnTouchListener(touchListener);

    scrollView = (TwoDScrollView) findViewById(R.id.base_sv);
    scrollView.setOnTouchListener(touchListener);
    titleView = (TextView) findViewById(R.id.title);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowTitleEnabled(false);

    Intent intent = getIntent();
    reportCode = intent.getStringExtra("Report_Code");
    report = intent.getParcelableExtra("REPORT");

    FormRecord record = intent.getParcelableExtra("FORM_RECORD");
    setCurrentRecord(record);

    parentRecord = intent.getParcelableExtra("PARENT_RECORD");
    // The SUB_DETAIL_FORM extra is stored in cancelled, which switches the menu and key locking
    // into sub-detail mode.
    cancelled = intent.getBooleanExtra("SUB_DETAIL_FORM", false);
    fromCaller = intent.getBooleanExtra("SUMIT_ALL_OFFLINE_RECORDS", false);
    finishOnDone = intent.getBooleanExtra("VIEW_OFFLINE_RECORDS_LIST", false);
    // The PRIMARY KEY extra is a JSON map of key values. If parsing fails it is only logged and
    // fieldValues stays null, so the screen behaves as a new entry.
    String primaryKey = intent.getStringExtra("PRIMARY KEY");

    if (!RFormUtil.isEmpty(primaryKey)) {
      try {
        fieldValues = JsonHelper.getMapper().readValue(primaryKey, LinkedHashMap.class);
      } catch (Exception e) {
        RFormUtil.logException("ReportInScreen.onCreate", e);
      }
    }

    pendingFieldChanges = new ConcurrentLinkedQueue<>();
    pendingLookups = new ConcurrentLinkedQueue<>();
    pendingTasks = new ConcurrentLinkedQueue<>();
    pendingImageTasks = new ConcurrentLinkedQueue<>();
    pendingValues = new ConcurrentHashMap<>();

    // Work-stealing pools need API 24 (N). Older devices fall back to a cached pool and a fixed
    // pool of 8 threads.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      backgroundExecutor = Executors.newWorkStealingPool();
      executor = Executors.newWorkStealingPool(8);
    } else {
      backgroundExecutor = Executors.newCachedThreadPool();
      executor = Executors.newFixedThreadPool(8);
    }

    scheduler = Executors.newSingleThreadScheduledExecutor();
    handler = new Handler();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No action buttons are added without a report, or when opened to submit all offline records.
    if (report == null || fromCaller) {
      return super.onCreateOptionsMenu(menu);
    }

    // Create the buttons based on the mode.
    if (cancelled) {
      // sub-detail form
      MenuItem btnSave = menu.add(0, 4, 100, R.string.Save).setIcon(R.drawable.ic_action_accept_white);
      btnSave.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

      if (currentRecord != null) {
        MenuItem btnClear = menu.add(0, 5, 110, R.string.Cancel).setIcon(R.drawable.ic_action_cancel_white);
        btnClear.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!currentRecord.isNew()) {
          MenuItem btnCancel = menu.add(0, 6, 120, R.string.Delete).setIcon(R.drawable.ic_action_discard_white);
          btnCancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
      } else {
        MenuItem btnCancel = menu.add(0, 6, 110, R.string.Cancel).setIcon(R.drawable.ic_action_cancel_white);
        btnCancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
    } else {
      // Being offline overrides the report's setting to hide toolbar icons.
      boolean offlined = !RFormUtil.isOnlineAvailable();
      boolean hideToolbarIcons = (report.isHideToolbarIcons() && !cancelled && !offlined);

      boolean hasOfflineRecords = false;
      if (AppConfig.getInstance().isOfflineModeEnabled()) {
        // The Realm instance is opened only to count offline records, and is closed right after.
        Realm rs = RealmUtil.getRealmInstance();
        hasOfflineRecords = RealmUtil.countFormRecordEntitiesByReport(rs, reportCode) > 0;
        rs.close();
      }

      // search
      if (hideToolbarIcons || !report.isAllowBrowse() || finishOnDone) {
        // do nothing
      } else if (hasOfflineRecords && !offlined) {
        SubMenu subMenu = menu.addSubMenu(0, 10, 2, R.string.Search).setIcon(R.drawable.ic_action_search_white);
        MenuItem btn1 = subMenu.getItem();
        btn1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.add(0, 15, 0, R.string.SearchOnlineRecords).setOnMenuItemClickListener(this);
        subMenu.add(0, 16, 1, R.string.SearchOfflineRecords).setOnMenuItemClickListener(this);
      } else {
        MenuItem btn1 = menu.add(0, 9, 800, R.string.Search).setIcon(R.drawable.ic_action_search_white);
        btn1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      // Save || Submit
      if ((fieldValues == null || fieldValues.isEmpty()) && (currentRecord == null || !currentRecord.isOfflined())) {
        if (!hideToolbarIcons && !report.isReadOnly()) {
          if (report.isAllowAdd()) {
            MenuItem btnSubmit = menu.add(0, 4, 100, R.string.Submit).setIcon(R.drawable.ic_action_accept_white);
            btnSubmit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
          }

          MenuItem btnClear = menu.add(0, 5, 110, R.string.Clear).setIcon(R.drawable.ic_action_cancel_white);
          btnClear.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
      } else {
        // Post Offline Records || Save Record
        if (hideToolbarIcons || !report.isAllowEdit() || report.isReadOnly()) {
          // do nothing
        } else if (currentRecord != null && currentRecord.isOfflined() && RFormUtil.isOnlineAvailable()) {
          SubMenu saveMenuBtn = menu.addSubMenu(0, 10, 0, R.string.Submit)
            .setIcon(R.drawable.ic_action_accept_white);
          saveMenuBtn.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
          saveMenuBtn.add(0, 17, 0, R.string.SubmitOnline)
            .setOnMenuItemClickListener(this);
          saveMenuBtn.add(0, 18, 1, R.string.SaveOffline)
            .setOnMenuItemClickListener(this);
        } else {
          MenuItem btnSubmit = menu.add(0, 4, 100, R.string.Submit).setIcon(R.drawable.ic_action_accept_white);
          btnSubmit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // print this form
        boolean allowPrint = report.isAllowPrint() && !report.isPrintOnceOnly();
        if (allowPrint) {
          MenuItem btnPrint = menu.add(0, 12, 110, R.string.Print).setIcon(R.drawable.ic_action_print_white);
          btnPrint.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (hideToolbarIcons) {
          // do nothing
        } else {
          // Several submenus share item id 10, so the overflow and search submenus are told apart
          // by their items, not by this id.
          SubMenu subMenuAll = menu.addSubMenu(0, 10, 999, null)
            .setIcon(R.drawable.ic_action_overflow_white);
          MenuItem btn2 = subMenuAll.getItem();
          btn2.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

          // Offline records can always be deleted. Online records can be deleted only if the
          // report allows it and the network is available.
          if (!report.isReadOnly() && (currentRecord != null && (currentRecord.isOfflined() || (report.isAllowDelete() && RFormUtil
            .isOnlineAvailable())))) {
            subMenuAll.add(0, 6, 100, R.string.Delete).setIcon(R.drawable.ic_action_discard)
              .setOnMenuItemClickListener(this);
          }

          if (!report.isReadOnly()) {
            subMenuAll.add(0, 7, 110, R.string.Reload).setIcon(R.drawable.ic_action_undo)
              .setOnMenuItemClickListener(this);
          }

          if (report.isReadOnly()) {
            // do nothing
          } else if (report.isAllowAdd() && !finishOnDone) {
            subMenuAll.add(0, 8, 120, R.string.AddNew).setIcon(R.drawable.ic_action_new)
              .setOnMenuItemClickListener(this);
          }

          // Previous and next browsing applies only to online records.
          if (report.isAllowBrowse() && RFormUtil.isOnlineAvailable() && currentRecord != null && !currentRecord.isOfflined()) {
            subMenuAll.add(0, 13, 130, R.string.PrevRecord).setIcon(R.drawable.ic_action_prev_record)
              .setOnMenuItemClickListener(this);
            subMenuAll.add(0, 14, 140, R.string.NextRecord).setIcon(R.drawable.ic_action_next_record)
              .setOnMenuItemClickListener(this);
          }
        }
      }

      AppConfig config = AppConfig.getInstance();
      if (!RFormUtil.isEmpty(config.getMainFormReportCode()) && config.getMainFormReportCode().equals(report.getReportCode())) {
        // The drawer is set up only for the configured main form, and only while drawer is
        // null.
        if (drawer == null) {
          initDrawer();
        }
      }
    }

    try {
      // The OCR item is added in both sub-detail and main mode, guarded by try because the OCR
      // support check may throw.
      if (report.isAllowOCR() && (report.isAllowAdd() || report.isAllowEdit()) && RFormUtil.isOcrSupported()) {
        menu.add(0, 19, 10, R.string.Cancel).setIcon(R.drawable.ocr_128)
          .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
    } catch (Exception e) {
      RFormUtil.logException("ReportInScreen.onCreateOptionsMenu", e);
    }

    return super.onCreateOptionsMenu(menu);
  }

	@Override
	protected void onDestroy() {
		try {
			clearTempFiles();
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onDestroy", e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the configured main form asks the user to confirm quitting instead of closing
		// the screen. Back on any other report goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppConfig config = AppConfig.getInstance();
			String mainFormReportCode = config.getMainFormReportCode();
			if (!RFormUtil.isEmpty(mainFormReportCode)
					&& config.getMainFormReportCode().equalsIgnoreCase(this.reportCode)
					)
			{
				confirmQuit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		handleMenuItemClicked(item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleMenuItemClicked(item);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// isClosing is set only after the report and its sub-detail reports have been fetched
			// without an exception. Until then, every pause starts another background fetch.
			if (!this.isClosing) {
				// Load the report and its sub-detail reports once, in the background
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Report report = RFormUtil.getOnlineReport(ReportInScreen.this.reportCode);
							if (report != null) {
								for (Band b : report.getBands().values()) {
									// Only sub-detail bands name another report that has to be
									// fetched as well.
									if (!b.isSubDetailBand()) continue;
									RFormUtil.getOnlineReport(b.getSubDetailReportCode());
								}
							}
							ReportInScreen.this.isClosing = true;
						} catch (Exception e) {
							RFormUtil.logException("ReportInScreen.onPause", e);
						}
					}
				});
				t.start();
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onPause", e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			if (this.drawer != null) {
				// The drawer refresh runs 5000 ms after the menu is prepared, on a new thread,
				// because the counts come from web-service calls that must stay off the UI thread.
				ReportInScreen.this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								int nSchedules = 0;
								int nMessages = 0;
								int nNewMessages = 0;
								int nFavorites = 0;
								int nUnSubmittedArticles = 0;
								int nUnsubmittedNew = 0;
								int nFormRecords = 0;
								try {
									// Each count has its own try block, so a failure leaves that
									// count at 0 and does not stop the other counts.
									if (isOnline() || AppConfig.getInstance().isOfflineModeEnabled()) {
										try {
											ArrayList<RnElement> favorites = WebServiceUtil.getInstance().getFavorites();
											if (favorites != null && !favorites.isEmpty()) {
												nFavorites = favorites.size();
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
										}

										try {
											ArrayList<RnElement> articles = WebServiceUtil.getInstance().getArticles();
											if (articles != null && !articles.isEmpty()) {
												nUnSubmittedArticles = articles.size();
											}

											nUnsubmittedNew = WebServiceUtil.getInstance().getArticlesCount("N");
											// The larger of the list size and the count of new
											// ("N") items is kept, so the item still shows when
											// the list is shorter than the new-item count. For
											// example, 2 listed articles and 5 new ones give 5.
											if (nUnsubmittedNew > nUnSubmittedArticles) {
												nUnSubmittedArticles = nUnsubmittedNew;
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
											if (nUnSubmittedArticles < 0) {
												nUnsubmittedNew = 0;
												nUnSubmittedArticles = 0;
											}
										}

										try {
											ArrayList<RnElement> schedules = WebServiceUtil.getInstance().getSchedules();
											if (schedules != null && !schedules.isEmpty()) {
												nSchedules = schedules.size();
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
										}

										try {
											ArrayList<RnElement> messages = WebServiceUtil.getInstance().getMessages();
											if (messages != null && !messages.isEmpty()) {
												nMessages = messages.size();
											}
											nNewMessages = WebServiceUtil.getInstance().getMessagesCount("N");
											if (nNewMessages > nMessages) {
												nMessages = nNewMessages;
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
											if (nMessages < 0) {
												nNewMessages = 0;
												nMessages = nNewMessages;
											}
										}
									}

									// count the form records stored locally
									if (AppConfig.getInstance().isOfflineModeEnabled()) {
										Realm realm = RealmUtil.getRealmInstance();
										nFormRecords = (int) RealmUtil.countFormRecordEntities(realm);
										// The Realm instance is closed right after counting, on
										// the same thread that opened it.
										realm.close();
										realm = null;
									}

									// Nothing is posted to the UI once the activity is finishing,
									// because the drawer may already be gone.
									if (!ReportInScreen.this.isFinishing()) {
										final int finalFavorites = nFavorites;
										final int finalUnSubmittedArticles = nUnSubmittedArticles;
										final int finalUnSubmittedNew = nUnsubmittedNew;
										final int finalnSchedules = nSchedules;
										final int finalnMessages = nMessages;
										final int finalnNewMessages = nNewMessages;
										final int finalnFormRecords = nFormRecords;
										ReportInScreen.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// The drawer is rebuilt from scratch each time, so
													// items whose count has dropped to 0 disappear.
													drawer.removeAllItems();

													// When the device is offline and offline mode is
													// off, the counts were never fetched, so all items
													// are shown without badges or filtering.
													if (!isOnline() && !AppConfig.getInstance().isOfflineModeEnabled()) {
														drawer.addItem(ReportInScreen.this.reportsMenuItem);
														drawer.addItem(ReportInScreen.this.favoritesMenuItem);
														drawer.addItem(ReportInScreen.this.repositoryMenuItem);
														drawer.addItem(ReportInScreen.this.scheduleMenuItem);
														drawer.addItem(ReportInScreen.this.messagingMenuItem);
													} else {
														drawer.addItem(ReportInScreen.this.reportsMenuItem);
														if (finalFavorites > 0) drawer.addItem(ReportInScreen.this.favoritesMenuItem);
														if (finalUnSubmittedArticles > 0) {
															drawer.addItem(ReportInScreen.this.repositoryMenuItem);
															if (finalUnSubmittedNew > 0) {
																// A null badge clears any number left over from an
																// earlier refresh.
																drawer.updateBadge(ReportInScreen.this.repositoryMenuItem.getIdentifier(), new StringHolder(String.valueOf(finalUnSubmittedNew)));
															} else {
																drawer.updateBadge(ReportInScreen.this.repositoryMenuItem.getIdentifier(), null);
															}
														}
														if (finalnSchedules > 0) {
															drawer.addItem(ReportInScreen.this.scheduleMenuItem);
														}
														if (finalnMessages > 0) {
															drawer.addItem(ReportInScreen.this.messagingMenuItem);
															if (finalnNewMessages > 0) {
																drawer.updateBadge(ReportInScreen.this.messagingMenuItem.getIdentifier(), new StringHolder(String.valueOf(finalnNewMessages)));
															} else {
																drawer.updateBadge(ReportInScreen.this.messagingMenuItem.getIdentifier(), null);
															}
														}
														if (finalnFormRecords > 0) {
															drawer.addItem(ReportInScreen.this.offlineRecordsMenuItem);
															drawer.updateBadge(ReportInScreen.this.offlineRecordsMenuItem.getIdentifier(), new StringHolder(String.valueOf(finalnFormRecords)));
														}
													}
													// These two items are always added last, whatever
													// the counts are.
													drawer.addItem(ReportInScreen.this.settingsMenuItem);
													drawer.addItem(ReportInScreen.this.aboutMenuItem);
												} catch (Exception e) {
													RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
												}
											}
										});
									}
								} catch (Exception e) {
									RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
									return;
								}
							}
						});
						t.setPriority(Thread.MAX_PRIORITY);
						t.start();
					}
				}, 5000);
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			// Each request code re-runs the action that needed the permission once access is
			// granted. A denial shows a message, except for 9005, which is ignored silently.
			switch (requestCode) {
				case PERMISSION_REQUEST_PrintForm:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						printForm();
					}
					break;
				case PERMISSION_REQUEST_OCRPhotoCapture:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						captureOcrImage();
					} else {
						showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
					}
					break;
				case PERMISSION_REQUEST_COARSE_LOCATION:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						submitCurrentRecord();
					} else {
						showErrorResource(R.string.Alert_RTagFineLocationDenied);
					}
					break;
				case PERMISSION_REQUEST_COARSE_LOCATION_RTAG:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						deleteFormRecord(new RFormUtil.FormRecordListener() {
							@Override
							public void onError(Exception e) {
								// nothing to do
							}

							@Override
							public void onSuccess(FormRecord record) {
								// nothing to do
							}
						});
					} else {
						showErrorResource(R.string.Alert_RTagFineLocationDenied);
					}
					break;
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onRequestPermissionsResult", e);
			showException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Pending offline submission comes first. Otherwise the form is loaded if it is not
			// loaded yet, or the layout is resized if the entry form is not ready.
			if (this.fromCaller) {
				submitOfflineRecords();
			} else if (!ReportInScreen.this.formLoaded) {
				loadReportAsync(null);
			} else if (!ReportInScreen.this.entryFormReady) {
				ReportInScreen.this.resizeFormLayout();
			}

			// entryFormTarget is cleared before use, so the check for pending changes runs only
			// once per return. The record is reloaded only when the user decides not to submit.
			if (this.entryFormTarget) {
				this.entryFormTarget = false;
				if (this.fieldValues != null && !this.fieldValues.isEmpty()) {
					checkPendingChangesWith(false, new BooleanCallback() {
						@Override
						public void onDecision(boolean submit) {
								if (!submit) {
									reloadRecord();
								}
							}
					});
				}
			}

			// refresh the drawer items
			if (this.drawer != null) {
				invalidateOptionsMenu();
			}

			// finishLoadingRecord runs on every resume after the form has loaded, including the
			// first resume that follows loadReportAsync if formLoaded is already set by then.
			if (this.formLoaded) {
				finishLoadingRecord();
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onResume", e);
		}
	}

	/**
	 * The super call is left out, so no instance state is written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	public void showRecordField(FormRecord record, Column column)
	{
		this.executeLookup(record, column, this.formLoaded, isBusy(), this.loadingRecord, null);
	}

	public void exitEditMode() {
		try {
			if (this.fieldWidgets != null) {
				for (ColumnEditorView view : this.fieldWidgets.values()) {
					// Each widget's focus drop is guarded by its own try block, so one failing
					// view does not keep the others focused or the keyboard open.
					try {
						view.dropFocus();
					} catch (Exception e) {
						RFormUtil.logException("ReportInScreen.exitEditMode", e);
					}
				}
			}
			this.hideKeyboard();
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.exitEditMode", e);
		}
	}

	public void handleResponseErrors(FormRecord record, List<JsonNode> errors, ActionCallback callback) {
		// The progress dialog is dismissed first, so the error dialogs that follow are not hidden
		// behind it.
		this.hideBusyDialog();
		Runnable doSubmit = new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					// The RTag confirmation popup is shown only for an online, non-offlined record
					// of this same report; every other case counts as success at once.
					if (ReportInScreen.this.report.isRTagControl()
						&& ReportInScreen.this.report.getReportCode().equals(record.getReportCode())
						&& !record.isOfflined()
						&& isOnline()
						) {
						showRTagConfirmationPopup(callback);
					} else {
						callback.onSuccess();
					}
				}
			}
		};
		// With no errors (null or empty list), the save goes straight on to doSubmit, but only
		// when a callback was given.
		if (errors == null || errors.size() <= 0) {
			if (callback != null) {
				doSubmit.run();
			}
		} else {
			// Errors are shown one at a time: the first is taken and removed, and each dialog's
			// handler recurses with the rest, so the same list is consumed across dialogs and must
			// not be shared with other code while this runs.
			JsonNode node = errors.get(0);
			int errCode = JsonHelper.getInt(node, "ErrorCode");
			final String errMsg = String.format("%s\r\nCode: %d",
					JsonHelper.getText(node, "ErrorText"),
					errCode);
			errors.remove(0);
			// A negative ErrorCode is blocking: after the last error the callback gets
			// onError(null). A positive code asks the user to confirm, where cancel fails and
			// accept continues. Zero is only informational and continues to doSubmit.
			if (errCode < 0) {
				showErrorWithListener(errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errors.size() > 0) {
							handleResponseErrors(record, errors, callback);
						} else if (callback != null) {
							callback.onError(null);
						}
					}
				});
			} else if (errCode > 0) {
				showConfirm(errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errors.size() > 0) {
							handleResponseErrors(record, errors, callback);
						} else if (callback != null) {
							doSubmit.run();
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onError(null);
						}
					}
				});
			} else {
				showMessageDialog(null, errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errors.size() > 0) {
							handleResponseErrors(record, errors, callback);
						} else if (callback != null) {
							doSubmit.run();
						}
					}
				});
			}
		}
	}

	public void submitCurrentRecord() {
		// A missing current record is treated as online, not offlined.
		this.submitFormRecord(this.currentRecord != null
				&& this.currentRecord.isOfflined());
	}

	public void submitFormRecord(final boolean offlined) {
		this.runDeferred(new Runnable() {
			@Override
			public void run() {
				// An offlined record is saved twice in sequence, first with false and then with
				// true once the first save succeeds. submittingOffline stays true until the second save ends,
				// whether it succeeds or fails.
				if (offlined) {
					ReportInScreen.this.submittingOffline = true;
					saveRecord(false, new RFormUtil.FormRecordsResultCallback() {
						@Override
						public void onError(Exception e) {
							ReportInScreen.this.submittingOffline = false;
							RFormUtil.logException("ReportInScreen.submitFormRecord", e);
						}

						@Override
						public void onSuccess(LinkedHashMap<String, String> changedFields, FormRecord saved) {
							try {
								saveRecord(true, new RFormUtil.FormRecordsResultCallback() {
									@Override
									public void onError(Exception e) {
										try {
											ReportInScreen.this.submittingOffline = false;
											RFormUtil.logException("ReportInScreen.submitFormRecord", e);
											// After a failed final save, an offlined record is
											// reloaded by id, so the screen shows the stored state
											// again instead of the edited copy.
											if (ReportInScreen.this.currentRecord != null && ReportInScreen.this.currentRecord.isOfflined()) {
												loadFormRecordById(ReportInScreen.this.currentRecord.getRecordId());
											}
										} catch (Exception e2) {
											RFormUtil.logException("ReportInScreen.submitFormRecord", e2);
										}
									}

									@Override
									public void onSuccess(LinkedHashMap<String, String> changedFields, FormRecord saved) {
										ReportInScreen.this.submittingOffline = false;
									}
								});
							} catch (Exception e) {
								ReportInScreen.this.submittingOffline = false;
								RFormUtil.logException("ReportInScreen.submitFormRecord", e);
							}
						}
					});
				} else {
					Runnable doSubmit = new Runnable() {
						@Override
						public void run() {
							saveRecord(false, new RFormUtil.FormRecordsResultCallback() {
								@Override
								public void onError(Exception e) {
									try {
										RFormUtil.logException("ReportInScreen.submitFormRecord", e);
										if (ReportInScreen.this.currentRecord != null && ReportInScreen.this.currentRecord.isOfflined()) {
											loadFormRecordById(ReportInScreen.this.currentRecord.getRecordId());
										}
									} catch (Exception e2) {
										RFormUtil.logException("ReportInScreen.submitFormRecord", e2);
									}
								}

								@Override
								public void onSuccess(LinkedHashMap<String, String> changedFields, FormRecord saved) {
									try {
										if (ReportInScreen.this.currentRecord != null && ReportInScreen.this.currentRecord.isOfflined()) {
											loadFormRecordById(ReportInScreen.this.currentRecord.getRecordId());
										}
									} catch (Exception e2) {
										RFormUtil.logException("ReportInScreen.submitFormRecord", e2);
									}
								}
							});
						}
					};
					// For an RTag report with an online current record, location and Bluetooth are
					// ensured before the save. In every other case the save runs at once.
					if (ReportInScreen.this.report.isRTagControl()
							&& ReportInScreen.this.currentRecord != null
							&& !ReportInScreen.this.currentRecord.isOfflined()
							) {
						ensureLocationAndBluetooth(false, true, doSubmit);
					} else {
						doSubmit.run();
					}
				}
			}
		}, true);
	}

	/**
	 * Builds a copy of the current record for saving. It returns null when there is no current
	 * record or the copy fails. An empty report code is filled in from this screen, and the None
	 * action becomes Insert.
	 */
	public FormRecord buildRecordForSave(boolean includePrimaryKeys, boolean includeSelectedKeys, boolean forReload) {
		FormRecord newRecord = null;
		if (this.currentRecord != null) {
			newRecord = RFormUtil.copyRecord(this.currentRecord, includePrimaryKeys, includeSelectedKeys, forReload);
			if (newRecord != null) {
				if (RFormUtil.isEmpty(newRecord.getReportCode())) {
					newRecord.setReportCode(this.reportCode);
				}
				if (newRecord.getAction() == FormRecord.RecordAction.None) {
					newRecord.setAction(FormRecord.RecordAction.Insert);
				}

				// When the screen was opened by a caller, the caller's non-empty primary-key
				// values are written into the copy and marked as keys.
				if (this.fromCaller && this.parentRecord != null) {
					if (this.report.getPrimaryKeys() != null) {
						for (String key : this.report.getPrimaryKeys()) {
							FormRecordField field = this.parentRecord.getField(key);
							if (field != null && field.isPrimaryKey()) {
								if (!RFormUtil.isEmpty(field.getValue())) {
									newRecord.setFieldValue(key, field.getValue()).setPrimaryKey(true);
								}
							}
						}
					}
				}

				// make sure the primary keys are not being overwritten
				String[] keys = newRecord.getFields().keySet().toArray(new String[0]);
				for (String key : keys) {
					FormRecordField field = newRecord.getField(key);
					if (field.isPrimaryKey()) {
						if (this.currentRecord != null && !this.currentRecord.isOfflined()) {
							FormRecordField field2 = this.currentRecord.getField(field.getKey());
							if (field2 != null && !RFormUtil.isEmpty(field2.getValue())) {
								if (RFormUtil.valuesDiffer(field2.getValue(), field.getValue())) {
									field.setValue(field2.getValue());
								}
							}
						}
					}
				}
			}
		}
		if (newRecord != null) {
			RFormUtil.prepareFormRecord(newRecord);
			if (this.currentRecord != null) {
				// The merge runs after prepareFormRecord, so anything preparation changes in the
				// copy then goes through the merge with the current record.
				RFormUtil.mergeRecords(newRecord, this.currentRecord);
			}
		}
		return newRecord;
	}

	/**
	 * This returns the live map, not a copy, so callers can see later edits.
	 */
	public LinkedHashMap<String, String> getChangedFields() {
		return this.fieldValues;
	}

	public FormRecord getCurrentRecord() {
		return this.currentRecord;
	}

	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void setLoadCallback(ResultCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	/**
	 * True when fieldValues holds a non-empty value for one of the report's primary keys, or at
	 * least as many entries as there are keys (loadFormRecordByPrimaryKeys then matches them by
	 * position).
	 */
	final boolean hasPrimaryKeyValues() {
		if (report == null || report.getPrimaryKeys() == null || report.getPrimaryKeys().isEmpty() || fieldValues == null)
			return false;
		for (String key : report.getPrimaryKeys()) {
			if (!RFormUtil.isEmpty(fieldValues.get(key)))
				return true;
		}
		return fieldValues.size() >= report.getPrimaryKeys().size();
	}

	private void resetState() {

	}

    /**
     * params[0] is the FormRecord and params[1] is an optional FormRecordCallback. Both are kept
     * in fields so onPostExecute can reach them.
     */
    class DeleteFormRecordTask extends AsyncTask<Object, Void, Result<Void>> {
        FormRecord record;
        RFormUtil.FormRecordListener callback;

        @Override
        protected Result<Void> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                callback = (RFormUtil.FormRecordListener) params[1];
                if (record != null) {
                    // When cancelled is set, the server is not contacted. The record is only
                    // marked with the Delete action. Local files are removed in both branches.
                    if (!cancelled) {
                        // Deletion is refused only when all of these hold: the report names a tag
                        // column, that column exists, the record is not offline, the device is
                        // online, and the record's tag value is empty. The refusal comes back as
                        // an error Result, so onPostExecute shows it as an exception.
                        if (!RFormUtil.isEmpty(report.getRTagMajorMinorColumn())
                                && report.getColumn(report.getRTagMajorMinorColumn()) != null
                                && !record.isOfflined()
                                && isOnline()
                                && RFormUtil.isEmpty(record.getFieldValue(report.getRTagMajorMinorColumn()))
                        ) {
                            return new Result<>(new Exception(getResources().getString(R.string.Alert_RTagApproachToSubmitRecord)));
                        } else {
                            RFormUtil.deleteRecord(record, report.getTimeout());
                        }
                    } else if (record != null) {
                        record.setAction(FormRecord.RecordAction.Delete);
                    }
                    // This runs after the server delete or the Delete marking. If deleteRecord
                    // throws, the catch returns first and the files stay on disk.
                    deleteRecordFiles(record);
                }
                // A null return means success. onPostExecute sends anything without an error to
                // the success or cancelled branch.
                return null;
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected void onPostExecute(Result<Void> result) {
            super.onPostExecute(result);
            // Once the activity is finishing, no UI is touched, and callbacks are not invoked
            // either.
            if (isFinishing()) {
                return;
            }
            if (rTagPopup != null) {
                try {
                    rTagPopup.dismiss();
                    rTagPopup = null;
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.InsertFormRecordTask", e);
                }
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.DeletedFormRecordTask", result.getError());
                hideBusyDialog();
                showException(result.getError());

                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else if (!cancelled) {
                hideBusyDialog();

                String message = report.getDeleteMessage() != null ? report.getDeleteMessage() : getResources().getString(R.string.Alert_Delete_Record_Successfully);
                showMessageDialog(getResources().getString(R.string.Alert_Msg), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Navigation happens only after the user dismisses the dialog. Offline
                        // records open a fresh form first, then the search screen or finish.
                        // Online records follow the report's add, then browse, then close
                        // permission order.
                        if (record != null && record.isOfflined()) {
                            addFormRecord();
                            if (hasStoredReport()) {
                                // openSearchScreen runs through post2 rather than directly, after
                                // addFormRecord has already been started.
                                postDeferred(new Runnable() {
                                    @Override
                                    public void run() {
                                        openSearchScreen(true);
                                    }
                                });
                            } else if (finishOnDone) {
                                finish();
                            }
                        } else if (report.isAllowAdd()) {
                            addFormRecord();
                        } else if (report.isAllowBrowse()) {
                            openSearchScreen(false);
                        } else {
                            ReportInScreen.this.finish();
                        }
                    }
                });

                if (recordListener != null) {
                    // Offline records are reported as deleted, and online ones as refreshed. In
                    // both cases the listener gets the same record object.
                    if (record != null && record.isOfflined()) {
                        recordListener.onRecordDeleted(record);
                    } else {
                        recordListener.onRecordRefreshed(record);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(record);
                }
            } else {
                hideBusyDialog();
                if (getCallingActivity() == null) {
                    if (recordListener != null) {
                        recordListener.onRecordValidated(record);
                    }
                    if (callback != null) {
                        callback.onSuccess(record);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(record);
                    }
                    Intent intent = new Intent();
                    if (record != null) {
                        intent.putExtra("FORM_RECORD", record);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * params[0] is the image File. The task returns the parsed OCR JSON, or null when there is
     * nothing usable.
     */
    class ProcessOcrImageTask extends AsyncTask<Object, Void, Result<JsonNode>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected Result<JsonNode> doInBackground(Object... objects) {
            Bitmap bitmap = null;
            try {
                File imageFile = (File) objects[0];
                JsonNode responseJson = null;
                // If the file is missing or has no extension, no request is made. The result
                // carries a null value, which shows the empty OCR message rather than an error.
                if (imageFile != null && imageFile.exists()) {
                    String fileExtension = FileUtil.getFileExtension(imageFile);
                    if (fileExtension != null) {
                        // Rotate by the EXIF orientation and re-save as JPEG before uploading
                        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.fromFile(imageFile), "r");
                        final int orientation = ImageColumnView.readExifOrientation(parcelFileDescriptor.getFileDescriptor());
                        Bitmap rotatedBitmap = ImageColumnView.applyExifRotation(bitmap, orientation);
                        // The original bitmap is recycled only when rotation produced a different
                        // instance. If applyExifRotation returns the same bitmap or null, the
                        // original is kept.
                        if (bitmap != rotatedBitmap && rotatedBitmap != null) {
                            bitmap.recycle();
                            bitmap = rotatedBitmap;
                        }
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                            // This overwrites the source image in place as JPEG at quality 50. The
                            // upload below reads this re-saved file, not the original.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                            fileOutputStream.close();
                        } finally {
                            // The bitmap is nulled after recycling so the outer finally does not
                            // recycle it a second time.
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }


                        // Build the request entity
                        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("SessionID", WebServiceUtil.getInstance().getSessionId());
                        //添加上传的资源
                        MediaType mediaType = MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension));
                        // An empty or vanished file still sends a request, but it has only the
                        // SessionID part and no image.
                        if (imageFile.exists() && imageFile.length() > 0) {
                            multipartBodyBuilder.addFormDataPart("OCRImage",
                                    imageFile.getName(),
                                    RequestBody.create(mediaType, imageFile));
                        }


                        MultipartBody requestBody = multipartBodyBuilder.build(); //产生requestBody

                        Request request = new Request.Builder()
                                .url(WebServiceUtil.getInstance().getWebClientUrl() + "/RForm_OCR.ashx")
                                .post(requestBody)
                                .build(); //产生Request

                        Response response = WebServiceUtil.getInstance().getClient().newCall(request).execute();
                        // A non-2xx response is not an error here. It falls through to a null
                        // value and the empty OCR message.
                        if (response.isSuccessful()) {
                            //上传成功
                            InputStream inputStream = response.body().byteStream();
                            if (inputStream != null) {
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                                responseJson = JsonHelper.getMapper().readTree(bufferedInputStream);
                                if (responseJson != null && !responseJson.isNull()) {
                                    // The server wraps its reply. "Error" becomes an exception.
                                    // "Data" holds JSON as a string, so it is parsed a second
                                    // time. Any other shape counts as no result.
                                    if (responseJson.has("Error")) {
                                        return new Result<>(new Exception(responseJson.get("Error").asText()));
                                    } else if (responseJson.has("Data")) {
                                        responseJson = JsonHelper.getMapper().readTree(responseJson.get("Data").asText());
                                    } else {
                                        responseJson = null;
                                    }
                                } else {
                                    responseJson = null;
                                }
                            }
                        }
                    }
                }
                return new Result<JsonNode>(responseJson);
            } catch (Exception e) {
                return new Result<>(e);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        @Override
        protected void onPostExecute(Result<JsonNode> jsonNodeResult) {
            super.onPostExecute(jsonNodeResult);
            if (isFinishing()) {
                return;
            }
            hideBusyDialog();
            if (jsonNodeResult != null && jsonNodeResult.getError() != null) {
                RFormUtil.logException("ReportInScreen.ProcessOcrImageTask", jsonNodeResult.getError());
                showException(jsonNodeResult.getError());
            } else {
                // jsonNodeResult is assumed non-null here, because doInBackground always returns a
                // Result.
                JsonNode result = jsonNodeResult.getValue();
                if (result != null && !result.isNull()) {
                    // A body with both "code" and "message" is treated as a service error. The
                    // message is shown, and then the empty-result message follows too. A usable
                    // result must have a non-empty "regions" array.
                    if (result.has("code") && result.has("message")) {
                        showErrorMessage(result.get("message").asText());
                        result = null;
                    } else if (!result.has("regions") || !result.get("regions").isArray() || result.get("regions").size() == 0) {
                        result = null;
                    }
                }
                if (result != null && !result.isNull()) {
                    showOcrResult(result);
                } else {
                    showMessageResId(R.string.Alert_EmptyOcrResult);
                }
            }
        }
    }

    /**
     * params are the record, the column and the field value, in that order. The errors end up as a
     * tooltip on the column's editor view.
     */
    class ValidateFieldValueTask extends AsyncTask<Object, Void, Result<List<JsonNode>>> {
        FormRecord record;
        Column column;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Result<List<JsonNode>> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                column = (Column) params[1];
                String fieldValue = (String) params[2];
                List<JsonNode> errors = null;
                if (record != null && record.getReport() != null && column != null) {
                    // d is taken before the validation call and passed to logEventAt afterwards,
                    // so the logged event brackets the server round trip.
                    Date d = RFormUtil.logEventStart("ReportInScreen.ValidateFieldValueTask",
                            "ValidateFormColumnData",
                            String.format("reportCode:%s, tableName:%s, columnName:%s", record.getReportCode(), record.getReport().getTableName(), column.getKey()));
                    JsonNode responseJson = RFormUtil.validateColumnData(record.getReport(), column, record);
                    if (responseJson != null && !responseJson.isNull() && responseJson.isArray()) {
                        // Only an array response is checked for errors. Any other shape leaves
                        // errors null, which hides the tooltip.
                        errors = distinctErrors(responseJson);
                    }
                    RFormUtil.logEventAt(d, "ReportInScreen.ValidateFieldValueTask",
                            "ValidateFormColumnData",
                            String.format("reportCode:%s, tableName:%s, columnName:%s", record.getReportCode(), record.getReport().getTableName(), column.getKey()));
                }
                return new Result<>(errors);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(Result<List<JsonNode>> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.ValidateFieldValueTask", result.getError());
                showException(result.getError());
            } else if (column != null) {
                // If the field's widget is no longer in fieldWidgets, the result is dropped
                // silently.
                ColumnEditorView view = fieldWidgets.get(column.getKey());
                if (view != null) {
                    // Errors are joined with CRLF, each as text then its code. For example, two
                    // errors give "A\r\nCode: 1\r\nB\r\nCode: 2".
                    if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (JsonNode error : result.getValue()) {
                            int code = JsonHelper.getInt(error, "ErrorCode");
                            String text = JsonHelper.getText(error, "ErrorText");
                            if (builder.length() > 0) {
                                builder.append("\r\n");
                            }
                            builder.append(String.format("%s\r\nCode: %d", text, code));
                        }
                        view.showErrorTooltip(builder.toString());
                    } else {
                        view.hideErrorTooltip();
                    }
                }
            }
        }
    }

    /**
     * params are the record and an ActionCallback. The callback receives either onSuccess or
     * onError, or is passed on to handleResponseErrors.
     */
    class ValidateDeleteTask extends AsyncTask<Object, Void, Result<List<JsonNode>>> {
        FormRecord record;
        ActionCallback callback;

        @Override
        protected Result<List<JsonNode>> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                callback = (ActionCallback) params[1];
                List<JsonNode> errors = null;
                if (record != null) {
                    // record.getReport() is dereferenced here without a null check, unlike in
                    // ValidateFieldValueTask.
                    Date d = RFormUtil.logEventStart("ReportInScreen.ValidateFormRecordTask",
                            "ValidateFormRecord",
                            String.format("reportCode: %s, tableName:%s", record.getReportCode(), record.getReport().getTableName()));
                    // Server-side checks run before a delete. A non-empty error list is handed to
                    // handleResponseErrors together with the callback. An empty or non-array reply
                    // counts as success.
                    JsonNode result = RFormUtil.validateFormRecord(record.getReport(), record, report.getTimeout());
                    if (result != null && !result.isNull() && result.isArray()) {
                        errors = distinctErrors(result);
                    }
                    RFormUtil.logEventAt(d, "ReportInScreen.ValidateFormRecordTask",
                            "ValidateFormRecord",
                            String.format("reportCode: %s, tableName:%s", record.getReportCode(), record.getReport().getTableName()));
                }
                return new Result<>(errors);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected void onPostExecute(Result<List<JsonNode>> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.ValidateFormRecordTask", result.getError());
                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else {
                if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
                    handleResponseErrors(record, result.getValue(), callback);
                } else {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        }
    }

    /**
     * Updates an existing record in the background. Expects params[0] to be a FormRecord and
     * params[1] a FormRecordsResultCallback; any other types throw ClassCastException, which is
     * caught and returned as the error result.
     */
    class UpdateFormRecordTask extends AsyncTask<Object, Void, Result<Void>> {
        FormRecord record;
        RFormUtil.FormRecordsResultCallback callback;

        @Override
        protected Result<Void> doInBackground(Object... params) {
            try {
                // The params are read inside the try block so that a bad cast ends up as an error
                // Result instead of crashing the worker thread.
                record = (FormRecord) params[0];
                callback = (RFormUtil.FormRecordsResultCallback) params[1];
                // A null record or a cancelled screen skips the update, and the method returns
                // null, which onPostExecute treats as success.
                if (!cancelled && record != null) {
                    // an online record needs the RTag major/minor value before it can be submitted
                    if (!RFormUtil.isEmpty(report.getRTagMajorMinorColumn()) &&
                            report.getColumn(report.getRTagMajorMinorColumn()) != null &&
                            !record.isOfflined() && isOnline() &&
                            RFormUtil.isEmpty(record.getFieldValue(report.getRTagMajorMinorColumn()))) {

                        // The check only applies when the report defines that column, the record
                        // is not offline and the device is online; offline records may be saved
                        // without it.
                        return new Result<>(new Exception(getResources().getString(R.string.Alert_RTagApproachToSubmitRecord)));
                    }

                    RFormUtil.updateRecord(record, report.getTimeout());
                }
                // Success is signalled by a null Result, not by a Result without an error;
                // onPostExecute accepts both.
                return null;
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @SuppressWarnings({"unchecked"})
        @Override
        protected void onPostExecute(Result<Void> result) {
            super.onPostExecute(result);

            // Once the activity is finishing, no UI work is done, so neither the listener nor the
            // callback is notified.
            if (isFinishing())
                return;

            if (rTagPopup != null) {
                try {
                    // dismiss can throw if the dialog's window is already gone; the field is only
                    // cleared when dismiss succeeds.
                    rTagPopup.dismiss();
                    rTagPopup = null;
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.InsertFormRecordTask", e);
                }
            }

            String str = null;

            if (result == null || result.getError() == null) {
                if (!cancelled) {
                    // Records whose action is Post skip the reload and message, but the listener
                    // and callback below still run.
                    if (record.getAction() != FormRecord.RecordAction.Post) {

                        hideBusyDialog();

                        //load record
                        if (currentRecord != null && currentRecord.isOfflined()) {
                            loadFormRecordById(currentRecord.getRecordId());
                        } else {
                            loadFormRecordByPrimaryKeys(fieldValues);
                        }

                        // Saved-dialogue modes 1 and 2 reload by primary keys again, and no
                        // message is shown; every other mode shows the update or offline message.
                        if (report.getSavedDialogue() == 1 || report.getSavedDialogue() == 2) {
                            loadFormRecordByPrimaryKeys(fieldValues);
                        } else {
                            boolean offline = true;
                            // A record only counts as saved online when the device is online and
                            // the record is not marked offline.
                            if (isOnline() && (record == null || !record.isOfflined())) {
                                if (report.getUpdateMessage() != null) {
                                    str = report.getUpdateMessage();
                                } else {
                                    str = getResources().getString(R.string.Alert_Update_Record_Successfully);
                                }
                                offline = false;
                            }

                            // The offline message is suppressed when the screen is about to finish
                            // or submittingOffline is set, so str can stay null and no dialog appears.
                            if (offline && !finishOnDone && !submittingOffline) {
                                str = getResources().getString(R.string.Alert_Offline_Record_Save_Successfully);
                            }

                            if (!RFormUtil.isEmpty(str)) {
                                showMessageDialog(getResources().getString(R.string.Alert_Msg), str, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the message is closed, the busy indicator comes
                                        // back if work is still in progress.
                                        if (isBusy())
                                            showBusy();
                                    }
                                });
                            }
                        }
                    }

                    if (recordListener != null) {
                        // An offline current record is reported as saved, while anything else is
                        // reported as created, even though this task performs an update.
                        if (currentRecord != null && currentRecord.isOfflined()) {
                            recordListener.onRecordSaved(record);
                        } else {
                            recordListener.onRecordCreated(record);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(fieldValues, record);
                    }
                } else {
                    hideBusyDialog();

                    if (getCallingActivity() == null) {
                        if (recordListener != null) recordListener.onRecordFiltered(record);
                        if (callback != null) {
                            callback.onSuccess(fieldValues, record);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(fieldValues, record);
                        }
                        Intent data = new Intent();
                        // The record must be Parcelable or Serializable to be placed in the
                        // Intent.
                        data.putExtra("FORM_RECORD", record);
                        ReportInScreen.this.setResult(RESULT_OK, data);
                        ReportInScreen.this.finish();
                    }
                }
            } else {
                // On failure, the error is logged, shown to the user and passed to the callback in
                // that order.
                RFormUtil.logException("ReportInScreen.UpdateFormRecordTask", result.getError());

                hideBusyDialog();

                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

    }

    /**
     * Posts a record in the background. Expects params as form id (String), key values
     * (LinkedHashMap) and a RecordCallback; the record is reloaded from those keys, and nothing is
     * posted if no record is found.
     */
    class PostFormRecordTask2 extends AsyncTask<Object, Void, Result<Void>> {
        String formId;
        LinkedHashMap<String, String> values;
        FormRecord savedRecord = null;
        RFormUtil.FormRecordsResultCallback callback;

        @Override
        protected Result<Void> doInBackground(Object... params) {
            try {
                formId = (String) params[0];
                values = (LinkedHashMap<String, String>) params[1];
                callback = (RFormUtil.FormRecordsResultCallback) params[2];
                savedRecord = RFormUtil.loadRecord(formId, values);
                if (savedRecord != null) {
                    // The action is set to Post before posting, and UpdateFormRecordTask also
                    // checks this value.
                    savedRecord.setAction(FormRecord.RecordAction.Post);
                    RFormUtil.postRecord(savedRecord);
                }
                return null;
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @SuppressWarnings({"unchecked"})
        @Override
        protected void onPostExecute(Result<Void> result) {
            super.onPostExecute(result);

            if (isFinishing())
                return;

            if (result == null || result.getError() == null) {
                if (!cancelled) {
                    hideBusyDialog();
                    final LinkedHashMap<String, String> keyValues = values;

                    StringBuilder msg = new StringBuilder();

                    // An offline result only gets a message when the screen stays open and was not
                    // started from a caller. An online post appends each primary key on its own
                    // line unless the report hides them, e.g. "\r\nID: 42".
                    if (!isOnline() || (savedRecord != null && savedRecord.isOfflined())) {
                        if (!finishOnDone && !fromCaller) {
                            msg.append(getResources().getString(R.string.Alert_Offline_Record_Save_Successfully));
                        }
                    } else {
                        if (report.getPostMessage() != null) {
                            msg.append(report.getPostMessage());
                        } else {
                            msg.append(getResources().getString(R.string.Alert_Post_Record_Successfully));
                        }
                        if (!report.isHidePrimaryKey() && keyValues != null && !keyValues.isEmpty()) {
                            for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                                msg.append(String.format("\r\n%s: %s", entry.getKey(), entry.getValue()));
                            }
                        }
                    }

                    // Notifies the listener and callback, but only when no activity is waiting for
                    // a result; with a caller, only the finish path below reports back.
                    Runnable noMsgRun = new Runnable() {
                        @Override
                        public void run() {
                            if (getCallingActivity() == null) {
                                if (recordListener != null) {
                                    if (savedRecord != null && savedRecord.isOfflined()) {
                                        recordListener.onRecordChanged(savedRecord);
                                    } else {
                                        recordListener.onRecordCopied(savedRecord);
                                    }
                                }
                                if (callback != null) {

                                    callback.onSuccess(keyValues, savedRecord);
                                }
                            }
                        }
                    };

                    // Finishing early here skips both the message and noMsgRun, so neither the
                    // listener nor the callback hears about the save.
                    if (!submittingOffline && finishOnDone && !fromCaller && savedRecord != null && savedRecord.isOfflined()) {
                        finish();
                    } else {
                        if (msg.length() > 0) {
                            AlertDialog alert = createDialog(null, msg.toString());
                            if (!fromCaller) {
                                boolean handled = false;
                                if (isOnline() && savedRecord != null && !savedRecord.isOfflined()
                                        && keyValues != null && !keyValues.isEmpty()) {
                                    // Posted-dialogue modes 1 and 2 navigate at once without
                                    // showing the alert; modes 3, 4 and the default attach the
                                    // navigation to the dialog buttons and then show it.
                                    if (report.getPostedDialogue() == 1) {
                                        loadFormRecordByPrimaryKeys(keyValues);
                                    } else if (report.getPostedDialogue() == 2) {
                                        addFormRecord();
                                    } else {
                                        if (!fromCaller) {
                                            if (isOnline() && savedRecord != null && !savedRecord.isOfflined() && !keyValues.isEmpty()) {
                                                if (report.getPostedDialogue() == 3) {
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            loadFormRecordByPrimaryKeys(keyValues);
                                                        }
                                                    });
                                                } else if (report.getPostedDialogue() == 4) {
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            addFormRecord();
                                                        }
                                                    });
                                                } else {
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            addFormRecord();
                                                        }
                                                    });
                                                    // The print button reloads the record by its keys
                                                    // first, so that printForm runs against the posted
                                                    // record; a load error is ignored.
                                                    if (report.isAllowPrint() && report.isPrintOnceOnly()) {
                                                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.Menu_Print), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                loadFormRecordByPrimaryKeysWithCallback(keyValues, new RFormUtil.FormRecordListener() {
                                                                    @Override
                                                                    public void onSuccess(FormRecord formRecord) {
                                                                        printForm();
                                                                    }

                                                                    @Override
                                                                    public void onError(Exception e) {

                                                                    }

                                                                });
                                                            }
                                                        });
                                                    }

                                                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.view), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            loadFormRecordByPrimaryKeys(keyValues);
                                                        }
                                                    });
                                                }
                                            } else {
                                                alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (currentRecord != null && currentRecord.isOfflined()) {
                                                            loadFormRecordById(currentRecord.getRecordId());
                                                        } else {
                                                            addFormRecord();
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        alert.show();
                                    }
                                    // handled is set for every online post with keys, whichever
                                    // mode applied, so the fallback dialog below is only for
                                    // offline or keyless results.
                                    handled = true;
                                }

                                // When submittingOffline is set, the fallback dialog is not shown, but
                                // noMsgRun still runs.
                                if (!handled && !submittingOffline) {
                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            addFormRecord();
                                        }
                                    });
                                    alert.show();
                                }

                                noMsgRun.run();
                            } else {
                                // With a caller present, the screen moves on after 200 ms without
                                // showing the message; noMsgRun is called after navigation, and it
                                // does nothing here because getCallingActivity is non-null.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentRecord != null && currentRecord.isOfflined()) {
                                            loadFormRecordById(currentRecord.getRecordId());
                                        } else {
                                            addFormRecord();
                                        }
                                        noMsgRun.run();
                                    }
                                }, 200);
                            }
                        } else {
                            noMsgRun.run();
                        }
                    }
                } else {
                    hideBusyDialog();

                    if (getCallingActivity() == null) {
                        if (recordListener != null) recordListener.onRecordLoaded(savedRecord);
                        if (callback != null) {
                            callback.onSuccess(null, savedRecord);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null, savedRecord);
                        }
                        Intent data = new Intent();
                        data.putExtra("FORM_RECORD", savedRecord);
                        ReportInScreen.this.setResult(RESULT_OK, data);
                        ReportInScreen.this.finish();
                    }
                }
            } else {
                // The log tag names PostFormRecordTask, not PostFormRecordTask2, so log searches
                // need that name.
                RFormUtil.logException("ReportInScreen.PostFormRecordTask", result.getError());

                hideBusyDialog();

                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }
    }

    /**
     * Loads one record. params must be, in order: record code (String), key values
     * (LinkedHashMap), FormRecordListener, and load mode (Integer). A wrong order fails the casts,
     * and the exception is returned as the Result error.
     */
    class LoadFormRecordTask2 extends AsyncTask<Object, Void, Result<FormRecord>> {

        RFormUtil.FormRecordListener callback;
        String recordCode;
        LinkedHashMap<String, String> keyValues;
        int loadMode;

        @SuppressWarnings("unchecked")
        @Override
        protected Result<FormRecord> doInBackground(Object... params) {
            try {
                recordCode = (String) params[0];
                keyValues = (LinkedHashMap<String, String>) params[1];
                callback = (RFormUtil.FormRecordListener) params[2];
                loadMode = (Integer) params[3];
                // Load mode 1 loads the next record, 2 the previous one, and any other value
                // uses loadRecord.
                FormRecord record = loadMode == 1 ? RFormUtil.loadNextRecord(recordCode, keyValues)
                        : loadMode == 2 ? RFormUtil.loadPrevRecord(recordCode, keyValues)
                        : RFormUtil.loadRecord(recordCode, keyValues);
                if (record != null) {
                    // A record that came from storage is marked Update, so it is treated as an
                    // existing record rather than a new one.
                    record.setAction(FormRecord.RecordAction.Update);
                }
                return new Result<>(record);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
            loadingRecord = true;
        }

        @Override
        protected void onPostExecute(Result<FormRecord> result) {
            super.onPostExecute(result);
            // Once the activity is finishing, no UI or callback work is done, so the callback is
            // never called in that case.
            if (isFinishing()) {
                return;
            }
            // The error path clears loadingRecord itself, because loadFormRecord is never reached.
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.LoadFormRecordTask", result.getError());
                loadingRecord = false;
                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else {
                FormRecord record = result != null ? result.getValue() : null;
                if (record != null || currentRecord == null) {
                    // loadingRecord stays true here; loadFormRecord receives the callback and
                    // finishes the load (with no record and none shown, on a new record without
                    // the keys that found nothing).
                    if (record == null) fieldValues = null;
                    loadFormRecord(record, callback);
                } else {
                    // No matching record is not an error. The callback gets onSuccess(null).
                    loadingRecord = false;
                    hideBusyDialog();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }

    }

    /**
     * Layout state of one column editor. The applied* fields keep the values the view shows so that
     * changed disabled, visible or top values can be compared with them or put back.
     */
    private class ColumnLayout {
        public ColumnEditorView view;

        public String key;

        public Integer top;

        public Integer bottom;

        public Integer left;

        public Integer right;

        public Integer width;

        public Integer height;

        public Integer groupId;

        public boolean disabled;

        public boolean visible;

        public boolean adjusted;

        public ColumnLayout parent;

        public boolean appliedDisabled;
        public Integer appliedTop;
        public boolean appliedVisible;

        public boolean overlapped;
        public Integer shiftedTop;
        public Integer groupTop;
        public Integer groupHeight;
        public Integer groupBottom;

        /**
         * Starts with disabled false and visible true. If an exception is thrown partway through,
         * the fields set so far keep their values and the rest stay null.
         */
        public ColumnLayout(ColumnEditorView widget) {
            try {
                Column column = widget.getColumn();
                key = column.getKey();
                disabled = false;
                visible = true;
                adjusted = false;
                this.view = widget;

                // Margins already applied to a RelativeLayout take precedence. The column's own
                // top and height are used only when there are no such params.
                if (widget.getLayoutParams() != null && widget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) widget.getLayoutParams();
                    top = layoutParams.topMargin;
                    height = layoutParams.height;
                } else {
                    top = column.getTop();
                    height = column.getHeight();
                }

                appliedDisabled = disabled;
                appliedTop = top;
                appliedVisible = visible;
            } catch (Exception e) {
                RFormUtil.logException("EnableConditionAdjustmentItem.EnableConditionAdjustmentItem", e);
            }
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Loads a report and its sub-detail reports. params must be the report code (String) followed
     * by a ResultCallback.
     */
    class LoadReportTask extends AsyncTask<Object, Void, Result<Report>> {

        ResultCallback callback;
        String reportCode;

        @Override
        protected Result<Report> doInBackground(Object... params) {
            try {
                reportCode = (String) params[0];
                callback = (ResultCallback) params[1];
                // When the report already held has the same code, it is reused instead of being
                // loaded again.
                Report loadedReport = (report != null && report.getReportCode().equals(reportCode)) ? report : RFormUtil.loadReport(reportCode);
                if (loadedReport != null && loadedReport.getBands() != null && !loadedReport.getBands().isEmpty()) {
                    List<Thread> threads = new ArrayList<>();
                    for (Band band : loadedReport.getBands().values()) {
                        // One thread is started per sub-detail band that has a code but no report
                        // yet. Bands that already have a report are skipped.
                        if (band.isSubDetailBand() && !RFormUtil.isEmpty(band.getSubDetailReportCode()) && band.getSubDetailReport() == null) {
                            // Sub-detail reports are loaded in parallel and joined below
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Report subReport = RFormUtil.loadReport(band.getSubDetailReportCode());
                                        band.setSubDetailReport(subReport);
                                        if (subReport != null) {
                                            Realm realm = null;
                                            try {
                                                realm = RealmUtil.getRealmInstance();
                                                // The view count goes up only when the sub-report
                                                // actually loaded. The Realm instance is closed in
                                                // every case.
                                                RealmUtil.incrementViewCount(realm, band.getSubDetailReportCode());
                                            } catch (Exception e) {
                                                RFormUtil.logException("EnableConditionAdjustmentItem.InitEntryFormTask", e);
                                            } finally {
                                                if (realm != null) {
                                                    realm.close();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("EnableConditionAdjustmentItem.InitEntryFormTask", e);
                                        showException(e);
                                    }
                                }
                            });
                            threads.add(t);
                            t.start();
                        }
                    }
                    // Joining every thread makes sure all sub-detail reports are attached before
                    // the report is returned. An interrupt while joining ends up as the Result
                    // error.
                    for (Thread t : threads) {
                        t.join();
                    }
                }
                return new Result<>(loadedReport);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The busy indicator appears only on the first load, when no report is held yet.
            if (report == null) {
                showBusy();
            }
        }

        @Override
        protected void onPostExecute(Result<Report> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            // On success the entry form is built first and the busy dialog is hidden afterwards.
            // loadCallback is told the outcome in both branches.
            if (result != null && result.getValue() != null) {
                initEntryForm(result.getValue(), callback);
                hideBusyDialog();
                if (loadCallback != null) {
                    loadCallback.onResult(true);
                }
            } else {
                hideBusyDialog();
                if (callback != null) {
                    callback.onResult(false);
                }
                if (loadCallback != null) {
                    loadCallback.onResult(false);
                }
                // A failed load always finishes the activity. When there is an error, this happens
                // after the user dismisses the error dialog; otherwise it happens at once.
                if (result.getError() != null) {
                    showErrorWithListener(result.getError().getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        }

    }

    /**
     * Inserts a record. params must be the FormRecord followed by a FormRecordsResultCallback. The
     * result is the primary-key map, or null when the record is null.
     */
    class InsertFormRecordTask extends AsyncTask<Object, Void, Result<LinkedHashMap<String, String>>> {

        FormRecord formRecord;
        RFormUtil.FormRecordsResultCallback callback;

        @Override
        protected Result<LinkedHashMap<String, String>> doInBackground(Object... params) {
            try {
                formRecord = (FormRecord) params[0];
                callback = (RFormUtil.FormRecordsResultCallback) params[1];
                LinkedHashMap<String, String> pks = null;
                if (formRecord != null) {

                    // When cancelled, nothing is inserted. The primary keys are read from the
                    // record's own fields, a null value becomes "", and keys with no field are
                    // left out.
                    if (cancelled) {
                        if (report != null && report.getPrimaryKeys() != null) {
                            pks = new LinkedHashMap<>();
                            for (String key : report.getPrimaryKeys()) {
                                FormRecordField ff = formRecord.getField(key);
                                if (ff != null) {
                                    pks.put(ff.getKey(), ff.getValue() != null ? ff.getValue() : "");
                                }
                            }
                        }
                    } else {
                        // When the report names an r-tag column that exists, an online record that
                        // is not offlined and has an empty value in that column is refused with a
                        // message instead of being inserted.
                        if (!RFormUtil.isEmpty(report.getRTagMajorMinorColumn()) && report.getColumn(report.getRTagMajorMinorColumn()) != null) { // r-tag approach used to finish record.
                            if (!formRecord.isOfflined() && isOnline() && RFormUtil.isEmpty(formRecord.getFieldValue(report.getRTagMajorMinorColumn()))) {
                                return new Result<>(new Exception(getResources().getString(R.string.Alert_RTagApproachToSubmitRecord)));
                            }
                        }
                        pks = RFormUtil.insertRecord(formRecord, report.getTimeout());
                    }
                }
                return new Result<>(pks);
            } catch (Exception e) {
                return new Result<>(e);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected void onPostExecute(Result<LinkedHashMap<String, String>> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            // rTagPopup is dismissed and cleared before the result is handled, so a later
            // insert does not find a stale dialog.
            if (rTagPopup != null) {
                try {
                    rTagPopup.dismiss();
                    rTagPopup = null;
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.InsertFormRecordTask", e);
                }
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.InsertFormRecordTask", result.getError());
                hideBusyDialog();
                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else {
                // This branch is the normal insert. The else branch further down handles the
                // cancelled case.
                if (!cancelled) {
                    final LinkedHashMap<String, String> pks = result != null ? result.getValue() : null;
                    StringBuilder message = new StringBuilder();
                    // A record whose action is Post produces no message, so it skips the dialog
                    // and goes straight to the final branch.
                    if (formRecord.getAction() != FormRecord.RecordAction.Post) {
                        hideBusyDialog();
                        // Offline saves show the offline message only when the activity will
                        // neither finish nor return to a caller.
                        if (!isOnline() || (formRecord != null && formRecord.isOfflined())) {
                            if (!finishOnDone && !fromCaller) {
                                message.append(getResources().getString(R.string.Alert_Offline_Record_Save_Successfully));
                            }
                        } else {
                            if (report.getInsertMessage() != null) {
                                message.append(report.getInsertMessage());
                            } else {
                                message.append(getResources().getString(R.string.Alert_Insert_Record_Successfully));
                            }
                            // Each primary key adds a line. For example, a key ID with value 42
                            // adds "\r\nID: 42" to the message.
                            if (!report.isHidePrimaryKey()) {
                                if (pks != null && !pks.isEmpty()) {
                                    for (Map.Entry<String, String> pk : pks.entrySet()) {
                                        message.append(String.format("\r\n%s: %s", pk.getKey(), pk.getValue()));
                                    }
                                }
                            }
                        }
                    }
                    final LinkedHashMap<String, String> resultMap = pks;
                    // Notifies the listener and callback only when the activity was not started
                    // for a result. An offlined record is reported as changed, and any other
                    // record as copied.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getCallingActivity() == null) {
                                if (recordListener != null) {
                                    if (formRecord != null && formRecord.isOfflined()) {
                                        recordListener.onRecordChanged(formRecord);
                                    } else {
                                        recordListener.onRecordCopied(formRecord);
                                    }
                                }
                                if (callback != null) {
                                    callback.onSuccess(resultMap, formRecord);
                                }
                            }
                        }
                    };
                    // An offline save that should finish on completion closes the activity without
                    // a dialog and without running the notifier.
                    if (!submittingOffline && finishOnDone && !fromCaller && formRecord != null && formRecord.isOfflined()) {
                        finish();
                    } else if (message.length() > 0) {
                        String frName = message.toString();
                        AlertDialog dlg = createDialog(null, frName);
                        if (!fromCaller) {
                            boolean dialogShown = false;
                            // Online saves that returned keys follow report.getSavedDialogue(). 1
                            // opens the saved record directly, 2 starts a new record directly, 3
                            // and 4 show an OK button that does one of those, and any other value
                            // offers OK (new record), View, and Print when print-once is allowed.
                            if (isOnline() && formRecord != null && !formRecord.isOfflined() && pks != null && !pks.isEmpty()) {
                                if (report.getSavedDialogue() == 1) {
                                    // For values 1 and 2 the dialog is built but never shown.
                                    // dialogShown is still set, so the fallback dialog below is
                                    // skipped too.
                                    loadFormRecordByPrimaryKeys(pks);
                                } else if (report.getSavedDialogue() == 2) {
                                    addFormRecord();
                                } else {
                                    if (!fromCaller) {
                                        if (isOnline() && formRecord != null && !formRecord.isOfflined() && !pks.isEmpty()) {
                                            if (report.getSavedDialogue() == 3) {
                                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        loadFormRecordByPrimaryKeys(resultMap);
                                                    }
                                                });
                                            } else if (report.getSavedDialogue() == 4) {
                                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        addFormRecord();
                                                    }
                                                });
                                            } else {
                                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        addFormRecord();
                                                    }
                                                });
                                                if (report.isAllowPrint() && report.isPrintOnceOnly()) {
                                                    dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.Menu_Print), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Print first reloads the saved record by its keys
                                                            // and prints only after that load succeeds. A load
                                                            // error is ignored.
                                                            loadFormRecordByPrimaryKeysWithCallback(resultMap, new RFormUtil.FormRecordListener() {
                                                                @Override
                                                                public void onSuccess(FormRecord formRecord) {
                                                                    printForm();
                                                                }

                                                                @Override
                                                                public void onError(Exception error) {
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.view), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        loadFormRecordByPrimaryKeys(resultMap);
                                                    }
                                                });
                                            }
                                        } else {
                                            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (currentRecord != null && currentRecord.isOfflined()) {
                                                        loadFormRecordById(currentRecord.getRecordId());
                                                    } else {
                                                        addFormRecord();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    dlg.show();
                                }
                                dialogShown = true;
                            }
                            // Fallback for offline saves or saves without keys: OK starts a new
                            // record. This is skipped while submittingOffline is set.
                            if (!dialogShown && !submittingOffline) {
                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addFormRecord();
                                    }
                                });
                                dlg.show();
                            }
                            // The notifier runs right away, without waiting for the user to press
                            // a dialog button.
                            runnable.run();
                        } else {
                            // When started from a caller, no dialog is shown. After 200 ms an
                            // offlined current record is reopened by id, otherwise a new record is
                            // started, and then the notifier runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentRecord != null && currentRecord.isOfflined()) {
                                        loadFormRecordById(currentRecord.getRecordId());
                                    } else {
                                        addFormRecord();
                                    }
                                    runnable.run();
                                }
                            }, 200L);
                        }
                    } else {
                        // With an empty message, only the notifier runs; no dialog appears and no
                        // new record is started.
                        runnable.run();
                    }
                } else {
                    hideBusyDialog();
                    // In the cancelled case no insert happened. A standalone screen reports the
                    // record as loaded, while a screen started for a result returns it under
                    // "FORM_RECORD" with RESULT_OK and finishes.
                    if (getCallingActivity() == null) {
                        if (recordListener != null) {
                            recordListener.onRecordLoaded(formRecord);
                        }
                        if (callback != null) {
                            callback.onSuccess(null, formRecord);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null, formRecord);
                        }
                        final Intent intent = new Intent();
                        intent.putExtra("FORM_RECORD", formRecord);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }
}
