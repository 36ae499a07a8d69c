/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Formats values as percentages; keeps the number format it is given.
 */
public class PercentFormatter extends ValueFormatter {
    public DecimalFormat mFormat;

    /**
     * Formatting ignores mFormat and adds no percent sign, unlike MPAndroidChart.
     */
    public PercentFormatter() {
        mFormat = new DecimalFormat("###,###,##0.0");
    }
}
