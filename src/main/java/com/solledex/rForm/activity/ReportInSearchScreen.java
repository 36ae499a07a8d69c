/*
 * Search screen that lists one report's records in a grid and returns the chosen row to its caller
 * as the activity result. The report definition and mode flags come from the intent, and a lack of
 * network forces offline mode. Online, rows come from a lookup started on a background thread;
 * offline, LoadOfflineDatasetTask builds a dataset from Realm using a stored column layout or a
 * synthesized one. Picking a row packs either the local record id (offline) or the primary key
 * values (online) as JSON into the PRIMARY KEY extra, then finishes.
 */
package com.solledex.rForm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.realm.FormRecordFieldEntity;
import com.solledex.rForm.realm.LookupEntity;
import com.solledex.rForm.widget.GridView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;

import app.files.JsonHelper;

import app.files.Result;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

public class ReportInSearchScreen
        extends RFormBaseActivity {
    /**
     * Report from the intent's REPORT extra, or the offline copy when only a report code was
     * passed.
     */
    private Report report2;
    private String reportCode;
    /**
     * True when the caller asked for it or no network is available. It decides both where rows
     * come from and what a selected row returns.
     */
    private boolean offlineMode;
    /**
     * When set, Back returns OK with BACK_TO_PARENT instead of using the default back handling.
     */
    private boolean browseMode;

    /**
     * Builds the offline dataset off the UI thread. The busy indicator is shown before the work
     * and cleared after it, and any error is shown to the user.
     */
    class LoadOfflineDatasetTask
            extends AsyncTask<Void, Void, Result<ObjectNode>> {
        @Override
        protected Result<ObjectNode> doInBackground(Void... voids) {
            // Realm instance for this background thread, closed in the finally block on every
            // path, including errors.
            Realm realm = RealmUtil.getRealmInstance();
            try {
                ObjectMapper mapper = JsonHelper.getMapper();

                // The stored lookup for this report code can supply the column layout through its
                // DataSetJson, but only when that JSON is an object. Any rows it holds are
                // replaced further down.
                LookupEntity lkp = RealmUtil.getLookupEntity(realm, reportCode, 0);
                ObjectNode dataset = null;
                if (lkp != null && !RFormUtil.isEmpty(lkp.getDataSetJson())) {
                    JsonNode node = mapper.readTree(lkp.getDataSetJson());
                    if (node != null && !node.isNull() && node.isObject()) {
                        dataset = (ObjectNode) node;
                    }
                }

                // With no usable stored layout, a new one is synthesized: primary key columns
                // first, then plain value columns from the bands.
                if (dataset == null || !dataset.has("Columns")) {
                    dataset = mapper.createObjectNode();

                    ArrayNode cols = mapper.createArrayNode();
                    dataset.set("Columns", cols);

                    ObjectNode col;
                    // Each primary key becomes a column even if the report has no column of that
                    // name; such a column then has no DisplayType or Format.
                    if (report2.getPrimaryKeys() != null) {
                        for (String key : report2.getPrimaryKeys()) {
                            col = mapper.createObjectNode();
                            col.put("ColumnName", key);
                            Column column = report2.getColumn(key);
                            if (column != null) {
                                col.put("DisplayType", column.getType().getValue());
                                col.put("Format", column.getFormat());
                            }
                            cols.add(col);
                        }
                    }

                    if (report2.getBands() != null) {
                        for (Band band : report2.getBands().values()) {
                            for (Column column : band.getColumns().values()) {
                                // Band columns stop once ten columns exist, and primary keys count
                                // toward the ten. For example, three keys leave room for seven
                                // band columns. The break only leaves the current band, so each
                                // later band adds nothing.
                                if (cols.size() >= 10) {
                                    break;
                                }
                                // Primary keys are already listed; only plain value columns are added.
                                if (!(report2.getPrimaryKeys() != null && report2.getPrimaryKeys().contains(column.getKey())) &&
                                        (column.getType() == ColumnType.Data ||
                                        column.getType() == ColumnType.Text ||
                                        column.getType() == ColumnType.Date ||
                                        column.getType() == ColumnType.DateTime ||
                                        column.getType() == ColumnType.Time ||
                                        column.getType() == ColumnType.CheckBox ||
                                        column.getType() == ColumnType.ComboBox ||
                                        column.getType() == ColumnType.Integer ||
                                        column.getType() == ColumnType.Float)) {
                                    col = mapper.createObjectNode();
                                    col.put("ColumnName", column.getKey());
                                    col.put("DisplayType", column.getType().getValue());
                                    col.put("Format", column.getFormat());
                                    cols.add(col);
                                }
                            }
                        }
                    }
                }

                if (dataset.has("Columns")) {
                    // A Columns value that is not an array fails this cast, and the exception
                    // comes back as an error Result.
                    ArrayNode cols = (ArrayNode) dataset.get("Columns");

                    ArrayNode rows = mapper.createArrayNode();
                    // Rows always come from the locally saved records of this report, whatever the
                    // stored layout held.
                    RealmResults<FormRecordEntity> formRecordEntities = RealmUtil.getFormRecordEntitiesByReport(realm, reportCode);
                    // With no saved records, the two system columns are not added and Rows ends up
                    // an empty array.
                    if (formRecordEntities != null && !formRecordEntities.isEmpty()) {
                        String colName;

                        ObjectNode col;
                        // The last-modified column is inserted first and uses the device's default
                        // date-time pattern. The hidden record id column goes last, and the
                        // selection listener reads it back in offline mode.
                        col = mapper.createObjectNode();
                        col.put("ColumnName", "__LASTMODIFIED__");
                        col.put("Caption", getResources().getString(R.string.LastModified));
                        col.put("DataType", "datetime");
                        col.put("DisplayType", ColumnType.SysLastDateTime.getValue());
                        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
                        col.put("Format", sdf.toPattern());
                        cols.insert(0, col);

                        col = mapper.createObjectNode();
                        col.put("ColumnName", "__RECORDID__");
                        col.put("Hidden", true);
                        cols.add(col);

                        ArrayNode row;
                        FormRecordEntity f;
                        String value;
                        for (int i = 0; i < formRecordEntities.size(); i++) {
                            row = mapper.createArrayNode();

                            f = formRecordEntities.get(i);

                            // There is one cell per column in column order, so every row lines up
                            // with Columns. An unnamed column or absent field gives an empty
                            // string, never null.
                            for (int j = 0; j < cols.size(); j++) {
                                value = null;
                                colName = JsonHelper.getText(cols.get(j), "ColumnName");
                                if (!RFormUtil.isEmpty(colName)) {
                                    if (colName.equals("__RECORDID__")) {
                                        value = f.getRecordId();
                                    } else if (colName.equals("__LASTMODIFIED__")) {
                                        value = RFormUtil.formatDate(f.getDate(), true, true, true);
                                    } else {
                                        // The field value is found by exact fieldName match, and
                                        // the first match wins if a name repeats.
                                        FormRecordFieldEntity fld = f.getFields().where().equalTo("fieldName", colName).findFirst();
                                        if (fld != null) {
                                            value = fld.getFieldValue();
                                        }
                                    }
                                }
                                if (value == null) {
                                    value = "";
                                }
                                row.add(value);
                            }

                            rows.add(row);
                        }
                    }
                    dataset.set("Rows", rows);
                }

                return new Result(dataset);
            } catch (Exception ex) {
                return new Result(ex);
            } finally {
                realm.close();
            }
        }

        @Override
        protected void onPostExecute(Result<ObjectNode> result) {
            super.onPostExecute(result);

            // An error is logged and shown; a value is handed to the grid. hideBusyDialog is
            // called again at the end in every case, including a null result.
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInSearchScreen.LoadOfflineDatasetTask", result.getError());
                hideBusyDialog();
                showException(result.getError());
            } else if (result != null && result.getValue() != null) {
                showDataset(result.getValue());
            }
            hideBusyDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }
    }

    /**
     * Sets up the grid with drill-down off, then the report, the row listener and finally the
     * data. A layout without the grid view is skipped silently.
     */
    private void showDataset(ObjectNode dataset) {
        GridView lst = (GridView) findViewById(R.id.grid);
        if (lst != null) {
            lst.setAllowDrillDown(false);
            lst.setReport(report2);
            lst.setOnRowSelectedListener(resultListener);
            lst.setDataset(dataset);
        }
    }

    /**
     * Turns a selected grid row into the activity result. finish runs even if building the result
     * throws, and in that case no result is set here.
     */
    private GridView.OnRowSelectedListener resultListener = new GridView.OnRowSelectedListener() {
        @Override
        public void onRowSelected(LinkedHashMap<String, String> record) {
            try {
                ObjectMapper mapper = JsonHelper.getMapper();
                LinkedHashMap fieldsMap = new LinkedHashMap();
                // Offline rows carry the hidden record id, and that id alone identifies the local
                // record.
                if (offlineMode && record.keySet().contains("__RECORDID__")) {
                    fieldsMap.put("__RECORDID__", record.get("__RECORDID__"));
                } else if (!offlineMode && report2 != null && report2.getPrimaryKeys() != null) {
                    // Each primary key is matched to a row column by key name or by the column's
                    // translated label, ignoring case, and the first match wins. For example, key
                    // CustNo with label "Customer" matches a grid column named "customer". Keys
                    // with no matching column are left out.
                    Column column;
                    String label;
                    for (String key : report2.getPrimaryKeys()) {
                        label = null;
                        column = report2.getColumn(key);
                        if (column != null) {
                            label = report2.getTranslatedText(column.getLabel());
                        }
                        for (Object columnName : record.keySet()) {
                            if (!((String) columnName).equalsIgnoreCase(key) &&
                                    (label == null || !((String) columnName).equalsIgnoreCase(label))) {
                                continue;
                            }
                            fieldsMap.put(key, record.get(columnName));
                            break;
                        }
                    }
                }
                // If neither branch filled the map, as with an offline row lacking a record id,
                // the extra holds an empty JSON object.
                Intent intent = new Intent();

                intent.putExtra("PRIMARY KEY", mapper.writeValueAsString(fieldsMap));
                intent.putExtra("OFFLINE_MODE", offlineMode);
                setResult(RESULT_OK, intent);
            } catch (Exception e) {
                RFormUtil.logException("ReportInSearchScreen.OnRowSelectedListener", e);
            }
            finish();
        }

        @Override
        public void onRowEditModeChanged(LinkedHashMap<String, String> record) {
        }
    };


    /**
     * Reads the intent, then starts one of the two loads. Any failure while setting up is only
     * logged.
     */
    private void loadConfiguration() {
        try {
            reportCode = getIntent().getStringExtra("Report_Code");
            report2 = getIntent().getParcelableExtra("REPORT");
            browseMode = getIntent().getBooleanExtra("BROWSE_MODE", false);
            offlineMode = getIntent().getBooleanExtra("OFFLINE_MODE", false);

            if (report2 == null && !RFormUtil.isEmpty(reportCode)) {
                report2 = RFormUtil.getOfflineReport(reportCode);
            }

            // No network overrides the caller's flag, so the offline path is used and selections
            // return record ids.
            if (!RFormUtil.isOnlineAvailable()) {
                offlineMode = true;
            }

            if (!offlineMode) {
                // The busy indicator shown here is cleared inside the lookup callbacks, which both
                // switch to the UI thread before touching views.
                showBusy();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Looks up by report code, using the report's timeout.
                            RFormUtil.executeLookupAsync(reportCode, null, 0, 0, "", null, new RFormUtil.LookupCallback() {
                                @Override
                                public void onError(final Exception f) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideBusyDialog();
                                            showException(f);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(final ObjectNode f) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                showDataset(f);
                                            } catch (Exception ex) {
                                                RFormUtil.logException("ReportInSearchScreen.init", ex);
                                            } finally {
                                                hideBusyDialog();
                                            }
                                        }
                                    });
                                }
                            }, report2.getTimeout());
                        } catch (Exception e) {
                            RFormUtil.logException("ReportInSearchScreen.init", e);
                        }
                    }
                }).start();
            } else {
                // Runs on the shared thread pool rather than the serial AsyncTask executor.
                new LoadOfflineDatasetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInSearchScreen.init", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Browse mode answers Back with an OK result that carries BACK_TO_PARENT and no PRIMARY
        // KEY.
        if (browseMode) {
            Intent intent = new Intent();
            intent.putExtra("BACK_TO_PARENT", true);
            setResult(RFormBaseActivity.RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView, and the layout must be set before
        // loadConfiguration because both loads look up the grid in it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reportin_search);
        loadConfiguration();
    }
}
