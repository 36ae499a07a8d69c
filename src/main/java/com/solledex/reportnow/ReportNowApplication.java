package com.solledex.reportnow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.service.OnClearFromRecentService;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RTagMonitor;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import io.realm.Realm;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * The ReportNowApplication object
 */
public class ReportNowApplication extends MultiDexApplication implements BootstrapNotifier, LifecycleObserver {

    /**
     * Process-wide state held in statics and set from onCreate and the lifecycle callbacks.
     */
    private static Context appContext;
    private static boolean inBackground;
    private static boolean rTagMonitoringEnabled;
    private static boolean debuggable;
    private static boolean foregroundScanNotification;
    private Activity currentActivity = null;
    private RegionBootstrap regionBootstrap;

    /**
     * Returns the application context
     *
     * @return the application context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the ReportNowApplication for the supplied context
     * @param context the context
     * @return the ReportNowApplication object
     */
    public static ReportNowApplication from(Context context) {
        // Assumes the manifest declares this class as the application, or the cast fails.
        return (ReportNowApplication) context.getApplicationContext();
    }

    /**
     * Determines whether the application is in background
     * @return a boolean
     */
    public static boolean isInBackground() {
        return inBackground;
    }

    /**
     * Determines whether the application is debuggable
     * @return a boolean
     */
    public static boolean isDebuggable() {
        return debuggable;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex before anything else loads classes from the secondary dex files.
        MultiDex.install(this);
    }

    /**
     * Called by the RegionBootstrap object when an R-Tag is in range
     *
     * @param region the Region
     */
    @Override
    public void didEnterRegion(Region region) {
        try {
            RFormUtil.logInfo("ReportNowApplication.didEnterRegion", "entered region");
            // Beacon monitoring runs only while a tag region is in range and stops when the region
            // is left.
            RTagMonitor.getInstance().startMonitoring();
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.didEnterRegion", ex);
        }
    }

