/*
 * Displays and edits one image-valued form column: photos, gallery picks, signatures, report logos
 * and QR codes. setCurrentValue routes the string value by shape: a path of up to 2048 characters
 * starting with / is decoded from disk, an http url of that length is downloaded by LoadImageTask,
 * and other text on QR columns is encoded by QrCodeGenerateTask. Camera, gallery and annotation
 * results arrive in onActivityResult and are read on a worker thread. There they are rotated per
 * EXIF and handed to BitmapSaveTask, whose PhotoReadyCallback sets the value to the saved temp
 * file path. The loading, valueFromTask and lastQrValue fields are shared across these paths.
 */
package com.solledex.rForm.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import app.files.DensityUtil;
import app.files.GlideProvider;
import app.files.Result;
import app.files.ValueHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.solledex.rForm.activity.AnnotationActivity;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.FormLogoEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import io.realm.Realm;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request codes used here: 100 is camera capture into the temp file, 101 is a gallery pick and 103
 * is the annotation screen, all handled in onActivityResult. 9002 and 9004 are the camera and
 * gallery permission requests, handled in onRequestPermissionsResult.
 */
public class ImageColumnView extends RFormBinaryViewBase {

    private LinearLayout toolbar;
    private ImageButton cameraButton;
    private ImageButton libraryButton;
    private ImageButton clearButton;
    private ImageButton thumbnailButton;
    private ContentLoadingProgressBar progressBar;
    /**
     * Set by the runnable that showLoading posts and cleared by the one finishLoading posts.
     * showLoading returns early while it is true, and displayBitmap reads it to decide whether to
     * wait for the toolbar to be measured.
     */
    private boolean loading;
    /**
     * The raw input of the last QR code the generate task encoded. setCurrentValue ignores a
     * QRCodeImage value equal to it, and clearValue resets it to null.
     */
    private String lastQrValue;
    /**
     * Raised around setCurrentValue calls that carry a freshly written temp file, from
     * PhotoReadyCallback and the QR task. While it is set, setCurrentValue neither blanks the
     * thumbnail nor deletes that file. It is package-private because PhotoReadyCallback sets it.
     */
    boolean valueFromTask;

    /**
     * Constructor for views built in code, with no attributes and a default style of 0.
     */
    public ImageColumnView(Context context, Column column) {
        this(context, null, 0, column);
    }


    /**
     * Returns true when no report can be reached through the column's band, or when the report's
     * limit is zero or less. Otherwise validateFileSize decides against getMaxImageFileSize. A
     * camera photo, a picked image and an annotation result are each checked here before being
     * accepted.
     */
    private boolean isWithinMaxSize(long fileSize) {

        if (getColumn() == null ||
                getColumn().getBand() == null ||
                getColumn().getBand().getReport() == null)
            return true;

        Report report = getColumn().getBand().getReport();
        if (report.getMaxImageFileSize() > 0)
            return validateFileSize(fileSize, report.getMaxImageFileSize());
        else
            return true;

    }

    /**
     * Clearing goes through setCurrentValue(null), which also blanks the thumbnail and deletes the
     * temp file unless valueFromTask is set.
     */
    private void onClearButtonClick() {
        setCurrentValue(null);
    }

    /**
     * Most callers use this only for its side effect: createTempFileIn is called with a null
     * folder so that getTempFile then returns a file. Only onActivityResult and openAnnotation
     * look at the boolean.
     */
    private boolean hasTempImage() {
        return isTempFileReady(null);
    }

    /**
     * Asks createTempFileIn for a webp temp file in the given folder and reports whether the
     * returned file exists. takePhoto passes the report folder so the camera app writes its image
     * there.
     */
    private boolean isTempFileReady(File cacheFolder) {
        File tempFile = createTempFileIn("webp", cacheFolder);
        return tempFile != null && tempFile.exists();
    }

    /**
     * Puts the bitmap, scaled down to fit, on the thumbnail button and then ends the loading
     * state. A null bitmap clears the image, and a recycled one is treated the same way for
     * scaling.
     */
    final void displayBitmap(final Bitmap bm) {

        Bitmap bmThumb = null;

        try {

            if (bm != null && !bm.isRecycled()) {

                int targetHeight = thumbnailButton.getMeasuredHeight();
                int targetWidth = thumbnailButton.getMeasuredWidth();

                // When the thumbnail has not been measured yet, the target box falls back to the
                // whole view. The toolbar's height is subtracted when the toolbar is shown.
                if (targetHeight == 0 || targetWidth == 0) {
                    if (isToolbarVisible() && !loading) {
                        int toolbarHeight = toolbar.getMeasuredHeight();
                        // Re-posts itself every 50 ms with the same bitmap until the toolbar has a
                        // measured height. No wait happens while loading, because the toolbar is
                        // hidden then.
                        if (toolbarHeight == 0) {
                            // not laid out yet, try again shortly
                            postDelayed(new Runnable() {
                                public void run() {
                                    displayBitmap(bm);
                                }
                            }, 50);
                            return;
                        } else {

                            targetHeight = getMeasuredHeight() - toolbarHeight;
                            targetWidth = getMeasuredWidth();
                        }
                    } else {
                        targetHeight = getMeasuredHeight();
                        targetWidth = getMeasuredWidth();
                    }
                }

                // Only a bitmap larger than the box is reduced, keeping its aspect ratio by
                // shrinking the box's other side. A 4000x3000 photo in a 400x400 box is landscape,
                // so the height becomes 3000*400/4000 = 300 and the thumbnail is 400x300. A square
                // bitmap keeps the box as it is, and extractThumbnail centre-crops to the final
                // size.
                if (targetWidth > 0 && targetHeight > 0) {
                    int intendedHeight = bm.getHeight();
                    int intendedWidth = bm.getWidth();

                    if (intendedWidth > targetWidth || intendedHeight > targetHeight) {
                        if (intendedWidth > intendedHeight) {
                            targetHeight = (intendedHeight * targetWidth) / intendedWidth;
                        } else if (intendedHeight > intendedWidth) {
                            targetWidth = (intendedWidth * targetHeight) / intendedHeight;
                        }
                        bmThumb = ThumbnailUtils.extractThumbnail(bm, targetWidth, targetHeight);
                    }
                }

                // A bitmap that already fits, or one shown while the view still has no size, is
                // used at its own size.
                if (bmThumb == null)
                    bmThumb = bm;
            }

            // Signature columns keep the thumbnail visible and clickable even when empty, so a tap
            // can start a new signature through openAnnotation. Other types hide the empty
            // thumbnail.
            if (bm == null && getColumnType() != ColumnType.Signature && getColumnType() != ColumnType.SignatureFile && getColumnType() != ColumnType.SignaturePath) {
                thumbnailButton.setVisibility(View.INVISIBLE);
                thumbnailButton.setClickable(false);
            } else {
                thumbnailButton.setVisibility(View.VISIBLE);
                thumbnailButton.setClickable(true);
            }
            thumbnailButton.setImageBitmap(bmThumb);
            // Loading ends even for a null bitmap, so a failed load still removes the progress
            // bar.
            finishLoading();
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.displayPhoto", ex);
        }
    }

