/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.powersave.BackgroundPowerSaver (AltBeacon is a
 * Bluetooth device library, not served here). Only the members used are provided. There is no
 * scanning here whose rate could be lowered, so it only keeps the context it was given.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    private final Context applicationContext;

    public BackgroundPowerSaver(Context context) {
        // Registers no activity callbacks here, so nothing ever switches to background mode,
        // unlike AltBeacon's power saver.
        applicationContext = context.getApplicationContext();
    }
}