    /**
     * Called by the RegionBootstrap object when an R-Tag is out of range
     *
     * @param region the Region
     */
    @Override
    public void didExitRegion(Region region) {
        try {
            RFormUtil.logInfo("ReportNowApplication.didExitRegion", "exited region");
            RTagMonitor.getInstance().stopMonitoring();
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.didExitRegion", ex);
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        // don't need to do anything here
    }

    /**
     * Disables R-Tag monitoring for all regions.
     */
    public void disableRTagMonitoring() {
        try {
            // Does nothing unless monitoring was enabled, so repeated calls are harmless.
            if (rTagMonitoringEnabled) {
                RTagMonitor.getInstance().stopMonitoring();
                if (regionBootstrap != null) {
                    regionBootstrap.disable();
                    // Dropping the bootstrap lets enableRTagMonitoring create a new one the next
                    // time.
                    regionBootstrap = null;
                }
                rTagMonitoringEnabled = false;
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.disableRTagMonitoring", ex);
        }
    }

    /**
     * Enables R-Tag monitoring for all regions.
     */
    public void startRTagMonitoring() {
        enableRTagMonitoring(true);
    }

    /**
     * Returns the current activity
     * @return the activity
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get a reference to the app context
        appContext = getApplicationContext();

        // get the debuggable flag
        debuggable = (appContext.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Always true here, so enabling monitoring always sets up the foreground scanning service.
        foregroundScanNotification = true;

        // init Realm
        try {
            // Realm is configured before monitoring starts, and each step catches its own errors
            // so one failure does not skip the others.
            Realm.init(this);
            Realm.setDefaultConfiguration(RealmUtil.getRealmConfiguration());
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onCreate", ex);
        }

        // subscribe to app lifecycle events
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onCreate", ex);
        }

        // start R-Tag monitoring (if needed)
        try {
            if (AppConfig.getInstance().isEnableRTagScanning())
                startRTagMonitoring();
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onCreate", ex);
        }
    }

    @Override
    public void onTerminate() {

        // deactivate the session
        try {
            // The session is closed only when a session ID exists.
            if (!RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId()))
                WebServiceUtil.getInstance().deactivateSession();
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onTerminate", ex);
        }

        super.onTerminate();
    }

    /**
     * Sets the current activity
     * @param activity the activity
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        try {
            // The ON_STOP event from ProcessLifecycleOwner means no activity of the app is
            // visible.
            inBackground = true;
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onAppBackgrounded", ex);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        try {
            // Work that depends on coming back from the background runs once per return; the first
            // ON_START after launch skips it.
            if (inBackground) {
                inBackground = false;
                // no longer in background so stop monitoring for R-Tag beacons
                if (AppConfig.getInstance().isEnableRTagScanning())
                    disableRTagMonitoring();
                // get the current activity
                if (currentActivity != null && currentActivity instanceof BaseActivity) {
                    // make sure there is a session
                    ((BaseActivity) currentActivity).checkSession(new BaseActivity.SessionCallback() {
                        @Override
                        public void onResult(String sessionId) {
                            // nothing to do without a session ID
                            if (RFormUtil.isEmpty(sessionId))
                                return;
                            // Once a session is confirmed, a ReportInScreen finishes loading its
                            // record before the app settings are refreshed.
                            if (currentActivity != null &&
                                    currentActivity instanceof ReportInScreen)
                                ((ReportInScreen) currentActivity).finishLoadingRecord();
                            // refresh the app settings
                            RFormUtil.refreshAppSettings();
                        }
                    });
                }
            }
            // re-enable R-Tag scanning if enabled
            if (AppConfig.getInstance().isEnableRTagScanning())
                startRTagMonitoring();
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onAppForegrounded", ex);
        }

        // run the OnClearFromRecentService
        try {
            // Started on every foreground event, after the monitoring work.
            startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.onAppForegrounded", ex);
        }
    }

    /**
     * Returns a boolean indicating whether monitoring is enabled for R-Tag regions
     * @return a boolean
     */
    public boolean isRTagMonitoringEnabled() {
        return rTagMonitoringEnabled;
    }

    private void enableRTagMonitoring(boolean retryBluetooth) {
        try {
            // Returns early so that repeated calls do not register a second bootstrap or
            // foreground service.
            if (rTagMonitoringEnabled)
                return;

            // when Bluetooth is off, turn it on and try again a second later
            if (retryBluetooth) {
                BluetoothManager btManager = ((BluetoothManager) appContext.getSystemService(
                        Context.BLUETOOTH_SERVICE));
                BluetoothAdapter btAdapter = btManager.getAdapter();
                // Bluetooth is switched on and a retry is scheduled one second later; the retry
                // passes false, so it never tries to switch Bluetooth on again.
                if (btAdapter != null &&
                        btAdapter.getState() != BluetoothAdapter.STATE_ON &&
                        btAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
                    // starting Bluetooth scanning
                    btAdapter.enable();
                    // This Handler uses the calling thread's looper, so that thread must have one;
                    // the main thread does.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // try monitoring again
                            enableRTagMonitoring(false);
                        }
                    }, 1000L);
                    return;
                }
            }

            // create a beacon manager
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
            // check for Bluetooth
            if (beaconManager.checkAvailability()) {
                // clean out the beacon layouts
                beaconManager.getBeaconParsers().clear();
                // add iBeacons layout for monitoring
                BeaconParser beaconParser = new BeaconParser()
                        .setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
                beaconManager.getBeaconParsers().add(beaconParser);
                // disable persistence
                beaconManager.setRegionStatePersistenceEnabled(false);

                // scan in a foreground service with a notification
                if (foregroundScanNotification) {
                    Notification.Builder builder = new Notification.Builder(this);
                    builder.setSmallIcon(R.drawable.logo_reportnow);
                    builder.setContentTitle(getResources().getString(R.string.Alert_ScanningRTagInBackground));
                    Intent intent = new Intent(this, AppEntrance.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);
                    // From API 26 a notification must have a channel; the channel is created with
                    // low importance and no sound.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel =
                                new NotificationChannel("com.solledex.reportnow.channel.rtag_scan",
                                        "com.solledex.reportnow.channel.rtag_scan",
                                        NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setSound(null, null);
                        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(channel);
                        builder.setChannelId(channel.getId());
                    }
                    // Scanning moves into a foreground service with this notification instead of
                    // scheduled jobs; the interval values are in milliseconds.
                    beaconManager.enableForegroundServiceScanning(builder.build(), 10543);
                    beaconManager.setEnableScheduledScanJobs(false);
                    beaconManager.setBackgroundBetweenScanPeriod(3000L);
                    beaconManager.setBackgroundScanPeriod(1100L);
                    beaconManager.setForegroundBetweenScanPeriod(0L);
                    beaconManager.setForegroundScanPeriod(1100L);
                }

                // get the R-Tag manager
                RTagMonitor rTagMonitor = RTagMonitor.getInstance();
                // enable notifications for R-Tag ranges as configured
                rTagMonitor.setNotificationsEnabled(AppConfig.getInstance().isEnableRTagNotificationWhenInRange());
                // bind to the R-Tag manager
                regionBootstrap = new RegionBootstrap(this, rTagMonitor.createRegion());
                // instantiate this -- it will automatically start battery saving
                new BackgroundPowerSaver(this);
                // we are now monitoring R-Tag beacons -- mark us as enabled
                rTagMonitoringEnabled = true;
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportNowApplication.enableRTagMonitoring", ex);
        }
    }
}
