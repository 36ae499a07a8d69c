/*
 * Second step of DelayedSetDatasetTask: when the delayed post fires, it hands the stored dataset
 * to the stored grid and logs any exception instead of throwing.
 */
package com.solledex.rForm.widget;

import com.solledex.reportnow.util.RFormUtil;

class SetDatasetTask implements Runnable {
    final DelayedSetDatasetTask task;

    SetDatasetTask(DelayedSetDatasetTask t) {
        task = t;
    }

    @Override
    public void run() {
        try {
            task.gridView.setDataset(task.dataset);
        } catch (Exception e) {
            RFormUtil.logException("RFormGridView.setDataset", e);
        }
    }
}
