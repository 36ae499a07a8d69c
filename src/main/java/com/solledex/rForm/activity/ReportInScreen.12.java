package com.solledex.rForm.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLink;
import com.solledex.rForm.beans.ColumnLinkPair;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.ReportType;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.DashboardView;
import com.solledex.rForm.widget.TwoDScrollView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.activity.ReportOptionsScreen;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import datastore.FormDataStore;
import app.files.JsonHelper;
import io.realm.Realm;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import operation.PendingOperation;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {
    FormRecord currentRecord;
    private FormRecord keyRecord;
    private List<Column> columns;
    ConcurrentLinkedQueue<FieldChangeTask> pendingFieldChanges;
    private ConcurrentLinkedQueue<DeferredLayoutTask> pendingCallbackQueue;
    ConcurrentLinkedQueue<PendingTask> pendingTasks;
    private ConcurrentLinkedQueue<FormFieldHint> pendingImageTasks;
    private ConcurrentHashMap<String, String> pendingValues;
    private File tempFile;
    ExecutorService backgroundExecutor;
    private ExecutorService executor;
    ScheduledExecutorService scheduler;
    Handler handler;
    private PendingOperation favoritesMenuItem;
    String reportCode;
    LinearLayout baseLayout;
    private TwoDScrollView scrollView;
    private Toolbar toolbar;
    private TextView titleView;
    private FormDataStore backgroundTask;
    boolean formLoaded;
    private boolean flagJ;
    boolean cancelled;
    private boolean finishOnDone;
    boolean busy2;
    private boolean fromCaller;
    private boolean entryFormReady;
    private boolean entryFormTarget;
    private String currentFormTitle;
    String formName;
    LinkedHashMap<String, String> fieldValues;
    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    private String currentQuery = null;
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ReportInScreen.this.exitEditMode();
            return false;
        }
    };
    FormRecord.FormRecordEventListener recordEventListener = new RecordChangeListener(this);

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

    post2(new Runnable() {
      public void run() {
        // The new record is built inside post2 rather than inline, so it is created after the
        // clearing above has been queued.
        FormRecord record = new FormRecord(reportCode, report);
        record.setAction(FormRecord.RecordAction.Insert);
        record.setIsNew(true);
        // Defaults are initialised from the parent record first; the loop below only fills fields
        // those defaults left empty.
        record.initDefaultValue(keyRecord);

        if (keyRecord != null) {
          for (FormRecordField f : keyRecord.getFields().values()) {
            if (!RFormUtil.isEmpty2(f.getValue())) {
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
              if (fx != null && !RFormUtil.isEmpty2(fx.getValue())) {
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

      if (RFormUtil.isEmpty2(link.getLinkedReportCode())) {
        return;
      }

      final String reportCode = link.getLinkedReportCode();
      if (RFormUtil.isEmpty2(reportCode)) {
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
          if (!RFormUtil.isEmpty2(sourceColumnName) && (targetOptionId > 0 || !RFormUtil.isEmpty2(targetColumnName))) {
            String value = null;
            FormRecordField field = record.getField(sourceColumnName);

            if (field != null) {
              value = field.getValue();
            }

            // A missing source field or an empty value is sent as an empty string.
            if (value == null || RFormUtil.isEmpty2(value)) {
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
      post2(new Runnable() {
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
      } else if (!RFormUtil.isEmpty2(ff.getValue()) && (triggerInitialRules || triggerUpdateRules)) {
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
        if (requestCode == 101) {
          uploadCapturedFile();
        } else if (requestCode == 1000) {
          loadFormRecordByIntent(data);
        } else if (requestCode == 102) {
          // Get the extra data from the intent
          String printerName = data.getStringExtra("mPrinterName");
          if (printerName != null && printerName.length() > 0) {
            // An empty printer name leaves the previous selection in place.
            currentQuery = printerName;
          }
        }
      } else if (resultCode == RESULT_CANCELED && requestCode == 102) {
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

  /**
   * Simple internal callback for a boolean result.
   */
  public interface BooleanCallback {
    void onDecision(boolean result);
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
    K(toolbar);

    C().t(false);

    Intent intent = getIntent();
    reportCode = intent.getStringExtra("Report_Code");
    report = intent.getParcelableExtra("REPORT");

    FormRecord record = intent.getParcelableExtra("FORM_RECORD");
    setCurrentRecord(record);

    keyRecord = intent.getParcelableExtra("PARENT_RECORD");
    // The SUB_DETAIL_FORM extra is stored in cancelled, which switches the menu and key locking
    // into sub-detail mode.
    cancelled = intent.getBooleanExtra("SUB_DETAIL_FORM", false);
    fromCaller = intent.getBooleanExtra("SUMIT_ALL_OFFLINE_RECORDS", false);
    finishOnDone = intent.getBooleanExtra("VIEW_OFFLINE_RECORDS_LIST", false);
    // The PRIMARY KEY extra is a JSON map of key values. If parsing fails it is only logged and
    // fieldValues stays null, so the screen behaves as a new entry.
    String primaryKey = intent.getStringExtra("PRIMARY KEY");

    if (!RFormUtil.isEmpty2(primaryKey)) {
      try {
        fieldValues = JsonHelper.getMapper().readValue(primaryKey, LinkedHashMap.class);
      } catch (Exception e) {
        RFormUtil.logException("ReportInScreen.onCreate", e);
      }
    }

    pendingFieldChanges = new ConcurrentLinkedQueue<>();
    pendingCallbackQueue = new ConcurrentLinkedQueue<>();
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
      if (!RFormUtil.isEmpty2(config.getMainFormReportCode()) && config.getMainFormReportCode().equals(report.getReportCode())) {
        // The drawer is set up only for the configured main form, and only while backgroundTask is
        // null.
        if (backgroundTask == null) {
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

}
