/*
 * Submitted to the executor once every path slot is filled. It hands the filled list to a
 * PathDrawer on the UI thread and runs done itself only when posting fails.
 */
package com.solledex.rForm.widget;

import java.util.List;

import com.solledex.reportnow.util.RFormUtil;

class MapView$AddPathTask$PathBatchRunner implements Runnable {
    final List points;
    final MapView$AddPathTask task;

    MapView$AddPathTask$PathBatchRunner(MapView$AddPathTask task, List list) {
        this.task = task;
        this.points = list;
    }

    public void run() {
        try {
            if (this.task.view.getActivity() != null) {
                this.task.view.getActivity().runOnUiThread(new MapView$AddPathTask$PathBatchRunner$PathDrawer(this));
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.addPath", e);
            this.task.done.run();
        }
    }
}