    /**
     * Posts its view changes to the UI thread, so callers on worker threads can use it too. It
     * does nothing when no activity is attached. The toolbar is restored only when
     * isToolbarVisible allows it, so it stays hidden for signature, QR, logo and blocked columns.
     */
    private void finishLoading() {

        if (getActivity() == null)
            return;

        post(new Runnable() {
            @Override
            public void run() {

                loading = false;
                progressBar.hide();
                thumbnailButton.setVisibility(VISIBLE);
                toolbar.setVisibility(!isToolbarVisible() ? GONE : VISIBLE);
            }
        });
    }


    /**
     * Returns quietly for an empty url or when there is no network. For the server's
     * rform_file.ashx handler, the thumbnail's measured size is appended, for example
     * "&Width=300&Height=200". Because the appended text begins with &, the url must already carry
     * a query string. Other urls are used unchanged. The encoded url is downloaded by
     * LoadImageTask on the shared thread pool.
     */
    private void loadFromUrl(String url) {

        if (RFormUtil.isEmpty(url) || !RFormUtil.isNetworkAvailable())
            return;

        try {

            int width = thumbnailButton.getMeasuredWidth();
            int height = thumbnailButton.getMeasuredHeight();
            StringBuilder sb = new StringBuilder();
            if (url.toLowerCase().contains("rform_file.ashx")) {
                sb.append(String.format("%s&Width=%d&Height=%d", url, width, height));
            } else{
                sb.append(url);
            }

            LoadImageTask loadImageTask = new LoadImageTask();
            loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{RFormUtil.encodeUrl(sb.toString())});
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.loadImage", ex);
            displayBitmap(null);
        }
    }

    /**
     * The descriptor-based ExifInterface constructor exists only from API 24 (N). Older devices
     * and any read error therefore yield ORIENTATION_NORMAL, which callers treat as no rotation.
     */
    public static int readExifOrientation(FileDescriptor file) {


        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exif = new ExifInterface(file);
                return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.resolveBitmapOrientation", ex);
        }

        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Only the three pure rotation codes are handled; normal, mirrored and unknown orientations
     * return the input unchanged. On success a new bitmap is returned and the caller must recycle
     * the original. On failure the original comes back, so callers compare references to tell
     * which case happened.
     */
    public static Bitmap applyExifRotation(Bitmap bmp, int orientation) {
        int degrees = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return bmp;
        }

        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.postRotate(degrees);
            // A 90 or 270 degree turn swaps the dimensions, so 4000x3000 becomes 3000x4000; filter
            // true smooths the resampling.
            return Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.applyOrientation", ex);
            return bmp;
        }
    }

    private void pickFromGallery() {

        // Request code 9004 is matched in onRequestPermissionsResult, which retries the pick once
        // access is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9004);
        } else {
            // Picks from the external images collection, and the result returns to
            // onActivityResult with code 101. Nothing happens when no installed app can handle the
            // intent.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResultSimple(Intent.createChooser(intent, "Complete action using"), 101);
            }
        }
    }

    /**
     * The camera, gallery and clear toolbar appears only for editable plain image columns. Any
     * signature, QR code or logo type, or a blocked edit, hides it.
     */
    private boolean isToolbarVisible() {
        return !isEditBlocked()
                && getColumnType() != ColumnType.Signature && getColumnType() != ColumnType.SignatureFile
                && getColumnType() != ColumnType.SignaturePath && getColumnType() != ColumnType.RFormLogo
                && getColumnType() != ColumnType.QRCodeData && getColumnType() != ColumnType.QRCodeImage
                && getColumnType() != ColumnType.QRCodeLabel;
    }

    /**
     * Swaps the thumbnail and toolbar for the progress bar, and finishLoading reverses this. The
     * call is skipped when already loading or when detached from an activity.
     */
    private void showLoading() {

        if (loading || getActivity() == null)
            return;

        post(new Runnable() {
            @Override
            public void run() {
                loading = true;
                thumbnailButton.setVisibility(GONE);
                toolbar.setVisibility(GONE);
                progressBar.show();
            }
        });
    }

    /**
     * Checks that a camera exists, then requests whichever of CAMERA and WRITE_EXTERNAL_STORAGE is
     * missing under code 9002; onRequestPermissionsResult calls back here once access is granted.
     * With both granted, it prepares a temp file in the report folder and starts the capture with
     * code 100, giving the camera app that file as its output.
     */
    private void takePhoto() {


        if (!isCameraAvailable()) {
            showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
            return;
        }

        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int writeStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED && writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9002);
        } else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.CAMERA}, 9002);
        } else if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9002);
        } else {
            // A missing report folder, camera app or temp file simply leaves without starting the
            // camera; exceptions are only logged.
            try {
                String sourceFolder = AppConfig.getInstance().getReportFolder();
                if (!RFormUtil.isEmpty(sourceFolder)) {
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        if (isTempFileReady(new File(sourceFolder))) {
                            File photoFile = getTempFile();
                            if (photoFile != null && photoFile.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                            getActivity(),
                                            getActivity().getApplicationContext().getPackageName() + ".provider",
                                            photoFile));
                                } else {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                }
                                // Asks the camera app not to put image data in the result intent,
                                // since the full image is written to EXTRA_OUTPUT.
                                intent.putExtra("return-data", false);
                                startActivityForResultSimple(intent, 100);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                RFormUtil.logException("RFormImageView.takePhoto", ex);
            }
        }
    }

    /**
     * Runs on onActivityResult's worker thread. It decodes the full image from the descriptor,
     * turns it upright per EXIF, replaces the temp file and hands the bitmap to BitmapSaveTask.
     * That task writes the file and later sets the value to its path. A descriptor that does not
     * decode returns without changing anything.
     */
    private void setBitmapToCurrentValue(final FileDescriptor fd) {

        if (fd == null)
            return;

        Bitmap bmpSource = null;
        try {
            bmpSource = BitmapFactory.decodeFileDescriptor(fd);
            if (bmpSource == null)
                return;

            int orientation = readExifOrientation(fd);
            Bitmap bmpOriented = applyExifRotation(bmpSource, orientation);
            // When a rotated copy was made, the original is recycled at once so only one full-size
            // bitmap stays in memory. From here on, bmpSource is the bitmap to save.
            if (bmpSource != bmpOriented && bmpOriented != null) {
                bmpSource.recycle();
                bmpSource = bmpOriented;
            }

            // The old temp file is deleted first, then hasTempImage prepares a fresh one whose
            // path getTempFile returns.
            deleteTempFile();

            hasTempImage();
            File photoFile = getTempFile();
            // Ownership of bmpSource passes to BitmapSaveTask, which recycles it. The else and
            // catch branches recycle it here instead and clear the thumbnail.
            if (photoFile != null) {
                // the bitmap is written to the temp file off the UI thread
                new Thread(new BitmapSaveTask(this, photoFile, bmpSource)).start();
            } else {
                if (bmpSource != null)
                    bmpSource.recycle();
                displayBitmap(null);
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.setBitmapToCurrentValue", ex);
            if (bmpSource != null)
                bmpSource.recycle();
            displayBitmap(null);
        }
    }

    /**
     * Opens AnnotationActivity with code 103 to view or draw on the image. A mode of true (tap)
     * allows editing, and false (long press) is read-only. Logo columns never open it. The image
     * goes as TEMP_FILE when a readable local file exists, or otherwise as URL for http values.
     */
    private void openAnnotation(boolean mode) {
        if (getColumnType() == ColumnType.RFormLogo)
            return;

        Intent intent = new Intent(getActivity(), AnnotationActivity.class);
        File tempFile = null;
        boolean deferDownload = false;

        if (getColumnType() == ColumnType.Signature || getColumnType() == ColumnType.SignatureFile || getColumnType() == ColumnType.SignaturePath) {
            // The signature canvas starts at 3200x2400 and is fitted to the column's shape. A
            // 400x100 column takes the first branch, giving a height of 2400*100/400 = 600, so
            // 3200x600. A wide column over 3200 wide instead widens the canvas to
            // 3200*width/height. A portrait or square column keeps 3200x2400 unless it is larger,
            // in which case its own size is used.
            int events = 3200;
            int height = 2400;

            if (getColumn().getWidth() > getColumn().getHeight() && events >= getColumn().getWidth()) {
                height = (height * getColumn().getHeight()) / getColumn().getWidth();
            } else if (getColumn().getWidth() > getColumn().getHeight() && height >= getColumn().getHeight()) {
                events = (events * getColumn().getWidth()) / getColumn().getHeight();
            } else if (getColumn().getWidth() > events || getColumn().getHeight() > height) {
                events = getColumn().getWidth();
                height = getColumn().getHeight();
            }

            intent.putExtra("IS_SIGNATURE", true);
            intent.putExtra("TARGET_WIDTH", events);
            intent.putExtra("TARGET_HEIGHT", height);

            // An empty signature gets a blank canvas of that size, transparent as ARGB_8888
            // bitmaps start, written to the temp file so the activity has something to draw on.
            // This happens only when the temp file is missing or empty.
            if (RFormUtil.isEmpty(getCurrentValue())) {
                Bitmap blankBitmap = null;
                try {
                    blankBitmap = Bitmap.createBitmap(events, height, Bitmap.Config.ARGB_8888);
                    tempFile = getTempFile();
                    if (tempFile == null || !tempFile.exists() || tempFile.length() <= 0) {
                        try {
                            if (hasTempImage()) {
                                tempFile = getTempFile();
                                FileOutputStream outstm = new FileOutputStream(tempFile);
                                blankBitmap.compress(Bitmap.CompressFormat.WEBP, 90, outstm);
                                outstm.close();
                            }
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormImageView.viewPhoto", ex);
                            return;
                        }

                        // If writing failed, tempFile is reset so the checks below look for
                        // another source.
                        if (tempFile == null || !tempFile.exists() || tempFile.length() <= 0) {
                            tempFile = null;
                        }
                    }
                } finally {
                    if (blankBitmap != null)
                        blankBitmap.recycle();
                }
                deferDownload = true;
            }
        }

        // The fallbacks in order are a local path value naming a non-empty file, then, for
        // QRCodeData and QRCodeLabel, the generated temp file.
        if (tempFile == null) {
            if (!RFormUtil.isEmpty(getCurrentValue()) && getCurrentValue().startsWith("/")) {
                File testFile = new File(getCurrentValue());
                if (testFile.exists() && testFile.length() > 0)
                    tempFile = testFile;
            }
        }

        if (tempFile == null) {
            if ((getColumnType() == ColumnType.QRCodeData || getColumnType() == ColumnType.QRCodeLabel) && getTempFile() != null && getTempFile().exists())
                tempFile = getTempFile();
        }

        // With no value and no file there is nothing to show, so no activity starts.
        if (RFormUtil.isEmpty(getCurrentValue()) && tempFile == null)
            return;

        // Read-only for a long press, for blocked edits and for every QR and logo type.
        if (!mode || isEditBlocked() || getColumnType() == ColumnType.QRCodeData || getColumnType() == ColumnType.QRCodeImage || getColumnType() == ColumnType.QRCodeLabel || getColumnType() == ColumnType.RFormLogo)
            intent.putExtra("IS_READONLY", true);
        if (tempFile != null && tempFile.exists() && tempFile.length() > 0) {
            intent.putExtra("TEMP_FILE", tempFile);
        } else if (!RFormUtil.isEmpty(getCurrentValue()) && getCurrentValue().length() <= 2048 && getCurrentValue().toLowerCase().startsWith("http") && !deferDownload) {
            intent.putExtra("URL", RFormUtil.encodeUrl(getCurrentValue()));
        }
        startActivityForResultSimple(intent, 103);
    }


    /**
     * Sizes and places the view from the column's dp geometry, converted by dpToPx and then
     * scaleForFontSize, and set as RelativeLayout margins. Non-logo columns are at least 100 dp
     * each way, while logos keep their exact size. QR columns are squared to the shorter side, so
     * 300x200 becomes 200x200.
     */
    @Override
    protected void bindColumn(Column column) {

        int height, width;
        if (column.getType() == ColumnType.RFormLogo) {
            height = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), column.getHeight()));
            width = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), column.getWidth()));
        } else {
            height = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), Math.max(100, column.getHeight())));
            width = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), Math.max(100, column.getWidth())));
        }
        int left = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), column.getTop()));

        if ((column.getType() == ColumnType.QRCodeData || column.getType() == ColumnType.QRCodeImage || column.getType() == ColumnType.QRCodeLabel) && width != height) {
            if (width > height)
                width = height;
            if (height > width)
                height = width;
        }

        if (!isToolbarVisible())
            toolbar.setVisibility(GONE);

        // A logo column first shows any copy cached in Realm under the report code and column key.
        // It then checks the server session and loads the logo asynchronously, replacing the
        // cached image when the load returns a bitmap.
        if (column.getType() == ColumnType.RFormLogo) {
            ValueHolder<Bitmap> holder = new ValueHolder<>();
            try {
                // Try-with-resources closes the Realm instance; the logo bytes are decoded inside
                // the block, while the entity is still readable.
                try (Realm realm = RealmUtil.getRealmInstance()) {
                    FormLogoEntity logoEntity = RealmUtil.getFormLogoEntity(realm, column.getBand().getReport().getReportCode(), column.getKey());
                    if (logoEntity != null) {
                        if (logoEntity.getLogoData() != null && logoEntity.getLogoData().length > 0) {
                            Bitmap bm = BitmapFactory.decodeByteArray(logoEntity.getLogoData(), 0,  logoEntity.getLogoData().length);
                            if (bm != null) {
                                holder.set(bm);
                                displayBitmap(bm);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                RFormUtil.logException("RFormImageView.init", ex);
            }

            // The holder records whether a cached logo was shown, so the spinner appears only when
            // there was none.
            if (holder.get() == null)
                showLoading();
            RFormUtil.checkServerSession(new RFormUtil.BooleanCallback() {
                @Override
                public void onResult(boolean value) {
                    RFormUtil.loadLogoAsync(column.getBand().getReport().getReportCode(), column.getKey(), 0, 0, new RFormUtil.BitmapResultCallback() {
                        @Override
                        public void onSuccess(Bitmap value) {
                            finishLoading();
                            if (value != null) {
                                displayBitmap(value);
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            finishLoading();
                            RFormUtil.logException("RFormImageView.init", ex);
                        }
                    });
                }

                @Override
                public void onError(Exception ex) {
                    // A failed session check only ends the loading state, and any cached logo
                    // stays shown.
                    finishLoading();
                }
            });

        } else if (column.getType() == ColumnType.Signature || column.getType() == ColumnType.SignatureFile || column.getType() == ColumnType.SignaturePath) {
            thumbnailButton.setVisibility(VISIBLE);
        }

        // QR and logo columns drop the rounded border that the constructor sets.
        if (column.getType() == ColumnType.QRCodeData || column.getType() == ColumnType.QRCodeImage || column.getType() == ColumnType.QRCodeLabel || column.getType() == ColumnType.RFormLogo) {
            this.setBackground(null);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        this.setLayoutParams(layoutParams);
        // clearValue runs last so the view starts empty after binding.
        clearValue();
    }

    /**
     * QR labels and logos are read-only on top of whatever the base class blocks;
     * isToolbarVisible, openAnnotation and focusIfEditable all rely on this.
     */
    @Override
    public boolean isEditBlocked() {
        return super.isEditBlocked() || (getColumnType() == ColumnType.QRCodeLabel || getColumnType() == ColumnType.RFormLogo);
    }

    /**
     * Only RESULT_OK is handled. The work runs on a new plain thread so that opening, decoding and
     * copying stay off the UI thread.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            try {

                Thread handlerThread = new Thread(new Runnable() {
                    public void run() {

                        try {

                            switch (requestCode) {
                                // Camera: the image was written into the temp file passed as
                                // EXTRA_OUTPUT. It is reopened from that file, checked against the
                                // size limit and re-encoded through setBitmapToCurrentValue.
                                case 100: {
                                    File photoFile = getTempFile();
                                    if (photoFile != null && photoFile.exists() && photoFile.length() > 0 && isWithinMaxSize(photoFile.length())) {
                                        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(photoFile), "r");
                                        setBitmapToCurrentValue(parcelFileDescriptor.getFileDescriptor());
                                    }
                                    break;
                                }
                                // Gallery pick: up to five ways to open the image are tried, each
                                // only when the earlier ones left no descriptor. They are the
                                // content uri itself, the MediaStore DATA path column, the _ID
                                // column mapped to an external images uri, the uri's path as a
                                // file, and resolveFilePath on the data string. Each failure is
                                // logged and kept in readException.
                                case 101: {
                                    if (data != null && data.getData() != null) {
                                        ParcelFileDescriptor parcelFileDescriptor = null;
                                        Exception readException = null;
                                        try {
                                            if (data.getData() != null) {
                                                parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(data.getData(), "r");
                                            }
                                        } catch (Exception ex) {
                                            RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                            readException = ex;
                                        }

                                        Cursor cursor = null;
                                        if (parcelFileDescriptor == null) {
                                            try {
                                                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                                cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                                    if (columnIndex >= 0) {
                                                        String filePath = cursor.getString(columnIndex);
                                                        if (!RFormUtil.isEmpty(filePath)) {
                                                            File testFile = new File(filePath);
                                                            if (testFile.exists() && testFile.length() > 0)
                                                                parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(testFile), "r");
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                                readException = ex;
                                            } finally {
                                                if (cursor != null)
                                                    cursor.close();
                                                cursor = null;
                                            }
                                        }

                                        if (parcelFileDescriptor == null) {
                                            try {
                                                String[] filePathColumn = {MediaStore.Images.Media._ID};
                                                cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                                    if (columnIndex >= 0) {
                                                        long id = cursor.getInt(columnIndex);
                                                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                                readException = ex;
                                            } finally {
                                                if (cursor != null)
                                                    cursor.close();
                                            }
                                        }

                                        if (parcelFileDescriptor == null) {
                                            try {
                                                String filePath = data.getData().getPath();
                                                if (!RFormUtil.isEmpty(filePath)) {
                                                    File testFile = new File(filePath);
                                                    if (testFile.exists() && testFile.length() > 0)
                                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(testFile), "r");
                                                }
                                            } catch (Exception ex) {
                                                RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                                readException = ex;
                                            }
                                        }

                                        if (parcelFileDescriptor == null) {
                                            try {
                                                String dataString = data.getDataString();
                                                if (!RFormUtil.isEmpty(dataString)) {
                                                    Uri uri = Uri.parse(dataString);
                                                    if (uri != null) {
                                                        String filePath = RFormUtil.resolveFilePath(getActivity(), uri);
                                                        if (!RFormUtil.isEmpty(filePath)) {
                                                            File testFile = new File(filePath);
                                                            if (testFile.exists() && testFile.length() > 0)
                                                                parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(testFile), "r");
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                                readException = ex;
                                            }
                                        }

                                        try {

                                            // An unopened or empty source ends here, and the error
                                            // is shown only when some attempt threw.
                                            if (parcelFileDescriptor == null || parcelFileDescriptor.getStatSize() <= 0) {
                                                if (readException != null)
                                                    showError(readException);

                                                break;
                                            }

                                            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();

                                            // The extension check needs a display name, taken from
                                            // OpenableColumns.DISPLAY_NAME when the provider
                                            // offers one.
                                            String filePath = "";
                                            long sourceSize = parcelFileDescriptor.getStatSize();
                                            try {
                                                String[] filePathColumn = {OpenableColumns.DISPLAY_NAME};
                                                cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                                    if (columnIndex >= 0)
                                                        filePath = cursor.getString(columnIndex);
                                                }
                                            } finally {
                                                if (cursor != null)
                                                    cursor.close();
                                            }

                                            // Otherwise the name is the last segment of the uri
                                            // path: /a/b/photo.jpg has its last slash at 4, so the
                                            // substring from 5 is photo.jpg. A path ending in / or
                                            // with its only slash at index 0 leaves the name
                                            // empty, and the image is rejected below.
                                            if (RFormUtil.isEmpty(filePath)) {
                                                String path = data.getData().getPath();
                                                int idx = !RFormUtil.isEmpty(path) ? path.lastIndexOf("/") : -1;
                                                if (idx > 0 && ++idx < path.length())
                                                    filePath = path.substring(idx);
                                            }

                                            // The image is accepted only when it has a name whose
                                            // extension validateFileExtension allows, a positive
                                            // size within the report limit, and a temp file that
                                            // hasTempImage has prepared.
                                            if (!RFormUtil.isEmpty(filePath) && sourceSize > 0 && validateFileExtension(filePath) && isWithinMaxSize(sourceSize)) {
                                                if (hasTempImage()) {
                                                    setBitmapToCurrentValue(fd);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                            showError(ex);
                                        }
                                    }
                                    break;
                                }
                                // Annotation result: the edited image returns as a TEMP_FILE
                                // extra. It is copied into a new temp file made by
                                // createTempFile(".webp"), the returned file is deleted, and the
                                // copy is decoded and saved like a camera photo.
                                case 103: {
                                    if (data != null && data.getExtras() != null && data.getExtras().get("TEMP_FILE") != null) {
                                        File oldTempFile = (File) data.getExtras().get("TEMP_FILE");
                                        if (oldTempFile != null && oldTempFile.exists() && oldTempFile.length() > 0 && isWithinMaxSize(oldTempFile.length()) && createTempFile(".webp") != null) {
                                            try {
                                                File newTempFile = getTempFile();
                                                if (newTempFile != null && newTempFile.exists()) {
                                                    RFormUtil.copyStream(new FileInputStream(oldTempFile), new FileOutputStream(newTempFile));
                                                    oldTempFile.delete();
                                                    if (newTempFile.length() > 0) {
                                                        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(newTempFile), "r");
                                                        setBitmapToCurrentValue(parcelFileDescriptor.getFileDescriptor());
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                RFormUtil.logException("RFormImageView.onActivityResult", ex);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormImageView.onActivityResult", ex);
                            showError(ex);
                        }
                    }
                });
                handlerThread.start();
            } catch (Exception ex) {
                RFormUtil.logException("RFormImageView.onActivityResult", ex);
                showError(ex);
            }
        }
    }


    /**
     * For 9002, takePhoto is retried when the one or two returned grants all succeeded, and
     * otherwise the camera-unavailable alert is shown. For 9004, the gallery pick is retried only
     * on a grant, and a refusal does nothing. An empty grantResults array does nothing for either
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9002: {
                if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        takePhoto();
                    else
                        showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
                } else if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        takePhoto();
                    else
                        showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
                }
                break;
            }
            case 9004: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickFromGallery();
                break;
            }
        }
    }

    /**
     * When an editable column gets focus while empty, it starts the matching input. Image types
     * open the camera, or the gallery when there is no camera, and signature types open the
     * annotation screen. Other types and non-empty values get only the base behaviour.
     */
    @Override
    public void focusIfEditable() {
        super.focusIfEditable();

        if (getColumn() == null || isEditBlocked())
            return;

        if (RFormUtil.isEmpty(getCurrentValue())) {
            if (getColumnType() == ColumnType.ImageData || getColumnType() == ColumnType.ImageFile || getColumnType() == ColumnType.ImagePath) {
                if (isCameraAvailable())
                    takePhoto();
                else
                    pickFromGallery();
            } else if (getColumnType() == ColumnType.Signature || getColumnType() == ColumnType.SignatureFile || getColumnType() == ColumnType.SignaturePath)
                openAnnotation(true);
        }
    }


    /**
     * Inflates view_rform_image into this view, sets the rounded border and wires the buttons. A
     * tap on the thumbnail opens annotation for editing and a long press opens it read-only. The
     * toolbar buttons start the camera, open the gallery or clear the value.
     */
    public ImageColumnView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
        super(context, attrs, defStyleAttr, column);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_rform_image, this, true);

        this.setBackground(getResources().getDrawable(R.drawable.rounded_border));

        toolbar = (LinearLayout)findViewById(R.id.toolbar);
        cameraButton = (ImageButton)findViewById(R.id.cameraButton);
        libraryButton = (ImageButton)findViewById(R.id.libraryButton);
        clearButton = (ImageButton)findViewById(R.id.clearButton);

        thumbnailButton = (ImageButton)findViewById(R.id.thumbnailButton);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressBar);

        thumbnailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAnnotation(true);
            }
        });

        thumbnailButton.setLongClickable(true);
        thumbnailButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true so the click listener does not also fire after a long press.
                openAnnotation(false);
                return true;
            }
        });

        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        libraryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearButtonClick();
            }
        });
    }

    /**
     * Also forgets the last QR input, so the same text produces its code again after a clear.
     */
    @Override
    public void clearValue() {
        super.clearValue();
        lastQrValue = null;
    }

    /**
     * setIsValueChanging brackets the whole update, and the finally block resets it even when a
     * step throws.
     */
    @Override
    public void setCurrentValue(String value) {

        // Returns early only when nothing changes, meaning both values are null or both are equal.
        // A value of "a" over a current "a" returns here, while null over "a" or "a" over null
        // continues.
        if (((value == null || value.equals(getCurrentValue())) &&
                (getCurrentValue() == null || getCurrentValue().equals(value)))) {
            return;
        }

        // Skips a QRCodeImage value equal to the text last encoded, so the same input is not
        // encoded twice.
        if (getColumnType() == ColumnType.QRCodeImage && value != null && value.equals(lastQrValue))
            return;

        try {
            String oldValue = getCurrentValue();
            super.setCurrentValue(value);

            setIsValueChanging(true);

            // Any spinner left from an earlier load is ended before the new value is handled;
            // loadFromUrl and the QR task start their own.
            finishLoading();

            // Unless the call comes from a task that has just written the temp file, the old
            // thumbnail and temp file are discarded before the new value is shown.
            if (!valueFromTask) {
                displayBitmap(null);
                deleteTempFile();
            }
            if (value != null && value.length() > 0) {
                boolean loadingStarted = false;
                // Values over 2048 characters, or not starting with http, are never downloaded.
                // Among them, only short absolute paths naming a non-empty file are decoded and
                // shown here. For example, a short value starting with http goes to loadFromUrl, a
                // /…/a.webp path is decoded, and "ABC123" on a QR column falls through to QR
                // generation.
                if (value.length() > 2048 || !value.toLowerCase().startsWith("http")) {

                    if (value.length() <= 2048 && value.startsWith("/")) {

                        try {
                            File testFile = new File(value);
                            if (testFile.exists() && testFile.length() > 0) {
                                Bitmap bm = BitmapFactory.decodeFile(testFile.getAbsolutePath());
                                displayBitmap(bm);
                                loadingStarted = true;
                            }
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormImageView.setCurrentValue", ex);
                        }
                    }

                } else {
                    try {
                        if (RFormUtil.isNetworkAvailable()) {
                            loadFromUrl(value);
                        }

                    } catch (Exception ex) {
                        RFormUtil.logException("RFormImageView.setCurrentValue", ex);
                        showError(ex);
                    }

                    // This is set even without network, so a url value on a QR column is never
                    // encoded as a QR code.
                    loadingStarted = true;
                }

                // A QR column whose value was neither a shown file nor a url has that value
                // encoded. For QRCodeImage, the task later replaces the value with the generated
                // file's path.
                if (!loadingStarted && (getColumnType() == ColumnType.QRCodeData || getColumnType() == ColumnType.QRCodeImage || getColumnType() == ColumnType.QRCodeLabel)) {
                    QrCodeGenerateTask qrCodeGenerateTask = new QrCodeGenerateTask();
                    qrCodeGenerateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, value);
                }
            }
            // The listener fires before any asynchronous load finishes. It therefore sees the raw
            // value, such as a QR text, before a QRCodeImage task replaces it with a file path.
            if (getValueChangedListener() != null)
                getValueChangedListener().onValueChanged(ImageColumnView.this, oldValue, value);

        } finally {
            setIsValueChanging(false);
        }
    }


    @Override
    public void setIsDisabled(boolean isDisabled) {
        super.setIsDisabled(isDisabled);

        if (cameraButton != null) {
            cameraButton.setEnabled(!isDisabled);
            cameraButton.setFocusableInTouchMode(!isDisabled);
            cameraButton.setFocusable(!isDisabled);
        }

        if (libraryButton != null) {
            libraryButton.setEnabled(!isDisabled);
            libraryButton.setFocusableInTouchMode(!isDisabled);
            libraryButton.setFocusable(!isDisabled);
        }

        if (clearButton != null) {
            clearButton.setEnabled(!isDisabled);
            clearButton.setFocusableInTouchMode(!isDisabled);
            clearButton.setFocusable(!isDisabled);
        }

        if (thumbnailButton != null) {
            thumbnailButton.setEnabled(!isDisabled);
            thumbnailButton.setFocusableInTouchMode(!isDisabled);
            thumbnailButton.setFocusable(!isDisabled);
        }

        // Disabled buttons are greyed with a light-grey MULTIPLY filter over their icons; enabling
        // clears the filter again.
        if (isDisabled) {
            PorterDuffColorFilter disabledFilter = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            if (cameraButton != null)
                cameraButton.setColorFilter(disabledFilter);
            if (libraryButton != null)
                libraryButton.setColorFilter(disabledFilter);
            if (clearButton != null)
                clearButton.setColorFilter(disabledFilter);
            if (thumbnailButton != null)
                thumbnailButton.setColorFilter(disabledFilter);

        } else {
            if (cameraButton != null)
                cameraButton.clearColorFilter();
            if (libraryButton != null)
                libraryButton.clearColorFilter();
            if (clearButton != null)
                clearButton.clearColorFilter();
            if (thumbnailButton != null)
                thumbnailButton.clearColorFilter();
        }
        // The toolbar shows only when the view is enabled and isToolbarVisible allows it.
        if (isDisabled || !isToolbarVisible())
            toolbar.setVisibility(GONE);
        else
            toolbar.setVisibility(VISIBLE);
    }

    /**
     * Encodes a value as a QR code bitmap on the thread pool, then, back on the UI thread, saves
     * it to the temp file and shows it. The task is listed in getPendingTasks from onPreExecute
     * until onPostExecute or onCancelled removes it.
     */
    class QrCodeGenerateTask extends AsyncTask<String, Void, Result<Bitmap>> {

        private String qrValue;

        @Override
        protected Result<Bitmap> doInBackground(String... params) {

            try {
                qrValue = params[0];
                // dataValue is what gets encoded, while qrValue, the raw input, is what
                // lastQrValue remembers.
                String dataValue = qrValue;
                if (!RFormUtil.isEmpty(getColumn().getFormat())) {
                    Activity host = getActivity();
                    // The column format is applied to the value only while a ReportInScreen host
                    // is not loading a record.
                    if (host != null && host instanceof ReportInScreen && !((ReportInScreen)host).isLoadingRecord())
                        dataValue = resolveText(qrValue, getColumn().getFormat());
                }

                Bitmap bitmap = null;
                if (!RFormUtil.isEmpty(dataValue)) {
                    // The side length is the larger column dimension but at least 1024 pixels, so
                    // a 300x200 column gives 1024 and 1500x800 gives 1500. High error correction,
                    // UTF-8 and a margin of 0 are passed to the encoder, so no quiet zone is
                    // added.
                    int userPrinterQrCodeResolution = Math.max(Math.max(getColumn().getWidth(),  getColumn().getHeight()), 1024);
                    Map<EncodeHintType, Object> mapParams = new HashMap<>();
                    mapParams.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    mapParams.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                    mapParams.put(EncodeHintType.MARGIN, 0);
                    BitMatrix bitMatrix = new QRCodeWriter().encode(dataValue, BarcodeFormat.QR_CODE, userPrinterQrCodeResolution, userPrinterQrCodeResolution, mapParams);
                    if (bitMatrix != null) {
                        bitmap = Bitmap.createBitmap(userPrinterQrCodeResolution, userPrinterQrCodeResolution, Bitmap.Config.ARGB_8888);
                        // The matrix is copied pixel by pixel, black for set modules and white
                        // otherwise. At 1024 this is 1,048,576 setPixel calls.
                        for (int x = 0; x < userPrinterQrCodeResolution; x++) {
                            for (int y = 0; y < userPrinterQrCodeResolution; y++) {
                                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        // Written only after a successful encode, from the background thread.
                        lastQrValue = qrValue;
                    }
                }

                return new Result<Bitmap>(bitmap);
            } catch (Exception ex) {
                // Exceptions are returned inside the Result so that onPostExecute reports them on
                // the UI thread.
                return new Result<Bitmap>(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getPendingTasks().add(this);
            showLoading();
            setIsValueChanging(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
        }

        @Override
        protected void onPostExecute(Result<Bitmap> result) {
            super.onPostExecute(result);

            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);

            Bitmap bitmap = null;

            if (result != null) {
                if (result.getError() != null) {
                    RFormUtil.logException("RFormImageView.GenerateQRCodeTask", result.getError());
                    showError(result.getError());
                } else if (result.getValue() != null) {
                    bitmap = result.getValue();
                }
            }

            // The old temp file is dropped before the new code is written. A failed or empty
            // encode clears the value for QRCodeData and QRCodeImage, while QRCodeLabel keeps it.
            deleteTempFile();

            if (bitmap == null && (getColumnType() == ColumnType.QRCodeData || getColumnType() == ColumnType.QRCodeImage)) {
                setCurrentValue(null);
            } else if (bitmap != null) {
                try {

                    // hasTempImage prepares the fresh temp file that getTempFile returns.
                    hasTempImage();
                    File tempFile = getTempFile();

                    if (tempFile != null) {
                        FileOutputStream outstm = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 90, outstm);
                        outstm.close();
                    }

                    // Only QRCodeImage stores the generated file path as its value, with
                    // valueFromTask set so setCurrentValue keeps the file just written. The other
                    // QR types keep their text value and only show the image.
                    if (getColumnType() == ColumnType.QRCodeImage) {
                        valueFromTask = true;
                        try {
                            if (tempFile != null && tempFile.exists() && tempFile.length() > 0)
                                setCurrentValue(tempFile.getAbsolutePath());
                            else
                                setCurrentValue(null);
                        } finally {
                            valueFromTask = false;
                        }
                    }

                    displayBitmap(bitmap);
                } catch (Exception ex) {
                    RFormUtil.logException("RFormImageView.GenerateQRCodeTask", ex);
                }
            }

            setIsValueChanging(false);
        }
    }

    /**
     * Downloads the image through Glide off the UI thread; a recycled result from the cache is
     * fetched again with skipMemoryCache(true).
     */
    class LoadImageTask extends AsyncTask<String, Void, Result<Bitmap>> {

        String imageUrl;
        @Override
        protected Result<Bitmap> doInBackground(String... params) {

            try {
                imageUrl = params[0];

                // Download time is logged around the blocking Glide get() with the report code and
                // column key.
                Date start = RFormUtil.logEventStart("RFormImageView.LoadImageTask", "DownloadImageFile", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                Bitmap bm = GlideProvider.withView(ImageColumnView.this)
                        .asBitmap()
                        .load(imageUrl)
                        .submit()
                        .get();
                if (bm != null && bm.isRecycled()) {
                    bm = GlideProvider.withView(ImageColumnView.this)
                            .asBitmap()
                            .load(imageUrl)
                            .skipMemoryCache(true)
                            .submit()
                            .get();
                }
                RFormUtil.logEventAt(start, "RFormImageView.LoadImageTask", "DownloadImageFile", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));

                return new Result<Bitmap>(bm);
            } catch (Exception ex) {
                return new Result<Bitmap>(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getPendingTasks().add(this);
            showLoading();

            // The temp file is deleted before the download starts.
            deleteTempFile();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
        }

        @Override
        protected void onPostExecute(Result<Bitmap> result) {
            super.onPostExecute(result);

            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);

            Bitmap bitmap = null;

            if (result != null) {

                // An error whose message contains "failed to load resource" is not logged. Any
                // error leaves the bitmap null.
                if (result.getError() != null && !result.getError().getMessage().toLowerCase().contains("failed to load resource")) {
                    RFormUtil.logException("RFormImageView.LoadImageTask", result.getError());
                } else if (result.getValue() != null) {
                    bitmap = result.getValue();
                }
            }

            // When an image from the server handler failed to load and the host screen has changed
            // fields, those fields are built into options XML. ContentSizeCheckTask then asks the
            // server how large the stored content is.
            if (bitmap == null && getCurrentValue() != null && getCurrentValue().toLowerCase().contains("rform_file.ashx") && getContext() instanceof ReportInScreen) {

                LinkedHashMap<String,String> map = ((ReportInScreen)getContext()).getChangedFields();
                if (map != null && !map.isEmpty()) {
                    final String tempXml = RFormUtil.buildReportOptionsXml(map);
                    if (!RFormUtil.isEmpty(tempXml)) {
                        ContentSizeCheckTask contentSizeTask = new ContentSizeCheckTask();
                        contentSizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempXml);
                    }
                }
            }

            // A null bitmap clears the thumbnail and ends loading.
            displayBitmap(bitmap);
        }
    }

    /**
     * Asks the web service for the stored size of this column's binary content, given the options
     * XML. A size of 0 resets the matching record field to empty and unchanged, so the record no
     * longer carries a value with no content behind it.
     */
    class ContentSizeCheckTask extends AsyncTask<String, Void, Result<Long>> {

        String contentValue;

        /**
         * Each failure retries recursively, up to 10 attempts, while not cancelled and the
         * activity lives; the last failure reports the error.
         */
        protected Result<Long> fetchContentSize(int attempt, String... params) {

            try {
                contentValue = params[0];
                Date start = RFormUtil.logEventStart("RFormImageView.CheckContentSizeTask", "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                // The size is asked for by report code, options XML and column key, and any
                // exception counts as one failed attempt.
                long size = WebServiceUtil.getInstance().getFormRecordBinaryContentSize(getColumn().getBand().getReport().getReportCode(), contentValue, getColumn().getKey());
                RFormUtil.logEventAt(start, "RFormImageView.CheckContentSizeTask", "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s", getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                return new Result<Long>(size);
            } catch (Exception ex) {

                // retry up to 10 attempts while the screen is still alive
                if (!isCancelled() && attempt < 10 && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    // Retries follow at once, with no delay between calls.
                    return fetchContentSize(attempt + 1, params);
                }
                return new Result<Long>(ex);
            }
        }

        @Override
        protected Result<Long> doInBackground(String... params) {
            return fetchContentSize(1, params);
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

            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
        }

        @Override
        protected void onPostExecute(Result<Long> result) {
            super.onPostExecute(result);

            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);

            if (result != null) {

                if (result.getError() != null) {
                    RFormUtil.logException("RFormImageView.CheckContentSizeTask", result.getError());
                    // Both outcomes end the loading state that onPreExecute started.
                    finishLoading();
                    showError(result.getError());
                } else if (result.getValue() != null) {
                    finishLoading();

                    // Only an exact zero on a ReportInScreen host triggers the reset, and the
                    // reset is handed to the screen's runDeferred.
                    if (result.getValue() == 0 && getActivity() instanceof ReportInScreen) {
                        final ReportInScreen reportScreen = (ReportInScreen)getActivity();
                        reportScreen.runDeferred(new Runnable() {
                            public void run() {

                                try {
                                    if (reportScreen.getCurrentRecord() != null) {
                                        FormRecordField field = reportScreen.getCurrentRecord().getField(getColumn().getKey());
                                        // The field is reset only while both its value and db
                                        // value still equal this view's value, so a value changed
                                        // in the meantime is left alone.
                                        if (field != null && field.getValue() != null && field.getValue().equals(getCurrentValue())
                                                && field.getDbValue() != null && field.getDbValue().equals(getCurrentValue())) {
                                            field.setDbValue("");
                                            field.setValue("");
                                            field.setChanged(false);
                                        }
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("RFormImageView.CheckContentSizeTask", ex);
                                }
                            }
                        },false);
                    }
                }
            } else {
                // A null result still ends loading.
                finishLoading();
            }
        }
    }
}
