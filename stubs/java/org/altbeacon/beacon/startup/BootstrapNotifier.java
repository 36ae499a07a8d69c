/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.startup.BootstrapNotifier (AltBeacon is a
 * Bluetooth device library, not served here).
 */
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.MonitorNotifier;

public interface BootstrapNotifier extends MonitorNotifier {
    Context getApplicationContext();
}
