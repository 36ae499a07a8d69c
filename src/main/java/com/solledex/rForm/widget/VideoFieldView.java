/*
 * A form field widget that holds one video value, either a network URL or an absolute local path,
 * shows a frame from it as a thumbnail, and lets the user record, pick, play or clear it.
 * Recording and picking start another activity. onActivityResult then finds or copies the file on
 * a new thread and posts setCurrentValue back to the view. setCurrentValue starts a ThumbnailTask
 * for http or path values, and that task may in turn start a ContentSizeTask. Both tasks add
 * themselves to getPendingTasks() while they run. They switch between the loading and idle views
 * through showLoading and refreshViewState, which post their view changes so they run on the UI
 * thread.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import app.files.DensityUtil;
import app.files.FileUtil;
import app.files.Result;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.activity.VideoPlayerActivity;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The field value is kept by the base class through getCurrentValue and setCurrentValue. This
 * class adds the video handling around it and shares the isLoading and isImporting flags between
 * its tasks and callbacks.
 */
public class VideoFieldView extends RFormBinaryViewBase {

    /**
     * Asks the web service for the stored size of this field's binary content. When that size is
     * zero and the view sits in a ReportInScreen, the task resets the record field if it still
     * holds the view's value. It is started on THREAD_POOL_EXECUTOR from
     * ThumbnailTask.onPostExecute.
     */
    class ContentSizeTask extends AsyncTask<String, Void, Result<Long>> {
        /**
         * Set from the first argument inside fetchContentSize and used only for the service call
         * there.
         */
        String recordCode;

        ContentSizeTask() {
        }

