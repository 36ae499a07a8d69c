/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.formatter;

/**
 * Formats axis positions with a fixed count of fraction digits.
 */
public class DefaultAxisValueFormatter extends ValueFormatter {
    protected int digits;

    /**
     * Formatting ignores digits, unlike MPAndroidChart's pattern of that many decimals.
     */
    public DefaultAxisValueFormatter(int digits) {
        this.digits = digits;
    }

    public int getDecimalDigits() {
        return digits;
    }
}
