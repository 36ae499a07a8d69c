/*
 * onCreate reads the caller's extras and, when no report was passed, loads the stored one. It then
 * starts LoadLookupTask on the thread pool. The task fetches the rows in the background and hands
 * them to the GridView. The grid's row listener turns the picked row into the activity result. The
 * fields set in onCreate are the state that the task and the listener both read.
 */
package com.solledex.rForm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.ColumnLookup;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.widget.GridView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;
import app.files.Result;

import java.util.LinkedHashMap;

/**
 * Lists the rows of a column's lookup and returns the row the user picks. The caller passes
 * "COLUMN_KEY", "OPTION_ID", "LOOKUP" (ColumnLookup), "Report_Code", "REPORT" (Report) and, when
 * there is one, "FORM_RECORD" (the current record). A picked row comes back with RESULT_OK as
 * "LOOKUP_RESULT_ROW", a JSON object of column name to text, together with the same "COLUMN_KEY".
 */
public class LookupScreen
        extends RFormBaseActivity {
    /**
     * Sent back unchanged with the result, so the caller can tell which column asked.
     */
    private String columnKey;
    private int optionId;
    private ColumnLookup lookup;
    private String reportCode;
    /**
     * Gives the lookup its timeout and gives the grid its report layout.
     */
    private Report report2;
    /**
     * Null when no FORM_RECORD was passed. It is handed to the lookup and, when offline, to the
     * row filter.
     */
    private FormRecord record;

    /**
     * Runs the lookup with an empty filter; offline, the rows of a conditional lookup are filtered
     * here by the record, as the server does online.
     */
    class LoadLookupTask
            extends AsyncTask<Void, Void, Result<ObjectNode>> {
        @Override
        protected Result<ObjectNode> doInBackground(Void... voids) {
            try {
                // Read once before the lookup runs. The offline filtering below uses this earlier
                // reading, not one taken after the call.
                boolean isOffline = !isOnline();
                ObjectNode result = RFormUtil.executeLookupWithTimeout(reportCode, record, optionId, 0, "", "", report2.getTimeout());
                // All of these must hold for filtering to happen. A null result, a null lookup or
                // an empty filter list leaves the rows as returned.
                if (isOffline && result != null && lookup != null && lookup.isConditionalLookup()
                        && lookup.getConditionalFilters() != null && !lookup.getConditionalFilters().isEmpty()) {
                    result = RFormUtil.filterRows(result, record, lookup.getConditionalFilters());
                }
                return new Result<>(result);
            } catch (Exception ex) {
                return new Result<>(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<ObjectNode> result) {
            super.onPostExecute(result);

            // An error wins over a value. A Result with a null value shows nothing and only clears
            // the busy dialog.
            if (result != null && result.getError() != null) {
                RFormUtil.logException("LookupScreen.LoadLookupTask", result.getError());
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

    private void showDataset(ObjectNode dataset) {
        // Does nothing when the layout has no grid view. Otherwise the grid gets drill-down off,
        // the report and resultListener before the rows are handed over.
        GridView lst = (GridView) findViewById(R.id.grid);
        if (lst != null) {
            lst.setAllowDrillDown(false);
            lst.setReport(report2);
            lst.setOnRowSelectedListener(resultListener);
            lst.setDataset(dataset);
        }
    }

    /**
     * Returns the chosen row, then always finishes, even if building the result failed.
     */
    private GridView.OnRowSelectedListener resultListener = new GridView.OnRowSelectedListener() {
        @Override
        public void onRowSelected(LinkedHashMap<String, String> row) {
            try {
                Intent intent = new Intent();
                intent.putExtra("COLUMN_KEY", columnKey);
                // The LinkedHashMap keeps the grid's column order in the JSON, e.g.
                // {"CODE":"A1","NAME":"Alpha"}.
                intent.putExtra("LOOKUP_RESULT_ROW", JsonHelper.getMapper().writeValueAsString(row));
                setResult(RESULT_OK, intent);
            } catch (Exception e) {
                RFormUtil.logException("LookupScreen.OnRowSelectedListener", e);
            }
            finish();
        }

        @Override
        public void onRowEditModeChanged(LinkedHashMap<String, String> row) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reportin_search);

        try {
            columnKey = getIntent().getStringExtra("COLUMN_KEY");
            optionId = getIntent().getIntExtra("OPTION_ID", 0);
            lookup = getIntent().getParcelableExtra("LOOKUP");
            reportCode = getIntent().getStringExtra("Report_Code");
            report2 = getIntent().getParcelableExtra("REPORT");
            record = getIntent().getParcelableExtra("FORM_RECORD");

            // Falls back to the report stored on the device when the caller passed only its code.
            if (report2 == null && !RFormUtil.isEmpty(reportCode)) {
                report2 = RFormUtil.getOfflineReport(reportCode);
            }

            // Runs on the thread pool instead of the serial default executor, so it does not wait
            // behind other AsyncTasks.
            new LoadLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // If reading the extras throws, the lookup never starts and only a log entry results.
            RFormUtil.logException("LookupScreen.init", e);
        }
    }
}
