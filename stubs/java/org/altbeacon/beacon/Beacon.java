/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.Beacon (AltBeacon is a Bluetooth device library,
 * not served here). Only the members used are provided, plus AltBeacon's Beacon.Builder, the way
 * a beacon is made. The distance estimate is AltBeacon's default curve-fitted formula over the
 * received and the calibrated transmit power.
 */
package org.altbeacon.beacon;

public class Beacon {

    private Identifier id1;
    private Identifier id2;
    private Identifier id3;
    private int rssi;
    private int txPower;
    private String bluetoothAddress;

    protected Beacon() {
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /** Estimated distance in metres; -1 when the transmit power or the signal is unknown. */
    public double getDistance() {
        if (txPower == 0 || rssi == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.42093 * Math.pow(ratio, 6.9476) + 0.54992;
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }

    public static class Builder {
        private final Beacon beacon = new Beacon();

        public Builder setId1(String id1String) {
            beacon.id1 = Identifier.parse(id1String);
            return this;
        }

        public Builder setId2(String id2String) {
            beacon.id2 = Identifier.parse(id2String);
            return this;
        }

        public Builder setId3(String id3String) {
            beacon.id3 = Identifier.parse(id3String);
            return this;
        }

        public Builder setRssi(int rssi) {
            beacon.rssi = rssi;
            return this;
        }

        public Builder setTxPower(int txPower) {
            beacon.txPower = txPower;
            return this;
        }

        public Builder setBluetoothAddress(String bluetoothAddress) {
            beacon.bluetoothAddress = bluetoothAddress;
            return this;
        }

        public Beacon build() {
            return beacon;
        }
    }
}
