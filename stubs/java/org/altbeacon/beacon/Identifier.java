/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.Identifier (AltBeacon is a Bluetooth device
 * library, not served here). Only the members used are provided. An identifier is a byte
 * sequence: a UUID (16 bytes) or a major/minor number (2 bytes).
 */
package org.altbeacon.beacon;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class Identifier {

    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier fromUuid(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return new Identifier(buffer.array());
    }

    /** A UUID text, a 0x-prefixed hex text, or a decimal number from 0 to 65535. */
    public static Identifier parse(String stringValue) {
        // Only the dashed 36-character form counts as a UUID here, while AltBeacon also parses a
        // UUID written without dashes.
        if (stringValue.length() == 36 && stringValue.charAt(8) == '-') {
            return fromUuid(UUID.fromString(stringValue));
        }
        if (stringValue.startsWith("0x")) {
            String hex = stringValue.substring(2);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return new Identifier(bytes);
        }
        return fromInt(Integer.parseInt(stringValue));
    }

    public static Identifier fromInt(int intValue) {
        if (intValue < 0 || intValue > 0xFFFF) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535 (inclusive).");
        }
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    /** The value as an unsigned number; only for identifiers of up to 2 bytes. */
    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** A UUID text for 16 bytes, a decimal number for 2 bytes, otherwise 0x-prefixed hex. */
    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString(toInt());
        }
        if (value.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            return new UUID(buffer.getLong(), buffer.getLong()).toString();
        }
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Identifier && Arrays.equals(value, ((Identifier) that).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
