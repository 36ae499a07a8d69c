/*
 * Runs on the UI thread after BitmapSaveTask and sets the view's value to the saved file's path,
 * or to null if that file is missing or empty. valueFromTask keeps the file from being deleted.
 */
package com.solledex.rForm.widget;

class PhotoReadyCallback implements Runnable {
    final BitmapSaveTask task;

    PhotoReadyCallback(BitmapSaveTask saveTask) {
        task = saveTask;
    }

    @Override
    public void run() {

        try {
            task.view.valueFromTask = true;
            if (task.file != null && task.file.exists() && task.file.length() > 0)
                task.view.setCurrentValue(task.file.getAbsolutePath());
            else
                task.view.setCurrentValue(null);
        } finally {
            task.view.valueFromTask = false;
        }
    }
}
