package com.solledex.rForm.activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.widget.RFormMultilineTextBoxView;
import com.solledex.rForm.widget.RFormBinaryViewBase;
import com.solledex.rForm.widget.ComboBoxView;
import com.solledex.rForm.widget.DashboardView;
import com.solledex.rForm.widget.DateView;
import com.solledex.rForm.widget.LineView;
import com.solledex.rForm.widget.LabelView;
import com.solledex.rForm.widget.LocationView;
import com.solledex.rForm.widget.RFormNumpadView;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.AboutScreen;
import com.solledex.reportnow.activity.ReportListScreen;
import com.solledex.reportnow.activity.SettingScreen;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import rb.g_2;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView titleView;

    private g_2 autoSaveTask;
    private g_2 menuRefresh;
    private g_2 locationCallback;
    private g_2 dialogHandler;
    private g_2 aboutMenuItem;
    private g_2 alertHandler;
    private g_2 exportTask;
    private g_2 favoritesMenuItem;

    String reportCode;

    private File tempFile;
    private ExecutorService backgroundExecutor;
    private String currentFormTitle;
    private boolean isClosing;
    private boolean entryFormReady;

    LinkedHashMap<String, String> fieldValues;
    LinkedHashMap<String, com.solledex.rForm.widget.ColumnEditorView> fieldWidgets;

    private nb.b_2 backgroundTask;

    // This is the current record.
    FormRecord currentRecord;

    ConcurrentLinkedQueue<RecordTask> pendingTasks;
    // Result of a confirmation or validation step.
    public interface ActionCallback {
        void onError(Exception e);
        void onSuccess();
    }

    boolean cancelled;

    /**
     * Releases files this screen created. Everything runs inside one try block, so any failure is
     * logged and the remaining deletions are skipped rather than crashing the activity.
     */
    private void clearTempFiles() {
        try {
            com.bumptech.glide.c_2.c(this).b();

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
                File tempFolder = getTempFolder2(false);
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
        prepareForSubmit();
        exitEditMode();

        // A cancelled screen must not send a record whose action is neither Insert nor Update;
        // forcing Update keeps the save from running as a delete or no-op action.
        if (cancelled && currentRecord != null && (currentRecord.getAction() != FormRecord.RecordAction.Insert && currentRecord.getAction() != FormRecord.RecordAction.Update)) {
            currentRecord.setAction(FormRecord.RecordAction.Update);
        }

        // The save runs through post2 rather than inline, so it starts after the current UI work
        // has finished.
        post2(new ReportSaveTask(this, offline, callback));
    }

    /**
     * Deletes binary field files of a record and, recursively, of all its sub-detail records. Does
     * nothing when the temp folder is missing.
     */
    private void deleteRecordFiles(FormRecord record) {
        File tempFolder = getTempFolder2(false);
        if (tempFolder == null || !tempFolder.exists()) {
            return;
        }

        if (record.getFields() != null) {
            for (FormRecordField field : record.getFields().values()) {
                // Only values that look like absolute paths are treated as files; empty values and
                // other binary values are skipped.
                if (field.isBinaryField() && !RFormUtil.isEmpty2(field.getValue()) && field.getValue().startsWith("/")) {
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
            showAlert(R.string.Alert_No_Offline_Record);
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
     * Builds the navigation drawer once; later calls return early because backgroundTask is
     * already set.
     */
    private void initDrawer() {

        if (backgroundTask != null) {
            return;
        }

        autoSaveTask = new g_2().k(1L).Q(getResources().getString(R.string.reports))
                .P(getResources().getDrawable(R.drawable.reports));
        favoritesMenuItem = new g_2().k(2L).Q(getResources().getString(R.string.favorites))
                .P(getResources().getDrawable(R.drawable.favorites));
        menuRefresh = new g_2().k(3L).Q(getResources().getString(R.string.repository))
                .P(getResources().getDrawable(R.drawable.repository));
        locationCallback = new g_2().k(4L).Q(getResources().getString(R.string.schedule))
                .P(getResources().getDrawable(R.drawable.schedules));
        alertHandler = new g_2().k(5L).Q(getResources().getString(R.string.messaging))
                .P(getResources().getDrawable(R.drawable.messaging));
        dialogHandler = new g_2().k(7L).Q(getResources().getString(R.string.settings))
                .P(getResources().getDrawable(R.drawable.settings));
        aboutMenuItem = new g_2().k(8L).Q(getResources().getString(R.string.menu_about))
                .P(new kb.b_2(this, FontAwesome.Icon.faw_info_circle)
                        .i(getResources().getColor(R.color.ActionBarBackground)));
        // Id 6 is created but never added to the drawer below, so the offline branch in the click
        // handler is only reached if it is added elsewhere.
        exportTask = new g_2().k(6L).Q(getResources().getString(R.string.OfflineRecords))
                .P(new kb.b_2(this, FontAwesome.Icon.faw_cloud_upload_alt)
                        .i(getResources().getColor(R.color.ActionBarBackground)));

        ImageView imgView = new ImageView(this);
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imgView.setImageDrawable(getResources().getDrawable(R.drawable.logo_reportnow));
        imgView.setAdjustViewBounds(true);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setPadding(60, 160, 60, 60);

        LinearLayout logoView = new LinearLayout(this);
        logoView.setBackgroundColor(getResources().getColor(R.color.ActionBarBackground));
        logoView.addView(imgView);

        ob.c_2 drawerItem = new ob.c_2();
        drawerItem.b(150);

        (backgroundTask = new nb.c_2()
                .o(this)
                .w(toolbar)
                .r(logoView)
                .s(drawerItem)
                .x(false)
                .n(true)
                .q(220)
                .t(false)
                .v(-1L)
                .u(new nb.b_2.a_2() {

                    @Override
                    public boolean a(View view, int position, sb.b_2 drawerItem) {

                        Intent intent = null;

                        long itemId = drawerItem.h();

                        // Ids 1 to 5 all open the list screen and differ only in LIST_TYPE, from
                        // 1000 for id 1 up to 1004 for id 5.
                        if (itemId >= 1L && itemId <= 5L) {

                            // Lists need a valid session unless offline mode is on.
                            if (isSessionValid() || AppConfig.getInstance().isOfflineModeEnabled()) {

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
                                promptLogin();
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
                        backgroundTask.i(-1L);

                        // Returning false leaves the click unconsumed, so the drawer still applies
                        // its normal behaviour after the selection.
                        return false;
                    }
                }).a())
                .b().e().c(-1);

        backgroundTask.a(autoSaveTask);
        backgroundTask.a(favoritesMenuItem);
        backgroundTask.a(menuRefresh);
        backgroundTask.a(locationCallback);
        backgroundTask.a(alertHandler);
        backgroundTask.a(dialogHandler);
        backgroundTask.a(aboutMenuItem);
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
                if (!cancelled && !RFormUtil.isEmpty2(((SubDetailBandColumn) column).getSubDetailReportCode())){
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
    final void deleteFormRecord(final RFormUtil.FormRecordCallback callback) {

        prepareForSubmit();
        exitEditMode();

        post2(new Runnable() {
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
                                    dismissProgressDialog();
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
                        && !currentRecord.isOfflined() && isSessionValid()) {
                    showRTagConfirmationPopup(new ActionCallback() {
                        @Override
                        public void onError(Exception e) {
                            RFormUtil.logException("ReportInScreen.deleteFormRecord", e);
                            dismissProgressDialog();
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
        if (report == null || RFormUtil.isEmpty2(report.getTitle())) {
            // With no report or an empty title, the app name is shown.
            titleView.setText(getTextOrDefault(null, R.string.reportNOW));
        }
        else {
            titleView.setText(getTextOrDefault(report.getTranslatedText(report.getTitle()), R.string.reportNOW));
        }
    }

    FormRecord.FormRecordEventListener recordEventListener = new DetailRecordListener(this);
}
