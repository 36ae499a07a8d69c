/*
 * Shows one image, either a local file passed by the caller or a downloaded URL, and in editable
 * mode lets the user draw over it with a chosen colour and stroke width, then flattens image and
 * ink into a WEBP file. onCreate reads the intent extras, then loadImage picks the source: a
 * non-empty temp file is shown directly, otherwise LoadImageTask copies the download into the
 * outputFile field and hands it to showImage. showImage decodes a downsampled bitmap and, when
 * editable, sizes the zoom view and the ink view to the same fitted dimensions. The save, share
 * and expand menu items run a background thread that redraws the full-resolution source with the
 * ink scaled over it, then return, share or open the result. Read-only mode hides the ink view and
 * toolbar and enables pinch zoom with a double tap to reset.
 */
package com.solledex.rForm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.otaliastudios.zoom.ZoomImageView;
import com.simplify.ink.InkView;

import app.files.FileUtil;
import app.files.GlideProvider;
import app.files.Result;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Handles the colour submenu items through its own click listener and the discard button through
 * onClick; the remaining menu items reach onOptionsItemSelected.
 */
public class AnnotationActivity extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    private LinearLayout toolbar = null;
    private RelativeLayout imageContainer = null;
    private SeekBar strokeSeekBar = null;
    private ImageView discardButton = null;
    private ImageView previewView = null;
    private ZoomImageView zoomImageView = null;
    /**
     * Time of the last ACTION_DOWN in read-only mode, or 0 when no first tap is pending; a second
     * down within 300 ms counts as a double tap.
     */
    private long lastTapTime;

    private InkView inkView = null;
    /**
     * Set and cleared by the ink listener; when false the save thread skips reading the ink
     * bitmap, so the composite is the source image alone.
     */
    private boolean inkDrawn = false;
    /**
     * Local image supplied through the TEMP_FILE extra; when set it is both the displayed image
     * and the source for the composite.
     */
    private File tempFile = null;
    /**
     * Copy of the downloaded image, written by LoadImageTask. It is the composite source when
     * tempFile is null, and it is deleted before each reload and in onDestroy.
     */
    private File outputFile = null;
    private String imageUrl = null;
    private boolean isSignature = false;
    private boolean isReadOnly = false;
    /**
     * Only checked for being positive, together with isSignature, to decide whether the image
     * container gets a border.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;

    /**
     * Colour applied to the ink view and preview; it also picks which swatch the colour submenu
     * shows as its icon.
     */
    private int strokeColor = Color.BLACK;
    private void loadImage() {
        try {
            imageContainer.setVisibility(View.GONE);
            // Clears any background on the ink view and keeps the container hidden until a bitmap
            // is ready; showImage makes it visible again.
            inkView.setBackground(null);
            if (isSignature && targetWidth > 0 && targetHeight > 0) {
                imageContainer.setBackgroundResource(R.drawable.border);
            }
            // A stale download copy is removed so it cannot be used as the composite source for a
            // new image.
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }

            // A non-empty local file wins over a URL and is decoded on the calling thread; an
            // empty or missing one falls through to the download.
            if (tempFile != null && tempFile.exists() && tempFile.length() > 0) {
                showImage(tempFile);
            } else if (!RFormUtil.isEmpty(imageUrl)) {
                // Runs on the thread pool, so it does not wait behind other AsyncTasks queued on
                // the default serial executor.
                new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
            }
        } catch (Exception ex) {
            RFormUtil.logException("AnnotationActivity.showImage", ex);
        }
    }

    private void showImage(File file) {
        try {
            if (file != null && file.exists()) {
                int inSampleSize = 1;

                //First decode with inJustDecodeBounds=true to check dimensions
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only decode fills outWidth and outHeight without allocating pixels;
                // the same options object is reused for the real decode below.
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

	            Point size = RFormUtil.getScreenSize();
                float deviceWidth = size.x;
                // The area below the toolbar is the space the image may fill; if the toolbar has
                // not been measured yet, its height counts as 0.
                float deviceHeight = size.y - toolbar.getMeasuredHeight();

                float width = options.outWidth;
                float height = options.outHeight;

                float widthActual = width;
                float heightActual = height;

                // Fits the longer side first, keeping the aspect ratio and rounding the other side
                // down. For example, a 2160 x 1080 image on a 1080-wide screen gives ratio 2 and a
                // fitted size of 1080 x 540.
                if (widthActual >= heightActual && widthActual > deviceWidth) {
                    float ratio = widthActual / deviceWidth;
                    widthActual = deviceWidth;
                    heightActual = Math.round(Math.floor(heightActual / ratio));
                } else if (heightActual >= widthActual && heightActual > deviceHeight) {
                    float ratio = heightActual / deviceHeight;
                    heightActual = deviceHeight;
                    widthActual = Math.round(Math.floor(widthActual / ratio));
                }


                // These two checks catch a side the first branch did not fit. For example, a 1200
                // x 1500 image with 1800 px of height passes the first branches untouched, then
                // width 1200 > 1080 scales it to about 1080 x 1350.
                if (widthActual > deviceWidth) {
                    float ratio = widthActual / deviceWidth;
                    widthActual = deviceWidth;
                    heightActual = Math.round(Math.floor(heightActual / ratio));
                }

                if (heightActual > deviceHeight) {
                    float ratio = heightActual / deviceHeight;
                    heightActual = deviceHeight;
                    widthActual = Math.round(Math.floor(widthActual / ratio));
                }

                // inSampleSize only grows when the image is larger than its fitted size; otherwise
                // it stays 1 and the full image is decoded.
                if (height > heightActual || width > widthActual) {
                    // Doubling stops once either half dimension divided by the sample would fall
                    // below the fitted size. In the 2160 x 1080 example, 540 >= 540 and 1080 >=
                    // 1080 give 2, then 270 < 540 stops the loop, so the bitmap decodes at 1080 x
                    // 540.
                    float halfHeight = height / 2;
                    float halfWidth = width / 2;

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfHeight / inSampleSize) >= heightActual
                            && (halfWidth / inSampleSize) >= widthActual) {
                        inSampleSize *= 2;
                    }
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // A null bitmap, from a file BitmapFactory cannot decode, leaves the container
                // hidden.
                if (bitmap != null) {
                    // Read-only mode keeps the layout's own sizes so the zoom view can pan and
                    // zoom; editable mode pins the zoom view and ink view to the same fitted size
                    // so strokes lie over the image.
                    if (!isReadOnly) {
                        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zoomImageView.getLayoutParams();
                        layoutParams.width = Math.round(widthActual);
                        layoutParams.height = Math.round(heightActual);

                        layoutParams = (RelativeLayout.LayoutParams) inkView.getLayoutParams();
                        layoutParams.width = Math.round(widthActual);
                        layoutParams.height = Math.round(heightActual);
                    }

                    zoomImageView.setImageBitmap(bitmap);
                    imageContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // A missing file, or null from a download that produced nothing, clears the image
                // but keeps its space, unlike the GONE used on error.
                zoomImageView.setImageBitmap(null);
                imageContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            RFormUtil.logException("AnnotationActivity.showImage", ex);
            imageContainer.setVisibility(View.GONE);
        }
    }

    private void updatePreview() {
        // The preview bar shows the current colour with a height in pixels equal to the seek bar
        // value, 1 to 10.
        previewView.setBackgroundColor(strokeColor);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
        layoutParams.height = strokeSeekBar.getProgress();
        previewView.setLayoutParams(layoutParams);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == discardButton.getId()) {
                // Only the discard button is wired to this listener; clearing removes all strokes
                // drawn so far.
                inkView.clear();
            }
        } catch (Exception ex) {
            RFormUtil.reportError("AnnotationActivity.onClick", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotation);

        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        imageContainer = (RelativeLayout) findViewById(R.id.imageContainer);
        strokeSeekBar = (SeekBar) findViewById(R.id.sb_font_size);
        previewView = (ImageView) findViewById(R.id.iv_preview);
        discardButton = (ImageView) findViewById(R.id.iv_discard);
        zoomImageView = (ZoomImageView) findViewById(R.id.imageView);
        inkView = (InkView) findViewById(R.id.inkView);

        Intent intent = getIntent();
        if (intent != null) {
            // A URL extra takes precedence; TEMP_FILE is read only when no URL is given.
            if (intent.getStringExtra("URL") != null) {
                imageUrl = intent.getStringExtra("URL");
            } else if (intent.getExtras() != null && intent.getExtras().get("TEMP_FILE") != null) {
                // TEMP_FILE may arrive either as a File object or as a path string; an empty path
                // leaves tempFile null.
                if (intent.getExtras().get("TEMP_FILE") instanceof File) {
                    tempFile = (File) intent.getExtras().get("TEMP_FILE");
                } else if (intent.getExtras().get("TEMP_FILE") instanceof String) {
                    String tempFileLocation = intent.getStringExtra("TEMP_FILE");
                    if (!RFormUtil.isEmpty(tempFileLocation)) {
                        tempFile = new File(tempFileLocation);
                    }
                }
            }

            isSignature = intent.getBooleanExtra("IS_SIGNATURE", false);
            isReadOnly = intent.getBooleanExtra("IS_READONLY", false);

            // 0 means no target size, which keeps the signature border off.
            targetWidth = intent.getIntExtra("TARGET_WIDTH", 0);
            targetHeight = intent.getIntExtra("TARGET_HEIGHT", 0);
            loadImage();

            if (this.isReadOnly) {
                // Viewing mode allows 1x to 3x zoom with pan and fling.
                zoomImageView.setMinZoom(1, 0);
                zoomImageView.setMaxZoom(3, 0);
                zoomImageView.setZoomEnabled(true);
                zoomImageView.setHorizontalPanEnabled(true);
                zoomImageView.setVerticalPanEnabled(true);
                zoomImageView.setFlingEnabled(true);
                zoomImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
					public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Two downs within 300 ms count as a double tap and reset zoom to 1
                            // with animation; the time is then cleared so a third tap starts a new
                            // pair.
                            if (lastTapTime > 0 && System.currentTimeMillis() - lastTapTime <= 300) {
                                // double tap
                                if (zoomImageView.getZoom() != 1) {
                                    zoomImageView.zoomTo(1, true);
                                }
		                        lastTapTime = 0;
                            } else {
                                // first tap, or too slow for a double tap
	                            lastTapTime = System.currentTimeMillis();
                            }
                        }

                        // Returning false lets the zoom view still handle the event itself, so
                        // pinch and pan keep working.
                        return false;
                    }
                });

                inkView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
            } else {
                // Stroke width range is 0 to 10 with a default of 3; 0 is pushed back to 1 by the
                // listener below.
                strokeSeekBar.setMax(10);
                strokeSeekBar.setProgress(3);

                // Zoom is locked at 1 and panning is off, so the image stays fixed under the ink
                // view.
                zoomImageView.setMinZoom(1, 0);
                zoomImageView.setMaxZoom(1, 0);
                zoomImageView.setZoomEnabled(false);
                zoomImageView.setHorizontalPanEnabled(false);
                zoomImageView.setVerticalPanEnabled(false);
                zoomImageView.setFlingEnabled(false);

                inkView.setVisibility(View.VISIBLE);
                // Strokes vary in width between 1 and the seek bar value.
                inkView.setMinStrokeWidth(1f);
                inkView.setMaxStrokeWidth(strokeSeekBar.getProgress());
                inkView.setColor(strokeColor);
                inkView.addListener(new InkView.InkListener() {
                    @Override
                    public void onInkClear() {
                        inkDrawn = false;
                    }

                    @Override
                    public void onInkDraw() {
                        inkDrawn = true;
                    }
                });

                strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                        // Calling setProgress(1) fires this listener again with 1, which then
                        // applies the width and preview.
                        if (progress < 1) {
                            strokeSeekBar.setProgress(1);
                        } else {
                            inkView.setMaxStrokeWidth(progress);
                            updatePreview();
                        }
                    }
                });

                discardButton.setOnClickListener(this);

                // Draws the preview once for the initial colour and width.
                updatePreview();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read-only mode only gets the expand (17) and share (16) items; save (15) and the colour
        // submenu (7, swatches 8 to 14) are editable-only.
        if (!this.isReadOnly) {
	        menu.add(Menu.NONE, 15, 10, "").setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE).actionBar()).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 7, 7, "");
	        // The submenu icon mirrors the current colour; invalidateOptionsMenu in
	        // onMenuItemClick rebuilds the menu so it updates.
	        if (strokeColor == Color.BLACK) {
                subMenu.setIcon(R.drawable.color_black);
            } else if (strokeColor == Color.WHITE) {
                subMenu.setIcon(R.drawable.color_white);
            } else if (strokeColor == Color.GRAY) {
                subMenu.setIcon(R.drawable.color_grey);
            } else if (strokeColor == Color.RED) {
                subMenu.setIcon(R.drawable.color_red);
            } else if (strokeColor == Color.GREEN) {
                subMenu.setIcon(R.drawable.color_green);
            } else if (strokeColor == Color.BLUE) {
                subMenu.setIcon(R.drawable.color_blue);
            } else if (strokeColor == Color.YELLOW) {
                subMenu.setIcon(R.drawable.color_yellow);
            }

            // Swatch ids 8 to 14 must match the mapping in onMenuItemClick.
            subMenu.add(Menu.NONE, 8, 1, "Black").setIcon(R.drawable.color_black).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, 9, 2, "White").setIcon(R.drawable.color_white).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, 10, 3, "Grey").setIcon(R.drawable.color_grey).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, 11, 4, "Red").setIcon(R.drawable.color_red).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, 12, 4, "Green").setIcon(R.drawable.color_green).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, 13, 4, "Blue").setIcon(R.drawable.color_blue).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, 14, 5, "Yellow").setIcon(R.drawable.color_yellow).setOnMenuItemClickListener(this);

	        subMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        menu.add(Menu.NONE, 17, 9, "").setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_expand_arrows_alt).color(Color.WHITE).actionBar()).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 16, 9, "").setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_share_alt).color(Color.WHITE).actionBar()).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the downloaded copy; a composite written by the save thread is a separate file
        // handed back through TEMP_FILE and is not deleted here.
        if (outputFile != null) {
            outputFile.delete();
            outputFile = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // An id outside 8 to 14 leaves the colour unchanged but still reapplies it below.
        if (item.getItemId() == 8) {
            strokeColor = Color.BLACK;
        } else if (item.getItemId() == 9) {
            strokeColor = Color.WHITE;
        } else if (item.getItemId() == 10) {
            strokeColor = Color.GRAY;
        } else if (item.getItemId() == 11) {
            strokeColor = Color.RED;
        } else if (item.getItemId() == 12) {
            strokeColor = Color.GREEN;
        } else if (item.getItemId() == 13) {
            strokeColor = Color.BLUE;
        } else if (item.getItemId() == 14) {
            strokeColor = Color.YELLOW;
        }

        inkView.setColor(strokeColor);
        updatePreview();
        // Rebuilds the options menu so the submenu icon shows the new colour.
        invalidateOptionsMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Save (15), share (16) and expand (17) all build the same composite first; other items do
        // nothing but still return true.
        if (item.getItemId() == 15 || item.getItemId() == 16 || item.getItemId() == 17) {
            showLoading();
            // Decoding and compressing full-size bitmaps happen off the UI thread; the loading
            // indicator stays up until a UI-thread runnable dismisses it.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // This local shadows the field; it holds only the new composite, while the
                    // field still names the downloaded copy.
                    File outputFile = null;
                    // A caller's temp file wins over the downloaded copy, matching the choice in
                    // loadImage.
                    File sourceFile = tempFile != null ? tempFile : AnnotationActivity.this.outputFile;
                    if (sourceFile != null && sourceFile.exists() && sourceFile.length() > 0) {
                        Bitmap compositeBitmap = null, sourceBitmap = null, inkBitmap = null, scaledBitmap = null;
                        try {
                            // Decoded without inSampleSize, so the composite keeps the source's
                            // full resolution rather than the downsampled on-screen size.
                            sourceBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                            if (sourceBitmap != null) {
                                try {
                                    // Skip reading the ink bitmap when nothing is drawn. A
                                    // failure here is only logged, so the image is still saved
                                    // without ink.
                                    if (inkDrawn) {
                                        inkBitmap = inkView.getBitmap();
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("AnnotationActivity.onOptionsItemSelected", ex);
                                }

                                // ARGB_8888 gives the canvas a mutable target; the decoded source
                                // is drawn onto it first.
                                compositeBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                                if (compositeBitmap != null) {
                                    Canvas c = new Canvas(compositeBitmap);
                                    c.drawBitmap(sourceBitmap, 0, 0, null);

                                    // Each bitmap is recycled and nulled as soon as it has been
                                    // drawn, which keeps peak memory lower and stops the finally
                                    // block from recycling it twice.
                                    sourceBitmap.recycle();
                                    sourceBitmap = null;

	                                if (inkBitmap != null) {
                                        // The ink was drawn at the fitted on-screen size and is
                                        // stretched to the source size. In the 2160 x 1080
                                        // example, ink drawn on 1080 x 540 is scaled by 2 in each
                                        // direction.
                                        scaledBitmap = Bitmap.createScaledBitmap(inkBitmap, compositeBitmap.getWidth(), compositeBitmap.getHeight(), true);
                                        inkBitmap.recycle();
                                        inkBitmap = null;
                                        c.drawBitmap(scaledBitmap, 0, 0, null);
                                        scaledBitmap.recycle();
                                        scaledBitmap = null;
                                    }

                                    try {
                                        // A write failure is only logged; outputFile may then be
                                        // null or hold a partial file, and the save branch checks
                                        // existence and length before returning it. The file is
                                        // marked for deletion when the VM exits.
                                        outputFile = RFormUtil.createTempFile("webp", null);
                                        outputFile.deleteOnExit();

                                        FileOutputStream fos = new FileOutputStream(outputFile);
                                        // Written as WEBP at quality 90; the composite itself is
                                        // recycled in the finally block after this.
                                        compositeBitmap.compress(Bitmap.CompressFormat.WEBP, 90, fos);
                                        fos.close();
                                    } catch (Exception ex) {
	                                    RFormUtil.logException("AnnotationActivity.onOptionsItemSelected", ex);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            RFormUtil.logException("AnnotationActivity.onOptionsItemSelected", ex);
                        } finally {
                            if (sourceBitmap != null) {
                                sourceBitmap.recycle();
                            }
                            if (compositeBitmap != null) {
                                compositeBitmap.recycle();
                            }
                            if (inkBitmap != null) {
                                inkBitmap.recycle();
                            }
                            if (scaledBitmap != null) {
                                scaledBitmap.recycle();
                            }
                        }
                    }

                    // Save (item 15) always finishes the activity with RESULT_OK, even when no
                    // image was written. Share (16) and expand (17) only dismiss the loading
                    // indicator when there is no output file.
                    if (item.getItemId() == 15) {
                        Intent returnIntent = new Intent();
                        // The TEMP_FILE extra carries a File, which the caller receives only when
                        // the write produced bytes.
                        if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                            returnIntent.putExtra("TEMP_FILE", outputFile);
                        }

                        setResult(Activity.RESULT_OK, returnIntent);
                        // finish and the dismissal of the loading indicator must run on the UI
                        // thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissLoading();
                                finish();
                            }
                        });
                    } else if (item.getItemId() == 16) {
                        if (outputFile != null) {
                            // Only the path crosses to the UI thread; the same pattern serves
                            // expand below.
                            final String fileToShare = outputFile.getAbsolutePath();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        dismissLoading();
                                        FileUtil.shareDocument(fileToShare, AnnotationActivity.this);
                                    } catch (Exception ex) {
                                        RFormUtil.logException("AnnotationActivity.onOptionsItemSelected", ex);
                                    }
                                }
                            });
                        }
                    } else if (item.getItemId() == 17) {
                        if (outputFile != null) {
                            final String fileToShare = outputFile.getAbsolutePath();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        dismissLoading();
                                        FileUtil.openDocument(fileToShare, AnnotationActivity.this);
                                    } catch (Exception ex) {
                                        RFormUtil.logException("AnnotationActivity.onOptionsItemSelected", ex);
                                    }
                                }
                            });
                        }
                    }
                    // Covers share and expand when no composite was produced, including a missing
                    // or empty source file; otherwise their runnables above dismiss the indicator.
                    if (item.getItemId() != 15 && outputFile == null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                    }
                }
            }).start();
        }

        return true;
    }

    /**
     * Downloads imageUrl through Glide on a background thread, copies it into the outputFile
     * field, and passes either the file or the caught exception to the UI thread.
     */
    class LoadImageTask extends AsyncTask<String, Void, Result<File>> {
        @Override
        protected Result<File> doInBackground(String... args) {
            File targetFile = null;
            try {
                // Reads the imageUrl field, which holds the same value passed to
                // executeOnExecutor. get() blocks this worker thread until Glide finishes or
                // throws.
                File downloadedFile = GlideProvider.withFragment(AnnotationActivity.this).loadAsFile(imageUrl).submit().get();
                if (downloadedFile != null) {
                    // The copy is made only when the temp data file already exists; otherwise
                    // targetFile stays null and showImage hides the image.
                    outputFile = RFormUtil.getTempDataFile();
                    if (outputFile != null && outputFile.exists()) {
                        FileInputStream inStream = new FileInputStream(downloadedFile);
                        FileOutputStream outStream = new FileOutputStream(outputFile);
                        RFormUtil.copyStream(inStream, outStream);
                        // An empty copy is not returned, though outputFile still points at it.
                        if (outputFile.length() > 0) {
                            targetFile = outputFile;
                        }
                    }
                }

                return new Result<>(targetFile);
            } catch (Exception ex) {
                // Any failure, including one from Glide, is wrapped so onPostExecute can decide
                // whether to log it.
                return new Result<>(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<File> result) {
            super.onPostExecute(result);
            File file = null;
            if (result != null) {
                // Errors whose message mentions failing to load a resource are not logged and take
                // the else branch; any other error is logged and leaves file null.
                if (result.getError() != null && (result.getError().getMessage() == null
                        || !result.getError().getMessage().toLowerCase().contains("failed to load resource"))) {
                    RFormUtil.logException("AnnotationActivity.LoadImageTask", result.getError());
                } else {
                    if (result.getValue() != null) {
                        file = result.getValue();
                    }
                }
            }

            // Dismisses the indicator shown in onPreExecute, then shows the result, or hides the
            // container when file is null.
            dismissLoading();
            showImage(file);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            // Removes any earlier download copy before the new download starts, as loadImage also
            // does.
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
        }
    }
}
