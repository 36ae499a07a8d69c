/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Width of one group of bars on the x axis: one bar and one bar space per data set, plus the
     * group space.
     */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return getDataSetCount() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Places the i-th entries of all data sets side by side in group i, groups starting at fromX
     * and following each other at the group width. Each entry's x becomes the centre of its bar.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getDataSetCount() <= 1)
            throw new RuntimeException("BarData needs at least 2 BarDataSets to allow grouping.");

        int groups = 0;
        for (IBarDataSet set : dataSets)
            groups = Math.max(groups, set.getEntryCount());

        float groupWidth = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : dataSets) {
                x += barSpace / 2f + barWidth / 2f;
                // Unlike MPAndroidChart, a null entry throws here, and the data's bounds are not
                // recalculated after grouping.
                if (i < set.getEntryCount())
                    set.getEntryForIndex(i).setX(x);
                x += barWidth / 2f + barSpace / 2f;
            }
        }
    }
}
