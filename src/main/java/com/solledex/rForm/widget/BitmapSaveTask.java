/*
 * Writes a bitmap to a file as WEBP at quality 90 off the UI thread, then posts a
 * PhotoReadyCallback to the owning ImageColumnView so the file path becomes its value on the UI
 * thread. The task owns the bitmap, which the finally block recycles on every path.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.graphics.Bitmap;

import com.solledex.reportnow.util.RFormUtil;

import java.io.File;
import java.io.FileOutputStream;

class BitmapSaveTask implements Runnable {

    final ImageColumnView view;
    final File file;
    final Bitmap bitmap;

    BitmapSaveTask(ImageColumnView owner, File targetFile, Bitmap source) {
        view = owner;
        file = targetFile;
        bitmap = source;
    }

    @Override
    public void run() {
        try {

            if (file != null && bitmap != null) {
                FileOutputStream outstm = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.WEBP, 90, outstm);
                outstm.close();
            }

            // The post is skipped when the host activity is gone or closing, but the file stays
            // written.
            Activity v = view.getActivity();
            if (v == null || v.isDestroyed() || v.isFinishing())
                return;

            view.post(new PhotoReadyCallback(this));
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.setBitmapToCurrentValue", ex);
            view.displayBitmap(null);
        } finally {
            if (bitmap != null)
                bitmap.recycle();
        }
    }
}
