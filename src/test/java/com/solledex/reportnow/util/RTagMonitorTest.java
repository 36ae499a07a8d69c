/*
 * Feeds ranged beacons to the rTag monitor's ranging notifiers by hand. It checks which tag the
 * monitor reports as detected, the notification it posts, and that leaving the region removes the
 * notifiers. Bluetooth LE support and the permissions are granted through Robolectric shadows.
 * Per-tag minimum RSSI values are saved in Realm for the current server URL before the region is
 * entered.
 */
package com.solledex.reportnow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.beans.AppConfig;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/** The ranging half of the rTag monitor; the BLE half needs a radio (RxAndroidBle) and is not run here. */
@RunWith(RobolectricTestRunner.class)
public class RTagMonitorTest {
    private final ReportNowApplication app = (ReportNowApplication) RuntimeEnvironment.getApplication();

    /**
     * Every beacon uses the monitor's UUID as id1, major and minor as ids 2 and 3, and a transmit
     * power of -59.
     */
    private static Beacon beacon(int major, int minor, int rssi, String address) {
        return new Beacon.Builder().setId1(RTagMonitor.beaconUuid.toString()).setId2(String.valueOf(major))
                .setId3(String.valueOf(minor)).setRssi(rssi).setTxPower(-59).setBluetoothAddress(address).build();
    }

    private void range(Region region, Beacon... beacons) {
        // Calls every ranging notifier registered with the app's BeaconManager, as one ranging
        // pass would.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        }
    }

    /**
     * Polls every 20 ms for up to 5 s and returns either way; callers assert the condition
     * afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void rangingPicksStrongestBeaconOverItsThreshold() throws Exception {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        // Pairing profiles let tag 1/2 in from -80 and tag 7/8 from -90; tags without one need -65.
        try (Realm realm = RealmUtil.getRealmInstance()) {
            String url = AppConfig.getInstance().getServiceURL();
            // Saved for the current service URL with the major and minor that identify the tag.
            RealmUtil.saveRTagProfileFieldValues(realm, url, 1, 2, new Hashtable<String, Object>() {{ put("minRssi", -80); }});
            RealmUtil.saveRTagProfileFieldValues(realm, url, 7, 8, new Hashtable<String, Object>() {{ put("minRssi", -90); }});
        }
        RTagMonitor monitor = RTagMonitor.getInstance();
        monitor.setNotificationsEnabled(true);
        Region region = monitor.createRegion();
        // Entering the region is expected to register the notifiers that range() calls.
        app.didEnterRegion(region);

        // 7/8 at -85 passes its -90, 1/2 at -75 passes its -80, and 3/4 at -70 fails the default
        // -65. 5/6 at -40 would be the strongest but has no address. 1/2 is expected as the
        // strongest that counts.
        range(region, beacon(7, 8, -85, "00:11:22:33:44:08"), beacon(1, 2, -75, "00:11:22:33:44:01"),
                beacon(3, 4, -70, "00:11:22:33:44:02"), beacon(5, 6, -40, null));
        await(monitor::isDetected);
        assertTrue(monitor.isDetected());
        assertEquals(Integer.valueOf(1), monitor.getMajor());
        assertEquals(Integer.valueOf(2), monitor.getMinor());

        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification id 1 is waited for, since it may be posted after detection.
        await(() -> notifications.getNotification(1) != null);
        Notification notice = notifications.getNotification(1);
        assertEquals("com.solledex.reportnow.channel.rtag_found", notice.getChannelId());
        // Its tap intent must be immutable and open AppEntrance.
        assertTrue(Shadows.shadowOf(notice.contentIntent).isImmutable());
        assertEquals(AppEntrance.class.getName(), Shadows.shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // Only a beacon under its threshold: nothing is detected.
        range(region, beacon(3, 4, -70, "00:11:22:33:44:02"));
        await(() -> !monitor.isDetected());
        assertFalse(monitor.isDetected());

        // Exiting the region must remove all ranging notifiers.
        app.didExitRegion(region);
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
    }
}
