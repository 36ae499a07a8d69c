/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), not served: only the members this
 * project calls. The charts are plain Views that keep the data and settings they are given; nothing is
 * rendered.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets one chart shows.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> dataSets;

    public ChartData(List<T> dataSets) {
        // Unlike MPAndroidChart, null becomes an empty list and no bounds are computed.
        this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * Sets the value text size of every data set.
     */
    public void setValueTextSize(float size) {
        for (T set : dataSets)
            set.setValueTextSize(size);
    }
}
