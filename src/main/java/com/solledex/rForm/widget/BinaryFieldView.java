/*
 * Shows one report field that holds a file, lets the user pick a file into it, and opens the file
 * it points to. The field value is either a local path starting with "/" or an http link to
 * rform_file.ashx. For a link, setCurrentValue starts CheckContentSizeTask, and tapping the icon
 * or the name goes through viewFile to DownloadFileTask and then openFile. A pick starts in
 * openFilePicker; its result returns to onActivityResult under request code 101, is copied into a
 * temp file on a worker thread, and is posted back to the UI thread as file name and value. The
 * flags downloading and fileValueUpdating are shared by these paths to keep the progress display
 * and the temp file consistent.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import app.files.DensityUtil;
import app.files.FileUtil;
import app.files.Result;

import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.BinaryColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * View for binary/file fields within reports
 */
public class BinaryFieldView extends RFormBinaryViewBase {
    /**
     * Name without any folder part, as set by setFileName. It is shown in fileNameLabel and sent
     * as FileName when downloading.
     */
    private String fileName;
    /**
     * Extension taken from fileName, or from the download's Content-Type when still empty.
     * viewFile does nothing while it is empty, and it selects the icon asset.
     */
    private String fileExtension;
    private LinearLayout toolbar;
    private RelativeLayout fileInfoLayout;
    private ImageButton selectFileButton;
    private ContentLoadingProgressBar progressBar;
    private ImageButton clearButton;
    private ImageButton fileIconButton;
    private TextView fileNameLabel;
    /**
     * True from showProgress's posted step until refreshControls' posted step. While true,
     * showProgress skips and setFileName leaves visibility alone, so the progress bar stays in
     * front.
     */
    private boolean downloading;
    /**
     * Set only around the posted setFileName/setCurrentValue pair in onActivityResult, so
     * setCurrentValue keeps the temp file that was just written instead of deleting it.
     */
    private boolean fileValueUpdating;

    /**
     * Constructor for code use: no XML attributes and default style 0.
     */
    public BinaryFieldView(Context context, Column column)
    {
        this(context, null, 0, column);
    }

