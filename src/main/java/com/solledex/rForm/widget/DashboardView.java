/*
 * Shows a linked enquiry or chart report inside a form and keeps it up to date. It fetches the
 * report bytes from the server, filtered by option values taken from the current record's fields.
 * The bytes are drawn into an EnquiryView that is created lazily, and the fetch repeats on a
 * timer. refreshDashboard checks its guards, shows a spinner and checks the server session, then
 * runs RefreshTask in the background. Its onPostExecute updates the title and buttons and hands
 * the bytes to refreshData, which draws them and schedules the next refresh. The flags refreshing,
 * paused and refreshScheduled are shared by the button clicks, the timer, the background task and
 * the activity lifecycle listener, which is registered only while the view is attached.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLinkPair;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.ReportType;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.DensityUtil;
import app.files.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DashboardView extends ColumnEditorView {
    private static final String TAG = "RFormDashboardView";

    private LinearLayout contentLayout;
    private TextView titleView;
    private ImageButton refreshButton;
    private ImageButton maximizeButton;
    private ContentLoadingProgressBar progressBar;
    private ContentLoadingProgressBar smallProgressBar;
    private EnquiryView enquiryView;
    /**
     * Linked report, loaded once by RefreshTask and cached; maximizeDashboard does nothing until
     * it is set.
     */
    private Report report;
    /**
     * Last bytes accepted by refreshData, kept so that an identical server response does not
     * redraw the content.
     */
    private byte[] reportBytes;
    /**
     * Set true and false only inside runnables posted to the UI thread, so it turns true a moment
     * after showLoading returns; it blocks both button clicks, the timer and resume from starting
     * another refresh.
     */
    private boolean refreshing;
    /**
     * Mirrors the host activity's pause state through activityListener; while true, no refresh or
     * timer starts and a running task fetches nothing.
     */
    private boolean paused;
    /**
     * True while a delayed auto refresh is pending, so that only one timer exists at a time.
     */
    private boolean refreshScheduled;
    /**
     * Set after the first error-free task result; later refreshes pass it as showButtonSpinner so
     * that existing content stays visible under the small spinner.
     */
    private boolean dataLoaded;

    public DashboardView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view makes the findViewById calls below resolve
        // its children.
        inflater.inflate(R.layout.view_rform_dashboard, this, true);

        contentLayout = findViewById(R.id.linearLayout);

        titleView = findViewById(R.id.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setText("");

        refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setImageDrawable(new IconicsDrawable(context, FontAwesome.Icon.faw_sync).color(Color.WHITE).sizeDp(20));
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    refreshDashboard(true);
                }
            }
        });
        // Both header buttons stay hidden until onPostExecute finds a report with a title.
        refreshButton.setVisibility(View.INVISIBLE);

        maximizeButton = findViewById(R.id.maximizeButton);
        maximizeButton.setImageDrawable(new IconicsDrawable(context, FontAwesome.Icon.faw_expand_arrows_alt).color(Color.WHITE).sizeDp(20));
        maximizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    maximizeDashboard();
                }
            }
        });
        maximizeButton.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progressBar);
        smallProgressBar = findViewById(R.id.smallProgressIcon);
    }

    /**
     * Builds one INC filter option per usable link pair, taking the value from the detail record's
     * source field. A pair is skipped when its source or target is missing or when the record's
     * report lacks the source column, so the list can be shorter than the links; callers compare
     * the two sizes. A null record or no links yields an empty list.
     */
    private List<ReportOptionsBean> buildOptions(FormRecord detailRecord) {
        List<ReportOptionsBean> options = new ArrayList<ReportOptionsBean>();
        Column column = getColumn();
        if (detailRecord != null && column.getColumnLink() != null && column.getColumnLink().getLinkedColumns() != null && !column.getColumnLink().getLinkedColumns().isEmpty()) {
            for (ColumnLinkPair link : column.getColumnLink().getLinkedColumns()) {
                // A target counts only if it has a positive option id or a non-empty column name.
                if (RFormUtil.isEmpty(link.getSourceColumnName()) ||
                        (link.getTargetOptionId() <= 0 && RFormUtil.isEmpty(link.getTargetColumnName()))) {
                    // no source or target
                    continue;
                }

                Column sourceColumn = detailRecord.getReport().getColumn(link.getSourceColumnName());
                if (sourceColumn == null) {
                    // unknown source column
                    continue;
                }

                ReportOptionsBean opt = new ReportOptionsBean();

                String value = null;
                FormRecordField f = detailRecord.getField(link.getSourceColumnName());
                if (f != null && f.getValue() != null && !RFormUtil.isEmpty(f.getValue())) {
                    value = f.getValue();
                }

                // A missing value becomes an empty string, and a value containing a comma is
                // wrapped in double quotes, for example a,b becomes "a,b" with the quotes.
                if (value == null || RFormUtil.isEmpty(value)) {
                    value = "";
                } else if (value.contains(",")) {
                    value = String.format("\"%s\"", value);
                }

                // When both are set, the option id takes precedence over the target column name.
                if (link.getTargetOptionId() > 0) {
                    opt.setId(link.getTargetOptionId());
                } else {
                    opt.setName(link.getTargetColumnName());
                }
                opt.setOperator("INC");
                opt.setValue1(value);

                options.add(opt);
            }
        }

        return options;
    }

    @Override
    protected void bindColumn(Column column) {
        // Width and height get a floor of 100 dp before the pixel conversion and font scaling, so
        // a column height of 60 is laid out as 100 dp; left and top get no floor.
        int height = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getHeight())));
        int width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getWidth())));
        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(left, top, 0, 0);
        setLayoutParams(params);

        // Takes the title from the offline copy of the linked report, so it appears before any
        // fetch runs.
        if (column.getColumnLink() != null) {
            Report linkedReport = RFormUtil.getOfflineReport(column.getColumnLink().getLinkedReportCode());
            if (linkedReport != null) {
                if (!RFormUtil.isEmpty(linkedReport.getTitle())) {
                    String title = linkedReport.getTranslatedText(linkedReport.getTitle());
                    if (!RFormUtil.isEmpty(title)) {
                        titleView.setText(title);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public boolean isLoaded() {
        return dataLoaded;
    }

    /**
     * Uses the full-size progress bar, which hides the current content while loading.
     */
    public void refresh() {
        refreshDashboard(false);
    }

    /**
     * Each guard makes the refresh a no-op. A skipped refresh does not schedule the next auto
     * refresh, so the timer chain only restarts through onActivityResumed or a later call.
     */
    public void refreshDashboard(final boolean showButtonSpinner) {
        if (refreshing) return;
        if (paused) return;
        if (getColumn() == null) return;
        if (getActivity() == null) return;
        if (ReportNowApplication.isInBackground()) return;
        if (getVisibility() != View.VISIBLE) return;

        try {
            // Only a BaseActivity host can schedule refreshes and open reports, so any other host
            // returns before the spinner is shown.
            if (getActivity() == null || !(getActivity() instanceof BaseActivity)) {
                return;
            }

            // Every exit path below, including the catch, calls hideLoading to undo this.
            showLoading(showButtonSpinner);

            hideErrorTooltip();
            RFormUtil.checkServerSession(new RFormUtil.BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    // Offline is decided by an empty session id after the check, not by the
                    // callback's result flag. The offline path passes null bytes, so refreshData
                    // only schedules the next try and leaves the current content as it is.
                    boolean offline = RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId());
                    if (!offline) {
                        FormRecord record = getGetFormRecordListener() == null ? null : getGetFormRecordListener().getFormRecord(DashboardView.this);
                        // The thread-pool executor lets this task run in parallel with other
                        // AsyncTasks instead of queueing on the serial default executor.
                        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record);
                    } else {
                        refreshData(null, null);
                        hideLoading();
                    }
                }

                @Override
                public void onError(Exception e) {
                    refreshData(null, null);
                    hideLoading();
                }
            });

        } catch (Exception e) {
            refreshData(null, null);
            hideLoading();
            RFormUtil.logException(TAG + ".refreshDashboard", e);
        }
    }

    /**
     * Background fetch whose Result holds either the bytes, possibly null when nothing was
     * fetched, or the exception that ended the retries.
     */
    class RefreshTask extends AsyncTask<FormRecord, Void, Result<byte[]>> {
        /**
         * Retries itself at once on any exception until attempt reaches 10, or stops earlier if
         * the task is cancelled or the activity is gone or finishing. Being paused, having no
         * column or report, having no network, an EntryForm report, or an option count mismatch
         * all return success with null bytes.
         */
        private Result<byte[]> fetchDataBytes(int attempt, FormRecord... params) {
            byte[] bytes = null;

            try {
                if (DashboardView.this.paused) {
                    return new Result<byte[]>(bytes);
                }

                FormRecord record = params[0];

                Column column = DashboardView.this.getColumn();
                if (column == null) {
                    return new Result<byte[]>(bytes);
                }

                // Only Enquiry and Chart linked reports are loaded; once loaded, the report is
                // reused on later runs.
                if (DashboardView.this.report == null && column.getColumnLink() != null && !RFormUtil.isEmpty(column.getColumnLink().getLinkedReportCode()) && (column.getColumnLink().getLinkedReportType() == ReportType.Enquiry || column.getColumnLink().getLinkedReportType() == ReportType.Chart)) {
                    DashboardView.this.report = RFormUtil.loadReport(column.getColumnLink().getLinkedReportCode());
                }

                if (DashboardView.this.report != null && RFormUtil.isNetworkAvailable() && DashboardView.this.report.getType() != ReportType.EntryForm) {
                    // For example, three link pairs with one skipped give two options; the sizes
                    // differ, so nothing is fetched and the bytes stay null.
                    List<ReportOptionsBean> options = DashboardView.this.buildOptions(record);

                    if ((column.getColumnLink().getLinkedColumns() != null || options.size() != 0) && column.getColumnLink().getLinkedColumns().size() != options.size()) {
                        // Not every link produced an option: nothing is fetched.
                    } else {
                        if (options != null && options.size() > 0) {
                            for (int i = 0; i < options.size(); i++) {
                                try {
                                    if (options.get(i).getValue1() != null) {
                                        // Values are URL-encoded in place before the request.
                                        // buildOptions never sets value2, but it is encoded too if
                                        // present.
                                        options.get(i).setValue1(URLEncoder.encode(options.get(i).getValue1(), "utf-8"));
                                    }
                                    if (options.get(i).getValue2() != null) {
                                        options.get(i).setValue2(URLEncoder.encode(options.get(i).getValue2(), "utf-8"));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    RFormUtil.logException(TAG + ".AsyncTaskResult", e);
                                }
                            }
                        }

                        String type = DashboardView.this.report.getReportExtension();
                        // The report's extension chooses the output type, and its own timeout is
                        // passed to the request.
                        bytes = RFormUtil.generateReport(column.getColumnLink().getLinkedReportCode(), type, options, null, DashboardView.this.report.getTimeout());
                    }
                }
            } catch (Exception e) {
                // doInBackground starts at attempt 1, so at most ten tries are made, with no pause
                // between them.
                if (isCancelled() || attempt >= 10 || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return new Result<byte[]>(e);
                }

                return fetchDataBytes(attempt + 1, params);
            }

            return new Result<byte[]>(bytes);
        }

        @Override
        protected Result<byte[]> doInBackground(FormRecord... params) {
            return fetchDataBytes(1, params);
        }

        @Override
        protected void onPostExecute(Result<byte[]> result) {
            super.onPostExecute(result);

            // Undoes the registration made in onPreExecute.
            if (getPendingTasks().contains(this)) {
                getPendingTasks().remove(this);
            }

            // A null result goes straight to hideLoading.
            if (result != null) {
                if (result.getError() != null) {
                    RFormUtil.logException(TAG + ".RefreshDashboardTask", result.getError());
                    DashboardView.this.refreshData(null, null);
                    DashboardView.this.showErrorTooltip(result.getError().getLocalizedMessage());
                } else {
                    // The title and both buttons are shown only when the cached report has a
                    // title.
                    if (DashboardView.this.report == null || RFormUtil.isEmpty(DashboardView.this.report.getTitle())) {
                        DashboardView.this.titleView.setVisibility(View.INVISIBLE);
                        DashboardView.this.refreshButton.setVisibility(View.INVISIBLE);
                        DashboardView.this.maximizeButton.setVisibility(View.INVISIBLE);
                    } else {
                        DashboardView.this.titleView.setText(DashboardView.this.report.getTranslatedText(DashboardView.this.report.getTitle()));
                        DashboardView.this.titleView.setVisibility(View.VISIBLE);
                        DashboardView.this.refreshButton.setVisibility(View.VISIBLE);
                        DashboardView.this.maximizeButton.setVisibility(View.VISIBLE);
                    }

                    DashboardView.this.hideErrorTooltip();
                    // Null bytes leave the old content in place, because refreshData then only
                    // schedules the next refresh.
                    DashboardView.this.refreshData(DashboardView.this.report, result.getValue());
                    // Set after any error-free result, even when no bytes were fetched.
                    dataLoaded = true;
                }
            }
            DashboardView.this.hideLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getPendingTasks().add(this);
            DashboardView.this.hideErrorTooltip();
        }
    }

    /**
     * Null bytes, or bytes equal to the last ones, skip drawing and only schedule the next
     * refresh. Otherwise the bytes are stored and drawn on the UI thread, and the posted run
     * schedules the next refresh in its finally block. Each call therefore schedules exactly once,
     * though only one timer can be pending.
     */
    private void refreshData(final Report report, final byte[] bytes) {
        if ((reportBytes != null && Arrays.equals(reportBytes, bytes)) || bytes == null) {
            scheduleNextRefresh();
            return;
        }

        reportBytes = bytes;

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the reportBytes field rather than the parameter, so the run draws
                    // whatever bytes were stored last when it runs.
                    if (report != null && reportBytes != null) {
                        // The EnquiryView is created on the first data and reused for later
                        // refreshes.
                        if (enquiryView == null) {
                            enquiryView = new EnquiryView(getContext());
                            // A generated id is unique and never 0, as the calendar fragment
                            // container needs.
                            enquiryView.setId(ViewCompat.generateViewId());
                            enquiryView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            contentLayout.addView(enquiryView);
                        }
                        enquiryView.setDataSource(report, reportBytes);
                        enquiryView.setVisibility(View.VISIBLE);
                    } else {
                        if (enquiryView != null) {
                            enquiryView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    if (enquiryView != null) {
                        enquiryView.setVisibility(View.GONE);
                    }
                    RFormUtil.logException(TAG + ".refreshData", e);
                } finally {
                    scheduleNextRefresh();
                }
            }
        });
    }

    /**
     * Opens the full report through the activity with options built from the current record, but
     * only when each link pair produced an option or there are no links and no options. The
     * description comes from the title shown in the header.
     */
    private void maximizeDashboard() {
        if (report == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        try {
            Column column = getColumn();

            FormRecord record = getGetFormRecordListener() == null ? null : getGetFormRecordListener().getFormRecord(this);
            List<ReportOptionsBean> options = buildOptions(record);

            if ((column.getColumnLink().getLinkedColumns() == null && options.size() == 0) || column.getColumnLink().getLinkedColumns().size() == options.size()) {
                String type = report.getReportExtension();

                RnElement rnElement = new RnElement();
                rnElement.setReportCode(report.getReportCode());
                rnElement.setReportDesp(titleView.getText().toString());
                rnElement.setReportType(type);

                BaseActivity activity = (BaseActivity) getActivity();
                activity.executeReport(rnElement, options, 1000, activity);
            }
        } catch (Exception e) {
            RFormUtil.logException(TAG + ".maximizeDashboard", e);
        }
    }

    /**
     * Arms a single timer whose interval is the band report's auto-refresh value in minutes: a
     * value of 5 gives 5 * 60 * 1000 = 300000 ms. A value of zero or less turns auto refresh off.
     * A wake lock is taken here and released in the finally block when the timer fires.
     */
    private void scheduleNextRefresh() {
        try {
            if (getActivity() == null || getColumn() == null) return;

            if (getColumn().getBand().getReport().getAutoRefreshDashboard() <= 0) return;
            if (refreshScheduled || paused) return;
            if (getActivity() == null || !(getActivity() instanceof BaseActivity)) return;

            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return;

            activity.acquireWakeLock();
            refreshScheduled = true;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cleared before the refresh so that the refresh's own refreshData call
                        // can arm the next timer.
                        refreshScheduled = false;
                        // Skip if a refresh is already running.
                        if (!refreshing) {
                            // Once data has loaded, auto refreshes use the small spinner and keep
                            // the content visible.
                            refreshDashboard(isLoaded());
                        }
                    } catch (Exception e) {
                        RFormUtil.logException(TAG + ".scheduleNextRefresh", e);
                    } finally {
                        activity.releaseWakeLock();
                    }
                }
            }, getColumn().getBand().getReport().getAutoRefreshDashboard() * 60 * 1000);
        } catch (Exception e) {
            RFormUtil.logException(TAG + ".scheduleNextRefresh", e);
        }
    }

    /**
     * With small set, the refresh button is replaced by the small spinner and the content stays
     * visible. Otherwise the content is hidden and the large bar is shown. The early return reads
     * refreshing before the posted run sets it.
     */
    private void showLoading(final boolean small) {
        if (refreshing || getActivity() == null) return;

        post(new Runnable() {
            @Override
            public void run() {
                refreshing = true;
                maximizeButton.setEnabled(false);
                if (small) {
                    refreshButton.setVisibility(View.GONE);
                    smallProgressBar.show();
                } else {
                    // Hide enquiry while loading
                    if (enquiryView != null) enquiryView.setVisibility(View.GONE);
                    refreshButton.setEnabled(false);
                    progressBar.show();
                }
            }
        });
    }

    /**
     * Resets both spinners and both buttons whichever variant showLoading used, and shows the
     * EnquiryView again.
     */
    private void hideLoading() {
        if (getActivity() == null) return;

        post(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                progressBar.hide();
                smallProgressBar.hide();
                smallProgressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setEnabled(true);
                maximizeButton.setEnabled(true);

                // If enquiryView was hidden (see showLoading), show it again...
                if (enquiryView != null) enquiryView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The listener is registered only with a live BaseActivity host.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            Activity activity = getActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).addLifecycleListener(activityListener);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException(TAG + ".onAttachedToWindow", e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            Activity activity = getActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).removeLifecycleListener(activityListener);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException(TAG + ".onDetachedFromWindow", e);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Only the pause and resume callbacks change state; the rest are empty.
     */
    BaseActivity.LifecycleListener activityListener = new BaseActivity.LifecycleListener() {
        @Override
        public void onActivityCreated(Bundle outState) {
        }

        @Override
        public void onActivityPaused() {
            paused = true;
        }

        @Override
        public void onActivityResumed() {
            // Cleared first so that refreshDashboard's paused guard lets the refresh below run.
            paused = false;

            // On resume, a refresh starts at once only if auto refresh is on and no timer or
            // refresh is already active; this restarts a timer chain that stopped while paused.
            if (getActivity() == null || getColumn() == null || getColumn().getBand().getReport().getAutoRefreshDashboard() <= 0 || refreshScheduled || refreshing) {
                return;
            }

            refreshDashboard(isLoaded());
        }

        @Override
        public void onActivitySaveInstanceState(Bundle outState) {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onActivityStarted() {
        }

        @Override
        public void onActivityStopped() {
        }

        @Override
        public void onActivityDestroyed() {
        }
    };

    @Override
    public void clearValue() {
        super.clearValue();
        refresh();
    }
}
