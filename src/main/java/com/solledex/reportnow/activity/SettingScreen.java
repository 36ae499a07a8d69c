/*
 * Shows and saves the app's settings in two tabs: a general tab for server URL registration,
 * session timeout, the cache folder and a local passcode, and an advanced tab for theme, language,
 * offline data, rTag background scanning through the AltBeacon BeaconManager, and server message
 * deletion. Every control starts from the AppConfig singleton and writes changes back with
 * saveAppConfig. Actions that touch the server or the local Realm store first call
 * cancelOfflineSync; if that stopped a running sync, the action reposts itself 200 ms later until
 * no sync is left. Registration runs on a worker thread, points WebServiceUtil at the new URL,
 * restores the old URL on failure and returns to AppEntrance on success. initTabs rebinds every
 * view field, so it must follow each setContentView, which happens in onCreate and after a
 * language change.
 */
package com.solledex.reportnow.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.solledex.rForm.realm.FormLogoEntity;
import com.solledex.rForm.realm.LookupEntity;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.rForm.service.OfflineSyncWorker;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RTagMonitor;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.rform.ui.BarcodeScanDialog;
import app.files.Result;
import picker.NumberPicker;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Hashtable;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;

/**
 * Keeps a reference to every settings view. initTabs reassigns all of them, so listeners and
 * helpers always work on the views of the current layout, including after a language change
 * re-inflates it.
 */
public class SettingScreen extends BaseActivity {
    private EditText timeoutEditText;
    private EditText urlEditText;
    private EditText passcodeEditText;
    private EditText passcodeConfirmEditText;
    private Button setPasscodeButton;
    private Button cancelPasscodeButton;
    private Button registerButton;
    private Button cleanCacheButton;
    private RadioGroup themeRadioGroup;
    private RadioGroup languageRadioGroup;
    private LinearLayout rTagLayout;
    private LinearLayout offlineModeLayout;
    private LinearLayout offlineModeControlsLayout;
    /**
     * Its listener calls toggleScanRTagInBackground, so any programmatic setChecked that changes
     * its state also runs the enable or disable path.
     */
    private SwitchCompat scanRTagSwitch;
    /**
     * Its listener calls toggleRTagNotification, so unchecking it from code also saves the setting
     * and turns monitor notifications off.
     */
    private SwitchCompat notifyRTagSwitch;
    /**
     * Three segments mapped to the stored offline mode: 0 automatic, 1 enabled, 2 disabled.
     */
    private SegmentedGroup offlineModeGroup;
    private RadioButton offlineAutoRadio;
    private RadioButton offlineEnableRadio;
    private RadioButton offlineDisableRadio;
    private Button downloadOfflineButton;
    private Button clearOfflineButton;
    private TextView deleteMessageText;
    private TextView notifyRTagLabel;
    private Button deleteAllMessagesButton;
    private Button deleteThirtyDaysButton;
    private TabHost tabHost;
    /**
     * Horizontal progress dialog used only while a manual offline download runs.
     * downloadOfflineData replaces any earlier one, and the work observer sets the field back to
     * null when the work ends.
     */
    private ProgressDialog progressDialog;
    private ImageView scanQrCodeImage;

    /**
     * Created on the first scan request and reused afterwards; the result listener is attached
     * once, when it is created.
     */
    private BarcodeScanDialog barcodeScanFragment;
    /**
     * Last text accepted from the scanner, compared ignoring case, so the repeated callbacks for
     * one code held in front of the camera lead to a single registration. It is only written in
     * handleScanResult, so scanning the same code again while this activity lives is ignored.
     */
    private String lastScannedUrl;
    /**
     * Receives results from either scanning engine the dialog may report through: a ZXing
     * BarcodeResult or an ML Kit Barcode. Both paths lower-case the raw text and pass it to
     * handleScanResult.
     */
    private BarcodeScanDialog.ScanResultListener barcodeResultListener = new BarcodeScanDialog.ScanResultListener() {
        private void handleScanResult(String scannedText) {
            try {
                if (RFormUtil.isEmpty(scannedText) || scannedText.equalsIgnoreCase(lastScannedUrl))
                    return;

                // Recorded before the URL is checked, so a code that turns out unusable is also
                // handled only once.
                lastScannedUrl = scannedText;

                String url = scannedText;
                if (url.startsWith("reportnow://")) {
                    url = Uri.parse(url).getQueryParameter("registrationurl");
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    final String serverUrl = RFormUtil.parseServerUrl(url);
                    if (RFormUtil.isEmpty(serverUrl))
                        return;

                    // Beep and vibration only give feedback; a failure here is logged and does not
                    // stop the registration below.
                    try {
                        BeepManager beepManager = new BeepManager(SettingScreen.this);
                        beepManager.setBeepEnabled(true);
                        beepManager.setVibrateEnabled(true);

                        beepManager.playBeepSoundAndVibrate();
                    } catch (Exception ex) {
                        RFormUtil.logException("RFormBarcodeScanFragment.onSuccess", ex);
                    }
                    // Dismissing the dialog and writing to urlEditText are view operations, so
                    // they run on the UI thread; runOnUiThread runs them immediately if the
                    // callback is already on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                barcodeScanFragment.dismiss();
                                urlEditText.setText(serverUrl);
                                registerDevice(serverUrl);
                            } catch (Exception e) {
                                RFormUtil.logException("RFormBarcodeScanFragment.onSuccess", e);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                RFormUtil.logException("SettingScreen.barcodeCallback", ex);
            }

        }

        @Override
        public void onBarcodeResult(BarcodeResult result) {
            if (result.getText() == null)
                return;

            handleScanResult(result.getText().toLowerCase());
        }

        // Result points, which mark where a code was found in the preview, are not used.
        @Override
        public void onResultPoints(List<ResultPoint> a) {

        }

        @Override
        public void onBarcodeScanned(Barcode event) {
            if (event.getRawValue() == null)
                return;

            handleScanResult(event.getRawValue().toLowerCase());
        }
    };

    /**
     * Stops at most one offline sync and reports whether it did. A one-time OfflineSync in any
     * unfinished state (enqueued, blocked or running) is cancelled; the PeriodicOfflineSync chain
     * is checked only if none was found. Periodic work goes back to ENQUEUED between runs and
     * never reaches a finished state, so it is cancelled only while RUNNING, and cancelling it
     * ends the periodic schedule. The get() calls block the calling thread until WorkManager
     * answers. Any exception is logged and false is returned, so callers go on as if no sync were
     * running.
     */
    private boolean cancelOfflineSync() {
        boolean existingWork = false;
        try {
            WorkManager workManager = WorkManager.getInstance(SettingScreen.this);
            List<WorkInfo> workInfoList = workManager.getWorkInfosForUniqueWork("OfflineSync").get();

            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                if (state.isFinished())
                    continue;

                // Callers that get true repost themselves after 200 ms. By then the cancelled work
                // is CANCELLED, which isFinished accepts, so the next call returns false and the
                // real work starts.
                workManager.cancelUniqueWork("OfflineSync");
                existingWork = true;
                break;
            }

            if (!existingWork) {
                workInfoList = workManager.getWorkInfosForUniqueWork("PeriodicOfflineSync").get();

                for (WorkInfo workInfo : workInfoList) {
                    if (workInfo.getState() != WorkInfo.State.RUNNING)
                        continue;

                    workManager.cancelUniqueWork("PeriodicOfflineSync");
                    existingWork = true;
                    break;
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.cancelOfflineDataSync", e);
        }

        return existingWork;
    }

    /**
     * Removes downloaded offline data from the Realm store. Reports that hold form records are
     * left untouched; a report with a view count of zero is deleted entirely; any other report
     * keeps its entity but loses its stored bean, lookups and form logos. It runs on the thread
     * that calls it, which is the click handler's main thread, so the Realm instance is opened,
     * used and closed there.
     */
    private void clearOfflineData() {
        showBusy();
        // A sync that writes to the same store must be stopped first. If one was cancelled, the
        // method reposts itself after 200 ms and keeps the busy indicator up until a retry finds
        // nothing left to cancel.
        if (cancelOfflineSync()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearOfflineData();
                }
            }, 200L);

            showBusy();
            return;
        }

