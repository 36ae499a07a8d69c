/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.BeaconManager (AltBeacon is a Bluetooth device
 * library, not served here). Only the members used are provided. It keeps what it is given
 * (parsers, scan settings, range notifiers, ranged regions); there is no radio here, so nothing
 * is ranged: ranging results reach the app only through the notifiers returned by
 * getRangingNotifiers().
 */
package org.altbeacon.beacon;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {

    private static BeaconManager client;

    private final Context context;
    /**
     * This list starts empty here, unlike AltBeacon, where a new BeaconManager already holds a
     * parser for the AltBeacon format.
     */
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private boolean regionStatePersistenceEnabled = true;
    private boolean scheduledScanJobsEnabled;
    private Notification foregroundServiceNotification;
    private int foregroundServiceNotificationId = -1;
    private long foregroundScanPeriod = 1100L;
    private long foregroundBetweenScanPeriod = 0L;
    private long backgroundScanPeriod = 10000L;
    private long backgroundBetweenScanPeriod = 5 * 60 * 1000L;

    protected BeaconManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (client == null) {
            client = new BeaconManager(context);
        }
        return client;
    }

    /** True when the device has Bluetooth LE and its Bluetooth adapter is on. */
    public boolean checkAvailability() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void setRegionStatePersistenceEnabled(boolean enabled) {
        regionStatePersistenceEnabled = enabled;
    }

    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        if (notification == null) {
            throw new NullPointerException("Notification cannot be null");
        }
        foregroundServiceNotification = notification;
        foregroundServiceNotificationId = notificationId;
    }

    public void setEnableScheduledScanJobs(boolean enabled) {
        scheduledScanJobsEnabled = enabled;
    }

    /**
     * The four scan periods are only stored here and time nothing, while AltBeacon uses them to
     * run its scan cycles.
     */
    public void setForegroundScanPeriod(long p) {
        foregroundScanPeriod = p;
    }

    public void setForegroundBetweenScanPeriod(long p) {
        foregroundBetweenScanPeriod = p;
    }

    public void setBackgroundScanPeriod(long p) {
        backgroundScanPeriod = p;
    }

    public void setBackgroundBetweenScanPeriod(long p) {
        backgroundBetweenScanPeriod = p;
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) {
            rangeNotifiers.add(notifier);
        }
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public Set<RangeNotifier> getRangingNotifiers() {
        return rangeNotifiers;
    }

    /**
     * Only records the region here, so no scan starts and no range notifier is ever called, unlike
     * AltBeacon, which starts ranging and passes each scan's beacons to the notifiers.
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public Collection<Region> getRangedRegions() {
        return new ArrayList<>(rangedRegions);
    }
}