        /**
         * Retries by calling itself with attempt + 1, starting from 1. If every call throws while
         * the activity stays alive, calls 1 to 10 each reach the service, and the tenth exception
         * is returned. The stack depth is therefore at most ten frames.
         */
        protected Result<Long> fetchContentSize(int attempt, String... strArr) {
            try {
                recordCode = strArr[0];
                // The Date returned by logEventStart is handed to logEventAt, so the two log calls
                // bracket the service call. A throwing service call skips the end log.
                Date parseDate = RFormUtil.logEventStart("RFormVideoView.CheckContentSizeTask", "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                long contentSize = WebServiceUtil.getInstance().getFormRecordBinaryContentSize(getColumn().getBand().getReport().getReportCode(), recordCode, getColumn().getKey());
                RFormUtil.logEventAt(parseDate, "RFormVideoView.CheckContentSizeTask", "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                Long valueOf = Long.valueOf(contentSize);
                // A successful size, zero included, comes back as a value with no error.
                // onPostExecute tells the two apart by getError().
                return new Result<>(valueOf);
            } catch (Exception e) {
                // Retry while the task and its activity are still alive
                if (this.isCancelled() || attempt >= 10 || (getActivity() != null && getActivity().isFinishing())) {
                    return new Result<>(e);
                }
                else if (getActivity()!=null && !getActivity().isDestroyed()){
                    // A retry needs a live activity. With a null or destroyed activity the else
                    // branch returns the error without another attempt.
                    return fetchContentSize(attempt + 1, strArr);

                }
                else {
                    return new Result<>(e);
                }
            }
        }

        @Override
        protected Result<Long> doInBackground(String... strArr) {
            // The first attempt is numbered 1, so the limit check in fetchContentSize allows ten
            // attempts in all.
            return fetchContentSize(1, strArr);
        }

        @Override
        protected void onPostExecute(Result<Long> result) {
            super.onPostExecute(result);
            // The task drops out of the pending list before any UI work, whatever the result is.
            if (VideoFieldView.this.getPendingTasks().contains(this)) {
                VideoFieldView.this.getPendingTasks().remove(this);
            }
            if (result != null) {
                // On a failure the idle view is restored first and then the error is shown. No
                // field data is changed.
                if (result.getError() != null) {
                    RFormUtil.logException("RFormVideoView.CheckContentSizeTask", result.getError());
                    refreshViewState();
                    showError(result.getError());
                } else if (result.getValue() != null && result.getValue().longValue() == 0 && (getActivity() instanceof ReportInScreen)) {
                    final ReportInScreen reportScreen = (ReportInScreen) getActivity();
                    // The reset runs later through the screen's runDeferred rather than here, so
                    // it is done on the screen's terms against whatever record is current by then.
                    reportScreen.runDeferred(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (reportScreen.getCurrentRecord() != null) {
                                    FormRecordField field = reportScreen.getCurrentRecord().getField(getColumn().getKey());
                                    // The field is reset only when both its value and its dbValue
                                    // still equal the view's current value. If the user changed
                                    // the value in the meantime, nothing is touched.
                                    if (field != null && field.getValue() != null && field.getValue().equals(getCurrentValue())) {
                                        if (field.getDbValue() != null && field.getDbValue().equals(getCurrentValue())) {
                                            // Both value and dbValue are emptied and the changed
                                            // flag is cleared together, so the record ends up with
                                            // an empty value that is not marked as changed.
                                            field.setDbValue("");
                                            field.setValue("");
                                            field.setChanged(false);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                RFormUtil.logException("RFormVideoView.CheckContentSizeTask", e);
                            } finally {
                                // This runs in finally so the loading view ends even when reading
                                // the record throws.
                                refreshViewState();
                            }
                        }
                    }, false);
                    // The deferred runnable restores the idle view state on the zero-size path.
                    return;
                } else {
                    refreshViewState();
                }
            } else {
                refreshViewState();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registering here, before doInBackground, lets the owner find the task in
            // getPendingTasks() and cancel it while it runs.
            getPendingTasks().add(this);
            showLoading();
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
            // task must leave the pending list here as well.
            super.onCancelled();
            if (getPendingTasks().contains(this)) {
                getPendingTasks().remove(this);
            }
        }
    }

    /**
     * Reads one frame from the video at the path or URL it is given and shows it as the thumbnail.
     * It receives the value after RFormUtil.encodeUrl has been applied.
     */
    class ThumbnailTask extends AsyncTask<String, Void, Result<Bitmap>> {
        String sourcePath;

        ThumbnailTask() {
        }

        @Override
        protected Result<Bitmap> doInBackground(String... strArr) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                sourcePath = strArr[0];
                mediaMetadataRetriever = new MediaMetadataRetriever();
                // A network URL is only opened while the network is available. A source that is
                // neither a network URL nor starts with "/", or a missing or empty file, leaves
                // the retriever with no data source. The outcome of getFrameAtTime then ends up in
                // the result as a value or an error.
                if (URLUtil.isNetworkUrl(sourcePath)) {
                    if (RFormUtil.isNetworkAvailable()) {
                        mediaMetadataRetriever.setDataSource(sourcePath, new HashMap());
                    }
                } else if (sourcePath.startsWith("/")) {
                    File file = new File(sourcePath);
                    if (file.exists() && file.length() > 0) {
                        mediaMetadataRetriever.setDataSource(new FileInputStream(file).getFD());
                    }
                }
                Date parseDate = RFormUtil.logEventStart("RFormVideoView.GenerateThumbnailTask", "GenerateVideoThumbnail", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                // 1000000 microseconds is one second into the video. OPTION_CLOSEST_SYNC takes the
                // sync frame nearest that time.
                Result<Bitmap> result = new Result<>(mediaMetadataRetriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
                RFormUtil.logEventAt(parseDate, "RFormVideoView.GenerateThumbnailTask", "GenerateVideoThumbnail", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                return result;
            } catch (Exception e) {
                return new Result<>(e);
            } finally {
                // The retriever is released on every path, exceptions included. A failing release
                // is only logged, so it cannot replace the result already being returned.
                if (mediaMetadataRetriever != null) {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        RFormUtil.logException("RFormVideoView.GenerateThumbnailTask", e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Result<Bitmap> result) {
            super.onPostExecute(result);
            if (getPendingTasks().contains(this)) {
                getPendingTasks().remove(this);
            }
            Bitmap bitmap = null;
            if (result != null) {
                // An error whose message contains this text is handled like success, and any value
                // it carries is shown. Every other error is logged and leaves the bitmap null.
                if (result.getError() == null || result.getError().getMessage().toLowerCase().contains("0x80000000")) {
                    if (result.getValue() != null) {
                        bitmap = result.getValue();
                    }
                } else {
                    RFormUtil.logException("RFormVideoView.GenerateThumbnailTask", result.getError());
                }
            }
            // Without a bitmap, a value that links to "rform_file.ashx" gets a size check. It
            // needs a ReportInScreen with a non-empty set of changed fields. The options text
            // built from those fields becomes the ContentSizeTask argument, and an empty text
            // starts no task.
            if (bitmap == null && getCurrentValue() != null && getCurrentValue().toLowerCase().contains("rform_file.ashx")) {
                if (getContext() instanceof ReportInScreen) {
                    LinkedHashMap<String, String> changedFields = ((ReportInScreen) getContext()).getChangedFields();
                    if (changedFields != null && !changedFields.isEmpty()) {
                        String buildReportOptionsXml = RFormUtil.buildReportOptionsXml(changedFields);
                        if (!RFormUtil.isEmpty(buildReportOptionsXml)) {
                            new ContentSizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{buildReportOptionsXml});
                        }
                    }
                }
            }
            // showThumbnail is called with or without a bitmap, so it also ends the loading state
            // this task began in onPreExecute.
            showThumbnail(bitmap);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getPendingTasks().add(this);
            showLoading();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (getPendingTasks().contains(this)) {
                getPendingTasks().remove(this);
            }
        }
    }

    /**
     * Returns true when the column, band or report is missing, or when the report's max video size
     * is zero or below. Otherwise validateFileSize decides. For example, a limit of 0 accepts any
     * size.
     */
    private boolean isFileSizeAllowed(long j) {
        if (!(getColumn() == null || getColumn().getBand() == null || getColumn().getBand().getReport() == null)) {
            Report report = getColumn().getBand().getReport();
            if (report.getMaxVideoFileSize() > 0) {
                return validateFileSize(j, report.getMaxVideoFileSize());
            }
        }
        return true;
    }

    private boolean hasVideoFile(File file) {
        // Passes "mp4" and the folder to createTempFileIn. The result is true only if a file came
        // back and exists on disk.
        File createTempFileIn = createTempFileIn("mp4", file);
        return createTempFileIn != null && createTempFileIn.exists();
    }

    private void onClearButtonClick() {
        // A null value goes through setCurrentValue, which hides the thumbnail and deletes the
        // temp file because no import is running.
        setCurrentValue(null);
    }

    public VideoFieldView(Context context, Column column) {
        // Builds the view with no attribute set and style 0, delegating to the four-argument
        // constructor.
        this(context, null, 0, column);
    }

    private void showThumbnail(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                thumbnailView.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                // The play button is only clickable while a thumbnail is shown.
                overlayButton.setClickable(true);
            } else {
                // INVISIBLE keeps the layout space. refreshViewState later posts thumbnailView
                // back to VISIBLE, where it then shows the empty image set just below.
                thumbnailView.setVisibility(View.INVISIBLE);
                overlayButton.setVisibility(View.INVISIBLE);
                overlayButton.setClickable(false);
            }
            thumbnailView.setImageBitmap(bitmap);
            // Every call, with or without a bitmap, ends the loading state through
            // refreshViewState.
            refreshViewState();
        } catch (Exception e) {
            RFormUtil.logException("RFormVideoView.displayThumbnail", e);
        }
    }

    private void generateThumbnail(String str) {
        // An empty value starts no task. Errors from encoding or from starting the task are logged
        // and not shown to the user.
        if (!RFormUtil.isEmpty(str)) {
            try {
                new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{RFormUtil.encodeUrl(str)});
            } catch (Exception e) {
                RFormUtil.logException("RFormVideoView.generateThumbnail", e);
            }
        }
    }

    private void refreshViewState() {
        // Without an activity nothing is posted, so the loading view stays as it is.
        if (getActivity() != null) {
            // The changes are posted because the method is also called from task callbacks and
            // from the background thread in onActivityResult.
            post(new Runnable() {
                @Override
                public void run() {
                    isLoading = false;
                    progressBar.hide();
                    thumbnailView.setVisibility(View.VISIBLE);
                    // The toolbar is shown again only when editing is not blocked.
                    toolbar.setVisibility(isEditBlocked() ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    private void playVideo() {
        try {
            String currentValue = getCurrentValue();
            // An empty value does nothing. The value, URL or path alike, is passed to
            // VideoPlayerActivity under the "URL" extra.
            if (!RFormUtil.isEmpty(currentValue)) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("URL", currentValue);
                startActivitySimple(intent);
            }
        } catch (Exception e) {
            RFormUtil.logException("RFormVideoView.playVideo", e);
        }
    }

    private void pickVideoFromLibrary() {
        // Request code 9004 routes the permission result back to this method through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            requestPermissionsSafely(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 9004);
            return;
        }
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        // If no app can handle the intent, nothing happens and no message is shown. Request code
        // 101 is the one onActivityResult matches for a picked video.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResultSimple(Intent.createChooser(intent, "Complete action using"), 101);
        }
    }

    private void showLoading() {
        // isLoading is tested on the calling thread but set inside the posted runnable. It only
        // blocks calls made after an earlier runnable has already run.
        if (!this.isLoading && getActivity() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    isLoading = true;
                    thumbnailView.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    progressBar.show();
                }
            });
        }
    }

    private void recordVideo() {
        // A missing camera is the only case reported to the user. Every later failure in this
        // method just returns or logs.
        if (!isCameraAvailable()) {
            showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
            return;
        }
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA");
        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        // Only the missing permissions are requested, all under code 9002.
        // onRequestPermissionsResult then calls recordVideo again to recheck everything.
        if (cameraPermission != 0 && storagePermission != 0) {
            requestPermissionsSafely(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 9002);
        } else if (cameraPermission != 0) {
            requestPermissionsSafely(new String[]{"android.permission.CAMERA"}, 9002);
        } else if (storagePermission != 0) {
            requestPermissionsSafely(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 9002);
        } else {
            try {
                // The report folder must be set before the capture intent is built. An empty
                // folder does nothing.
                String reportFolder = AppConfig.getInstance().getReportFolder();
                if (!RFormUtil.isEmpty(reportFolder)) {
                    Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                    // hasVideoFile is called only after the capture intent resolves. Its result
                    // must be true before the temp file is read.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null && hasVideoFile(new File(reportFolder))) {
                        // The camera writes into the file getTempFile returns. onActivityResult
                        // reads the same getTempFile for request code 100, so nothing may reset it
                        // in between.
                        File tempFile = getTempFile();
                        if (tempFile != null && tempFile.exists()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra("output", FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", tempFile));
                            } else {
                                intent.putExtra("output", Uri.fromFile(tempFile));
                            }
                            // The quality goes in as a double of 0.7 and the duration limit as 600
                            // seconds. return-data false asks for the file output, not inline
                            // data.
                            intent.putExtra("android.intent.extra.videoQuality", 0.7d);
                            intent.putExtra("android.intent.extra.durationLimit", 600);
                            intent.putExtra("return-data", false);
                            startActivityForResultSimple(intent, 100);
                        }
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormVideoView.takeVideo", e);
            }
        }
    }

    @Override
    protected void bindColumn(Column column) {
        // Width and height are at least 100 dp, then converted to pixels and scaled for the font
        // size. For example, a column width of 60 becomes 100 dp and a width of 150 stays 150 dp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getWidth()))), RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getHeight()))));
        // Only the left and top margins come from the column. The right and bottom margins are 0.
        layoutParams.setMargins(RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft())), RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop())), 0, 0);
        setLayoutParams(layoutParams);
        if (isEditBlocked()) {
            this.toolbar.setVisibility(View.GONE);
        } else {
            this.toolbar.setVisibility(View.VISIBLE);
        }
        // Starts the posted idle-state refresh so the progress bar is hidden and the toolbar
        // matches isEditBlocked.
        refreshViewState();
    }

