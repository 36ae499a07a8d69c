/*
 * Splash-screen entry activity that decides where the app opens and starts that screen. onResume
 * waits for the storage permission, then launchApp loads the shared AppConfig, asks for a push
 * token, and reads a reportnow deep link into value holders. It then either shows a passcode panel
 * or posts showNavigation, which runs on a worker thread and picks a target in order: deep link,
 * registration URL, main form, default navigation screen. showNavigation also schedules offline
 * sync work. When RTag scanning is on, the target waits in pendingIntent while
 * requestRTagPermissions and onRequestPermissionsResult step through location and Bluetooth checks
 * before starting it.
 */
package com.solledex.reportnow.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.files.FirebaseReporter;
import app.files.JsonHelper;
import app.files.ValueHolder;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.rForm.service.OfflineSyncWorker;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.realm.Realm;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconManager;

/**
 * Two fields carry state between the lifecycle callbacks, the navigation thread and the permission
 * callbacks; everything else lives in the AppConfig and WebServiceUtil singletons.
 */
public class AppEntrance extends BaseActivity {
    /**
     * Set by showNavigation only when RTag scanning is enabled. The launcher in
     * requestRTagPermissions starts it, and so does the denial branch of
     * onRequestPermissionsResult; if it is still null there, the splash simply finishes.
     */
    private Intent pendingIntent;
    /**
     * Set at the very start of launchApp and read by onResume, so launchApp runs at most once for
     * this activity instance.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Nothing is launched here; the storage-permission check and launchApp wait for onResume.
        setContentView(R.layout.splash);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2001 and 2002 are the request codes requestRTagPermissions uses for fine and background
        // location. A grant re-enters the chain so it can ask for the next missing permission or
        // start the target; a denial or an empty result skips scanning and goes straight to the
        // pending target.
        if (requestCode == 2001 || requestCode == 2002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final AppConfig appConfig = AppConfig.getInstance();
                if (appConfig.isEnableRTagScanning()) {
                    requestRTagPermissions();
                }
            } else {
                if (pendingIntent != null) {
                    startActivity(pendingIntent);
                }
                finish();
            }
        } else {
            // For 9005 only the first result decides: {GRANTED, DENIED} and {GRANTED, GRANTED}
            // both launch, while {DENIED, ...} or an empty array closes the splash.
            if (requestCode == 9005) {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    launchApp();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchApp();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Checks RTag prerequisites in a fixed order: a location provider is on, Bluetooth is
     * available, fine location is granted, then background location on Q and later. Most paths end
     * in launcher, either directly or from a dialog button. The permission requests instead end in
     * onRequestPermissionsResult, which calls this method again.
     */
    private void requestRTagPermissions() {
        final AppConfig appConfig = AppConfig.getInstance();
        // The single exit step shared by every branch: start the chosen target if one was stored,
        // then close the splash.
        final Runnable launcher = new Runnable() {
            @Override
            public void run() {
                if (pendingIntent != null) {
                    startActivity(pendingIntent);
                }
                finish();
            }
        };

        if (appConfig.isEnableRTagScanning()) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither GPS nor network location enabled, scanning cannot work, so the user is
            // told and the app continues to the target anyway.
            if (!(gpsEnabled || networkEnabled)) {
                showMessageDialog(null, getResources().getString(R.string.Alert_RTagLocationServiceIsDisabled), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        launcher.run();
                    }
                });
            } else {
                final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
                // checkAvailability reports whether Bluetooth LE can be used; the else branch
                // shows the Bluetooth-disabled message and continues.
                if (beaconManager.checkAvailability()) {
                    // Runtime permission checks exist only from M; the nested checks below depend
                    // on that API level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // From Q, background location is a separate permission; below Q a
                            // fine-location grant is enough to continue.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    launcher.run();
                                } else {
                                    // Confirming asks for background location under code 2002;
                                    // declining continues without it.
                                    showConfirm(getResources().getString(R.string.Alert_RTagPrivacyConfirmation),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2002);
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    launcher.run();
                                                }
                                            });
                                }
                            } else {
                                launcher.run();
                            }
                        } else {
                            // Confirming asks for fine location under code 2001; once granted, the
                            // result callback re-enters this method, which then reaches the
                            // background-location step on Q and later.
                            showConfirm(getResources().getString(R.string.Alert_RTagRequestLocationPermission),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2001);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            launcher.run();
                                        }
                                    });
                        }
                    }
                } else {
                    showMessageDialog(null, getResources().getString(R.string.Alert_RTagBluetoothIsDisabled), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            launcher.run();
                        }
                    });
                }
            }
        } else {
            launcher.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // launchApp runs once per screen: after the storage grant it has already run from
        // onRequestPermissionsResult, and the permission dialogs resume this screen again.
        if (!launched && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            launchApp();
        }
    }

    /**
     * Collects everything the navigation step needs, then hands off to either the passcode panel
     * or a delayed showNavigation call.
     */
    private void launchApp() {
        // Set before the try block, so even a launch that fails and is caught below is not retried
        // by a later onResume.
        launched = true;
        try {
            // Holders give the listener and the Runnable below final references whose contents the
            // deep-link parse fills in; any value the link does not carry stays null.
            final ValueHolder<String> reportCodeHolder = new ValueHolder<String>();
            final ValueHolder<String> favoriteCodeHolder = new ValueHolder<String>();
            final ValueHolder<String> messageCodeHolder = new ValueHolder<String>();
            final ValueHolder<String> serverUrlHolder = new ValueHolder<String>();
            final ValueHolder<String> registrationUrlHolder = new ValueHolder<String>();
            // Insertion order is kept, so FIELD_ values reach the JSON key in the same order as in
            // the link.
            final LinkedHashMap<String, String> fieldValues = new LinkedHashMap<String, String>();
            final AppConfig appConfig = AppConfig.getInstance();
            // init must run before createDataFolder and before any getServiceURL read below.
            appConfig.init(this, true);
            appConfig.createDataFolder(this);

            // Only for a real service URL (non-empty and not the demo one), and only when Realm
            // holds no data, is getProfileEntity called for that URL; its return value is not
            // used.
            if (!RFormUtil.isEmpty(appConfig.getServiceURL())
                    && !appConfig.getServiceURL().equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL)) {
                Realm realm = null;
                try {
                    realm = RealmUtil.getRealmInstance();
                    if (realm.isEmpty()) {
                        RealmUtil.getProfileEntity(realm, appConfig.getServiceURL());
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }

            try {
                // The token arrives asynchronously and launchApp does not wait for it; when it
                // does arrive, it is stored and the config is saved. A failed task is only logged.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(final Task<String> task) {
                        if (!task.isSuccessful()) {
                            if (task.getException() != null) {
                                RFormUtil.logException("AppEntrance.launchApp", task.getException());
                            }

                            return;
                        }

                        final String token = task.getResult();
                        appConfig.setDeviceToken(token);
                        appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                    }
                });
            } catch ( final Exception e) {
                RFormUtil.logException("AppEntrance.launchApp", e);
            }

            try {
                final
                Intent intent = getIntent();
                intent.getAction();
                // The link comes from the intent's data, or else from a "uri" string extra parsed
                // into a Uri.
                Uri data = intent.getData();
                if (data == null && intent.getExtras() != null) {
                    final
                    Bundle extras = intent.getExtras();
                    if (extras.getString("uri") != null) {
                        data = Uri.parse(extras.getString("uri"));
                    }
                }

                if (data != null && data.getScheme().equalsIgnoreCase("reportnow")) {
                    final Map<String, String> parameters = new LinkedHashMap<String, String>();
                    for (final String name : data.getQueryParameterNames()) {
                        // PARAMS entries and plain query parameters go into the same map; a later
                        // put with the same name overwrites the earlier value.
                        if (name.equalsIgnoreCase("PARAMS")) {
                            // PARAMS carries Base64-encoded, URL-encoded name=value pairs joined by '&'
                            final String base64Value = data.getQueryParameter(name);
                            final byte[] decode = Base64.decode(base64Value, Base64.DEFAULT);
                            final String decodedString = new String(decode, "UTF-8");

                            // Each token is split at its first '=' only, and the name and value
                            // are URL-decoded separately, so encoded '&' or '=' inside a value
                            // survive. Example: decoded text REPORTCODE=R1&FIELD_NO=7 yields two
                            // entries.
                            for (final String token : decodedString.split("&")) {
                                final int index = token.indexOf('=');

                                final String tokenName = URLDecoder.decode(token.substring(0, index), "UTF-8");
                                final String value = URLDecoder.decode(token.substring(index + 1), "UTF-8");

                                parameters.put(tokenName, value);
                            }
                        } else {
                            parameters.put(name, data.getQueryParameter(name));
                        }
                    }

                    // Keys are matched case-insensitively. FIELD_ keys are uppercased and lose
                    // their six-character prefix, so FIELD_orderNo becomes ORDERNO.
                    for (final Map.Entry<String, String> entry : parameters.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase("REPORTCODE")) {
                            reportCodeHolder.set(entry.getValue());
                        } else if (entry.getKey().equalsIgnoreCase("FAVORITECODE")) {
                            favoriteCodeHolder.set(entry.getValue());
                        } else if (entry.getKey().equalsIgnoreCase("MESSAGECODE")) {
                            messageCodeHolder.set(entry.getValue());
                        } else if (entry.getKey().toUpperCase().startsWith("FIELD_")) {
                            fieldValues.put(entry.getKey().toUpperCase().substring(6), entry.getValue());
                        } else if (entry.getKey().toUpperCase().startsWith("SERVERURL")) {
                            serverUrlHolder.set(entry.getValue().toLowerCase());
                        } else if (entry.getKey().toUpperCase().startsWith("REGISTRATIONURL")) {
                            registrationUrlHolder.set(entry.getValue().toLowerCase());
                        }
                    }
                }
            } catch ( final Exception e) {
                RFormUtil.logException("AppEntrance.launchApp", e);
            }

            // A non-empty passcode shows the unlock panel instead of navigating;
            // PasscodeClickListener receives every holder so it can continue the same navigation
            // once unlocked.
            if (appConfig.getPasscode().length() > 0) {
                // show passcode window and wait
                final LinearLayout unlockLayout = (LinearLayout) findViewById(R.id.LinearLayout_Splach_Unchain);
                unlockLayout.setVisibility(View.VISIBLE);
                final EditText txtPasscode = (EditText) findViewById(R.id.EditText_Splach_Unchain);

                final Button btnUnchain = (Button) findViewById(R.id.Button_Splach_Unchain);
                final Button btnExit = (Button) findViewById(R.id.Button_Splach_Exit);

                final PasscodeClickListener passcodeClickListener = new PasscodeClickListener(this, txtPasscode, appConfig, btnUnchain, unlockLayout,
                        reportCodeHolder, favoriteCodeHolder, messageCodeHolder, fieldValues, serverUrlHolder, registrationUrlHolder);

                btnUnchain.setOnClickListener(passcodeClickListener);

                btnExit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }

                });

                // Typing the exact passcode (surrounding spaces ignored) triggers the unlock
                // button without a tap.
                txtPasscode.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().trim().equals(appConfig.getPasscode())) {
                            btnUnchain.performClick();
                        }
                    }
                });
            } else {
                // The Handler is created on the main thread, so showNavigation is called from
                // there after a 200 ms delay.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // Holder values are passed as-is, so any value the link did not carry
                            // is passed as null.
                            showNavigation(reportCodeHolder.get(), favoriteCodeHolder.get(), messageCodeHolder.get(), fieldValues, serverUrlHolder.get(), registrationUrlHolder.get());

                        } catch (Exception e) {
                            RFormUtil.logException("AppEntrance.launchApp", e);
                        }

                    }
                }, 200);
            }
        } catch (final Exception ex) {
            // Only a non-null message is logged. launched stays true, so the splash stays up and
            // the launch is not retried.
            if (ex.getMessage() != null) {
                Log.e(AppEntrance.class.toString(), ex.getMessage());
            }
        }
    }

    /**
     * Chooses the start screen on a new thread, because the deep-link lookup below is awaited with
     * a blocking get() and performs web-service calls. Each step runs only if no earlier step
     * produced an intent.
     */
    final void showNavigation(final String reportCode, final String favoriteCode, final String messageCode,
                              final LinkedHashMap<String, String> fieldValues, final String serverUrl,
                              final String registrationUrl) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final AppConfig appConfig = AppConfig.getInstance();

                    Intent intent = null;
                    Realm realm = null;

                    // The deep-link task runs when at least one of the three codes is non-empty; a
                    // server URL or field values alone do not trigger it.
                    if (!(RFormUtil.isEmpty(reportCode) && RFormUtil.isEmpty(favoriteCode) && RFormUtil.isEmpty(messageCode))) {
                        try {
                            // Runs on the thread-pool executor and is awaited here. A null result,
                            // for example because no session could be made or the code was not
                            // found, falls through to the next choice, and so does a thrown
                            // exception.
                            final AsyncTask<Object, Integer, Intent> task = new CreateDeepLinkIntentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportCode, favoriteCode, messageCode, fieldValues, serverUrl);
                            intent = task.get();
                        } catch (final Exception e) {
                            RFormUtil.logException("AppEntrance.showNavigation", e);
                        }
                    }

                    // A registration URL is used only if parseServerUrl extracts a non-empty
                    // server from it; it is passed on to SettingScreen under the "registrationUrl"
                    // extra.
                    if (intent == null && !RFormUtil.isEmpty(registrationUrl) && !RFormUtil.isEmpty(RFormUtil.parseServerUrl(registrationUrl))) {
                        intent = new Intent(AppEntrance.this, SettingScreen.class);
                        intent.putExtra("registrationUrl", registrationUrl);
                    }

                    // The configured main form opens directly only if getOfflineReport returns a
                    // report for its code. Its view count is incremented and an analytics event is
                    // logged before the screen starts.
                    if (intent == null && !RFormUtil.isEmpty(appConfig.getMainFormReportCode())) {
                        try {
                            final Report report = RFormUtil.getOfflineReport(appConfig.getMainFormReportCode());
                            if (report != null) {
                                intent = new Intent(AppEntrance.this, ReportInScreen.class);
                                // CLEAR_TOP removes any instance of the target already in the back
                                // stack above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("Report_Code", appConfig.getMainFormReportCode());
                                intent.putExtra("LANGUAGE", appConfig.getLanguage());

                                try {
                                    realm = RealmUtil.getRealmInstance();
                                    RealmUtil.incrementViewCount(realm, report.getReportCode());

                                    FirebaseReporter.logViewReport(analytics,report.getReportCode(), "FRM",
                                            report.getTranslatedText(report.getTitle()));
                                } catch (final Exception e) {
                                    RFormUtil.logException("AppEntrance.showNavigation", e);
                                } finally {
                                    if (realm != null) {
                                        realm.close();
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            RFormUtil.logException("AppEntrance.showNavigation", e);
                        }
                    }

                    // With no other choice, the default navigation screen is used.
                    if (intent == null) {
                        intent = new Intent(AppEntrance.this, NavigationScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    try {
                        // Schedules one automatic sync 30 seconds from now, run only with network.
                        // REPLACE makes each launch drop a still-pending "OfflineSync" request and
                        // restart the delay.
                        final Constraints constraints = new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build();

                        final Data data = new Data.Builder()
                                .putInt("syncMode", OfflineSyncWorker.SyncMode.Auto.getCode())
                                .build();

                        final OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
                                .addTag("OfflineSync")
                                .setInputData(data)
                                .setConstraints(constraints)
                                .setInitialDelay(30, TimeUnit.SECONDS)
                                .build();

                        WorkManager.getInstance(AppEntrance.this).enqueueUniqueWork("OfflineSync", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
                    } catch (final Exception e) {
                        RFormUtil.logException("AppEntrance.showNavigation", e);
                    }

                    // In offline mode, schedules background sync every 6 hours, starting 6 hours
                    // from now, and only with network, battery not low and storage not low. KEEP
                    // leaves an existing "PeriodicOfflineSync" schedule unchanged, so repeated
                    // launches do not push it back.
                    if (appConfig.isOfflineModeEnabled()) {
                        try {
                            final Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .setRequiresBatteryNotLow(true)
                                    .setRequiresStorageNotLow(true)
                                    .build();

                            final Data data = new Data.Builder()
                                    .putInt("syncMode", OfflineSyncWorker.SyncMode.Background.getCode())
                                    .build();

                            final PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(OfflineSyncWorker.class, 6, TimeUnit.HOURS)
                                    .addTag("PeriodicOfflineSync")
                                    .setInputData(data)
                                    .setConstraints(constraints)
                                    .setInitialDelay(6, TimeUnit.HOURS)
                                    .build();

                            WorkManager.getInstance(AppEntrance.this).enqueueUniquePeriodicWork("PeriodicOfflineSync", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
                        } catch (final Exception e) {
                            RFormUtil.logException("AppEntrance.showNavigation", e);
                        }
                    }

                    // With RTag scanning, the target is stored and the permission chain starts it
                    // later; otherwise it starts now and the splash closes.
                    if (appConfig.isEnableRTagScanning()) {
                        pendingIntent = intent;
                        requestRTagPermissions();
                    } else {
                        startActivity(intent);
                        finish();
                    }
                } catch (final Exception e) {
                    RFormUtil.logException("AppEntrance.showNavigation", e);
                }
            }
        }).start();
    }

    /**
     * Resolves a deep link into an intent on a pool thread. It switches to a matching server
     * profile if asked, makes sure the device is registered and has a valid session, and then
     * looks up the report, favorite or message code. Parameters are positional: report code,
     * favorite code, message code, field map, target server URL. It returns null if no session can
     * be made or nothing matches.
     */
    private class CreateDeepLinkIntentTask extends AsyncTask<Object, Integer, Intent> {

        @Override
        protected Intent doInBackground(final Object... params) {
            try {
                Intent result = null;

                final AppConfig appConfig = AppConfig.getInstance();
                // Local copy of the URL that should end up active; it changes only after a
                // successful switch, and WebServiceUtil is aligned to it further down.
                String serviceUrl = appConfig.getServiceURL();

                final String reportCode = (String) params[0];
                final String favoriteCode = (String) params[1];
                final String messageCode = (String) params[2];
                @SuppressWarnings("unchecked")
                final LinkedHashMap<String, String> fieldValues = (LinkedHashMap<String, String>) params[3];
                final String targetServerUrl = (String) params[4];

                // Only the first stored profile whose lowercased URL starts with the target is
                // used, and the loop stops there whether or not a switch was needed; a profile
                // already equal to the current URL causes no switch.
                if (!RFormUtil.isEmpty(targetServerUrl)) {
                    Realm realm = null;
                    try {
                        realm = RealmUtil.getRealmInstance();
                        for (final ProfileEntity profile : RealmUtil.getProfileEntities(realm)) {
                            if (RFormUtil.isEmpty(profile.getServerUrl())) {
                                continue;
                            }

                            if (!profile.getServerUrl().toLowerCase().startsWith(targetServerUrl))
                                continue;

                            // Before switching, any live session is deactivated; a failure there
                            // is logged and the switch still goes ahead.
                            if (!profile.getServerUrl().equalsIgnoreCase(serviceUrl)) {
                                if (!RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
                                    try {
                                        WebServiceUtil.getInstance().deactivateSession();
                                    } catch (final Exception e) {
                                        RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                                    }
                                }

                                try {
                                    // The new URL is saved and the main form code is cleared
                                    // before registering and creating a session; if any step
                                    // throws, the catch restores and saves the previous URL.
                                    appConfig.setServiceURL(profile.getServerUrl());
                                    appConfig.setMainFormReportCode("");
                                    appConfig.saveAppConfig(ReportNowApplication.getAppContext());

                                    WebServiceUtil.getInstance().setServiceUrl(profile.getServerUrl());
                                    WebServiceUtil.getInstance().registerDevice();
                                    WebServiceUtil.getInstance().createDeviceSession();
                                    // A non-empty session id counts as a successful switch; the
                                    // device is then marked registered and the profile selection
                                    // is updated.
                                    if (!RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
                                        appConfig.setRegistered(true);
                                        appConfig.saveAppConfig(ReportNowApplication.getAppContext());

                                        try {
                                            // In one transaction, every profile marked isSelected
                                            // is cleared, and then only the active profile is
                                            // marked, unless the active URL is the demo one.
                                            RealmUtil.runInTransaction(realm, new RealmUtil.RealmTransaction() {
                                                @Override
                                                public void execute(final Realm realm) {
                                                    for (final ProfileEntity entity : RealmUtil.getProfileEntities(realm)) {
                                                        if (entity.isSelected()) {
                                                            RealmUtil.saveProfileFieldValues(realm, entity.getServerUrl(), new Hashtable<String, Object>() {{
                                                                put("isSelected", false);
                                                            }});
                                                        }
                                                    }

                                                    if (!appConfig.getServiceURL().equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL)) {
                                                        RealmUtil.saveProfileFieldValues(realm, appConfig.getServiceURL(),
                                                                new Hashtable<String, Object>() {{
                                                                    put("isSelected", true);
                                                                }});
                                                    }
                                                }
                                            });

                                        } catch (final Exception e) {
                                            RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                                        }

                                        // Only a successful session moves serviceUrl to the
                                        // profile URL, which the step below then applies to
                                        // WebServiceUtil.
                                        serviceUrl = profile.getServerUrl();
                                    }
                                } catch (final Exception e) {
                                    appConfig.setServiceURL(serviceUrl);
                                    appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                                    RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                                }
                            }

                            break;
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }

                // Brings WebServiceUtil onto the resolved URL when it differs, with or without a
                // profile switch.
                if (!WebServiceUtil.getInstance().getServiceUrl().equals(serviceUrl)) {
                    WebServiceUtil.getInstance().setServiceUrl(serviceUrl);
                }

                // Registration is attempted whenever the config does not record the device as
                // registered.
                if (!appConfig.isRegistered()) {
                    WebServiceUtil.getInstance().registerDevice();
                }

                // A session id stored in the config is reused first; a new session is created only
                // when none is set or the server reports it invalid.
                if (!RFormUtil.isEmpty(appConfig.getSessionId())) {
                    WebServiceUtil.getInstance().setSessionId(appConfig.getSessionId());
                }

                if (RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())
                        || !WebServiceUtil.getInstance().isSessionValid()) {
                    WebServiceUtil.getInstance().setSessionId("");
                    WebServiceUtil.getInstance().createDeviceSession();
                }

                // Without a usable session, or when the session text contains "invalid device",
                // the task returns null and showNavigation falls back to its other choices.
                if (RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())
                        || WebServiceUtil.getInstance().getSessionId().toLowerCase().contains("invalid device")) {
                    return null;
                }

                // Only one code kind is handled, in priority order: report, then favorite, then
                // message. A report code not present in getReportList(true) leaves result null.
                if (!RFormUtil.isEmpty(reportCode)) {
                    try {
                        boolean found = false;
                        final ArrayList<RnElement> reportList = RFormUtil.getReportList(true);
                        RnElement report = new RnElement();
                        for (final RnElement r : reportList) {
                            if (r.getReportCode().equalsIgnoreCase(reportCode)) {
                                report = r;
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            // With field values, the form opens directly, and the values travel as
                            // JSON under "PRIMARY KEY", for example {"ORDERNO":"7"}; without them,
                            // the report's options screen opens instead. If JSON writing fails,
                            // the form still opens without that extra.
                            if (!fieldValues.isEmpty()) {
                                result = new Intent(AppEntrance.this, ReportInScreen.class);
                                result.putExtra("Report_Code", reportCode);
                                result.putExtra("LANGUAGE", appConfig.getLanguage());

                                try {
                                    final String keyJson = JsonHelper.getMapper().writeValueAsString(fieldValues);
                                    result.putExtra("PRIMARY KEY", keyJson);
                                } catch (final Exception e) {
                                    RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                                }
                            } else {
                                result = new Intent(AppEntrance.this, ReportOptionsScreen.class);
                                result.putExtra("Report_Code", reportCode);
                                result.putExtra("REPORT_ELEMENT", report);
                                result.putExtra("LANGUAGE", appConfig.getLanguage());
                            }
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                    }
                } else if (!RFormUtil.isEmpty(favoriteCode)) {
                    try {
                        boolean found = false;
                        RnElement favorite = new RnElement();
                        // Favorites are matched by favor code, ignoring case. The options screen
                        // gets the favorite's own report code, not the link's code, and an
                        // unmatched favorite leaves result null.
                        for (final RnElement f : WebServiceUtil.getInstance().getFavorites()) {
                            if (f.getFavorCode().equalsIgnoreCase(favoriteCode)) {
                                favorite = f;
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            result = new Intent(AppEntrance.this, ReportOptionsScreen.class);
                            result.putExtra("Report_Code", favorite.getReportCode());
                            result.putExtra("REPORT_ELEMENT", favorite);
                            result.putExtra("LANGUAGE", appConfig.getLanguage());
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                    }
                } else if (!RFormUtil.isEmpty(messageCode)) {
                    try {
                        boolean found = false;
                        RnElement message = new RnElement();
                        // A matched message opens its detail screen; an unmatched one falls back
                        // to the report list screen with list type 1004, so a message link always
                        // yields an intent unless the lookup throws.
                        for (final RnElement m : WebServiceUtil.getInstance().getMessages()) {
                            if (m.getMsgId().equalsIgnoreCase(messageCode)) {
                                message = m;
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            result = new Intent(AppEntrance.this, MessageScreen.class);
                            result.putExtra("REPORT_ELEMENT", message);
                            result.putExtra("LANGUAGE", AppConfig.getInstance().getLanguage());
                        } else {
                            result = new Intent(AppEntrance.this, ReportListScreen.class);
                            result.putExtra("LIST_TYPE", 1004);
                            result.putExtra("LANGUAGE", AppConfig.getInstance().getLanguage());
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);
                    }
                }

                // Null here means nothing matched, and showNavigation then moves on to its next
                // choice.
                return result;
            } catch (final Exception e) {
                RFormUtil.logException("AppEntrance.CreateDeepLinkIntentTask", e);

                return null;
            }
        }
    }
}
