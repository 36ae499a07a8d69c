/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.RangeNotifier (AltBeacon is a Bluetooth device
 * library, not served here).
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
