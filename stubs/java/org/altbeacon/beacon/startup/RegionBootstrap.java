/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.startup.RegionBootstrap (AltBeacon is a Bluetooth
 * device library, not served here). Only the members used are provided. It keeps the notifier and
 * the monitored region until disable(); there is no radio here, so no region is ever entered or
 * left by itself.
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

public class RegionBootstrap {

    private BootstrapNotifier application;
    private Region region;

    /**
     * Starts no monitoring here, so the notifier is never called, while AltBeacon begins
     * monitoring the region as soon as it is built.
     */
    public RegionBootstrap(BootstrapNotifier application, Region region) {
        if (application.getApplicationContext() == null) {
            throw new NullPointerException("The BootstrapNotifier instance is returning null from its getApplicationContext() method.  Have you implemented this method?");
        }
        this.application = application;
        this.region = region;
    }

    public void disable() {
        application = null;
        region = null;
    }
}
