/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.formatter;

/**
 * Turns chart values and axis positions into the text shown for them.
 */
public abstract class ValueFormatter {
    /** The text of an axis label or value; the library asks for it when it draws. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
