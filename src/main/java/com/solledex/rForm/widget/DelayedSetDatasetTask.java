/*
 * Delays a grid's dataset update by 200 ms. run creates a Handler on the calling thread's looper
 * and posts a SetDatasetTask, which later passes the stored dataset to the stored grid.
 */
package com.solledex.rForm.widget;

import android.os.Handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

/**
 * Posts a call to {@link GridView#setDataset(JsonNode)}
 * after a 200ms delay.
 */
class DelayedSetDatasetTask implements Runnable {
    final GridView gridView;
    final JsonNode dataset;

    DelayedSetDatasetTask(GridView gv, JsonNode ds) {
        gridView = gv;
        dataset = ds;
    }

    @Override
    public void run() {
        try {
            // new Handler() needs a looper on the current thread; without one the constructor
            // throws and the error is only logged.
            Handler handler = new Handler();
            handler.postDelayed(new SetDatasetTask(this), 200);
        } catch (Exception e) {
            RFormUtil.logException("RFormGridView.setDataset", e);
        }
    }
}
