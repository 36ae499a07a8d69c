/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Groups the bars of the data sets side by side, see BarData.groupBars.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getData() == null)
            throw new RuntimeException("You need to set data for the chart before grouping bars.");
        getData().groupBars(fromX, groupSpace, barSpace);
        // Only redraws, while the library also calls notifyDataSetChanged here to recalculate the
        // chart.
        invalidate();
    }
}
