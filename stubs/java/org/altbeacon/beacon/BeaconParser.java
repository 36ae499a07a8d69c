/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.BeaconParser (AltBeacon is a Bluetooth device
 * library, not served here). Only the members used are provided: the layout is kept, not used to
 * decode radio packets (there is no radio here).
 */
package org.altbeacon.beacon;

public class BeaconParser {

    private String beaconLayout;

    public BeaconParser() {
    }

    public BeaconParser setBeaconLayout(String beaconLayout) {
        // Only checks for an m: term here, while AltBeacon parses every term and rejects a
        // malformed layout.
        if (beaconLayout == null || !beaconLayout.contains("m:")) {
            throw new IllegalArgumentException("Cannot parse beacon layout '" + beaconLayout + "'");
        }
        this.beaconLayout = beaconLayout;
        return this;
    }
}