    /**
     * True only while a posted runnable in onActivityResult calls setCurrentValue. This stops
     * setCurrentValue from hiding the thumbnail and deleting the file that was just imported.
     */
    private boolean isImporting;

    @Override
    public void onActivityResult(final int i, int i2, final Intent intent) {
        super.onActivityResult(i, i2, intent);
        // -1 is Activity.RESULT_OK, so a cancelled or failed pick or recording is ignored.
        if (i2 == -1) {
            try {
                // File and provider work runs on a new thread. Every update to the value is posted
                // back to the view.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Exception e;
                        File tempFile;
                        try {
                            // Request code 100 is the camera recording and is handled in the outer
                            // else. 101 is a library pick and needs a data URI. Any other code
                            // returns.
                            if (i != 100) {
                                if (i == 101 && intent != null && intent.getData() != null) {
                                    // Up to four ways of opening the picked video are tried in
                                    // turn: the URI itself, the media store path, the URI path,
                                    // then resolveFilePath. Each one runs only while the
                                    // descriptor is still null.
                                    ParcelFileDescriptor parcelFileDescriptor = null;
                                    try {
                                        Uri data = intent.getData();
                                        if (data != null) {
                                            parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(data, "r");
                                        }
                                        // No exception here clears e, even if openFileDescriptor
                                        // gave no descriptor. e keeps only the last exception from
                                        // the attempts that follow.
                                        e = null;
                                    } catch (Exception e2) {
                                        RFormUtil.logException("RFormVideoView.onActivityResult", e2);
                                        e = e2;
                                    }
                                    // Fall back to the file path stored in the media store
                                    if (parcelFileDescriptor == null) {
                                        Cursor cursor = null;
                                        try {
                                            cursor = getActivity().getContentResolver().query(intent.getData(), new String[]{"_data"}, null, null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                int columnIndex = cursor.getColumnIndex("_data");
                                                if (columnIndex >= 0 && !RFormUtil.isEmpty(cursor.getString(columnIndex))) {
                                                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(new File(cursor.getString(columnIndex))), "r");
                                                }
                                            }
                                        } catch (Exception e3) {
                                            e = e3;
                                            RFormUtil.logException("RFormVideoView.onActivityResult", e3);
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                    }
                                    if (parcelFileDescriptor == null) {
                                        try {
                                            String path = intent.getData().getPath();
                                            if (!RFormUtil.isEmpty(path)) {
                                                parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(new File(path)), "r");
                                            }
                                        } catch (Exception e4) {
                                            e = e4;
                                            RFormUtil.logException("RFormVideoView.onActivityResult", e4);
                                        }
                                    }
                                    if (parcelFileDescriptor == null) {
                                        try {
                                            String dataString = intent.getDataString();
                                            if (!RFormUtil.isEmpty(dataString)) {
                                                Uri parse = Uri.parse(dataString);
                                                if (parse != null) {
                                                    String resolveFilePath = RFormUtil.resolveFilePath(getActivity(), parse);
                                                    if (!RFormUtil.isEmpty(resolveFilePath)) {
                                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(new File(resolveFilePath)), "r");
                                                    }
                                                }
                                            }
                                        } catch (Exception e5) {
                                            e = e5;
                                            RFormUtil.logException("RFormVideoView.onActivityResult", e5);
                                        }
                                    }
                                    try {
                                        if (parcelFileDescriptor != null) {
                                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                            // getStatSize returns -1 when the size is unknown.
                                            // That case fails the statSize > 0 check below and is
                                            // dropped.
                                            long statSize = parcelFileDescriptor.getStatSize();
                                            Cursor cursor2 = null;
                                            String str2 = "";
                                            try {
                                                // The display name is looked up for its extension,
                                                // which validateFileExtension checks and the temp
                                                // file is created with.
                                                cursor2 = getActivity().getContentResolver().query(intent.getData(), new String[]{"_display_name"}, null, null, null);
                                                if (cursor2 != null && cursor2.moveToFirst()) {
                                                    int columnIndex2 = cursor2.getColumnIndex("_display_name");
                                                    if (columnIndex2 >= 0) {
                                                        str2 = cursor2.getString(columnIndex2);
                                                    }
                                                }
                                                if (cursor2 != null) {
                                                    cursor2.close();
                                                }
                                                // Without a display name, use the last segment of the uri path
                                                if (RFormUtil.isEmpty(str2)) {
                                                    String path2 = intent.getData().getPath();
                                                    if (!RFormUtil.isEmpty(path2)) {
                                                        int lastIndexOf = path2.lastIndexOf("/");
                                                        // The slash must not be at index 0 and must not be
                                                        // the last character. For example, "/video/123"
                                                        // gives "123", while "/abc" gives no name.
                                                        if (lastIndexOf > 0 && lastIndexOf + 1 < path2.length()) {
                                                            str2 = path2.substring(lastIndexOf + 1);
                                                        }
                                                    }
                                                }
                                                // If any check fails (no name, size not above 0,
                                                // extension rejected, size over the limit), the
                                                // method returns without showing an error.
                                                if (!RFormUtil.isEmpty(str2) && statSize > 0 && validateFileExtension(str2) && isFileSizeAllowed(statSize)) {
                                                    tempFile = createTempFile(FileUtil.getExtension(str2));
                                                    // The picked content is copied into a new temp file
                                                    // named with the picked extension, so the field
                                                    // value is a local path this view holds.
                                                    RFormUtil.copyStream(new FileInputStream(fileDescriptor), new FileOutputStream(tempFile));
                                                    if (((Activity) getContext()) != null) {
                                                        post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // Setting the flag around setCurrentValue keeps the
                                                                    // copied file from being deleted. finally clears the
                                                                    // flag even if setCurrentValue throws.
                                                                    isImporting = true;
                                                                    if (tempFile == null || !tempFile.exists() || tempFile.length() <= 0) {
                                                                        setCurrentValue(null);
                                                                    } else {
                                                                        setCurrentValue(tempFile.getAbsolutePath());
                                                                    }
                                                                } catch (Exception e) {
                                                                    RFormUtil.logException("RFormVideoView.onActivityResult", e);
                                                                } finally {
                                                                    isImporting = false;
                                                                }
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    return;
                                                }
                                                return;
                                            } finally {
                                                if (cursor2 != null) {
                                                    cursor2.close();
                                                }
                                            }
                                        } else {
                                            // An error is shown only if one of the attempts threw.
                                            // A descriptor that is simply null returns silently.
                                            if (e != null) {
                                                showError(e);
                                            }
                                            return;
                                        }
                                    } catch (Exception e6) {
                                        RFormUtil.logException("RFormVideoView.onActivityResult", e6);
                                        showError(e6);
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            } else {
                                // The recording is accepted only if the temp file exists, is not
                                // empty and passes the size limit. Otherwise the method returns
                                // without changing the value.
                                tempFile = getTempFile();
                                if (tempFile != null && tempFile.exists() && tempFile.length() > 0 && isFileSizeAllowed(tempFile.length()) && ((Activity) getContext()) != null) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                isImporting = true;
                                                if (tempFile == null || !tempFile.exists() || tempFile.length() <= 0) {
                                                    setCurrentValue(null);
                                                } else {
                                                    setCurrentValue(tempFile.getAbsolutePath());
                                                }
                                            } catch (Exception e) {
                                                RFormUtil.logException("RFormVideoView.onActivityResult", e);
                                            } finally {
                                                isImporting = false;
                                            }
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                        } catch (Exception e7) {
                            RFormUtil.logException("RFormVideoView.onActivityResult", e7);
                            showError(e7);
                        }
                    }
                }).start();
            } catch (Exception e8) {
                RFormUtil.logException("RFormVideoView.onActivityResult", e8);
                showError(e8);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // After the base handling runs, the two request codes lead back into the methods that
        // asked, and those methods recheck everything from the start.
        super.onRequestPermissionsResult(i, strArr, iArr);
        if (i == 9002) {
            // With two results, both must be granted. For example, granting the camera but denying
            // storage leaves recording not started.
            if (iArr.length > 1) {
                if (iArr[0] == PackageManager.PERMISSION_GRANTED && iArr[1] == PackageManager.PERMISSION_GRANTED) {
                    recordVideo();
                }
            } else if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                recordVideo();
            }
        } else if (i == 9004 && iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
            // Only request code 9004 with a grant reopens the library picker. A denial does
            // nothing.
            pickVideoFromLibrary();
        }
    }

    @Override
    public void focusIfEditable() {
        super.focusIfEditable();
        // Only an editable field with an empty value opens capture on focus. It records when a
        // camera exists and opens the library otherwise.
        if (getColumn() != null && !isEditBlocked() && RFormUtil.isEmpty(getCurrentValue())) {
            if (isCameraAvailable()) {
                recordVideo();
            } else {
                pickVideoFromLibrary();
            }
        }
    }

    @Override
    public void setCurrentValue(String str) {
        // The value only changes when it differs, with null and "" counted as different. For
        // example, "" over null changes it, while "a" over "a" returns at once.
        if (str != null && !str.equals(getCurrentValue()) || getCurrentValue() != null && !getCurrentValue().equals(str)) {
            // The old value is captured before super.setCurrentValue so the listener receives both
            // the old and the new value.
            String currentValue = getCurrentValue();
            try {
                super.setCurrentValue(str);
                setIsValueChanging(true);
                refreshViewState();
                // Outside an import, the old thumbnail is hidden and the temp file is deleted.
                if (!this.isImporting) {
                    showThumbnail(null);
                    deleteTempFile();
                }
                if (str != null && str.length() > 0) {
                    // The "http" prefix also matches https, and the check ignores case. Values
                    // over 2048 characters get no thumbnail.
                    if (str.length() <= 2048 && str.toLowerCase().startsWith("http")) {
                        try {
                            if (RFormUtil.isNetworkAvailable()) {
                                generateThumbnail(str);
                            }
                        } catch (Exception e) {
                            RFormUtil.logException("RFormVideoView.setCurrentValue", e);
                        }
                    } else if (str.length() <= 2048 && str.startsWith("/")) {
                        try {
                            File file = new File(str);
                            if (file.exists() && file.length() > 0) {
                                generateThumbnail(str);
                            }
                        } catch (Exception e2) {
                            RFormUtil.logException("RFormVideoView.setCurrentValue", e2);
                        }
                    }
                }
                if (getValueChangedListener() != null) {
                    getValueChangedListener().onValueChanged(this, currentValue, str);
                }
            } finally {
                // The value-changing flag is cleared in finally, so it drops even when the
                // listener or the thumbnail step throws.
                setIsValueChanging(false);
            }
        }
    }

    @Override
    public void setIsDisabled(boolean z) {
        super.setIsDisabled(z);
        // Each button is checked for null before it is enabled or disabled and made focusable or
        // not.
        ImageButton imageButton = this.recordVideoButton;
        if (imageButton != null) {
            imageButton.setEnabled(!z);
            this.recordVideoButton.setFocusableInTouchMode(!z);
            this.recordVideoButton.setFocusable(!z);
        }
        ImageButton imageButton2 = this.libraryButton;
        if (imageButton2 != null) {
            imageButton2.setEnabled(!z);
            this.libraryButton.setFocusableInTouchMode(!z);
            this.libraryButton.setFocusable(!z);
        }
        ImageButton imageButton3 = this.clearButton;
        if (imageButton3 != null) {
            imageButton3.setEnabled(!z);
            this.clearButton.setFocusableInTouchMode(!z);
            this.clearButton.setFocusable(!z);
        }
        ImageButton imageButton4 = this.overlayButton;
        if (imageButton4 != null) {
            imageButton4.setEnabled(!z);
            this.overlayButton.setFocusableInTouchMode(!z);
            this.overlayButton.setFocusable(!z);
        }
        if (z) {
            // A light gray MULTIPLY filter dims the button icons while the field is disabled. The
            // else branch removes it again.
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            ImageButton imageButton5 = this.recordVideoButton;
            if (imageButton5 != null) {
                imageButton5.setColorFilter(porterDuffColorFilter);
            }
            ImageButton imageButton6 = this.libraryButton;
            if (imageButton6 != null) {
                imageButton6.setColorFilter(porterDuffColorFilter);
            }
            ImageButton imageButton7 = this.clearButton;
            if (imageButton7 != null) {
                imageButton7.setColorFilter(porterDuffColorFilter);
            }
            ImageButton imageButton8 = this.overlayButton;
            if (imageButton8 != null) {
                imageButton8.setColorFilter(porterDuffColorFilter);
            }
        } else {
            ImageButton imageButton9 = this.recordVideoButton;
            if (imageButton9 != null) {
                imageButton9.clearColorFilter();
            }
            ImageButton imageButton10 = this.libraryButton;
            if (imageButton10 != null) {
                imageButton10.clearColorFilter();
            }
            ImageButton imageButton11 = this.clearButton;
            if (imageButton11 != null) {
                imageButton11.clearColorFilter();
            }
            ImageButton imageButton12 = this.overlayButton;
            if (imageButton12 != null) {
                imageButton12.clearColorFilter();
            }
        }
        // The toolbar is hidden when the field is disabled or editing is blocked. It is shown only
        // when neither is true.
        if (z || isEditBlocked()) {
            this.toolbar.setVisibility(View.GONE);
        } else {
            this.toolbar.setVisibility(View.VISIBLE);
        }
    }

    public VideoFieldView(Context context, AttributeSet attributeSet, int i, Column column) {
        super(context, attributeSet, i, column);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_rform_video, this, true);
        setBackground(getResources().getDrawable(R.drawable.rounded_border));
        this.thumbnailView = (ImageView) findViewById(R.id.thumbnailView);
        this.toolbar = (LinearLayout) findViewById(R.id.toolbar);
        this.progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressBar);
        this.overlayButton = (ImageButton) findViewById(R.id.overlayButton);
        // The overlay plays the video, and the toolbar buttons record, pick or clear it.
        this.overlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideo();
            }
        });
        this.recordVideoButton = (ImageButton) findViewById(R.id.recordVideoButton);
        this.recordVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                recordVideo();
            }
        });
        this.libraryButton = (ImageButton) findViewById(R.id.libraryButton);
        this.libraryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pickVideoFromLibrary();
            }
        });
        this.clearButton = (ImageButton) findViewById(R.id.clearButton);
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClearButtonClick();
            }
        });
    }

    /**
     * Changed only inside the runnables posted by showLoading and refreshViewState, so it is
     * written on the UI thread.
     */
    private boolean isLoading;
    /**
     * The child views below are looked up in the constructor from the inflated layout.
     */
    private ImageView thumbnailView;
    private LinearLayout toolbar;
    private ContentLoadingProgressBar progressBar;
    private ImageButton overlayButton;
    private ImageButton recordVideoButton;
    private ImageButton libraryButton;
    private ImageButton clearButton;
}
