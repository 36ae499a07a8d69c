/*
 * An Android screen that shows one report's options for editing and then runs, submits, saves as a
 * favorite, or schedules that report. onCreate reads the RnElement from the intent, fetches the
 * option definitions through WebServiceUtil, overlays any saved values by id, and setupView then
 * hands the beans to a ReportOptionAdapter. onClick commits adapter edits and serializes the
 * options into the report, URL-encoding values only for that serialized copy, then branches on the
 * button pressed. The back key either returns the options to the caller (schedule mode) or sends a
 * background update when a favorite's description or options changed. Each network call runs in an
 * AsyncTask that shows a busy state and reports its Result.
 */
package com.solledex.reportnow.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.beans.ScheduleBean;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import com.solledex.reportnow.widget.ReportOptionLookupView;

import adapters.ReportOptionAdapter;
import app.files.DensityUtil;
import app.files.FirebaseReporter;
import app.files.ParseManager;
import app.files.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ReportOptionsScreen extends BaseActivity implements
        View.OnClickListener {
    private RnElement report = null;
    private ArrayList<ReportOptionsBean> reportOptions = null;
    private String reportCode = null;
    private boolean isFavorite = false;
    private boolean isSchedule = false;
    private String favorCode = null;
    private String favorDesp = null;
    private String reportDesp = null;
    /**
     * Baseline favorite description, compared with the edit text in onKeyDown to decide whether an
     * update is needed.
     */
    private String originalFavorDesp = null;
    private String originalOptionsJson = null;
    private ScheduleBean scheduleBean = null;

    private Button runButton = null;
    private Button submitButton = null;
    private Button saveButton = null;
    private Button scheduleButton = null;
    private TextView descView = null;
    private EditText descEdit = null;
    private TextView optionsLabel = null;
    private ListView optionsList = null;
    private ReportOptionAdapter optionsAdapter = null;

    /**
     * Must run after setContentView and before setupView, which uses every view bound here.
     */
    private void bindViews() {
        runButton = (Button) findViewById(R.id.btn_run);
        submitButton = (Button) findViewById(R.id.btn_submit);
        saveButton = (Button) findViewById(R.id.btn_save);
        scheduleButton = (Button) findViewById(R.id.btn_schedule);
        descView = (TextView) findViewById(R.id.tv_report_desc);
        descEdit = (EditText) findViewById(R.id.et_report_desc);
        optionsLabel = (TextView) findViewById(R.id.options);
        optionsList = (ListView) findViewById(R.id.lv_options);
    }

    /*
     * preprocess the report options (default operator "ALL") and add them to
     * the list data to pass to the adaptor.
     */
    private void populateOptions() {
        // tempOptions holds the same bean objects as reportOptions, so defaulting an empty
        // operator to "ALL" here also changes the shared list that onClick and onKeyDown
        // serialize.
        ArrayList<ReportOptionsBean> tempOptions = new ArrayList<ReportOptionsBean>();
        if (reportOptions != null && reportOptions.size() > 0) {
            for (int i = 0; i < reportOptions.size(); i++) {
                ReportOptionsBean option = reportOptions.get(i);
                if (RFormUtil.isEmpty(option.getOperator()))
                    option.setOperator("ALL");
                tempOptions.add(option);
            }
        }
        // The label is shown only when at least one option exists; setupView hides it first, so an
        // empty list leaves it gone.
        optionsLabel.setVisibility((tempOptions.size() > 0) ? View.VISIBLE
                : View.GONE);
        optionsAdapter = new ReportOptionAdapter(ReportOptionsScreen.this,
                tempOptions);
        optionsAdapter.setReportCode(reportCode);
        optionsList.setAdapter(optionsAdapter);
    }

    /**
     * Schedule and favorite modes hide the button bar and attach no click listeners, leaving the
     * back key as their only exit; a schedule also hides the description editor. Only a plain
     * report wires the four buttons to onClick.
     */
    private void setupView() {
        optionsLabel.setVisibility(View.GONE);
        if (scheduleBean != null || isFavorite) {
            if (scheduleBean != null) {
                descView.setText(scheduleBean.getReportDes());
                descEdit.setVisibility(View.GONE);
            } else {
                descView.setText(reportDesp);
                descEdit.setText(favorDesp);
            }
            findViewById(R.id.ll_report_func).setVisibility(View.GONE);
        } else {
            descView.setText(report.getReportDesp());
            descEdit.setText(report.getReportDesp());
            runButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            scheduleButton.setOnClickListener(this);
            runButton.requestFocus();

        }
        populateOptions();
    }

    /**
     * Replaces the bean at index in place and turns each "+" in its values into "%2b", so "a+b"
     * becomes "a%2bb"; the index must be valid, or remove throws before anything is added.
     */
    public void updateOption(ReportOptionsBean bean, int index) {
        reportOptions.remove(index);
        if (bean.getValue1() != null)
            bean.setValue1(bean.getValue1().replace("+", "%2b"));
        if (bean.getValue2() != null)
            bean.setValue2(bean.getValue2().replace("+", "%2b"));
        reportOptions.add(index, bean);
    }

    @Override
    public void onClick(View v) {

        View cf = getWindow().getCurrentFocus();
        if (cf instanceof ReportOptionLookupView) {
            cf.clearFocus();
        }

        // Runs before the encode/serialize step below, which reads reportOptions.
        optionsAdapter.commitEdits();
        // put all the options in report element
        if (reportOptions != null && reportOptions.size() > 0) {
            for (int i = 0; i < reportOptions.size(); i++) {
                ReportOptionsBean option = reportOptions.get(i);
                // The values are encoded in the shared list itself and decoded again once the
                // list is serialized, so every click encodes the plain text once.
                try {
                    // Example: a value "a b&c" is encoded to "a+b%26c" for serialization and
                    // decoded back to "a b&c" afterwards; a value already rewritten by
                    // updateOption as "x%2b" becomes "x%252b" and decodes back to "x%2b".
                    if (option.getValue1() != null)
                        option.setValue1(URLEncoder.encode(option.getValue1(),
                                "utf-8"));
                    if (option.getValue2() != null)
                        option.setValue2(URLEncoder.encode(option.getValue2(),
                                "utf-8"));

                } catch (UnsupportedEncodingException e) {
                    RFormUtil.logException("ReportOptionsScreen.onClick", e);
                }
            }
        }
        // The report carries the encoded form; the loop below restores plain text so the next
        // click encodes only once and onKeyDown compares plain values against originalOptionsJson.
        report.setReportOption(DensityUtil.serialize(reportOptions));
        if (reportOptions != null) {
            for (ReportOptionsBean option : reportOptions) {
                try {
                    if (option.getValue1() != null)
                        option.setValue1(URLDecoder.decode(option.getValue1(), "utf-8"));
                    if (option.getValue2() != null)
                        option.setValue2(URLDecoder.decode(option.getValue2(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    RFormUtil.logException("ReportOptionsScreen.onClick", e);
                }
            }
        }

        if (v.getId() == R.id.btn_run) {
            runReport(report, 1000, this);
        } else if (v.getId() == R.id.btn_schedule) {
            // The edited description travels as the schedule description, and the report is passed
            // under the same "REPORT_ELEMENT" key that onCreate reads.
            report.setScheduleDesp(descEdit.getText().toString());
            Intent scheduleIntent = new Intent(this,
                    ScheduleOptionsScreen.class);
            scheduleIntent.putExtra("REPORT_ELEMENT", report);
            startActivity(scheduleIntent);
        } else if (v.getId() == R.id.btn_save) {
            report.setFavorDesp(descEdit.getText().toString());
            // The favorite description is stored on the report before the task starts, because
            // SaveReportTask reads it from the report; nothing is started when offline.
            if (RFormUtil.isOnlineAvailable()) {
                SaveReportTask task = new SaveReportTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (v.getId() == R.id.btn_submit) {
            // SubmitReportTask reads the schedule description from the report, so it is set first.
            report.setScheduleDesp(descEdit.getText().toString());
            if (RFormUtil.isOnlineAvailable()) {
                SubmitReportTask task = new SubmitReportTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.reportoption);
        setTitle(buildTitle(null, R.string.reportOption));

        // Views are bound before the intent is read, since setupView at the end needs them in
        // every branch.
        bindViews();

        report = (RnElement) getIntent().getParcelableExtra("REPORT_ELEMENT");
        if (report != null) {

            if (!RFormUtil.isEmpty(report.getReportDesp())) {
                FirebaseReporter.initAnalytics(this).setCurrentScreen(this, report.getReportDesp(), null);
            }
            reportCode = report.getReportCode();
            try {
                // A failure here is swallowed and the screen still loads options.
                RFormUtil.loadReport(reportCode);
            } catch (Exception e1) {
                // ignored
            }
            // Category 1001 opens the screen as a favorite and 1003 (or a schedule bean, as a new
            // schedule hands on) as a schedule; any other category shows the run, submit, save and
            // schedule buttons.
            if (report.getListCategory() == 1001) {
                isFavorite = true;
                favorCode = report.getFavorCode();
                favorDesp = report.getFavorDesp();
                reportDesp = report.getReportDesp();
                originalFavorDesp = favorDesp;
            } else if (report.getListCategory() == 1003
                    || getIntent().hasExtra(getResources().getString(R.string.s_bean))) {
                isSchedule = true;
                scheduleBean = (ScheduleBean) getIntent().getParcelableExtra(getResources().getString(R.string.s_bean));
            }
            // Any failure while fetching or parsing is logged and leaves reportOptions as far as
            // it got, possibly null.
            try {
                reportOptions = ParseManager.getInstance().parseReportOptions(
                        WebServiceUtil.getInstance().getReportOptions(reportCode));
                // Saved values from the intent's r_o_beans extra win over the report's own option
                // string; if both are empty, the web service defaults stay.
                String options = getIntent().getStringExtra(getResources().getString(R.string.r_o_beans));
                ArrayList<ReportOptionsBean> savedOptions = null;
                if (!RFormUtil.isEmpty(options)) {
                    savedOptions = ParseManager.getInstance()
                            .parseReportOptions(options);
                } else if (!RFormUtil.isEmpty(report.getReportOption())) {
                    savedOptions = ParseManager.getInstance()
                            .parseReportOptions(report.getReportOption());
                }
                if (savedOptions != null) {
                    // Matching is by id and the first saved bean with that id wins. Example:
                    // definitions with ids 1 and 2 and saved beans with ids 2 and 5 copy operator
                    // and values only into id 2; id 1 keeps its defaults and saved id 5 is
                    // dropped.
                    for (ReportOptionsBean bean1 : reportOptions) {
                        for (ReportOptionsBean bean : savedOptions) {
                            if (bean1.getId() == bean.getId()) {
                                bean1.setOperator(bean.getOperator());
                                bean1.setValue1(bean.getValue1());
                                bean1.setValue2(bean.getValue2());
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                RFormUtil.logException("ReportOptionsScreen.onCreate", e);
            }
            // Kept so onKeyDown can tell whether the options were edited before sending an update.
            originalOptionsJson = DensityUtil.serialize(reportOptions);
        }
        setupView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here except for a favorite while offline, which falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // update options
            optionsAdapter.commitEdits();
            if (isSchedule) {
                Intent result = new Intent();
                // Returns the edited options under the same r_o_beans key that onCreate reads, so
                // the caller can pass them back when it reopens this screen.
                result.putExtra(getResources().getString(R.string.r_o_beans), DensityUtil.serialize(reportOptions));
                setResult(RESULT_OK, result);
                finish();
            } else if (isFavorite) {
                if (!RFormUtil.isOnlineAvailable())
                    return super.onKeyDown(keyCode, event);
                String desp = descEdit.getText().toString();
                String options = DensityUtil.serialize(reportOptions);
                // Either change triggers an update; for example, editing only the description with
                // untouched options still sends one.
                if (!originalOptionsJson.equals(options)
                        || !originalFavorDesp.equals(desp)) {

                    // The activity is not finished here; UpdateFavoriteTask finishes it from its
                    // dialog callback, or leaves it open if the call throws.
                    new UpdateFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, desp,
                            options);

                } else {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // ===================================
    // ASYNC TASKS
    // ===================================

    private class SaveReportTask extends AsyncTask<String, Integer, Result<Boolean>> {

        @Override
        protected void onPreExecute() {
            showBusy();
        }

        @Override
        protected Result<Boolean> doInBackground(String... params) {
            try {
                // Reads the favorite description, code and serialized options that onClick stored
                // on the report before starting the task.
                return new Result<>(WebServiceUtil.getInstance()
                        .saveFavorite(report.getFavorDesp(),
                                report.getReportCode(),
                                report.getReportOption()));
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(Result<Boolean> result) {
            hideBusyDialog();
            // A thrown error takes precedence; otherwise the boolean picks the success or the
            // save-failed message, and the screen stays open either way.
            if (result.getError() != null) {
                RFormUtil.logException("ReportOptionsScreen.SaveReportTask", result.getError());
                showException(result.getError());
            } else if (result.getValue()) {
                showMessageResId(R.string.report_option_success);
            } else {
                showMessageResId(R.string.save_failed);
            }
        }
    }

    private class SubmitReportTask extends AsyncTask<String, Integer, Result<Boolean>> {

        @Override
        protected void onPreExecute() {
            showBusy();
        }

        @Override
        protected Result<Boolean> doInBackground(String... params) {
            try {
                // Uses the schedule description and serialized options stored on the report by
                // onClick.
                return new Result<>(
                        WebServiceUtil.getInstance()
                                .submitReport(report.getScheduleDesp(),
                                        report.getReportCode(),
                                        report.getReportOption()));
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(Result<Boolean> result) {
            hideBusyDialog();
            if (result.getError() != null) {
                RFormUtil.logException("ReportOptionsScreen.SubmitReportTask", result.getError());
                showException(result.getError());
            } else if (result.getValue()) {
                showMessageResId(R.string.report_option_success);
            } else {
                showMessageResId(R.string.submit_failed);
            }
        }
    }

    private class UpdateFavoriteTask extends AsyncTask<String, Integer, Result<Boolean>> {

        @Override
        protected void onPreExecute() {
            showBusy();
        }

        @Override
        protected Result<Boolean> doInBackground(String... params) {
            // Parameter order matches the call in onKeyDown: description first, then serialized
            // options.
            String desp = params[0];
            String options = params[1];

            try {
                // favorCode comes from the intent in onCreate and is only set for category 1001,
                // the only mode that starts this task.
                return new Result<>(WebServiceUtil.getInstance()
                        .updateFavorite(favorCode, desp, reportCode, options));
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(Result<Boolean> result) {
            hideBusyDialog();
            // On an exception the error is shown and the screen stays open; on a true or false
            // result the screen finishes once the dialog is acknowledged.
            if (result.getError() != null) {
                RFormUtil.logException("ReportOptionsScreen.UpdateFavouriteTask", result.getError());
                showException(result.getError());
            } else if (result.getValue()) {
                showMessageDialog(null, getResources().getString(R.string.report_option_success),
                        (dialog, which) -> finish());
            } else {
                showErrorWithListener(getResources().getString(R.string.update_failed),
                        (dialog, which) -> finish());
            }
        }
    }
}
