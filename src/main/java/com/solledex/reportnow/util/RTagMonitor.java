/*
 * Watches for iBeacon advertisements from rTags. When one is close enough, it connects to the tag
 * over Bluetooth LE and hands it a numeric code. The beacon library's range callback picks the
 * strongest qualifying beacon, records its major, minor and signal threshold, and calls
 * scheduleScan. From there the scan, connect, service discovery, read and write steps chain one
 * into the next through RxAndroidBle subscriptions, and each step arms a ten-second timeout.
 * Errors, timeouts, disconnects and a completed write end in finishGattOperation, which clears the
 * attempt and pushes retryAfter ahead. Work is posted to one single-thread scheduled executor, and
 * startMonitoring must run before any ranging or scanning begins.
 */
package com.solledex.reportnow.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.TaskStackBuilder;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.rForm.realm.RTagProfileEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.beans.AppConfig;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class RTagMonitor {

    /**
     * Proximity UUID that createRegion ranges for. The service and characteristic UUIDs below are
     * the GATT service the scan filters on and the characteristic that is read and written on the
     * tag.
     */
    public static final UUID beaconUuid = UUID.fromString("2049534C-2049-206F-2054-207254616720");
    public static final UUID serviceUuid = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristicUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    /**
     * Application context from getInstance, used for system services, resources, activities and
     * notifications.
     */
    Context context;
    /**
     * True from a successful startMonitoring until stopMonitoring. Queued range tasks and the
     * Bluetooth wait loop check it and stop once it is false.
     */
    boolean monitoring;
    /**
     * Set when a scan subscription starts and cleared by stopScanning, so scan results delivered
     * after the scan stopped are dropped.
     */
    boolean scanning;
    /**
     * True while the last ranging pass found a qualifying beacon. Scans and scan results do
     * nothing while it is false.
     */
    boolean detected;
    /**
     * Chooses the delay finishGattOperation puts on retryAfter: 10 seconds after a successful
     * write, 1 second otherwise. startScanning clears it when a new scan begins.
     */
    boolean longBackoff;

    Region region;
    BeaconManager beaconManager;

    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;

    /**
     * Token of the step whose timeout is armed. startOperationTimeout replaces it and
     * finishGattOperation clears it, which disarms any pending timeout.
     */
    UUID operationId;

    /**
     * Start times returned by logEventStart, passed back to logEventAt when the matching step
     * completes.
     */
    Date scanStartTime;
    Date connectStartTime;
    Date discoverStartTime;
    Date writeStartTime;
    Date readStartTime;

    /**
     * Earliest time a new scan may start or a scan result may be acted on. It is null right after
     * startMonitoring.
     */
    Date retryAfter;

    /**
     * Peripheral picked from a scan result. While it is non-null, new scans and in-range
     * notifications are blocked until finishGattOperation clears it. peripheralRssi is its signal
     * at scan time, used in the connect log and notification.
     */
    RxBleDevice connectedDevice;
    int peripheralRssi;

    /**
     * Major and minor of the last detected beacon, null until a beacon is found. Scan results
     * without a stored bleName are matched against them.
     */
    Integer major;
    Integer minor;
    /**
     * RSSI threshold a scan result must reach. It is copied from the chosen beacon's profile and
     * reset to -65 by finishGattOperation.
     */
    int minRssi;
    int lastRssi;

    /**
     * Code sent to the tag, loaded from the ProfileEntity for the service URL. Zero means there is
     * nothing to send and no scan is scheduled.
     */
    int rTagCode;
    /**
     * Device name the scan must match when the tag profile gives one.
     */
    String bleName;
    /**
     * Set by setNotificationsEnabled. When false, sendNotification and the notify helpers return
     * at once.
     */
    boolean notificationsEnabled;

    /**
     * A single thread, so tasks submitted or scheduled here run one at a time and in order.
     * Ranging results and scan results are reposted to it.
     */
    ScheduledExecutorService executor;
    RxBleClient bleScanner;

    /**
     * One subscription per stage; disposing it cancels that stage. Disposing connectSubscription
     * drops the GATT connection, since RxAndroidBle keeps a connection only while it is
     * subscribed. Each is disposed and nulled before reassignment and again in
     * finishGattOperation.
     */
    Disposable scanSubscription;
    Disposable connectSubscription;
    Disposable stateSubscription;
    Disposable connectionSubscription;
    Disposable discoverSubscription;
    Disposable characteristicSubscription;
    Disposable writeSubscription;
    Disposable readSubscription;

    /**
     * Created lazily by getInstance.
     */
    static RTagMonitor instance;

    /**
     * Beacon library callback for each ranging pass over the region. The work, Realm lookups
     * included, runs as a task on executor, so it is ordered with the GATT steps.
     */
    RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            executor.submit(new Runnable() {

                // A ranged beacon has a negative RSSI and a known Bluetooth address. A
                // non-negative RSSI is treated as no reading.
                private static boolean isRangedBeacon(Beacon beacon) {
                    return beacon.getRssi() < 0 && beacon.getBluetoothAddress() != null;
                }

                @Override
                public void run() {
                    // A pass that was queued before stopMonitoring is dropped here.
                    if (!monitoring) {
                        return;
                    }
                    try {
                        // Starts as the configured service URL. The chosen beacon's profile may
                        // replace it, and it then selects the ProfileEntity that supplies
                        // rTagCode.
                        String serviceUrl = AppConfig.getInstance().getServiceURL();
                        // Local threshold of the best beacon so far; it shadows the field and is
                        // copied to it only when a beacon is chosen. rssi starts at -999 so any
                        // real reading beats it.
                        int minRssi = -65;
                        Beacon bestBeacon = null;
                        int rssi = -999;
                        String rTagBleName = null;
                        if (!beacons.isEmpty()) {
                            Collection<Beacon> sortedBeacons = beacons;
                            // On API 24 and up the beacons are filtered and sorted strongest
                            // first. Below that, the raw collection is walked unsorted and the
                            // check inside the loop does the filtering.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Sorts by descending RSSI. For -80 and -60, compare(-80, -60)
                                // returns 1, so -60 comes first.
                                sortedBeacons = beacons.stream().filter(beacon -> isRangedBeacon(beacon)).sorted(new Comparator<Beacon>() {
                                    @Override
                                    public int compare(Beacon o1, Beacon o2) {
                                        if (o1.getRssi() > o2.getRssi()) {
                                            return -1;
                                        }
                                        if (o1.getRssi() < o2.getRssi()) {
                                            return 1;
                                        }
                                        return 0;
                                    }
                                }).collect(Collectors.toList());
                            }
                            if (sortedBeacons != null && !sortedBeacons.isEmpty()) {
                                for (Beacon beacon : sortedBeacons) {
                                    if (beacon.getRssi() >= 0 || beacon.getBluetoothAddress() == null) {
                                        continue;
                                    }
                                    // Major and minor are the second and third identifiers of the
                                    // iBeacon frame, and they key the RTagProfileEntity lookup.
                                    int major = beacon.getId2().toInt();
                                    int minor = beacon.getId3().toInt();
                                    String rssiBleName = null;
                                    String rssiServerUrl = null;
                                    // Per-beacon defaults used when no profile matches: threshold
                                    // -65, no name, no URL override.
                                    int rssiMin = -65;
                                    // Realm errors are logged, and the beacon is still judged with
                                    // the defaults.
                                    try {
                                        Realm realm = RealmUtil.getRealmInstance();
                                        try {
                                            // Several profiles can share a major and minor. The
                                            // one whose server URL equals the configured service
                                            // URL (ignoring case) is preferred; otherwise the
                                            // first result is used.
                                            RealmResults<RTagProfileEntity> rtags = RealmUtil.getRTagProfileEntities(realm, major, minor);
                                            if (rtags != null && !rtags.isEmpty()) {
                                                RTagProfileEntity rtag = null;
                                                for (RTagProfileEntity item : rtags) {
                                                    if (item.getServerUrl().equalsIgnoreCase(serviceUrl)) {
                                                        rtag = item;
                                                        break;
                                                    }
                                                }
                                                if (rtag == null) {
                                                    rtag = rtags.first();
                                                }
                                                if (rtag != null) {
                                                    // Only a negative stored threshold overrides -65;
                                                    // zero or positive values are ignored.
                                                    if (rtag.getMinRssi() < 0) {
                                                        rssiMin = rtag.getMinRssi();
                                                    }
                                                    if (!RFormUtil.isEmpty(rtag.getBleName())) {
                                                        rssiBleName = rtag.getBleName();
                                                    }
                                                    if (!RFormUtil.isEmpty(rtag.getServerUrl())) {
                                                        rssiServerUrl = rtag.getServerUrl();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            RFormUtil.logException("RTagMonitor.didRangeBeaconsInRegion", e);
                                        } finally {
                                            // close runs in finally, so the Realm obtained above
                                            // is released even when the query throws.
                                            realm.close();
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("RTagMonitor.didRangeBeaconsInRegion", e);
                                    }
                                    // A beacon qualifies when it reaches its own threshold and
                                    // beats the best so far. Example: a sorted -60 beacon with
                                    // threshold -55 fails, then a -70 beacon with threshold -75
                                    // passes and is chosen with minRssi -75.
                                    if (beacon.getRssi() >= rssiMin && beacon.getRssi() > rssi) {
                                        if (!RFormUtil.isEmpty(rssiBleName)) {
                                            rTagBleName = rssiBleName;
                                        }
                                        if (!RFormUtil.isEmpty(rssiServerUrl)) {
                                            serviceUrl = rssiServerUrl;
                                        }
                                        bestBeacon = beacon;
                                        minRssi = rssiMin;
                                        rssi = bestBeacon.getRssi();
                                        // The list is already sorted by signal strength, so the first match wins
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            // Below API 24 the loop continues instead, and the
                                            // rssi comparison keeps the strongest qualifying
                                            // beacon.
                                            break;
                                        }
                                    }
                                }
                            }
                            if (bestBeacon != null) {
                                RFormUtil.logInfo("RTagMonitor.didRangeBeaconsInRegion",
                                        String.format("[rTag] iBeacon uuid:%s, major:%s, minor:%s, distance:%.02fm, rssi:%d, address:%s",
                                        bestBeacon.getId1().toString(), bestBeacon.getId2().toString(), bestBeacon.getId3().toString(),
                                        bestBeacon.getDistance(), bestBeacon.getRssi(), bestBeacon.getBluetoothAddress()));
                                // The chosen beacon's values are published to the fields read by
                                // scans, scan results, getMajor and getMinor.
                                detected = true;
                                lastRssi = bestBeacon.getRssi();
                                major = bestBeacon.getId2().toInt();
                                minor = bestBeacon.getId3().toInt();
                                RTagMonitor.this.minRssi = minRssi;
                                // Scanning needs the feature switch in AppConfig and a service
                                // URL. rTagCode and bleName are reset first, so values from an
                                // earlier beacon are not reused.
                                if (AppConfig.getInstance().isEnableRTagScanning() && !RFormUtil.isEmpty(serviceUrl)) {
                                    rTagCode = 0;
                                    bleName = rTagBleName;
                                    try {
                                        Realm realm = RealmUtil.getRealmInstance();
                                        try {
                                            ProfileEntity profile = RealmUtil.getProfileEntity(realm, serviceUrl);
                                            if (profile != null && profile.getRTagCode() > 0) {
                                                rTagCode = profile.getRTagCode();
                                            }
                                        } catch (Exception e) {
                                            RFormUtil.logException("RTagMonitor.didRangeBeaconsInRegion", e);
                                        } finally {
                                            realm.close();
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("RTagMonitor.didRangeBeaconsInRegion", e);
                                    }
                                    // The scan task returns early if a scan is running, a device
                                    // is chosen or retryAfter has not passed, so repeated ranging
                                    // passes do not stack scans.
                                    if (rTagCode > 0) {
                                        scheduleScan();
                                    }
                                }
                                // Notifications share id 1, so skipping this while an attempt is
                                // in progress keeps the connected or busy message from being
                                // replaced.
                                if (connectedDevice == null) {
                                    notifyDetectedInRange(bestBeacon);
                                }
                                return;
                            }
                        }
                        // Reached when no beacon qualified or none was ranged. If Bluetooth is off
                        // while monitoring, it is switched back on.
                        detected = false;
                        if (monitoring && (bluetoothAdapter != null && bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON && bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON)) {
                            bluetoothAdapter.enable();
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("RTagMonitor.didRangeBeaconsInRegion", e);
                    }
                }
            });
        }
    };

    /**
     * Private constructor; instances come from getInstance. The RxJava error handler installed
     * here is global to the process, not limited to this class.
     */
    private RTagMonitor(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadScheduledExecutor();
        RxJavaPlugins.setErrorHandler(e -> handleRxError(e));
    }

    /**
     * Turns pairs of hex digits into bytes, so "3432" becomes {0x34, 0x32}. It expects an
     * even-length string of hex digits.
     */
    private byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * cancelAll removes every notification this app has posted, not only the rTag one.
     */
    private void hideNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.hideNotification", ex);
        }
    }

    /**
     * Installed as RxJava's global handler. BLE errors wrapped in UndeliverableException, which
     * arrive after their subscriber was disposed, are only logged. Anything else is rethrown
     * wrapped in Exception, and RxJava then passes it to the thread's uncaught exception handler.
     */
    private static void handleRxError(Throwable throwable) throws Exception {
        if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
            RFormUtil.logException("RTagMonitor.ErrorHandler", throwable);
            return;
        }
        throw new Exception(throwable);
    }

    /**
     * Reads the tag characteristic and, from the reply, decides whether to write the code, end the
     * attempt, or poll again.
     */
    private void readCharacteristic(RxBleConnection connection, RxBleDevice peripheral, BluetoothGattCharacteristic characteristic) {
        executor.submit(new Runnable() {

            private void onCharacteristicRead(RxBleDevice peripheral, RxBleConnection connection, BluetoothGattCharacteristic characteristic, byte[] value) {
                RFormUtil.logEventAt(readStartTime, "RTagMonitor.readCharacteristic", "ReadingCharacteristic", "name: %s", peripheral.getName());
                // The tag answers DEEDBEEF when it can take the code; otherwise it is retried a second later
                if (value.length > 0 && bytesToHex(value).equalsIgnoreCase("DEEDBEEF")) {
                    // With no code to send, the attempt ends without a write.
                    if (rTagCode > 0) {
                        // The code is sent as its decimal text, so rTagCode 42 becomes "42".
                        String transmitCode = String.format("%s", rTagCode);
                        writeCharacteristic(connection, peripheral, characteristic, transmitCode);
                    } else {
                        finishGattOperation();
                    }
                } else {
                    // Any other reply counts as busy. An optional notice is shown and the read
                    // repeats one second later over the same connection, arming a fresh timeout
                    // each time.
                    try {
                        if (notificationsEnabled) {
                            sendNotification(String.format(context.getResources().getString(R.string.Alert_RTagBusy), peripheral.getName()));
                        }
                    } catch (Exception ex) {
                        RFormUtil.logException("RTagMonitor.readCharacteristic", ex);
                    }
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            readCharacteristic(connection, peripheral, characteristic);
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            }

            // A read error ends the attempt and starts the short backoff.
            private void onReadError(Throwable throwable) {
                RFormUtil.logException("RTagMonitor.readCharacteristic", throwable);
                finishGattOperation();
            }

            @Override
            public void run() {
                try {
                    // An earlier read, such as one still pending from the previous poll, is
                    // disposed before the new one starts.
                    if (readSubscription != null && !readSubscription.isDisposed()) {
                        readSubscription.dispose();
                        readSubscription = null;
                    }
                    readStartTime = RFormUtil.logEventStart("RTagMonitor.readCharacteristic",
                            "ReadingCharacteristic", "name: %s", peripheral.getName());
                    readSubscription = connection.readCharacteristic(characteristic).subscribe(
                            value -> onCharacteristicRead(peripheral, connection, characteristic, value),
                            error -> onReadError(error));
                    startOperationTimeout("ReadingCharacteristic");
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.readCharacteristic", ex);
                    finishGattOperation();
                }
            }
        });
    }

    // Restarts the Bluetooth adapter before running the action, or waits while it is switching state
    private void runWhenBluetoothOn(Runnable action) {
        // Without an adapter the action is dropped.
        if (bluetoothAdapter == null) {
            return;
        }
        // While the adapter is switching, it checks once a second and runs the action once the
        // adapter reports ON. The loop stops if monitoring ends.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        action.run();
                    } else {
                        if (monitoring) {
                            runWhenBluetoothOn(action);
                        }
                    }
                }
            }, 1, TimeUnit.SECONDS);
        } else {
            // In any other state the adapter is disabled, re-enabled one second later, and the
            // action runs one second after that.
            bluetoothAdapter.disable();
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.enable();
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            action.run();
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Posts, or replaces, the single rTag notification. Failures are logged, not thrown.
     */
    private void sendNotification(String message) {
        try {
            if (!isNotificationsEnabled()) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notification = null;
            // On API 26 and up a silent, low-importance channel is created, and calling this again
            // with the same id keeps the existing channel. Older versions use high priority
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel("com.solledex.reportnow.channel.rtag_found", "com.solledex.reportnow.channel.rtag_found", importance);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
                notification = new Notification.Builder(context, notificationChannel.getId());
            } else {
                notification = new Notification.Builder(context);
                notification.setPriority(Notification.PRIORITY_HIGH);
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Tapping the notification opens AppEntrance with its parent stack built by
            // TaskStackBuilder.
            stackBuilder.addNextIntentWithParentStack(new Intent(context, AppEntrance.class));
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification.setSmallIcon(R.drawable.logo_reportnow);
            notification.setContentTitle(message);
            notification.setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up the notification removes itself after 10 seconds.
                notification.setTimeoutAfter(10 * 1000);
            }
            // The id is fixed at 1, so each message replaces the previous one.
            notificationManager.notify(1, notification.build());
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.sendNotification", ex);
        }
    }

    /**
     * Shows the connected message with the peripheral name and its RSSI at scan time.
     */
    private void notifyConnected(RxBleDevice peripheral, int rssi) {
        try {
            if (!isNotificationsEnabled()) {
                return;
            }
            if (peripheral != null) {
                sendNotification(String.format(context.getResources().getString(R.string.Alert_RTagConnected),
                        peripheral.getName(), rssi));
            }
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.sendNotification", ex);
        }
    }

    /**
     * Shows the major, minor, estimated distance and RSSI of the chosen beacon, in that argument
     * order for the string resource.
     */
    private void notifyDetectedInRange(Beacon beacon) {
        try {
            if (!isNotificationsEnabled()) {
                return;
            }
            if (beacon != null) {
                sendNotification(String.format(context.getResources().getString(R.string.Alert_RTagDetectedInRange),
                        beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getDistance(), beacon.getRssi()));
            }
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.sendNotification", ex);
        }
    }

    /**
     * Called from ranging with retry set, so one scan error can restart Bluetooth and scan once
     * more.
     */
    private void scheduleScan() {
        startScanning(true);
    }

    /**
     * Scans for peripherals advertising serviceUuid and connects to the first one that passes the
     * checks in onScanResult.
     */
    private void startScanning(boolean retry) {
        executor.submit(new Runnable() {

            private void onScanResult(ScanResult scanResult) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives after scanning stopped is ignored. A result that is
                        // weak or has no device ends the attempt. That also sets a new retryAfter.
                        if (!scanning) {
                            return;
                        }
                        if (scanResult.getBleDevice() == null || scanResult.getRssi() < minRssi) {
                            finishGattOperation();
                            return;
                        }
                        // These cases return without ending the scan: no beacon detected, a device
                        // already chosen, the retry window still open, or a device that is not
                        // fully disconnected.
                        if (!detected || connectedDevice != null) {
                            return;
                        }
                        if (retryAfter != null && new Date().before(retryAfter)) {
                            return;
                        }
                        if (scanResult.getBleDevice().getConnectionState() != RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                            return;
                        }
                        RxBleDevice peripheral = scanResult.getBleDevice();
                        RFormUtil.logInfo("RTagMonitor.startScanningDevice",
                                String.format("[rTag] Peripheral name:%s, address:%s", peripheral.getName(), peripheral.getMacAddress()));
                        boolean service = true;
                        // With a stored name, only a peripheral with that name (ignoring case) is
                        // taken.
                        if (!RFormUtil.isEmpty(bleName)) {
                            if (bleName.equalsIgnoreCase(peripheral.getName())) {
                                service = true;
                            } else {
                                return;
                            }
                        } else {
                            // Without a stored name, the peripheral name is looked up. If profiles
                            // carry that name, one must match the detected major and minor. If
                            // none carry it, or the lookup throws, service stays true and the
                            // device is accepted.
                            Realm realm = RealmUtil.getRealmInstance();
                            try {
                                RealmResults<RTagProfileEntity> matches = RealmUtil.getRTagProfileEntitiesByBleName(realm, peripheral.getName());
                                if (matches != null && !matches.isEmpty()) {
                                    boolean matched = false;
                                    for (RTagProfileEntity item : matches) {
                                        if (item.getMajor() == major && item.getMinor() == minor) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                    service = matched;
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("RTagMonitor.startScanningDevice", ex);
                            } finally {
                                realm.close();
                            }
                        }
                        if (!service) {
                            return;
                        }
                        RFormUtil.logEventAt(scanStartTime, "RTagMonitor.startScanningDevice", "ScanPeripheral", null);
                        // The device is recorded before the scan stops, so later results are
                        // turned away by the connectedDevice check.
                        connectedDevice = peripheral;
                        peripheralRssi = scanResult.getRssi();
                        stopScanning();
                        establishConnection(connectedDevice);
                    }
                });
            }

            // A scan error ends the attempt. With retry set, it restarts Bluetooth through
            // runWhenBluetoothOn and scans once more with retry false, so this happens at most
            // once per scheduled scan.
            private void onScanError(boolean retry, Throwable throwable) {
                RFormUtil.logException("RTagMonitor.startScanningDevice", throwable);
                finishGattOperation();
                if (retry) {
                    runWhenBluetoothOn(new Runnable() {
                        @Override
                        public void run() {
                            startScanning(false);
                        }
                    });
                }
            }

            @Override
            public void run() {
                try {
                    // No scan starts without a detected beacon, during a connection, or while a
                    // scan is live.
                    if (!detected || connectedDevice != null || (scanSubscription != null && !scanSubscription.isDisposed())) {
                        return;
                    }
                    if (retryAfter != null && new Date().before(retryAfter)) {
                            return;
                    }
                    scanning = true;
                    longBackoff = false;
                    // retryAfter moves one second ahead at scan start, so another scheduleScan
                    // within that second returns early. Scan results in that first second are also
                    // ignored, because onScanResult checks the same time.
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 1);
                    retryAfter = calendar.getTime();
                    // The filter keeps only devices advertising the rTag GATT service. Low-latency
                    // mode with a callback for every advertisement delivers repeated results for
                    // the same device.
                    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
                    if (scanSubscription != null && !scanSubscription.isDisposed()) {
                        scanSubscription.dispose();
                        scanSubscription = null;
                    }
                    scanStartTime = RFormUtil.logEventStart("RTagMonitor.startScanningDevice", "ScanPeripheral", null);
                    scanSubscription = bleScanner.scanBleDevices(settings, filter)
                        .subscribe(
                            scanResult -> onScanResult(scanResult),
                            throwable -> onScanError(retry, throwable));
                    // If no accepted result arrives within 10 seconds, the timeout ends the scan
                    // through finishGattOperation.
                    startOperationTimeout("ScanPeripheral");
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.startScanningDevice", ex);
                    finishGattOperation();
                }
            }
        });
    }

    private void stopScanning() {
        // scanning is cleared first, so results already queued on executor see it false.
        scanning = false;
        if (scanSubscription != null && !scanSubscription.isDisposed()) {
            scanSubscription.dispose();
            scanSubscription = null;
        }
    }

    /**
     * Concatenates each char's hex code, so "42" gives "34" + "32" = "3432".
     */
    private String stringToHex(String str) {
        char[] chars = str.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString(chars[i]));
        }
        return hex.toString();
    }

    /**
     * Writes value as its character codes, via stringToHex then hexToBytes, so "42" goes out as
     * the bytes {0x34, 0x32}.
     */
    private void writeCharacteristic(RxBleConnection connection, RxBleDevice peripheral, BluetoothGattCharacteristic characteristic, String value) {
        executor.submit(new Runnable() {

            // On success a notification sound plays for about one second and the phone vibrates
            // for 100 ms. Each sits in its own try, so a failure in one does not stop the other or
            // the finish.
            private void onWriteCharacteristic(RxBleDevice peripheral, byte[] value) {
                RFormUtil.logEventAt(writeStartTime, "RTagMonitor.writeCharacteristic", "WritingCharacteristic", "name: %s", peripheral.getName());
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
                    ringtone.play();
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ringtone.stop();
                            } catch (Exception ex) {
                                RFormUtil.logException("RTagMonitor.writeCharacteristic", ex);
                            }
                        }
                    }, 1, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.writeCharacteristic", ex);
                }
                try {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(100);
                    }
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.writeCharacteristic", ex);
                }
                // With longBackoff set, finishGattOperation puts retryAfter ten seconds ahead, so
                // no new scan starts for that long.
                longBackoff = true;
                finishGattOperation();
            }

            private void onWriteError(Throwable throwable) {
                RFormUtil.logException("RTagMonitor.writeCharacteristic", throwable);
                finishGattOperation();
            }

            @Override
            public void run() {
                try {
                    // A write left over from an earlier attempt is disposed before the new write
                    // starts.
                    if (writeSubscription != null && !writeSubscription.isDisposed()) {
                        writeSubscription.dispose();
                        writeSubscription = null;
                    }
                    writeStartTime = RFormUtil.logEventStart("RTagMonitor.writeCharacteristic",
                        "WritingCharacteristic", "name: %s", peripheral.getName());
                    writeSubscription = connection.writeCharacteristic(characteristic, hexToBytes(stringToHex(value))).subscribe(
                        bytes -> onWriteCharacteristic(peripheral, bytes),
                        error -> onWriteError(error));
                    startOperationTimeout("WritingCharacteristic");
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.writeCharacteristic", ex);
                    finishGattOperation();
                }
            }
        });
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte; masking with 0xFF keeps negative bytes in 0..255.
     * Example: {0x1A, 0x05} gives "1A05".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Arms a 10-second timeout for the named step. Each call makes a new token, so a timer from an
     * earlier step finds a different operationId and does nothing. finishGattOperation nulls
     * operationId, which disarms every pending timer.
     */
    private void startOperationTimeout(String name) {
        try {
            final UUID token = operationId = UUID.randomUUID();
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (operationId != null && operationId.equals(token)) {
                            // operationId is cleared before finishing, so the timeout fires at
                            // most once for this token.
                            operationId = null;
                            finishGattOperation();
                            RFormUtil.logError("RTagMonitor.checkOperationTimeout",
                                    String.format("[rTag] %s operation timeout", name), null);
                        }
                    } catch (Exception ex) {
                        RFormUtil.logException("RTagMonitor.checkOperationTimeout", ex);
                    }
                }
            }, 10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.checkOperationTimeout", ex);
        }
    }

    /**
     * Discovers services, then looks up the characteristic under serviceUuid and hands it to
     * readCharacteristic.
     */
    private void discoverServices(RxBleConnection connection, RxBleDevice peripheral) {
        executor.submit(new Runnable() {

            private void onCharacteristicFound(RxBleConnection connection, RxBleDevice peripheral, BluetoothGattCharacteristic characteristic) {
                readCharacteristic(connection, peripheral, characteristic);
            }

            private void onDiscoverError(Throwable throwable) {
                RFormUtil.logException("RTagMonitor.discoverServices", throwable);
                finishGattOperation();
            }

            // The characteristic lookup has no timeout of its own; the discovery timeout stays
            // armed until readCharacteristic replaces operationId.
            private void onServicesDiscovered(RxBleDevice peripheral, RxBleConnection connection, RxBleDeviceServices services) {
                if (characteristicSubscription != null && !characteristicSubscription.isDisposed()) {
                    characteristicSubscription.dispose();
                    characteristicSubscription = null;
                }
                RFormUtil.logEventAt(discoverStartTime, "RTagMonitor.discoverServices", "DiscoveringServices",
                    "name: %s", peripheral.getName());
                // An error from the lookup ends the attempt through onDiscoverError.
                characteristicSubscription = services.getCharacteristic(serviceUuid, characteristicUuid).subscribe(
                    characteristic -> onCharacteristicFound(connection, peripheral, characteristic),
                    throwable -> onDiscoverError(throwable));
            }

            private void onServicesError(Throwable throwable) {
                RFormUtil.logException("RTagMonitor.discoverServices", throwable);
                finishGattOperation();
            }

            @Override
            public void run() {
                try {
                    if (discoverSubscription != null && !discoverSubscription.isDisposed()) {
                        discoverSubscription.dispose();
                        discoverSubscription = null;
                    }
                    discoverStartTime = RFormUtil.logEventStart("RTagMonitor.discoverServices", "DiscoveringServices", "name: %s", peripheral.getName());
                    discoverSubscription = connection.discoverServices().subscribe(
                        services -> onServicesDiscovered(peripheral, connection, services),
                        error -> onServicesError(error));
                    startOperationTimeout("DiscoveringServices");
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.discoverServices", ex);
                    finishGattOperation();
                }
            }
        });
    }

    /**
     * Connects to the chosen peripheral. Once connected, it watches for a disconnect, starts
     * service discovery and shows the connected notice.
     */
    private void establishConnection(RxBleDevice peripheral) {
        executor.submit(new Runnable() {

            private void onConnectionState(RxBleConnection.RxBleConnectionState connectionState) {
                // A disconnect at any later step ends the attempt.
                if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    finishGattOperation();
                }
            }

            private void onConnected(RxBleDevice peripheral, RxBleConnection connection) {
                if (stateSubscription != null && !stateSubscription.isDisposed()) {
                    stateSubscription.dispose();
                    stateSubscription = null;
                }
                if (connectionSubscription != null && !connectionSubscription.isDisposed()) {
                    connectionSubscription.dispose();
                    connectionSubscription = null;
                }
                RFormUtil.logEventAt(connectStartTime, "RTagMonitor.establishConnection", "ConnectPeripheral", "name: %s",
                    peripheral.getName());
                // The state watcher is set up before discovery starts, so a drop during discovery,
                // read or write still reaches finishGattOperation.
                stateSubscription = peripheral.observeConnectionStateChanges().subscribe(connectionState -> onConnectionState(connectionState));
                RFormUtil.logInfo("RTagMonitor.startScanningDevice", String.format("[rTag] Peripheral name:%s, address:%s, rssi:%d",
                    peripheral.getName(), peripheral.getMacAddress(), peripheralRssi));
                discoverServices(connection, peripheral);
                notifyConnected(peripheral, peripheralRssi);
            }

            private void onConnectError(Throwable throwable) {
                RFormUtil.logException("RTagMonitor.establishConnection", throwable);
                finishGattOperation();
            }

            @Override
            public void run() {
                try {
                    if (connectSubscription != null && !connectSubscription.isDisposed()) {
                        connectSubscription.dispose();
                        connectSubscription = null;
                    }
                    connectStartTime = RFormUtil.logEventStart("RTagMonitor.establishConnection", "ConnectPeripheral", "name: %s", peripheral.getName());
                    // The true argument asks RxAndroidBle for auto-connect, which waits for the
                    // device instead of failing fast. The 10-second timeout still bounds the wait.
                    connectSubscription = peripheral.establishConnection(true)
                        .subscribe(
                            connection -> onConnected(peripheral, connection),
                            throwable -> onConnectError(throwable));
                    startOperationTimeout("ConnectPeripheral");
                } catch (Exception ex) {
                    RFormUtil.logException("RTagMonitor.establishConnection", ex);
                    finishGattOperation();
                }
            }
        });
    }

    /**
     * Ends the current scan, connect, discover, read or write attempt and resets the per-attempt
     * state. It keeps detected, major, minor, rTagCode and bleName, so the next ranging pass or scan
     * result can start a new attempt once retryAfter has passed.
     */
    private void finishGattOperation() {
        try {
            // Example: after a successful write longBackoff is true, so retryAfter = now + 10 s.
            // After any other ending it is now + 1 s.
            int backoff = longBackoff ? 10 : 1;
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, backoff);
            connectedDevice = null;
            peripheralRssi = 0;
            retryAfter = calendar.getTime();
            minRssi = -65;
            operationId = null;
            // Stopping the scan and disposing each stage subscription cancels whatever step is
            // pending. Disposing connectSubscription closes the GATT connection.
            stopScanning();
            if (writeSubscription != null && !writeSubscription.isDisposed()) {
                writeSubscription.dispose();
                writeSubscription = null;
            }
            if (readSubscription != null && !readSubscription.isDisposed()) {
                readSubscription.dispose();
                readSubscription = null;
            }
            if (characteristicSubscription != null && !characteristicSubscription.isDisposed()) {
                characteristicSubscription.dispose();
                characteristicSubscription = null;
            }
            if (discoverSubscription != null && !discoverSubscription.isDisposed()) {
                discoverSubscription.dispose();
                discoverSubscription = null;
            }
            if (connectionSubscription != null && !connectionSubscription.isDisposed()) {
                connectionSubscription.dispose();
                connectionSubscription = null;
            }
            if (stateSubscription != null && !stateSubscription.isDisposed()) {
                stateSubscription.dispose();
                stateSubscription = null;
            }
            if (connectSubscription != null && !connectSubscription.isDisposed()) {
                connectSubscription.dispose();
                connectSubscription = null;
            }
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.finishGattOperation", ex);
        }
    }

    /**
     * Creates the shared instance on the application context the first time it is asked for.
     */
    public static RTagMonitor getInstance() {
        if (instance == null) {
            instance = new RTagMonitor(ReportNowApplication.getAppContext());
        }
        return instance;
    }

    /**
     * True while the most recent ranging pass chose a beacon.
     */
    public boolean isDetected() {
        return detected;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * Starts ranging the rTag region. A second call while monitoring returns at once, and devices
     * without Bluetooth LE are skipped.
     */
    public void startMonitoring() {
        try {
            if (monitoring) {
                return;
            }
            if (!context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }
            // Per-attempt state is reset here; rTagCode and bleName keep their values until the
            // next detection sets them.
            monitoring = true;
            scanning = false;
            detected = false;
            longBackoff = false;
            retryAfter = null;
            connectedDevice = null;
            peripheralRssi = 0;
            major = null;
            minor = null;
            minRssi = -65;
            operationId = null;
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null
                && bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
                && bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
                bluetoothAdapter.enable();
            }
            // If Bluetooth is still off right after the enable request, the user is asked to turn
            // it on. Ranging does not start and monitoring is left off, so a later call can try
            // again.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                monitoring = false;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableBtIntent);
                return;
            }
            // The notifier list is cleared first, so only this rangeNotifier gets callbacks from
            // the shared BeaconManager.
            region = createRegion();
            beaconManager = BeaconManager.getInstanceForApplication(context);
            beaconManager.removeAllRangeNotifiers();
            beaconManager.addRangeNotifier(rangeNotifier);
            beaconManager.startRangingBeaconsInRegion(region);
            bleScanner = RxBleClient.create(context);
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.startMonitoring", ex);
        }
    }

    /**
     * Stops ranging and any attempt in progress. The adapter is left in its current state.
     */
    public void stopMonitoring() {
        try {
            if (!monitoring) {
                return;
            }
            hideNotification();
            // finishGattOperation leaves retryAfter set; startMonitoring clears it again.
            finishGattOperation();
            stopScanning();
            monitoring = false;
            scanning = false;
            detected = false;
            longBackoff = false;
            if (beaconManager != null) {
                beaconManager.removeAllRangeNotifiers();
                beaconManager.stopRangingBeaconsInRegion(region);
                beaconManager = null;
            }
            major = null;
            minor = null;
            minRssi = -65;
            rTagCode = 0;
            bleName = null;
            operationId = null;
            connectedDevice = null;
            peripheralRssi = 0;
            // References are dropped, and the next startMonitoring fetches the adapter and creates
            // a new RxBleClient.
            bluetoothManager = null;
            bluetoothAdapter = null;
            bleScanner = null;
        } catch (Exception ex) {
            RFormUtil.logException("RTagMonitor.stopMonitoring", ex);
        }
    }

    /**
     * Null before the first detection and after stopMonitoring. It keeps the last value when later
     * passes find nothing.
     */
    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * Matches any beacon whose first identifier is beaconUuid, whatever its major and minor.
     */
    public Region createRegion() {
        return new Region("com.solledex.reportnow.notification.rtag", Identifier.fromUuid(beaconUuid), null, null);
    }
}