        Realm offlineRealm = null;
        try {
            offlineRealm = RealmUtil.getRealmInstance();

            RealmUtil.runInTransaction(offlineRealm, new RealmUtil.RealmTransaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<ReportEntity> reports = RealmUtil.getReportEntities(realm);
                    if (reports == null || reports.isEmpty())
                        return;

                    for (ReportEntity report : reports) {
                        if (report == null)
                            continue;

                        // A report with any form records is skipped completely, including its
                        // lookups and logos.
                        if (report.getFormRecords() != null && !report.getFormRecords().isEmpty())
                            continue;

                        // With a view count of zero the whole report entity is removed; any other
                        // count keeps the entity and only clears its bean, lookups and logos.
                        if (report.getViewCount() == 0) {
                            RealmUtil.deleteReportEntities(realm, report.getReportCode());
                        } else {
                            RealmUtil.saveReportBean(realm, report.getReportCode(), null);

                            if (report.getLookups() != null) {
                                RealmList<LookupEntity> lookups = report.getLookups();
                                // Walks from the end, so entries not visited yet keep their index
                                // even if a delete shrinks this managed list. The logo loop below
                                // works the same way.
                                for (int i = lookups.size() - 1; i >= 0; i--) {
                                    LookupEntity lookup = lookups.get(i);
                                    RealmUtil.deleteLookupEntities(realm, report.getReportCode(), lookup.getOptionId());
                                }
                            }

                            if (report.getFormLogos() != null) {
                                RealmList<FormLogoEntity> formLogos = report.getFormLogos();
                                for (int i = formLogos.size() - 1; i >= 0; i--) {
                                    FormLogoEntity formLogo = formLogos.get(i);
                                    RealmUtil.deleteFormLogoEntities(realm, report.getReportCode(), formLogo.getFieldName());
                                }
                            }
                        }
                    }
                }
            });

            // Completion goes through runOnUiThread; when this already runs on the main thread,
            // the block runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyDialog();
                    showMessageResId(R.string.Alert_Process_Completed);
                }
            });
        } catch (final Exception e) {
            RFormUtil.logException("SettingScreen.clearOfflineData", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyDialog();
                    showException(e);
                }
            });
        } finally {
            // Closed whether the transaction succeeded or threw; the null check covers
            // getRealmInstance failing before an instance existed.
            if(offlineRealm != null) {
                offlineRealm.close();
            }
        }
    }

    /**
     * Asks the server to delete the user's messages for the given day offset and reports the
     * result. The click handlers call this on a new thread because the web service call is
     * synchronous, which is why every UI update is posted with runOnUiThread. The all-messages
     * button passes 0 and the thirty-day button passes 30; what each offset removes is decided by
     * deleteUserMessagesByDays. Without a session id nothing happens and no message is shown.
     */
    private void deleteMessages(final int offsetDays) {
        if (RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
            return;
        }

        showBusy();
        try {
            // A false return is shown as a delete failure; an exception is shown with its own
            // details instead.
            if (WebServiceUtil.getInstance().deleteUserMessagesByDays(offsetDays)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBusyDialog();
                        showMessageResId(R.string.Alert_Process_Completed);
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBusyDialog();
                        showErrorResource(R.string.Alert_DeleteFailed);
                    }
                });
            }
        } catch (final Exception e) {
            RFormUtil.logException("SettingScreen.deleteMessages", e);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyDialog();
                    showException(e);
                }
            });
        }
    }

    /**
     * Starts a manual offline sync through WorkManager and shows its progress in a horizontal
     * dialog. It needs a session id and offline mode enabled in AppConfig, otherwise it returns
     * without feedback. The request is enqueued as unique work named OfflineSync with REPLACE, the
     * same name cancelOfflineSync looks for, so only one such one-time sync exists at a time. When
     * the work ends in any finished state, the dialog closes, onSessionEnd is called and
     * completion is shown.
     */
    private void downloadOfflineData() {
        try {
            if (RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
                return;
            }

            if (!AppConfig.getInstance().isOfflineModeEnabled()) {
                return;
            }
            // A sync that is already running is cancelled first. The method retries every 200 ms
            // under a busy indicator until none remains, and then the busy indicator is replaced
            // by the progress dialog below.
            if (cancelOfflineSync()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadOfflineData();
                    }
                }, 200L);

                showBusy();
                return;
            }

            if (isBusy()) {
                hideBusyDialog();
            }

            // A dialog left over from an earlier download is closed before a new one is created,
            // so the field never points at a window that is still showing unnoticed.
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.Alert_Wait);
            progressDialog.setMessage(getResources().getString(R.string.Alert_Downloading_Offline_Data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The worker gets the Manual sync mode code as an int under the key syncMode; the tag
            // lets this request be found by tag as well as by its unique name.
            final Data inputData = new Data.Builder().putInt("syncMode", OfflineSyncWorker.SyncMode.Manual.getCode()).build();
            OneTimeWorkRequest offlineSyncOneTimeWorkRequest = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
                    .addTag("OfflineSync")
                    .setInputData(inputData)
                    .build();

            WorkManager workManager = WorkManager.getInstance(SettingScreen.this);
            workManager.enqueueUniqueWork("OfflineSync", ExistingWorkPolicy.REPLACE, offlineSyncOneTimeWorkRequest);

            // Observing by request id ties the observer to this one request. It is bound to the
            // activity's lifecycle, so it also stops when the activity is destroyed.
            final LiveData<WorkInfo> liveData = workManager.getWorkInfoByIdLiveData(offlineSyncOneTimeWorkRequest.getId());
            liveData.observe(SettingScreen.this, new Observer<WorkInfo>() {
                @Override
                public void onChanged(final WorkInfo info) {
                    // A null WorkInfo is handled like a finished run. Observers are removed first,
                    // so later emissions for the same finished work are not handled a second time.
                    if (info == null || info.getState().isFinished()) {
                        liveData.removeObservers(SettingScreen.this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                onSessionEnd();
                                showMessageResId(R.string.Alert_Process_Completed);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                releaseWakeLock();

                                // Progress is read from the worker's progress Data under
                                // OfflineSyncProgress, defaulting to 0. The bar only moves
                                // forward: if updates arrive as 40 and then 35, it stays at 40.
                                int progress = info.getProgress().getInt("OfflineSyncProgress", 0);
                                if (progress > progressDialog.getProgress()) {
                                    progressDialog.setProgress(progress);
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.downloadOfflineData", e);
        }
    }

    /**
     * Builds the two tabs on the layout that was just inflated, then binds every setting control
     * through initBasicSettings and initAdvancedSettings. It must follow setContentView. It is
     * called from onCreate and again after a language change re-inflates the layout, so all view
     * fields and listeners are set up again each time.
     */
    private void initTabs() {
        tabHost = (TabHost) findViewById(R.id.Tabhost_Settings);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost
                .newTabSpec("tab1")
                .setIndicator(getResources().getString(R.string.Setting_General), getResources().getDrawable(R.drawable.general_setup_24))
                .setContent(R.id.LinearLayout_General);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost
                .newTabSpec("tab2")
                .setIndicator(getResources().getString(R.string.Setting_Advanced), getResources().getDrawable(R.drawable.advanced_setup_24))
                .setContent(R.id.LinearLayout_Advanced);
        tabHost.addTab(tabSpec);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tab) {
            }
        });

        // Adds 10 px of padding above and below every tab indicator.
        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setPadding(0, 10, 0, 10);
        }

        // The device id is read from AppConfig once, when the tabs are built.
        TextView deviceId = findViewById(R.id.deviceID);
        deviceId.setText(AppConfig.getInstance().getDeviceId());
        initBasicSettings();
        initAdvancedSettings();
    }

    /**
     * Binds the advanced tab: theme, language, offline mode and its buttons, the rTag switches and
     * the message deletion buttons, each starting from AppConfig. Sections are hidden depending on
     * rTag support, the disable-download setting and whether the server is connected when the tab
     * is built.
     */
    private void initAdvancedSettings() {

        final AppConfig config = AppConfig.getInstance();

        //Theme
        themeRadioGroup = (RadioGroup) findViewById(R.id.RadioGroup_Theme);
        // The listener is attached before check(), so the initial selection already runs
        // settingsCheckedListener and saves the same theme again. A stored value outside 0 to 3
        // leaves no button checked.
        themeRadioGroup.setOnCheckedChangeListener(settingsCheckedListener);
        if (config.getTheme() == 0) {
            themeRadioGroup.check(R.id.RadioButton_Default);
        } else if (config.getTheme() == 1) {
            themeRadioGroup.check(R.id.RadioButton_BlueOcean);
        } else if (config.getTheme() == 2) {
            themeRadioGroup.check(R.id.RadioButton_BlackStorm);
        } else if (config.getTheme() == 3) {
            themeRadioGroup.check(R.id.RadioButton_FloatingWindow);
        }

        //Language
        languageRadioGroup = (RadioGroup) findViewById(R.id.RadioGroup_Language);
        // Here check() also fires the listener, but it compares the choice with the stored
        // language, finds them equal and does nothing. This is also what stops the rebuild after a
        // language change from repeating.
        languageRadioGroup.setOnCheckedChangeListener(settingsCheckedListener);
        if (config.getLanguage() == 0) {
            languageRadioGroup.check(R.id.RadioButton_EN);
        } else if (config.getLanguage() == 1) {
            languageRadioGroup.check(R.id.RadioButton_TW);
        } else if (config.getLanguage() == 2) {
            languageRadioGroup.check(R.id.RadioButton_CN);
        } else if (config.getLanguage() == 3) {
            languageRadioGroup.check(R.id.RadioButton_ES);
        }

        offlineModeGroup = findViewById(R.id.offlineMode);
        // Unlike theme and language, the listener for this group is attached only after the
        // initial check, so restoring the stored mode saves nothing.
        if (config.getOfflineMode() == 1) { // enabled
            offlineModeGroup.check(R.id.offlineModeEnable);
        } else if (config.getOfflineMode() == 2) { // disabled
            offlineModeGroup.check(R.id.offlineModeDisable);
        } else {
            offlineModeGroup.check(R.id.offlineModeAuto); // automatic
        }

        offlineModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.offlineModeAuto) {
                    config.setOfflineMode(0); // automatic
                } else if (checkedId == R.id.offlineModeEnable) {
                    config.setOfflineMode(1); // enabled
                } else if(checkedId == R.id.offlineModeDisable) {
                    config.setOfflineMode(2); // disabled
                }

                config.saveAppConfig(SettingScreen.this);
                // The download button follows RFormUtil.isOnlineMode after every change, so it
                // updates as soon as the mode is switched.
                downloadOfflineButton.setEnabled(RFormUtil.isOnlineMode());
            }
        });

        offlineAutoRadio = findViewById(R.id.offlineModeAuto);
        offlineEnableRadio = findViewById(R.id.offlineModeEnable);
        offlineDisableRadio = findViewById(R.id.offlineModeDisable);

        // Usable only while RFormUtil.isOnlineMode is true; checked now and again after each
        // offline mode change.
        downloadOfflineButton = findViewById(R.id.downlaodOfflineData);
        downloadOfflineButton.setEnabled(RFormUtil.isOnlineMode());
        downloadOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadOfflineData();
            }
        });

        clearOfflineButton = findViewById(R.id.clearOfflineData);
        clearOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearOfflineData();
            }
        });

        rTagLayout = findViewById(R.id.rTagLayout);
        scanRTagSwitch = findViewById(R.id.scanRTagInBackground);
        notifyRTagSwitch = findViewById(R.id.showNotificationWhenRTagInRange);
        notifyRTagLabel = findViewById(R.id.showNotificationWhenRTagInRangeLabel);
        // An exception while checking rTag support counts as unsupported and hides the whole rTag
        // section.
        boolean rTagSupported = false;
        try {
            rTagSupported = RFormUtil.isRTagSupported();
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.initAdvancedEvent", e);
        }

        if (rTagSupported) {
            rTagLayout.setVisibility(View.VISIBLE);
            rTagLayout.setEnabled(true);

            // With scanning already enabled, the user is warned right away if both GPS and network
            // location are off or the beacon library reports Bluetooth as unavailable; the
            // switches still show the stored settings.
            if (config.isEnableRTagScanning()) {
                try {
                    // Check location
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        showMessageResId(R.string.Alert_RTagLocationServiceIsDisabled);
                    }

                    if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                        showMessageResId(R.string.Alert_RTagBluetoothIsDisabled);
                    }
                } catch (Exception e) {
                    RFormUtil.logException("SettingScreen.initAdvancedEvent", e);
                    showException(e);
                }

                // Both states are set before the listeners below are attached, so restoring them
                // does not call toggleScanRTagInBackground or toggleRTagNotification.
                scanRTagSwitch.setChecked(config.isEnableRTagScanning());

                notifyRTagSwitch.setChecked(config.isEnableRTagNotificationWhenInRange());
                notifyRTagSwitch.setVisibility(View.VISIBLE);
                notifyRTagLabel.setVisibility(View.VISIBLE);
            } else {
                // The notification option is hidden while scanning is off; enabling scanning shows
                // it again.
                notifyRTagSwitch.setVisibility(View.GONE);
                notifyRTagLabel.setVisibility(View.GONE);
            }

            scanRTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleScanRTagInBackground(isChecked);
                }
            });

            notifyRTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleRTagNotification(isChecked);
                }
            });
        } else {
            rTagLayout.setVisibility(View.GONE);
            rTagLayout.setEnabled(false);
        }

        // A failure reading the flag is logged and leaves downloads allowed. The finally block
        // binds offlineModeLayout in either case, because the code below uses it.
        boolean disableOfflineDataDownload = false;
        try {
            disableOfflineDataDownload = config.getDisableOfflineDataDownload();
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.initAdvancedEvent", e);
        } finally {
            offlineModeLayout = findViewById(R.id.offlineModeLayout);
        }

        // When offline download is disabled, the section is hidden and every control in it is
        // disabled, overriding the enabled state set above.
        if (disableOfflineDataDownload) {
            offlineModeLayout.setVisibility(View.GONE);
            offlineModeLayout.setEnabled(false);

            offlineModeGroup.setEnabled(false);
            offlineAutoRadio.setEnabled(false);
            offlineEnableRadio.setEnabled(false);
            offlineDisableRadio.setEnabled(false);

            downloadOfflineButton.setEnabled(false);
            clearOfflineButton.setEnabled(false);
        }

        // offlineModeControlsLayout is bound to the message deletion layout, and that is what gets
        // hidden when message deletion is unavailable.
        offlineModeControlsLayout = findViewById(R.id.deleteMessageLayout);
        deleteMessageText = findViewById(R.id.textView_DeleteMessage);
        deleteAllMessagesButton = findViewById(R.id.deleteMessageAllButton);
        deleteThirtyDaysButton = findViewById(R.id.deleteMessage30DaysButton);

        // Message deletion is offered only if RFormUtil.isServerConnected returns true while the
        // tab is built; an exception counts as not connected.
        boolean messageDeletionEnabled = false;
        try {
            messageDeletionEnabled = RFormUtil.isServerConnected();
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.initAdvancedEvent", e);
        }

        if (messageDeletionEnabled) {
            deleteAllMessagesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // deleteMessages makes a synchronous web service call, so each click runs it
                    // on a new thread.
                    new Thread(() -> deleteMessages(0)).start();
                }
            });

            deleteThirtyDaysButton = findViewById(R.id.deleteMessage30DaysButton);
            deleteThirtyDaysButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(() -> deleteMessages(30)).start();
                }
            });
        } else {
            offlineModeControlsLayout.setVisibility(View.GONE);
            offlineModeControlsLayout.setEnabled(false);

            deleteAllMessagesButton.setEnabled(false);
            deleteThirtyDaysButton.setEnabled(false);

            deleteMessageText.setVisibility(View.GONE);
            deleteAllMessagesButton.setVisibility(View.GONE);
            deleteThirtyDaysButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the general tab: session timeout, server URL with its register button, the cache
     * folder button, setting and cancelling the passcode, and the QR scan icon.
     */
    private void initBasicSettings(){
        LinearLayout blowTopLayout = (LinearLayout) findViewById(R.id.LinearLayout_BlowTopUI);
        timeoutEditText = (EditText)findViewById(R.id.EditText_Timeout);
        // The timeout is shown as its integer value; tapping the field opens a picker limited to 1
        // through 3600.
        timeoutEditText.setText(String.valueOf(AppConfig.getInstance().getTimeout()));
        timeoutEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimeoutDialog(timeoutEditText, 1, 3600).show();
            }
        });

        urlEditText = (EditText)findViewById(R.id.EditText_URL);
        String serviceUrl = AppConfig.getInstance().getServiceURL();
        // The demo service URL is never shown; when it or no URL is stored, the field starts
        // empty.
        if (!RFormUtil.isEmpty(serviceUrl) && !RFormUtil.isSameUrl(serviceUrl, WebServiceUtil.DEMO_SERVICE_URL)) {
            urlEditText.setText(serviceUrl);
        }

        urlEditText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the register button only while the field has non-blank text. The watcher
                // is added after the field was filled above, so it first runs on a user edit, by
                // which time registerButton is bound.
                if (urlEditText.getText().toString().trim().length() == 0) {
                    registerButton.setEnabled(false);
                } else {
                    registerButton.setEnabled(true);
                }
            }
        });

        registerButton = (Button) findViewById(R.id.Button_Register);
        registerButton.setOnClickListener(registerClickListener);
        if (urlEditText.getText().toString() == null || urlEditText.getText().toString().trim().length() == 0) {
            registerButton.setEnabled(false);
        } else {
            registerButton.setEnabled(true);
        }

        // In offline mode the URL field and register button are disabled whatever the text check
        // above decided; in online mode the button is enabled here even with an empty field, until
        // the first edit runs the watcher.
        if (!RFormUtil.isOnlineMode()) {
            urlEditText.setEnabled(false);
            registerButton.setEnabled(false);
        } else {
            urlEditText.setEnabled(true);
            registerButton.setEnabled(true);
        }

        cleanCacheButton = (Button)findViewById(R.id.Button_CleanCache);
        // Shares registerClickListener with the register button; the listener tells them apart by
        // view id.
        cleanCacheButton.setOnClickListener(registerClickListener);

        passcodeEditText = (EditText)findViewById(R.id.EditText_Setting_Chain);
        passcodeConfirmEditText = (EditText)findViewById(R.id.EditText_Setting_ConfirmChain);

        setPasscodeButton = (Button)findViewById(R.id.Button_Setting_SetChain);
        // Saves a new passcode after checks in this order: both fields non-empty, the first at
        // least 4 characters after trimming, and both equal. For example, 123 fails as too short;
        // 1234 and 1235 fail as a mismatch on the confirm field; 1234 twice is saved and both
        // fields are cleared. An existing passcode is replaced without asking for it.
        setPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String firstData = passcodeEditText.getText().toString().trim();
                String secondData = passcodeConfirmEditText.getText().toString().trim();

                if (firstData == null || firstData.length() == 0) {
                    passcodeEditText.setError(getResources().getString(R.string.Alert_FieldEmpty));
                    return;
                }

                if (secondData == null || secondData.length() == 0) {
                    passcodeConfirmEditText.setError(getResources().getString(R.string.Alert_FieldEmpty));
                    return;
                }

                if (firstData.length() < 4) {
                    passcodeEditText.setError(getResources().getString(R.string.Alert_PasswordShort));
                    return;
                }

                if (!firstData.equals(secondData)) {
                    passcodeConfirmEditText.setError(getResources().getString(R.string.Alert_PasswordNotMatch));
                } else if (firstData.equals(secondData)) {
                    AppConfig config = AppConfig.getInstance();
                    config.setPasscode(firstData);
                    config.saveAppConfig(SettingScreen.this);
                    passcodeEditText.clearFocus();
                    passcodeEditText.setText("");

                    passcodeConfirmEditText.clearFocus();
                    passcodeConfirmEditText.setText("");
                    Toast.makeText(SettingScreen.this, getResources().getString(R.string.Alert_SetPasswordSuccess), Toast.LENGTH_LONG).show();
                }

            }
        });

        cancelPasscodeButton = (Button)findViewById(R.id.Button_Setting_CancelChain);
        // Removes the stored passcode, which must be typed the same in both fields. Nothing
        // happens when no passcode is stored. Checks run in order: empty fields, fewer than 4
        // characters, the two fields differing, then a difference from the stored passcode, which
        // only shows a toast. On success the passcode becomes the empty string, which the length
        // check above treats as no passcode.
        cancelPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String firstData = passcodeEditText.getText().toString().trim();
                String secondData = passcodeConfirmEditText.getText().toString().trim();

                AppConfig config = AppConfig.getInstance();
                if(config.getPasscode().length()>0){
                    if(firstData==null||firstData.length()==0){
                        passcodeEditText.setError(getResources().getString(R.string.Alert_FieldEmpty));
                        return;
                    }

                    if(secondData==null||secondData.length()==0){
                        passcodeConfirmEditText.setError(getResources().getString(R.string.Alert_FieldEmpty));
                        return;
                    }

                    if(firstData.length()<4){
                        passcodeEditText.setError(getResources().getString(R.string.Alert_PasswordShort));
                        return;
                    }

                    if (!firstData.equals(secondData)) {
                        passcodeConfirmEditText.setError(getResources().getString(R.string.Alert_PasswordNotMatch));
                    } else if (!firstData.equals(AppConfig.getInstance().getPasscode())) {
                        Toast.makeText(SettingScreen.this, getResources().getString(R.string.Alert_PasswordWrong), Toast.LENGTH_LONG).show();
                    } else if (firstData.equals(secondData) && firstData.equals(AppConfig.getInstance().getPasscode())) {
                        config.setPasscode("");
                        config.saveAppConfig(SettingScreen.this);
                        passcodeEditText.clearFocus();
                        passcodeEditText.setText("");

                        passcodeConfirmEditText.clearFocus();
                        passcodeConfirmEditText.setText("");
                        Toast.makeText(SettingScreen.this, getResources().getString(R.string.Alert_CancelPasswordSuccess), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        scanQrCodeImage = findViewById(R.id.scanQrCode);
        // The QR icon is an Iconics drawable tinted gray; a successful scan fills the URL field
        // and starts registration.
        scanQrCodeImage.setImageDrawable(
                new IconicsDrawable(SettingScreen.this, CommunityMaterial.Icon2.cmd_qrcode_scan)
                        .color(Color.GRAY)
        );
        scanQrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanServerUrlQrCode();
            }
        });
    }

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == registerButton.getId()) {
                if (!RFormUtil.isNetworkAvailable()){
                    showErrorResource(R.string.Alert_ServerError);
                    return;
                }
                // Retry once the running offline sync has been cancelled
                if (cancelOfflineSync()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Replays the same click, so the network check and the sync check both
                            // run again on the retry.
                            onClick(v);
                        }
                    }, 200L);

                    showBusyDialog(R.string.Alert_Registering);
                    return;
                }

                String url = urlEditText.getText().toString();
                if (!RFormUtil.isEmpty(url)) {
                    url = url.trim();
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.lastIndexOf("/"));
                    }
                }

                registerDevice(url);
            } else if (v.getId() == cleanCacheButton.getId()) {
                AppConfig.getInstance().createDataFolder(SettingScreen.this);
                showMessageResId(R.string.Alert_Process_Completed);
            }
        }
    };

    /**
     * Registers this device with the server at url on a background thread and switches the app to
     * it. It first waits out any offline sync, then rejects an empty url. The worker thread
     * deactivates the current session if the URL differs from the one WebServiceUtil uses,
     * normalises the URL, clears the stored registration and session, and registers against the
     * demo or the given server. Success stores the URL, selects the matching profile and opens
     * AppEntrance or asks for a restart; failure points WebServiceUtil back at its previous URL.
     */
    private void registerDevice(final String url) {
        if (cancelOfflineSync()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerDevice(url);
                }
            }, 200L);

            showBusy();
            return;
        }

        // Checked after the sync wait, so an empty URL still stops a running sync before the error
        // is shown.
        if (RFormUtil.isEmpty(url)) {
            showErrorResource(R.string.Alert_Enter_Url);
            return;
        }

        showBusyDialog(R.string.Alert_Registering);
        try {
            new Thread(new Runnable() {
                public void run() {
                    // Holds the whole registration so both branches at the end can run it: after
                    // the old session was deactivated, or directly.
                    Runnable afterRegister = new Runnable() {
                        @Override
                        public void run() {
                            // The service URL from before this attempt, used to point
                            // WebServiceUtil back on failure.
                            final String serviceURL = AppConfig.getInstance().getServiceURL();
                            try {
                                // The URL is trimmed and lower-cased and, unless it is the demo
                                // URL, reduced by parseServerUrl; if that gives nothing, the
                                // argument as passed in is used and is trimmed and lower-cased
                                // below.
                                String originalUrl = !RFormUtil.isEmpty(url) ? url.trim().toLowerCase() : null;
                                String newUrl;
                                if (!RFormUtil.isEmpty(originalUrl) && !originalUrl.equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL)) {
                                    newUrl = RFormUtil.parseServerUrl(originalUrl);
                                    if (RFormUtil.isEmpty(newUrl))
                                        newUrl = url;
                                } else {
                                    // Used when the given URL equals the demo URL ignoring case.
                                    newUrl = WebServiceUtil.DEMO_SERVICE_URL.toLowerCase();
                                }

                                if (!RFormUtil.isEmpty(newUrl))
                                    newUrl = newUrl.trim().toLowerCase();

                                // One trailing slash is removed so the value compared with
                                // WebServiceUtil's URL and stored in AppConfig has the same form
                                // each time.
                                if (newUrl.endsWith("/")) {
                                    newUrl = newUrl.substring(0, newUrl.lastIndexOf("/"));
                                }

                                // Registration, session, user and main form are cleared and saved
                                // before registering, so a failed attempt leaves the device
                                // unregistered rather than attached to the old server's session.
                                final AppConfig config = AppConfig.getInstance();
                                config.setRegistered(false);
                                config.setSessionId("");
                                config.setUserId("");
                                config.setUserEmail("");
                                config.setMainFormReportCode("");
                                config.saveAppConfig(SettingScreen.this);

                                String existingUrl = WebServiceUtil.getInstance().getServiceUrl();
                                // WebServiceUtil is switched only when its URL differs exactly;
                                // its session is deactivated first, and the URL is set to an empty
                                // string before the new value.
                                if (!existingUrl.equals(newUrl)) {
                                    WebServiceUtil.getInstance().deactivateSession();
                                    WebServiceUtil.getInstance().setServiceUrl("");
                                    WebServiceUtil.getInstance().setServiceUrl(newUrl);
                                }

                                // Success is judged only by config.isRegistered afterwards; an
                                // exception here is logged and shown, and the flow continues to
                                // that check.
                                if (!config.isRegistered()) {
                                    try {
                                        if (newUrl.equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL)) {
                                            WebServiceUtil.getInstance().registerDemoDevice();
                                        } else {
                                            WebServiceUtil.getInstance().registerDevice();
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("SettingScreen.registerDevice", e);
                                        showException(e);
                                    }
                                }

                                // Only after a successful registration is the new URL stored in
                                // AppConfig.
                                if (config.isRegistered()) {
                                    config.setServiceURL(newUrl);
                                    config.saveAppConfig(SettingScreen.this);

                                    Realm realm = null;
                                    try {
                                        realm = RealmUtil.getRealmInstance();

                                        // Clears isSelected on every selected profile, then sets
                                        // it on the profile saved under the new service URL, so
                                        // afterwards at most the new server's profile is selected;
                                        // with the demo URL none is. A Realm failure is logged and
                                        // does not stop the rest of the registration.
                                        RealmUtil.runInTransaction(realm, new RealmUtil.RealmTransaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                RealmResults<ProfileEntity> profiles = RealmUtil.getProfileEntities(realm);
                                                for (ProfileEntity profile : profiles) {
                                                    if (profile.isSelected()) {
                                                        RealmUtil.saveProfileFieldValues(realm, profile.getServerUrl(), new Hashtable<String, Object>(){{
                                                            put("isSelected", false);
                                                        }});
                                                    }
                                                }

                                                if (!config.getServiceURL().equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL)) {
                                                    RealmUtil.saveProfileFieldValues(realm, config.getServiceURL(), new Hashtable<String, Object>(){{
                                                        put("isSelected", true);
                                                    }});
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logException("SettingScreen.registerDevice", e);
                                    } finally {
                                        if (realm != null)
                                            realm.close();
                                    }

                                    // With a session id, forces re-initialisation, refreshes the
                                    // profile, turns rTag scanning off if the new server does not
                                    // support it, and returns to AppEntrance, clearing the
                                    // activities above it. Without a session id it tells the user
                                    // registration succeeded and a restart is needed, and on OK
                                    // ends the whole process.
                                    Runnable openMainScreen = new Runnable(){
                                        @Override
                                        public void run() {
                                            try {
                                                if (!RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
                                                    RFormUtil.setInitialized(false);
                                                    RFormUtil.refreshProfile();

                                                    if (!RFormUtil.isRTagSupported() && config.isEnableRTagScanning()) {
                                                        // Turning scanning off changes switches and views,
                                                        // so it is posted to the UI thread from this worker.
                                                        runOnUiThread(() -> toggleScanRTagInBackground(false));
                                                    }

                                                    hideBusyDialog();

                                                    Intent intent = new Intent(SettingScreen.this, AppEntrance.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                } else {
                                                    hideBusyDialog();
                                                    showMessageDialog(null, getResources().getString(R.string.Alert_RegisterSucceedAndRestart), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                // The task is moved to the back first and then the
                                                                // process is killed; the empty catch ignores any
                                                                // failure during this shutdown.
                                                                SettingScreen.this.moveTaskToBack(true);
                                                                Process.killProcess(Process.myPid());
                                                                System.exit(1);
                                                            } catch (Exception ex) {
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                RFormUtil.logException("SettingScreen.registerDevice", e);
                                            }
                                        }
                                    };

                                    try {
                                        // saveSettings persists the WebServiceUtil state;
                                        // checkSession then reports through its callback, and
                                        // openMainScreen runs whatever token it receives.
                                        WebServiceUtil.getInstance().saveSettings();
                                        checkSession(new SessionCallback() {
                                            @Override
                                            public void onResult(String token) {
                                                try {
                                                    openMainScreen.run();
                                                } catch (Exception e) {
                                                    RFormUtil.logException("SettingScreen.registerDevice", e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logException("SettingScreen.registerDevice", e);
                                        // If saving or the session check fails with a message
                                        // containing invalid device, in any case, the session is
                                        // deactivated; openMainScreen still runs afterwards in
                                        // every failure case.
                                        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("invalid device")) {
                                            WebServiceUtil.getInstance().deactivateSession();
                                        }

                                        openMainScreen.run();
                                    }
                                } else {
                                    // Registration did not succeed: WebServiceUtil goes back to
                                    // its previous URL, its session id is cleared and saved, and a
                                    // server busy message is shown. AppConfig keeps the cleared
                                    // registration from above.
                                    WebServiceUtil.getInstance().setServiceUrl(serviceURL);
                                    WebServiceUtil.getInstance().setSessionId(null);
                                    WebServiceUtil.getInstance().saveSettings();
                                    hideBusyDialog();
                                    showMessageResId(R.string.Alert_ServerBusy);
                                }
                            } catch (Exception e) {
                                RFormUtil.logException("SettingScreen.registerDevice", e);
                                try {
                                    // The same rollback as the unregistered branch, wrapped
                                    // separately so a failure while restoring still lets the busy
                                    // dialog close and the error appear.
                                    WebServiceUtil.getInstance().setServiceUrl(serviceURL);
                                    WebServiceUtil.getInstance().setSessionId(null);
                                    WebServiceUtil.getInstance().saveSettings();
                                } catch (Exception ex) {
                                    RFormUtil.logException("SettingScreen.registerDevice", ex);
                                }

                                hideBusyDialog();
                                // An exception whose message contains invalid device, in any case,
                                // gets its own message; other exceptions are shown as they are.
                                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("invalid device")) {
                                    showErrorResource(R.string.Alert_InvalidDevice);
                                } else {
                                    showException(e);
                                }
                            }
                        }
                    };
                    // The old session is deactivated only when the URL changes; the comparison
                    // uses the argument before normalisation. afterRegister runs in finally, so a
                    // failed deactivation does not stop the registration.
                    if (!WebServiceUtil.getInstance().getServiceUrl().equalsIgnoreCase(url)) {
                        try {
                            WebServiceUtil.getInstance().deactivateSession();
                        } catch (Exception e) {
                            RFormUtil.logException("SettingScreen.registerDevice", e);
                        } finally {
                            afterRegister.run();
                        }
                    } else {
                        afterRegister.run();
                    }
                }
            }).start();
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.registerDevice", e);
        }
    }

    /**
     * Sends the newly chosen language to the server session on the thread pool while the busy
     * indicator is shown. An exception is wrapped in a Result, but onPostExecute closes the busy
     * indicator for both outcomes without reading it.
     */
    private class LanguageUpdateTask extends AsyncTask<String, Integer, Result<Void>> {
        @Override
        protected Result<Void> doInBackground(String... params) {
            try {
                final WebServiceUtil service = WebServiceUtil.getInstance();
                service.setSessionLanguage(AppConfig.getInstance().getLanguage());
            } catch (Exception ex) {
                return new Result<Void>(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Result<Void> result){
            hideBusyDialog();
        }

        @Override
        protected void onPreExecute() {
            showBusy();
        }
    }

    /**
     * Shared by the theme and language groups, told apart by group id. Theme choices map to 0 to 3
     * and are saved on every change, including the programmatic check when the tab is built.
     * Language choices map to 0 to 3 and act only when they differ from the stored language.
     */
    private RadioGroup.OnCheckedChangeListener settingsCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, final int checkedId) {
            int id = group.getId();

            if (id == themeRadioGroup.getId()) {
                if (checkedId == R.id.RadioButton_Default) {
                    AppConfig.getInstance().setTheme(0);
                } else if (checkedId == R.id.RadioButton_BlueOcean) {
                    AppConfig.getInstance().setTheme(1);
                } else if (checkedId == R.id.RadioButton_BlackStorm) {
                    AppConfig.getInstance().setTheme(2);
                } else if (checkedId == R.id.RadioButton_FloatingWindow) {
                    AppConfig.getInstance().setTheme(3);
                }
                AppConfig.getInstance().saveAppConfig(SettingScreen.this);

            } else if (group.getId() == languageRadioGroup.getId()) {
                int language = 0;
                if (checkedId == R.id.RadioButton_EN) {
                    language = 0;
                } else if (checkedId == R.id.RadioButton_TW) {
                    language = 1;
                } else if (checkedId == R.id.RadioButton_CN) {
                    language = 2;
                } else if (checkedId == R.id.RadioButton_ES) {
                    language = 3;
                }

                // On a real change the locale is applied and the whole layout re-inflated, so the
                // new strings appear without restarting the activity. initTabs rebinds every view,
                // and its check() on the new language group fires this listener again, which now
                // finds the languages equal and stops.
                if (AppConfig.getInstance().getLanguage() != language){
                    AppConfig.getInstance().setLanguage(language);
                    AppConfig.getInstance().saveAppConfig(SettingScreen.this);
                    applyLocale();

                    Log.d("updateLocale", "updateLocale");
                    setContentView(R.layout.setting);
                    setTitle(buildTitle(null, R.string.settings));
                    initTabs();

                    // A new TabHost starts on its first tab; this selects the tab at the index
                    // equal to the host's child count and then gives focus back to the language
                    // group.
                    tabHost.setCurrentTab(tabHost.getChildCount());

                    languageRadioGroup.requestFocus();
                    // A single null argument is passed; the task ignores its parameters and reads
                    // the language from AppConfig.
                    new LanguageUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { null });
                }
            }
        }
    };

    /**
     * Builds a dialog without showing it: a NumberPicker limited to min through max and starting
     * at the integer in editText. OK copies the picker's value into the field and into AppConfig's
     * timeout and saves; Cancel leaves both unchanged.
     */
    private AlertDialog createTimeoutDialog(
            final EditText editText, int min, int max) {
        final NumberPicker picker = new NumberPicker(SettingScreen.this);
        picker.setRange(min, max);
        // Parses the current field text, which initBasicSettings fills from getTimeout and the OK
        // handler below rewrites.
        picker.setCurrent(Integer.parseInt(editText.getText().toString()
                .trim()));
        picker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker picker2, int oldVal, int newVal) {
                picker.setCurrent(newVal);
            }
        });
        LinearLayout onePanel = new LinearLayout(SettingScreen.this);
        picker.setAnimation(onePanel.getAnimation());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        onePanel.setLayoutParams(layoutParams);
        onePanel.setGravity(Gravity.CENTER);
        onePanel.addView(picker);
        AlertDialog dlg = new AlertDialog.Builder(SettingScreen.this)
                .setTitle(getResources().getString(R.string.dlg_name))
                .setView(onePanel)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The new timeout is the text of the picker's child at index 1,
                                // cast to EditText, and is parsed after trimming before it is
                                // saved.
                                EditText tmp = (EditText) picker.getChildAt(1);
                                String value = tmp.getText().toString();
                                editText.setText(value);
                                AppConfig.getInstance().setTimeout(Integer.parseInt(value.trim()));
                                AppConfig.getInstance().saveAppConfig(SettingScreen.this);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {


                            }
                        }).create();
        return dlg;
    }

    /**
     * Opens the scanner dialog that reads a server URL from a QR code. A device without any camera
     * gets an error. On Android 6 and later a missing camera permission is requested with code
     * 2003, and onRequestPermissionsResult calls this method again once it is granted. A dialog
     * already attached under the BARCODE_SCAN tag is not shown a second time.
     */
    private void scanServerUrlQrCode() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                String notAvailableText = getResources().getString(R.string.Alert_Camera_Not_Available);
                showErrorMessage(notAvailableText);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, 2003);
                    return;
                }
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("BARCODE_SCAN") != null)
                return;

            // The dialog instance and its listener are kept and reused across scans.
            if (barcodeScanFragment == null) {
                barcodeScanFragment = new BarcodeScanDialog();
                barcodeScanFragment.setStyle(BarcodeScanDialog.STYLE_NO_TITLE, 0);
                barcodeScanFragment.setScanResultListener(barcodeResultListener);
            }
            barcodeScanFragment.show(fragmentManager, "BARCODE_SCAN");
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.scanServerUrlQrCode", e);
            showException(e);
        }
    }

    /**
     * Entry point for switching rTag background scanning; passing isFirst as true allows one
     * attempt to turn Bluetooth on.
     */
    private void toggleScanRTagInBackground(boolean enable) {
        applyRTagScanState(enable, true);
    }

    /**
     * Enables or disables rTag scanning. Enabling checks, in order: a location provider is on,
     * Bluetooth is on (switched on once automatically), the beacon library reports availability,
     * fine location and then, on Android 10 and later, background location permission, and a
     * positive rTag code in the current profile. A failed check unchecks the switch; unchecking a
     * checked switch fires its listener, which runs the disable path and clears the notification
     * switch too. The config is saved at the end of both paths.
     */
    private void applyRTagScanState(final boolean enable, boolean isFirst) {
        try {
            final AppConfig config = AppConfig.getInstance();
            if (enable) {
                try {
                    boolean ok = true;

                    // Check location
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        showMessageResId(R.string.Alert_RTagLocationServiceIsDisabled);
                        ok = false;
                    } else {
                        // Only the first attempt tries to switch Bluetooth on; the retry one
                        // second later passes isFirst as false, so a refused or failed enable ends
                        // at the availability check instead of retrying again. A device with no
                        // adapter skips this step.
                        if (isFirst) {
                            // Check bluetooth
                            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                            if (bluetoothAdapter != null) {
                                if (!(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)) {
                                    // Turn the adapter on and check again after a second
                                    bluetoothAdapter.enable();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            applyRTagScanState(enable, false);
                                        }
                                    }, 1000L);
                                    return;
                                }
                            }
                        }

                        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
                        if (!beaconManager.checkAvailability()) {
                            showMessageResId(R.string.Alert_RTagBluetoothIsDisabled);
                            ok = false;
                        } else {
                            // Permissions are checked only on Android 6 and later. Fine location
                            // is asked first, after a confirmation, with request code 2001; only
                            // once it is granted is background location asked on Android 10 and
                            // later with code 2002. Declining either confirmation turns scanning
                            // off; request results come back through onRequestPermissionsResult.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ok = false;

                                    showConfirm(getResources().getString(R.string.Alert_RTagRequestLocationPermission), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2001);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            toggleScanRTagInBackground(false);
                                        }
                                    });
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        ok = false;

                                        showConfirm(getResources().getString(R.string.Alert_RTagPrivacyConfirmation), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2002);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                toggleScanRTagInBackground(false);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    if (ok) {
                        // If the selected server's profile has no positive rTag code, the profile
                        // is refreshed once and checked again; a profile that does not exist is
                        // not counted as a failure.
                        if (RFormUtil.isRTagSupported()) {
                            Realm realm = RealmUtil.getRealmInstance();
                            try {
                                ProfileEntity profile = RealmUtil.getProfileEntity(realm, AppConfig.getInstance().getServiceURL());
                                if (profile != null && profile.getRTagCode() <= 0) {
                                    RFormUtil.refreshProfile();

                                    if (profile.getRTagCode() <= 0)
                                        ok = false;
                                }
                            } catch (Exception e) {
                                RFormUtil.logException("SettingScreen.toggleScanRTagInBackground", e);
                            } finally {
                                realm.close();
                            }
                        }
                    }

                    // setChecked(true) on a switch that is already checked does not fire its
                    // listener, so this does not run the toggle again. Monitoring is then started
                    // across the whole app.
                    if (ok) {
                        config.setEnableRTagScanning(true);
                        config.saveAppConfig(this);

                        scanRTagSwitch.setChecked(true);
                        notifyRTagSwitch.setVisibility(View.VISIBLE);
                        notifyRTagLabel.setVisibility(View.VISIBLE);

                        // Apply global monitoring
                        ReportNowApplication.from(this).startRTagMonitoring();
                    } else {
                        scanRTagSwitch.setChecked(false);
                    }
                } catch (Exception e) {
                    RFormUtil.logException("SettingScreen.toggleScanRTagInBackground", e);
                    scanRTagSwitch.setChecked(false);
                    notifyRTagSwitch.setChecked(false);

                    showException(e);
                }
            } else {
                // Turning scanning off also clears the notification setting and hides its switch,
                // then stops monitoring across the app. If the notification switch was checked,
                // setChecked(false) fires toggleRTagNotification(false), which saves and turns
                // monitor notifications off.
                scanRTagSwitch.setChecked(false);
                notifyRTagSwitch.setChecked(false);
                notifyRTagSwitch.setVisibility(View.GONE);
                notifyRTagLabel.setVisibility(View.GONE);
                config.setEnableRTagScanning(false);
                config.setEnableRTagNotificationWhenInRange(false);

                // Disable global monitoring
                ReportNowApplication.from(this).disableRTagMonitoring();
            }

            // Saved after either path; when enabling succeeded the config was already saved once
            // above.
            config.saveAppConfig(this);
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.toggleScanRTagInBackground", e);

            showException(e);
        }
    }

    /**
     * Stores the notification choice and passes it to the RTagMonitor singleton. When called from
     * the switch's own listener, setChecked with the current state does not fire the listener
     * again.
     */
    private void toggleRTagNotification(boolean enable) {
        try {
            notifyRTagSwitch.setChecked(enable);
            AppConfig config = AppConfig.getInstance();
            config.setEnableRTagNotificationWhenInRange(enable);
            config.saveAppConfig(this);

            RTagMonitor.getInstance().setNotificationsEnabled(enable);
        } catch (Exception e) {
            RFormUtil.logException("SettingScreen.toggleScanRTagInBackground", e);

            showException(e);
        }
    }

    /**
     * Inflates the layout, builds the tabs and then looks for a registrationUrl extra. If one is
     * present it is put in the URL field and shown in a confirmation; confirming registers with
     * it, while declining leaves it in the field for a manual register.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);
        setTitle(buildTitle(null, R.string.settings));
        initTabs();

        final String newUrl = getIntent().getStringExtra("registrationUrl");
        if (!RFormUtil.isEmpty(newUrl)) {
            urlEditText.setText(newUrl);
            showConfirm(newUrl, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    registerDevice(newUrl);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing when the activity is destroyed would leak its window, so
        // it is closed first.
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Back always opens AppEntrance, clearing the activities above it, and finishes this screen;
     * the key event is still passed to the base class afterwards, as are all other keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent. KEYCODE_BACK){
            Intent intent = new Intent(this, AppEntrance.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Routes permission results by the request codes used in this class: 2001 for fine location
     * and 2002 for background location during rTag setup, 2003 for the camera before scanning. An
     * empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When granted, the whole enable sequence runs again from the first check and
                    // then moves on to the next permission or completes.
                    toggleScanRTagInBackground(true);
                } else {
                    // A denied fine location permission turns scanning off explicitly and explains
                    // why.
                    toggleScanRTagInBackground(false);
                    showMessageResId(R.string.Alert_RTagFineLocationDenied);
                }
                return;
            }
            case 2002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleScanRTagInBackground(true);
                } else {
                    // A denied background location permission only shows a message; the switch was
                    // already unchecked when the permission was found missing.
                    showMessageResId(R.string.Alert_RTagBackgroundLocationDenied);
                }
                return;
            }
            case 2003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When granted, the scanner opens again; a denial does nothing.
                    scanServerUrlQrCode();
                }
                return;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
