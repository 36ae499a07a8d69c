/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {
    public LineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }
}
