package com.solledex.rForm.activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.BinaryColumn;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.widget.BinaryFieldView;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.TwoDScrollView;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import io.realm.Realm;
import app.files.JsonHelper;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {
    boolean formLoaded;

    private TwoDScrollView scrollView;
    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    String reportCode;
    FormRecord currentRecord;
    LinkedHashMap<String, String> fieldValues;
    private List<Column> columns;
    List<CalculatedColumn> calculatedColumns;
    private RecordListener recordListener;
    boolean loadingRecord;
    private boolean fromCaller;
    private ExecutorService executor;
    ExecutorService backgroundExecutor;
    private ConcurrentLinkedQueue<DeferredLayoutTask> pendingCallbackQueue;
    ConcurrentLinkedQueue<RecordTask> pendingTasks;
    ConcurrentLinkedQueue<FieldChangeTask> pendingFieldChanges;
    private ConcurrentLinkedQueue<FormFieldHint> pendingImageTasks;
    Handler handler;
    boolean cancelled;

    private void initMediaUrls(final FormRecord record) {
        try {
            // Media URLs are only built for records already on the server; an inserted record has
            // no server copy to download from.
            if (!isOnlineMode() || record.getAction() == FormRecord.RecordAction.Insert) return;
            if (record.getReport() == null) return;
            if (record.getReport().getPrimaryKeys() == null || record.getReport().getPrimaryKeys().isEmpty()) return;
            String baseUrl = WebServiceUtil.getInstance().getServerUrl();
            String sessionId = WebServiceUtil.getInstance().getSessionId();
            // Without a server URL and session there is no way to form a download link, so fields
            // are left untouched.
            if (RFormUtil.isNullOrEmpty(baseUrl) || RFormUtil.isNullOrEmpty(sessionId)) return;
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
                            if (RFormUtil.isNullOrEmpty(action)) continue;

                            FormRecordField field = record.getField(c.getKey());
                            FormRecordField binaryField = null;
                            if (type == ColumnType.BinaryData || type == ColumnType.BinaryFile || type == ColumnType.BinaryPath) {
                                //setup binary file name
                                BinaryColumn binaryColumn = (BinaryColumn) c;
                                if (!RFormUtil.isNullOrEmpty(binaryColumn.getFileNameColumn())) {
                                    binaryField = record.getField(binaryColumn.getFileNameColumn());
                                }
                                // When the file name column is unset or empty, the binary column's
                                // own value is used as the file name source.
                                if (binaryField == null || RFormUtil.isNullOrEmpty(binaryField.getValue()))
                                    binaryField = record.getField(binaryColumn.getKey());
                            }
                            // A value already starting with "http" or "/" is kept as is; anything
                            // else, including empty, is replaced by a server download URL built
                            // from the primary key query string.
                            if (field == null || RFormUtil.isNullOrEmpty(field.getValue()) || (!field.getValue().toLowerCase().startsWith("http") && !field.getValue().toLowerCase().startsWith("/"))) {
                                String url = String.format("%s/RForm_File.ashx?SessionID=%s&ReportCode=%s&Column=%s&Action=%s&%s&Timestamp=%s",
                                        baseUrl, sessionId, record.getReportCode(), c.getKey(), action, sb, getTempFolderName());
                                field = record.setFieldValue(c.getKey(), url);
                                field.setDbValue(url);
                            }
                            //setup binary field
                            if (binaryField != null && !RFormUtil.isNullOrEmpty(binaryField.getValue())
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
            RFormUtil.logError("ReportInScreen.initMediaUrl", e);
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
                    if (RFormUtil.isNullOrEmpty(versionString))
                        return false;
                    // Servers reporting a version below 2.1.20180916, or none at all, are treated
                    // as unable to deliver binary files.
                    if (!RFormUtil.isVersionAtLeast(versionString, "2.1.20180916"))
                        return false;
                }
            } catch (Exception e) {
                RFormUtil.logError("ReportInScreen.isBinaryFileSupported", e);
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
                    || !pendingCallbackQueue.isEmpty()) {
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
            refreshProgress();

        //another record is shown, reset state
        if (currentRecord != null && (record == null || !currentRecord.getRecordId().equals(record.getRecordId()))) {
            fieldValues = null;
            setCurrentRecord(null);
            clearFormState();
        }

        post2(new Runnable() {
            @Override
            public void run() {
                try {
                    if (record != null) {
                        setCurrentRecord(record);
                        if (record.getAction() != FormRecord.RecordAction.Insert) {
                            //update field value
                            fieldValues = RFormUtil.getPrimaryKeyValues(record);
                            if (isOnlineMode()) {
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
                                    if (!ed.getColumn().isBinaryColumn() || (ed.getColumn().isBinaryColumn() && isBinaryFileSupported()) || (record.isOfflined() && !RFormUtil.isNullOrEmpty(val.getValue()))) {
                                        if (val.isBinaryField()) {
                                            if (!RFormUtil.isNullOrEmpty(val.getBinaryFileName()) && ed instanceof BinaryFieldView) {
                                                //setup file name
                                                ColumnType type = ed.getColumn().getType();
                                                if (type == ColumnType.BinaryData || type == ColumnType.BinaryFile || type == ColumnType.BinaryPath)
                                                    ((BinaryFieldView) ed).setFileName(val.getBinaryFileName());
                                            }
                                            //a local value that is neither url nor path is not shown
                                            if (!RFormUtil.isNullOrEmpty(val.getValue()) && !val.getValue().toLowerCase().startsWith("http") && !val.getValue().startsWith("/"))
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
                                            if (!RFormUtil.isNullOrEmpty(sc.getSubBandName()) && sc.getSubBandName().equalsIgnoreCase(key)) {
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
                                    if (RFormUtil.isDifferent(field.getDbValue(), ed.getCurrentValue()))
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
                                                    RFormUtil.logError("ReportInScreen.loadFormRecord", e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logError("ReportInScreen.loadFormRecord", e);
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
                                                    RFormUtil.logError("ReportInScreen.loadFormRecord", e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logError("ReportInScreen.loadFormRecord", e);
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
                                                notifyRecordLoaded(currentRecord, listener);
                                            } catch (Exception e) {
                                                RFormUtil.logError("ReportInScreen.loadFormRecord", e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    RFormUtil.logError("ReportInScreen.loadFormRecord", e);
                                }
                            }
                        }, false);


                    } else {
                        // With no record, a new blank record is created and listeners are told
                        // with null.
                        loadingRecord = false;
                        addFormRecord();

                        notifyRecordLoaded(null, listener);
                    }
                } catch (Exception e) {
                    RFormUtil.logError("ReportInScreen.loadFormRecord", e);
                }
            }
        });
    }

    private void loadFormRecordByIntent(Intent intent) {
        try {
            boolean isOfflineMode = intent.getBooleanExtra("OFFLINE_MODE", false);
            //support primary key hints
            String primaryKeysJson = intent.getStringExtra("PRIMARY KEY");
            if (!RFormUtil.isNullOrEmpty(primaryKeysJson)) {
                // The hint arrives as a JSON object of column name to value.
                LinkedHashMap<String, String> primaryKeys = JsonHelper.getMapper().readValue(primaryKeysJson, LinkedHashMap.class);
                if (primaryKeys != null && !primaryKeys.isEmpty()) {
                    // Offline loads look the record up locally by the __RECORDID__ entry only;
                    // other keys are ignored in that mode.
                    if (isOfflineMode) {
                        if (primaryKeys.containsKey("__RECORDID__")) {
                            String recordId = primaryKeys.get("__RECORDID__");
                            if (!RFormUtil.isNullOrEmpty(recordId))
                                loadFormRecordById(recordId);
                        }
                    } else {
                        loadFormRecordByPrimaryKeys(primaryKeys);
                    }
                }
            }
        } catch (Exception e) {
            RFormUtil.logError("ReportInScreen.loadFormRecordByIntent", e);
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

        post2(new Runnable() {
            @Override
            public void run() {
                try {
                    //filter by real primary keys
                    LinkedHashMap<String, String> hints = new LinkedHashMap<>();
                    for (String key : report.getPrimaryKeys()) {
                        if (primaryKeys.containsKey(key)) {
                            String s = primaryKeys.get(key);
                            if (!RFormUtil.isNullOrEmpty(s)) {
                                Column column = report.getColumn(key);
                                // Date-type key values are normalized to "yyyy-MM-dd HH:mm:ss"; if
                                // formatting gives nothing, the original string is kept.
                                if (column != null && (column.getType() == ColumnType.Date || column.getType() == ColumnType.DateTime || column.getType() == ColumnType.SysDateTime || column.getType() == ColumnType.SysLastDateTime)) {
                                    //special processing for numeric date/datetime variable
                                    String s2 = RFormUtil.formatDateTime(s, "yyyy-MM-dd HH:mm:ss");
                                    if (!RFormUtil.isNullOrEmpty(s2)) {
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
                                if (!RFormUtil.isNullOrEmpty(s)) {
                                    Column column = report.getColumn(key);
                                    if (column != null && (column.getType() == ColumnType.Date || column.getType() == ColumnType.DateTime || column.getType() == ColumnType.SysDateTime || column.getType() == ColumnType.SysLastDateTime)) {
                                        //special processing for numeric date/datetime variable
                                        String s2 = RFormUtil.formatDateTime(s, "yyyy-MM-dd HH:mm:ss");
                                        if (!RFormUtil.isNullOrEmpty(s2)) {
                                            s = s2;
                                        }
                                    }
                                    hints.put(key, s);
                                }
                            } catch (Exception ex) {
                                RFormUtil.logError("ReportInScreen.loadFormRecordByPrimaryKeys", ex);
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
                    RFormUtil.logError("ReportInScreen.loadFormRecordByPrimaryKeys", e);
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
        if (RFormUtil.isNullOrEmpty(recordId))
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
}