    public BinaryFieldView(Context context, AttributeSet attrs, int defStyleAttr, Column column)
    {
        super(context, attrs, defStyleAttr, column);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_rform_binary, this, true);
        this.setBackground(getResources().getDrawable(R.drawable.rounded_border));
        this.fileInfoLayout = (RelativeLayout) findViewById(R.id.fileInfo);
        this.toolbar = (LinearLayout) findViewById(R.id.toolbar);
        this.selectFileButton = (ImageButton) findViewById(R.id.selectFileButton);
        this.clearButton = (ImageButton) findViewById(R.id.clearButton);
        this.fileIconButton = (ImageButton) findViewById(R.id.fileIconButton);
        this.fileNameLabel = (TextView) findViewById(R.id.fileNameLabel);
        this.progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressBar);

        // The select button opens the picker, the clear button empties the field, and the icon
        // opens the current file.
        this.selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClearButtonClick();
            }
        });
        this.fileIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFile();
            }
        });
        // The label uses touch rather than click: ACTION_UP opens the file, and returning false
        // leaves the event unconsumed so the label's own touch handling still runs.
        this.fileNameLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    viewFile();
                }
                return false;
            }
        });
    }

    /**
     * Returns true when no report limit applies, that is when the column, band or report is
     * missing or the maximum is zero or negative. Otherwise validateFileSize decides against that
     * maximum.
     */
    private boolean isSizeAllowed(long fileSize) {
        boolean allowed = true;
        if (this.getColumn() != null && this.getColumn().getBand() != null && this.getColumn().getBand().getReport() != null) {
            Report report = this.getColumn().getBand().getReport();
            if (report.getMaxBinaryFileSize() > 0) {
                allowed = validateFileSize(fileSize, report.getMaxBinaryFileSize());
            }
        }
        return allowed;
    }

    /**
     * The value is cleared before the name, so the visibility check in setFileName sees an empty
     * value and hides the info area and the clear button.
     */
    private void onClearButtonClick() {
        this.setCurrentValue(null);
        this.setFileName(null);
        this.deleteTempFile();
    }

    /**
     * Only posts its work, so task callbacks and setters can call it. It ends any progress state
     * and recomputes which parts are shown. It returns early when there is no activity.
     */
    private void refreshControls() {
        if (this.getActivity() == null) { return; }

        post(new Runnable() {
            @Override
            public void run() {
                downloading = false;
                progressBar.hide();

                // The cast requires that the view was built for a BinaryColumn.
                BinaryColumn column = (BinaryColumn)getColumn();

                // File info shows when a name is known, or when a BinaryData column with no
                // separate file name column has a value. For example, such a column holding a
                // stored link but no name still shows the area.
                if (RFormUtil.isEmpty(fileName) && (RFormUtil.isEmpty(getCurrentValue()) || column.getType() != ColumnType.BinaryData || !RFormUtil.isEmpty(column.getFileNameColumn()))) {
                    fileInfoLayout.setVisibility(View.INVISIBLE);
                    fileInfoLayout.setClickable(false);
                } else {
                    fileInfoLayout.setVisibility(View.VISIBLE);
                    fileInfoLayout.setClickable(true);
                }

                // The toolbar with the select and clear buttons is hidden when editing is blocked,
                // and always for sub-detail columns.
                if (isEditBlocked() || getColumn().isSubDetailColumn()) {
                    toolbar.setVisibility(View.GONE);
                    toolbar.setClickable(false);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                    toolbar.setClickable(true);
                }
            }
        });
    }

    /**
     * Does nothing when editing is blocked or the view is disabled.
     */
    private void openFilePicker() {
        if (isEditBlocked() || isDisabled()) { return; }

        BinaryColumn column = (BinaryColumn)this.getColumn();

        // Generic content picker for openable content of any type. When the column's
        // fileExtensions map has entries, its values are passed as the allowed MIME types.
        Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
        intent1.addCategory(Intent.CATEGORY_OPENABLE);
        intent1.setType("*/*");
        if (column.getFileExtensions() != null && !column.getFileExtensions().isEmpty()) {
            intent1.putExtra(Intent.EXTRA_MIME_TYPES, column.getFileExtensions().values().toArray(new String[0]));
        }

        // A second picker using a custom PICK_DATA action. It gets the same map values joined by
        // "|" in CONTENT_TYPE; for example, values a and b give "a|b".
        Intent intent2 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        if (column.getFileExtensions() != null && !column.getFileExtensions().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String ext: column.getFileExtensions().values()) {
                if (sb.length() > 0) { sb.append("|"); }
                sb.append(ext);
            }
            intent2.putExtra("CONTENT_TYPE", sb.toString());
        }
        intent2.addCategory("android.intent.category.DEFAULT");

        // When the custom picker resolves, the chooser is built over it and offers the generic
        // picker as an extra initial entry. Otherwise the chooser is built over the generic picker
        // alone. When neither resolves, nothing is launched.
        Intent intent3 = null;
        if (intent2.resolveActivity(this.getActivity().getPackageManager()) != null) {
            intent3 = Intent.createChooser(intent2, "Complete action using");
            intent3.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent1 });
        } else if (intent1.resolveActivity(this.getActivity().getPackageManager()) != null) {
            intent3 = Intent.createChooser(intent1, "Complete action using");
        }

        if (intent3 != null && intent3.resolveActivity(this.getActivity().getPackageManager()) != null) {
            // Request code 101 is the one onActivityResult checks, so the two must be changed
            // together.
            this.startActivityForResultSimple(Intent.createChooser(intent3, "Complete action using"), 101);
        }
    }

    /**
     * Posted to the UI thread: hides file info and toolbar and shows the progress bar until
     * refreshControls undoes it. downloading is set inside the posted step, so two calls made
     * before it runs both post.
     */
    private void showProgress() {
        if (downloading || this.getActivity() == null) { return; }

        post(new Runnable() {
            @Override
            public void run() {
                downloading = true;
                fileInfoLayout.setVisibility(View.GONE);
                fileInfoLayout.setClickable(false);
                toolbar.setVisibility(View.GONE);
                toolbar.setClickable(false);
                progressBar.show();
            }
        });
    }

    /**
     * Needs a value and a known extension. A link of at most 2048 characters to rform_file.ashx,
     * with network available, is downloaded by DownloadFileTask. A value starting with "/" is
     * opened as a local document. Anything else is ignored.
     */
    private void viewFile() {
        try {
            if (RFormUtil.isEmpty(this.getCurrentValue()) || RFormUtil.isEmpty(fileExtension)) {
                return;
            }
            else if (this.getCurrentValue().length() <= 2048 && this.getCurrentValue().startsWith("http") && this.getCurrentValue().toLowerCase().contains("rform_file.ashx") && RFormUtil.isNetworkAvailable()) {
                LinkedHashMap<String, String> values = null;
                try {
                    // Here the key values and options only decide whether to download;
                    // DownloadFileTask gathers the values again to build its URL. For a sub-detail
                    // column they are the primary key fields of the row's record, and a record
                    // whose action is Insert gives none.
                    if (this.getColumn().isSubDetailColumn()) {
                        if (this.getGetFormRecordListener() != null) {
                            FormRecord record = this.getGetFormRecordListener().getFormRecord(this);
                            if (record != null && record.getAction() != FormRecord.RecordAction.Insert) {
                                Report report = record.getReport();
                                if (report != null && report.getPrimaryKeys() != null) {
                                    values = new LinkedHashMap<>();
                                    for (String keyColumnName : report.getPrimaryKeys()) {
                                        values.put(keyColumnName, record.getFieldValue(keyColumnName));
                                    }
                                }
                            }
                        }
                    } else if (this.getContext() instanceof ReportInScreen) {
                        // For a main column the values are the screen's changed fields.
                        values = ((ReportInScreen)this.getContext()).getChangedFields();
                    }

                    if (values != null && !values.isEmpty()) {
                        String options = RFormUtil.buildReportOptionsXml(values);
                        if (!RFormUtil.isEmpty(options)) {
                            new DownloadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                } catch (Exception e) {
                    RFormUtil.logException("RFormBinaryView.viewFile", e);
                }
            }
            else if (this.getCurrentValue().startsWith("/")) {
                FileUtil.openDocument(this.getCurrentValue(), this.getActivity());
            }
        } catch (Exception e) {
            RFormUtil.logException("RFormBinaryView.viewFile", e);
            showError(e);
        }
    }

    /**
     * Returns without a message for a missing or empty file, or when the view has no activity.
     */
    private void openFile(File file) {
        if (file == null || !file.exists() || file.length() == 0 || this.getActivity() == null) { return; }
        try {
            Uri path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileProvider.getUriForFile(this.getActivity(), this.getActivity().getApplicationContext().getPackageName() + ".provider", file);
            } else {
                path = Uri.fromFile(file);
            }
            FileUtil.viewDocument(path, fileExtension, true, this.getActivity());
        } catch (Exception e) {
            RFormUtil.logException("RFormBinaryView.viewFile", e);
            showError(e);
        }
    }

    /**
     * Sub-detail columns with a positive size use that size as given, in pixels. Other columns get
     * at least 24dp high and 200dp wide, converted and scaled for font size; for example, a height
     * of 10 becomes 24dp. Left and top are converted the same way and become margins.
     */
    @Override
    protected void bindColumn(Column column) {
        int h = column.isSubDetailColumn() && column.getHeight() > 0 ? column.getHeight() : RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), Math.max(24, column.getHeight())));
        int w = column.isSubDetailColumn() && column.getWidth() > 0 ? column.getWidth() : RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), Math.max(200, column.getWidth())));
        int l = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), column.getLeft()));
        int t = RFormUtil.scaleForFontSize(this.getContext(), DensityUtil.dpToPx(this.getContext(), column.getTop()));
        if (isEditBlocked()) {
            this.toolbar.setVisibility(GONE);
        }

        if (column.getFontSize() > 0) {
            // The font size is clamped to 12..100 before scaling; for example, 8 becomes 12 and
            // 150 becomes 100.
            int fontSize = RFormUtil.scaleForFontSize(this.getContext(), Math.min(Math.max(12, column.getFontSize()), 100));
            this.fileNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }
        if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor())) {
            this.fileNameLabel.setTextColor(RFormUtil.parseHexColor(column.getColor().getDefaultColor()));
        }

        // Only Center and Right are mapped; any other alignment is left.
        switch (column.getAlignment()) {
            case Center:
                this.fileNameLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case Right:
                this.fileNameLabel.setGravity(Gravity.RIGHT);
                break;
            default:
                this.fileNameLabel.setGravity(Gravity.LEFT);
                break;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(l, t, 0, 0);
        this.setLayoutParams(layoutParams);
        // Sub-detail cells drop the border and never show the toolbar.
        if (column.isSubDetailColumn()) {
            this.setBackground(null);
            this.toolbar.setEnabled(false);
            this.toolbar.setVisibility(View.GONE);
        }
        // Resets name, extension and value for the newly bound column.
        this.clearValue();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only a successful result of openFilePicker (code 101) that carries data is handled; a
        // cancelled pick does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && resultData != null) {
            try {
                if (resultData.getData() != null) {
                    // Content resolver calls and copying run on a separate thread. The UI is
                    // changed only through post.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Destination folder for every copy made below.
                                File tempFolder = getTempFolder();
                                // Up to six ways are tried, in turn, to get a readable descriptor
                                // for the picked item; each runs only while the earlier ones gave
                                // none. Every failure is logged and kept in outerException, so the
                                // last one can be shown.
                                ParcelFileDescriptor parcelFileDescriptor = null;
                                Exception outerException = null;
                                try {
                                    // First way: open the picked URI itself read-only.
                                    Uri uri = resultData.getData();
                                    if (uri != null) {
                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                    outerException = ex;
                                }

                                if (parcelFileDescriptor == null) {
                                    Cursor cursor = null;
                                    try {
                                        // Second way: ask the provider for its DATA column, a file
                                        // system path, and open that path as a file URI.
                                        String[] projection = {MediaStore.Files.FileColumns.DATA};
                                        cursor = getActivity().getContentResolver().query(resultData.getData(), projection, null, null, null);
                                        if (cursor != null && cursor.moveToFirst()) {
                                            int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                                            if (columnIndex >= 0) {
                                                String fileName = cursor.getString(columnIndex);
                                                if (!RFormUtil.isEmpty(fileName)) {
                                                    File file = new File(fileName);
                                                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        outerException = ex;
                                        RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                }

                                if (parcelFileDescriptor == null) {
                                    try {
                                        // Third way: treat the path part of the URI as a file
                                        // path.
                                        String path = resultData.getData().getPath();
                                        if (!RFormUtil.isEmpty(path)) {
                                            File file = new File(path);
                                            parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                        }
                                    } catch (Exception ex) {
                                        outerException = ex;
                                        RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                    }
                                }

                                if (parcelFileDescriptor == null) {
                                    try {
                                        // Fourth way: the full data string. It is resolved with
                                        // resolveFilePath only when it does not already name an
                                        // existing non-empty file; when it does, no descriptor is
                                        // opened in this step.
                                        String fileName = resultData.getDataString();
                                        if (!RFormUtil.isEmpty(fileName)) {
                                            File file = new File(fileName);
                                            if (!file.exists() || file.length() == 0) {
                                                Uri uri = Uri.parse(fileName);
                                                if (uri != null) {
                                                    String path = RFormUtil.resolveFilePath(getActivity(), uri);
                                                    if (!RFormUtil.isEmpty(path)) {
                                                        file = new File(path);
                                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        outerException = ex;
                                        RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                    }
                                }

                                if (parcelFileDescriptor == null) {
                                    try {
                                        // Fifth way: resolve the data string with resolveFilePath,
                                        // with no file check first.
                                        String uriString = resultData.getDataString();
                                        if (!RFormUtil.isEmpty(uriString)) {
                                            Uri uri = Uri.parse(uriString);
                                            if (uri != null) {
                                                String path = RFormUtil.resolveFilePath(getActivity(), uri);
                                                if (!RFormUtil.isEmpty(path)) {
                                                    File file = new File(path);
                                                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        outerException = ex;
                                        RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                    }
                                }

                                // Last way: copy the content stream into a temp file and open
                                // that. The name comes from the provider's DISPLAY_NAME and the
                                // extension from its MIME_TYPE.
                                if (parcelFileDescriptor == null) {
                                    InputStream inputStream = null;
                                    Cursor cursor = null;
                                    try {
                                        Uri uri = resultData.getData();
                                        inputStream = getActivity().getContentResolver().openInputStream(uri);
                                        if (inputStream != null) {
                                            String path = uri.getPath();
                                            String fileName = null;
                                            String fileExt = null;
                                            String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE};
                                            cursor = getActivity().getContentResolver().query(resultData.getData(), projection, null, null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                                                if (columnIndex >= 0) {
                                                    fileName = baseFileName(cursor.getString(columnIndex));
                                                    if (RFormUtil.isEmpty(fileName)) { fileName = null; }
                                                }

                                                columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                                                if (columnIndex >= 0) {
                                                    String mimeType = cursor.getString(columnIndex);
                                                    if (!RFormUtil.isEmpty(mimeType)) {
                                                        fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                                                    }
                                                }
                                            }

                                            // Without a display name, the text after the last "/"
                                            // of the URI path is used, but only when that "/" is
                                            // not the first character; for example, "/abc" is not
                                            // used.
                                            if (RFormUtil.isEmpty(fileName) && path.lastIndexOf("/") > 0) {
                                                fileName = path.substring(path.lastIndexOf("/") + 1);
                                            }

                                            if (RFormUtil.isEmpty(fileExt)) {
                                                fileExt = getFileExtensionFromName(path);
                                            }
                                            // Nothing is copied without an extension. A missing
                                            // name becomes a random UUID, and the extension is
                                            // appended unless the name already ends with it; for
                                            // example, "scan" with "pdf" gives "scan.pdf".
                                            if (!RFormUtil.isEmpty(fileExt)) {
                                                if (RFormUtil.isEmpty(fileName)) {
                                                    fileName = UUID.randomUUID().toString();
                                                }
                                                if (!fileName.endsWith(fileExt)) {
                                                    fileName += "." + fileExt;
                                                }

                                                // The temp file is renamed to the chosen name when
                                                // possible; if the rename fails, the copy goes into
                                                // the generated temp file.
                                                File tempFile = RFormUtil.createTempFile(fileExt, tempFolder);
                                                if (tempFile != null) {
                                                    if (!RFormUtil.isEmpty(fileName)) {
                                                        File target = new File(tempFolder.getAbsolutePath() + "/" + fileName);
                                                        if (tempFile.renameTo(target)) {
                                                            tempFile = target;
                                                        }
                                                    }
                                                    RFormUtil.copyStream(inputStream, new FileOutputStream(tempFile));
                                                    if (tempFile.exists() && tempFile.length() > 0) {
                                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(tempFile), "r");
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        outerException = ex;
                                        RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                    }
                                }

                                // Stops with the last error when no way produced a descriptor.
                                if (parcelFileDescriptor == null && outerException != null) {
                                    showError(outerException);
                                    return;
                                }

                                // From here the descriptor gives the size and the content, and the
                                // display name is looked up again for the final file name.
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                String fileName = "";
                                long fileSize = parcelFileDescriptor.getStatSize();

                                Cursor cursor = null;
                                try {
                                    String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME};
                                    cursor = getActivity().getContentResolver().query(resultData.getData(), projection, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                                        if (columnIndex >= 0) {
                                            fileName = baseFileName(cursor.getString(columnIndex));
                                        }
                                    }

                                 } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                 }

                                // The fallback name is the last segment of the URI path:
                                // "/docs/a.txt" gives "a.txt", while "/docs/" leaves the name
                                // empty.
                                if (RFormUtil.isEmpty(fileName)) {
                                    String path = resultData.getData().getPath();
                                    if (!RFormUtil.isEmpty(path)) {
                                        int index = path.lastIndexOf("/");
                                        if (index > 0 && index + 1 < path.length()) {
                                            fileName = path.substring(index + 1);
                                        }
                                    }
                                }

                                // A pick with no name or zero size is dropped without a message.
                                // validateFileExtension and isSizeAllowed can also stop it here.
                                if (!RFormUtil.isEmpty(fileName) && fileSize > 0) {
                                    if (!validateFileExtension(fileName)) {
                                        return;
                                    }

                                    if (!isSizeAllowed(fileSize)) {
                                        return;
                                    }

                                    // The content is copied into a new temp file named by
                                    // extension, then renamed to the display name in the same
                                    // folder so the label and the viewer show that name. A failed
                                    // rename keeps the generated name.
                                    File tempFile = createTempFileIn(getFileExtensionFromName(fileName), tempFolder);
                                    InputStream inputStream = new FileInputStream(fileDescriptor);
                                    RFormUtil.copyStream(inputStream, new FileOutputStream(tempFile));

                                    File target = new File(tempFile.getParent() + "//" + fileName);
                                    if (tempFile.renameTo(target)) {
                                        tempFile = target;
                                    }
                                    // The copy is applied only when it is non-empty and the view
                                    // still has an activity.
                                    if (getActivity() != null && tempFile.exists() && tempFile.length() > 0) {
                                        final String tmpFileName = fileName;
                                        final String tmpFilePath = tempFile.getAbsolutePath();

                                        // The name is set before the value. fileValueUpdating
                                        // stops setCurrentValue from deleting the temp file just
                                        // made, and the finally block clears the flag even if a
                                        // setter throws.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    fileValueUpdating = true;

                                                    setFileName(tmpFileName);
                                                    setCurrentValue(tmpFilePath);
                                                } finally {
                                                    fileValueUpdating = false;
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                                showError(ex);
                            }
                        }
                    }).start();
                }

            } catch (Exception ex) {
                RFormUtil.logException("RFormBinaryView.onActivityResult", ex);
                showError(ex);
            }
       }
    }

    /**
     * Keeps the text after the last "/" or "\"; for example, "a/b\c.txt" gives "c.txt". Returns an
     * empty string for "." and "..", and null stays null.
     */
    private static String baseFileName(String name) {
        if (name == null) { return null; }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (index >= 0) {
            name = name.substring(index + 1);
        }
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /**
     * Returns an extension, first from MimeTypeMap.getFileExtensionFromUrl. If that is empty, it
     * uses the lowercased text after the last "."; for example, a fallback on "notes.TXT" gives
     * "txt". With no dot it returns the library's empty result, and for null or empty input it
     * returns null.
     */
    public String getFileExtensionFromName(String fileName) {
        String mimeType = null;
        if (!RFormUtil.isEmpty(fileName)) {
            mimeType = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (RFormUtil.isEmpty(mimeType)) {
                int index = fileName.lastIndexOf(".");
                if (index >= 0) {
                    mimeType = fileName.substring(index + 1).toLowerCase();
                }
            }
        }
        return mimeType;
    }

    public String getFileExtension() {
        return this.fileExtension;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Flags, name and extension are reset first. refreshControls only posts its work, so the
     * visibility it computes sees the value after super.clearValue.
     */
    @Override
    public void clearValue() {
        this.fileValueUpdating  = false;
        this.setFileName(null);
        this.setFileExtension(null);
        this.refreshControls();
        super.clearValue();
    }

    @Override
    public void setCurrentValue(String value) {
        // Returns early only when the new value equals the current one, both null included. Null
        // over "x", or "x" over null, goes on.
        if ((value == null || value.equals(this.getCurrentValue())) && (this.getCurrentValue() == null || this.getCurrentValue().equals(value))) {
            return;
        }

        try {
            String oldValue = this.getCurrentValue();
            // The base value is stored first, so refreshControls and the checks below see it.
            // isValueChanging stays true until the finally block.
            super.setCurrentValue(value);
            this.setIsValueChanging(true);
            this.refreshControls();

            // Conditional coloring runs here only when the color does not depend on another
            // column.
            if (this.getColumn() != null && this.getColumn().getColor() != null && RFormUtil.isEmpty(this.getColumn().getColor().getSourceColumnName())) {
                this.onValueSet(value);
            }

            // A value set from outside drops the previous temp file. A pick keeps its own through
            // fileValueUpdating, and sub-detail columns always keep theirs.
            if (!this.fileValueUpdating && !this.getColumn().isSubDetailColumn()) {
                deleteTempFile();
            }

            // Values longer than 2048 characters are neither checked online nor treated as paths.
            if (!RFormUtil.isEmpty(value) && value.length() <= 2048) {
                // A server link is checked with CheckContentSizeTask, which clears the stored
                // field when the server reports zero bytes. Sub-detail columns skip the check and,
                // because of the return, also skip the listener below.
                if (value.toLowerCase().startsWith("http") && value.toLowerCase().contains("rform_file.ashx") && this.getContext() instanceof ReportInScreen && RFormUtil.isNetworkAvailable()) {
                    if (this.getColumn().isSubDetailColumn()) {
                        return;
                    }
                    try {
                        LinkedHashMap<String, String> values = ((ReportInScreen) this.getContext()).getChangedFields();
                        if (values != null && !values.isEmpty()) {
                            String options = RFormUtil.buildReportOptionsXml(values);
                            if (!RFormUtil.isEmpty(options)) {
                                new CheckContentSizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, options);
                            }
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("RFormBinaryView.setCurrentValue", e);
                        showError(e);
                    }
                }
                else if (value.startsWith("/")) {
                    File file = new File(value);
                    if (file.exists() && file.length() > 0) {
                        this.setTempFile(file);
                        this.setFileName(value);
                    }
                }
            }
            // The listener gets the value from before the change and the new one.
            if (this.getValueChangedListener() != null) {
                this.getValueChangedListener().onValueChanged(this, oldValue, value);
            }
        } finally {
            this.setIsValueChanging(false);
        }
    }


    /**
     * Loads the icon asset "fileTypeIcons/<extension>.png". With no such asset, no activity or no
     * extension, the icon background is cleared.
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;

        Bitmap fileIcon = null;
        if (getActivity() != null && !RFormUtil.isEmpty(fileExtension)) {
            try {
                InputStream inputStream = this.getResources().getAssets().open("fileTypeIcons/" + fileExtension + ".png");
                if (inputStream != null) {
                    fileIcon = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormBinaryView.setFileExtension", e);
                fileIcon = null;
            }
        }
        if (fileIcon != null) {
            this.fileIconButton.setBackground(new BitmapDrawable(getResources(), fileIcon));
        } else {
            this.fileIconButton.setBackground(null);
        }
    }

    public void setFileName(String fileName)
    {
        // Strips folders after both "/" and "\"; for example, "/sd/x\y.doc" gives "y.doc". The
        // extension is then taken from what is left.
        String fileExtension = null;
        if (!RFormUtil.isEmpty(fileName)) {
            int index = fileName.lastIndexOf("/");
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            }

            index = fileName.lastIndexOf("\\");
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            }
            fileExtension = this.getFileExtensionFromName(fileName);
        }
        this.fileName = fileName;
        this.fileNameLabel.setText(fileName);
        this.setFileExtension(fileExtension);

        // While downloading, visibility is left to refreshControls, so the progress bar is not
        // covered.
        if (downloading) { return; }

        BinaryColumn column = (BinaryColumn)this.getColumn();

        // Same visibility rule as in refreshControls, applied here to the clear button as well.
        if (RFormUtil.isEmpty(fileName) && (RFormUtil.isEmpty(this.getCurrentValue()) || column.getType() != ColumnType.BinaryData || !RFormUtil.isEmpty(column.getFileNameColumn()))) {
            fileInfoLayout.setVisibility(View.INVISIBLE);
            fileInfoLayout.setClickable(false);
            clearButton.setVisibility(View.INVISIBLE);
            clearButton.setClickable(false);
        } else {
            fileInfoLayout.setVisibility(View.VISIBLE);
            fileInfoLayout.setClickable(true);
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setClickable(true);
        }
    }

    /**
     * Enables or disables each child control, including focus, and greys their icons and the label
     * while disabled.
     */
    @Override
    public void setIsDisabled(boolean disabled) {
        super.setIsDisabled(disabled);
        if (this.selectFileButton != null) {
            this.selectFileButton.setEnabled(!disabled);
            this.selectFileButton.setFocusableInTouchMode(!disabled);
            this.selectFileButton.setFocusable(!disabled);
        }
        if (this.clearButton != null) {
            this.clearButton.setEnabled(!disabled);
            this.clearButton.setFocusableInTouchMode(!disabled);
            this.clearButton.setFocusable(!disabled);
        }
        if (this.fileIconButton != null) {
            this.fileIconButton.setEnabled(!disabled);
            this.fileIconButton.setFocusableInTouchMode(!disabled);
            this.fileIconButton.setFocusable(!disabled);
        }
        if (this.fileNameLabel != null) {
            this.fileNameLabel.setEnabled(!disabled);
            this.fileNameLabel.setFocusableInTouchMode(!disabled);
            this.fileNameLabel.setFocusable(!disabled);
        }

        if (disabled) {
            PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            if (this.selectFileButton != null) {
                this.selectFileButton.setColorFilter(greyFilter);
            }
            if (this.clearButton != null) {
                this.clearButton.setColorFilter(greyFilter);
            }
            if (this.fileIconButton != null) {
                this.fileIconButton.setColorFilter(greyFilter);
            }
            if (this.fileNameLabel != null) {
                this.fileNameLabel.setTextColor(Color.LTGRAY);
            }
        } else {
            if (this.selectFileButton != null) {
                this.selectFileButton.clearColorFilter();
            }
            if (this.clearButton != null) {
                this.clearButton.clearColorFilter();
            }
            if (this.fileIconButton != null) {
                this.fileIconButton.clearColorFilter();
            }
            if (this.fileNameLabel != null) {
                this.fileNameLabel.setTextColor(Color.BLACK);
            }
            // On enabling, the conditional color is applied again from the label text, so it is
            // based on the shown name and not on the stored value.
            if (this.getColumn() != null && this.getColumn().getColor() != null && this.fileNameLabel.getText() != null) {
                this.onValueSet(this.fileNameLabel.getText().toString());
            } else {
                this.fileNameLabel.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Colors the label by the column's conditional color. Nothing changes while disabled, so the
     * grey from setIsDisabled stays.
     */
    @Override
    public void onValueSet(String newValue) {
        if (this.getColumn() == null || this.getColumn().getColor() == null || this.isDisabled()) {
            return;
        }

        int color = this.getConditionalColor(newValue, this.getColumn().getColor());
        this.fileNameLabel.setTextColor(color);
    }

    /**
     * Fetches a server file to a temp file unless one already exists, copies it under the report
     * folder with its name, and opens it on the UI thread.
     */
    class DownloadFileTask extends AsyncTask<Void, Void, Result<File>> {

        @Override
        protected Result<File> doInBackground(Void... voids) {
            try {
                File tempFile = getTempFile();
                if (tempFile == null || !tempFile.exists()) {
                    String webClientUrl = WebServiceUtil.getInstance().getWebClientUrl();
                    String sessionId = WebServiceUtil.getInstance().getSessionId();
                    String reportCode = getColumn().getBand().getReport().getReportCode();
                    // The cast requires the activity to be a ReportInScreen; its temp folder name
                    // is sent as Timestamp.
                    String timestamp = ((ReportInScreen) BinaryFieldView.this.getActivity()).getTempFolderName();
                    StringBuilder sb = new StringBuilder();
                    LinkedHashMap<String, String> values = null;

                    // Same key values as in viewFile: the primary keys of the sub-detail record,
                    // or the screen's changed fields.
                    if (getColumn().isSubDetailColumn()) {
                        if (getGetFormRecordListener() != null) {
                            FormRecord record = getGetFormRecordListener().getFormRecord(BinaryFieldView.this);
                            if (record != null && record.getAction() != FormRecord.RecordAction.Insert) {
                                Report report = record.getReport();
                                if (report != null && report.getPrimaryKeys() != null) {
                                    values = new LinkedHashMap<>();
                                    for (String keyColumnName : report.getPrimaryKeys()) {
                                        values.put(keyColumnName, record.getFieldValue(keyColumnName));
                                    }
                                }
                            }
                        }
                    }
                    else if (getActivity() instanceof ReportInScreen) {
                        values = ((ReportInScreen) BinaryFieldView.this.getActivity()).getChangedFields();
                    }

                    if (values != null && !values.isEmpty()) {
                        // Each entry becomes FIELD_<key>=<value>, joined by "&"; for example, {ID:
                        // 7, LINE: 2} gives "FIELD_ID=7&FIELD_LINE=2". With no entries, no request
                        // is made.
                        for (Map.Entry<String, String> value : values.entrySet()) {
                            if (sb.length() > 0) { sb.append("&"); }
                            sb.append(String.format("FIELD_%s=%s", value.getKey(), value.getValue()));
                        }
                    }

                    if (sb.length() > 0) {
                        // Only the file name is URL-encoded on its own; the whole URL then passes
                        // through encodeUrl.
                        StringBuilder url = new StringBuilder(String.format("%s/RForm_File.ashx?SessionID=%s&ReportCode=%s&Column=%s&Action=loadbinary&%s&Timestamp=%s", webClientUrl, sessionId, reportCode, BinaryFieldView.this.getColumn().getKey(), sb.toString(), timestamp));
                        if (!RFormUtil.isEmpty(BinaryFieldView.this.fileName)) {
                            url.append("&FileName=").append(URLEncoder.encode(fileName, "utf-8"));
                        }
                        String urlString = RFormUtil.encodeUrl(url.toString());
                        final Request request = new Request.Builder()
                                .url(urlString.toString())
                                .header("User-Agent", WebServiceUtil.USER_AGENT)
                                .header("Accept-Encoding", "gzip")
                                .header("Connection", "keep-alive")
                                .get()
                                .build();

                        OkHttpClient client = WebServiceUtil.getInstance().getClient();

                        Date now = RFormUtil.logEventStart("RFormBinaryView.DownloadFileTask", "DownloadBinaryFile", String.format("reportCode: %s, field: %s", BinaryFieldView.this.getColumn().getBand().getReport().getReportCode(), BinaryFieldView.this.getColumn().getKey()));
                        Response response = client.newCall(request).execute();
                        RFormUtil.logEventAt(now, "RFormBinaryView.DownloadFileTask", "DownloadBinaryFile", String.format("reportCode: %s, field: %s", BinaryFieldView.this.getColumn().getBand().getReport().getReportCode(), BinaryFieldView.this.getColumn().getKey()));

                        // Only status 200 writes a file. When the extension is still unknown, it
                        // is taken from the Content-Type MIME type. The body is closed for every
                        // status.
                        if (response.code() == 200) {
                            if (RFormUtil.isEmpty(BinaryFieldView.this.fileExtension)) {
                                String mimeType = response.header("Content-Type", "");
                                if (!RFormUtil.isEmpty(mimeType)) {
                                    BinaryFieldView.this.fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                                }
                            }
                            // The body is written to getTempFile once createTempFile has returned
                            // a file for the extension.
                            if (createTempFile(fileExtension) != null) {
                                InputStream inputStream = response.body().byteStream();
                                RFormUtil.copyStream(inputStream, new FileOutputStream(getTempFile()));
                            }
                        }
                        response.body().close();
                    }
                }

                // Copies the file into a new random folder under the report folder, named with
                // fileName, or with a UUID plus the extension, so the viewer gets that name.
                // Folder and file are marked for deletion when the VM exits. If the report folder
                // is missing, the temp file itself is returned.
                tempFile = getTempFile();
                if (tempFile != null && !RFormUtil.isEmpty(fileExtension)) {
                    File destFolder = FileUtil.getReportFolder();
                    if (destFolder != null && destFolder.exists()) {
                        File tmpFolder = new File(destFolder.getAbsolutePath() + "/" + UUID.randomUUID().toString());
                        tmpFolder.mkdirs();
                        tmpFolder.deleteOnExit();
                        File newTempFile = new File(tmpFolder.getAbsolutePath() + "/" + (!RFormUtil.isEmpty(fileName) ? fileName : UUID.randomUUID().toString() + "." + fileExtension));
                        if (newTempFile.exists()) {
                            newTempFile.delete();
                        }
                        if (newTempFile.createNewFile() && newTempFile.exists()) {
                            newTempFile.deleteOnExit();
                            FileInputStream fileInputStream = new FileInputStream(tempFile);
                            RFormUtil.copyStream(fileInputStream, new FileOutputStream(newTempFile));
                            tempFile = newTempFile;
                        }
                    }
                }

                // Success and failure both come back wrapped in Result, so onPostExecute handles
                // errors on the UI thread.
                return new Result<>(tempFile);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        /**
         * The progress display and the pending list entry are set on the UI thread before the
         * background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
            getPendingTasks().add(this);
        }

        /**
         * refreshControls ends the progress state first. An error calls deleteTempFile and then
         * shows the error. An empty file with a known name shows a not-found message.
         */
        @Override
        protected void onPostExecute(Result<File> result) {
            super.onPostExecute(result);
            if (BinaryFieldView.this.getPendingTasks().contains(this)) {
                BinaryFieldView.this.getPendingTasks().remove(this);
            }

            refreshControls();

            if (result != null) {
                if (result.getError() != null) {
                    RFormUtil.logException("RFormBinaryView.DownloadFileTask", result.getError());
                    deleteTempFile();
                    showError(result.getError());
                }
                else if (result.getValue() != null) {
                    File file = result.getValue();
                    if (file.exists() && file.length() > 0) {
                        openFile(result.getValue());
                    } else if (!RFormUtil.isEmpty(fileName)) {
                        showErrorMessage(getResources().getString(R.string.Alert_FileNotFound));
                    }
                }
            }
        }

        /**
         * A cancelled task is also removed from the pending list.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (getPendingTasks().contains(this)) {
                getPendingTasks().remove(this);
            }
        }
    }

    /**
     * Asks the server for the stored content size of this field, passing its single argument, the
     * options text, as the record id.
     */
    class CheckContentSizeTask extends AsyncTask<String, Void, Result<Long>> {
        String recordId;

        /**
         * attemptNumber starts at 1 from doInBackground, and each failed attempt calls itself
         * again at once, with no delay.
         */
        protected Result<Long> fetchContentSize(int attemptNumber, String... args) {
            try {
                this.recordId = args[0];

                Date now = RFormUtil.logEventStart("RFormBinaryView.CheckContentSizeTask", "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s", BinaryFieldView.this.getColumn().getBand().getReport().getReportCode(), BinaryFieldView.this.getColumn().getKey()));
                long contentSize = WebServiceUtil.getInstance().getFormRecordBinaryContentSize(BinaryFieldView.this.getColumn().getBand().getReport().getReportCode(), this.recordId, BinaryFieldView.this.getColumn().getKey());
                RFormUtil.logEventAt(now, "RFormBinaryView.CheckContentSizeTask", "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s", BinaryFieldView.this.getColumn().getBand().getReport().getReportCode(), BinaryFieldView.this.getColumn().getKey()));
                return new Result<>(contentSize);
            } catch (Exception e) {
                // The call is retried up to 10 attempts in all, by recursion, while the task is
                // not cancelled and the activity is alive. After that, the error is returned, so
                // onPostExecute reports it and leaves the stored value alone.
                if (!this.isCancelled() && attemptNumber < 10 && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    return this.fetchContentSize(attemptNumber + 1, args);
                }
                return new Result<>(e);
            }
        }

        @Override
        protected Result<Long> doInBackground(String... args) {
            return fetchContentSize(1, args);
        }

        @Override
        protected void onPreExecute() {
            // The task stays in the pending list until onPostExecute or onCancelled removes it.
            super.onPreExecute();
            getPendingTasks().add(this);
            showProgress();
        }

        @Override
        protected void onPostExecute(final Result<Long> result) {
            super.onPostExecute(result);
            if (BinaryFieldView.this.getPendingTasks().contains(this)) {
                BinaryFieldView.this.getPendingTasks().remove(this);
            }
            // Progress ends whatever the result; an error left after all attempts is shown.
            refreshControls();

            if (result != null) {
                if (result.getError() != null) {
                    RFormUtil.logException("RFormBinaryView.CheckContentSizeTask", result.getError());
                    showError(result.getError());
                } else if (result.getValue() != null && result.getValue() == 0L) {
                    // no content: clear the stored field value if it is unchanged
                    BinaryFieldView.this.setFileName(null);
                    // The stored field is changed later through runDeferred, and only when both
                    // its value and its database value still equal this view's value, so a newer
                    // edit is left alone. Both are set to "" and the field is marked unchanged.
                    if (BinaryFieldView.this.getActivity() instanceof ReportInScreen) {
                        final ReportInScreen screen = ((ReportInScreen) BinaryFieldView.this.getActivity());
                        screen.runDeferred(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (screen.getCurrentRecord() != null) {
                                        FormRecordField field = screen.getCurrentRecord().getField(getColumn().getKey());
                                        if (field != null && field.getValue() != null && field.getValue().equals(getCurrentValue())) {
                                            if (field.getDbValue() != null && field.getDbValue().equals(getCurrentValue())) {
                                                field.setDbValue("");
                                                field.setValue("");
                                                field.setChanged(false);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    RFormUtil.logException("RFormBinaryView.CheckContentSizeTask", e);
                                }
                            }
                        }, false);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Removes the task from the pending list, as onPostExecute does.
            super.onCancelled();
            if (getPendingTasks().contains(this)) {
                getPendingTasks().remove(this);
            }
        }
    }
}
