package com.solledex.rForm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.ImageColumnView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import operation.PendingOperation;
import app.files.FileUtil;
import app.files.JsonHelper;
import app.files.Result;
import app.rform.ui.OcrResultDialogFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReportInScreen extends RFormBaseActivity implements
        MenuItem.OnMenuItemClickListener {
    private List<Column> columns;
    LinkedHashMap<String, String> fieldValues;
    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    private boolean fromCaller;
    private RecordListener recordListener;
    boolean destroyed;
    boolean isEditable;
    private boolean finishOnDone;
    private String currentFormTitle;
    private File tempFile;
    private ExecutorService executor;


    /**
     * This is a plain holder. Only processed changes after construction, and setEnabled does
     * nothing.
     */
    class FieldChangeTask {
        private String key;
        private String alias;
        private String name;
        private String hint;
        private boolean processed;

        public FieldChangeTask(String key, String alias, String name, String hint) {
            this.key = key;
            this.alias = alias;
            this.name = name;
            this.hint = hint;
        }

        public String getKey() {
            return key;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        public String getHint() {
            return hint;
        }

        public boolean isProcessed() {
            return processed;
        }

        public void setProcessed(boolean processed) {
            this.processed = processed;
        }

        public void setEnabled(boolean enabled) {}
    }

    /**
     * This is a holder pairing two keys with a hint. processed is its only mutable state.
     */
    class FormFieldHint {
        private String key;
        private String key2;
        private String hint;
        private boolean processed;

        public FormFieldHint(String key, String key2, String hint) {
            this.key = key;
            this.key2 = key2;
            this.hint = hint;
        }

        public String getKey() {
            return key;
        }

        public String getHint() {
            return hint;
        }

        public String getKey2() {
            return key2;
        }

        public boolean isProcessed() {
            return processed;
        }

        public void setProcessed(boolean processed) {
            this.processed = processed;
        }

        public void setEnabled(boolean enabled) {}
    }

    /**
     * optionId is fixed at construction. name and fileName are never assigned in this class, so
     * both getters return null.
     */
    class DeferredLayoutTask {
        private String key;
        private String key2;
        private int optionId;
        private String name;
        private String fileName;
        private boolean processed;

        public DeferredLayoutTask(String key, String key2, int optionId) {
            this.key = key;
            this.key2 = key2;
            this.optionId = optionId;
        }

        public String getKey() {
            return key;
        }

        public String getKey2() {
            return key2;
        }

        public int getOptionId() {
            return optionId;
        }

        public String getName() {
            return fileName;
        }

        public String getFileName() {
            return name;
        }

        public boolean isProcessed() {
            return processed;
        }

        public void setProcessed(boolean processed) {
            this.processed = processed;
        }

        public void setEnabled(boolean enabled) {}
    }

    /**
     * The cancelled flag is exposed through isSelected and setSelected. setEnabled does nothing.
     */
    class CancelToken {
        private String key;
        private String alias;
        private String name;
        private String hint;
        boolean cancelled;

        public CancelToken(String key, String alias, String name, String hint) {
            this.key = key;
            this.alias = alias;
            this.name = name;
            this.hint = hint;
        }

        public String getKey() {
            return key;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        public String getHint() {
            return hint;
        }

        public boolean isSelected() {
            return cancelled;
        }

        public void setSelected(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setEnabled(boolean enabled) {}
    }

    private PendingOperation alertHandler;
    /**
     * This is read by DeleteFormRecordTask on the background thread and again in onPostExecute, so
     * it selects both the server action and the UI path.
     */
    boolean cancelled;
    private PendingOperation dialogHandler;
    private boolean formLoaded;
    private OcrResultDialogFragment ocrCallback;
    private PendingOperation autoSaveTask;
    /**
     * This is a concurrent queue, because tokens may be added and drained from different threads.
     */
    ConcurrentLinkedQueue<CancelToken> pendingTasks;
    private androidx.appcompat.app.a_2 progressDialog2;

    /**
     * params[0] is the FormRecord and params[1] is an optional FormRecordCallback. Both are kept
     * in fields so onPostExecute can reach them.
     */
    class DeleteFormRecordTask extends AsyncTask<Object, Void, Result<Void>> {
        FormRecord record;
        RFormUtil.FormRecordCallback callback;

        @Override
        protected Result<Void> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                callback = (RFormUtil.FormRecordCallback) params[1];
                if (record != null) {
                    // When cancelled is set, the server is not contacted. The record is only
                    // marked with the Delete action. Local files are removed in both branches.
                    if (!cancelled) {
                        // Deletion is refused only when all of these hold: the report names a tag
                        // column, that column exists, the record is not offline, the device is
                        // online, and the record's tag value is empty. The refusal comes back as
                        // an error Result, so onPostExecute shows it as an exception.
                        if (!RFormUtil.isEmpty2(report.getRTagMajorMinorColumn())
                                && report.getColumn(report.getRTagMajorMinorColumn()) != null
                                && !record.isOfflined()
                                && isOnline()
                                && RFormUtil.isEmpty2(record.getFieldValue(report.getRTagMajorMinorColumn()))
                        ) {
                            return new Result<>(new Exception(getResources().getString(R.string.Alert_RTagApproachToSubmitRecord)));
                        } else {
                            RFormUtil.deleteRecord(record, report.getTimeout());
                        }
                    } else if (record != null) {
                        record.setAction(FormRecord.RecordAction.Delete);
                    }
                    // This runs after the server delete or the Delete marking. If deleteRecord
                    // throws, the catch returns first and the files stay on disk.
                    deleteRecordFiles(record);
                }
                // A null return means success. onPostExecute sends anything without an error to
                // the success or cancelled branch.
                return null;
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected void onPostExecute(Result<Void> result) {
            super.onPostExecute(result);
            // Once the activity is finishing, no UI is touched, and callbacks are not invoked
            // either.
            if (isFinishing()) {
                return;
            }
            if (progressDialog2 != null) {
                try {
                    progressDialog2.dismiss();
                    progressDialog2 = null;
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.InsertFormRecordTask", e);
                }
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.DeletedFormRecordTask", result.getError());
                hideBusyDialog();
                showException(result.getError());

                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else if (!cancelled) {
                hideBusyDialog();

                String message = report.getDeleteMessage() != null ? report.getDeleteMessage() : getResources().getString(R.string.Alert_Delete_Record_Successfully);
                showMessageDialog(getResources().getString(R.string.Alert_Msg), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Navigation happens only after the user dismisses the dialog. Offline
                        // records open a fresh form first, then the search screen or finish.
                        // Online records follow the report's add, then browse, then close
                        // permission order.
                        if (record != null && record.isOfflined()) {
                            addFormRecord();
                            if (hasStoredReport()) {
                                // openSearchScreen runs through post2 rather than directly, after
                                // addFormRecord has already been started.
                                post2(new Runnable() {
                                    @Override
                                    public void run() {
                                        openSearchScreen(true);
                                    }
                                });
                            } else if (finishOnDone) {
                                finish();
                            }
                        } else if (report.isAllowAdd()) {
                            addFormRecord();
                        } else if (report.isAllowBrowse()) {
                            openSearchScreen(false);
                        } else {
                            ReportInScreen.this.finish();
                        }
                    }
                });

                if (recordListener != null) {
                    // Offline records are reported as deleted, and online ones as refreshed. In
                    // both cases the listener gets the same record object.
                    if (record != null && record.isOfflined()) {
                        recordListener.onRecordDeleted(record);
                    } else {
                        recordListener.onRecordRefreshed(record);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(record);
                }
            } else {
                hideBusyDialog();
                if (getCallingActivity() == null) {
                    if (recordListener != null) {
                        recordListener.onRecordValidated(record);
                    }
                    if (callback != null) {
                        callback.onSuccess(record);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(record);
                    }
                    Intent intent = new Intent();
                    if (record != null) {
                        intent.putExtra("FORM_RECORD", record);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * params[0] is the image File. The task returns the parsed OCR JSON, or null when there is
     * nothing usable.
     */
    class ProcessOcrImageTask extends AsyncTask<Object, Void, Result<JsonNode>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected Result<JsonNode> doInBackground(Object... objects) {
            Bitmap bitmap = null;
            try {
                File imageFile = (File) objects[0];
                JsonNode responseJson2 = null;
                // If the file is missing or has no extension, no request is made. The result
                // carries a null value, which shows the empty OCR message rather than an error.
                if (imageFile != null && imageFile.exists()) {
                    String fileExtension = FileUtil.getFileExtension(imageFile);
                    if (fileExtension != null) {
                        // Rotate by the EXIF orientation and re-save as JPEG before uploading
                        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.fromFile(imageFile), "r");
                        final int orientation = ImageColumnView.readExifOrientation(parcelFileDescriptor.getFileDescriptor());
                        Bitmap rotatedBitmap = ImageColumnView.applyExifRotation(bitmap, orientation);
                        // The original bitmap is recycled only when rotation produced a different
                        // instance. If applyExifRotation returns the same bitmap or null, the
                        // original is kept.
                        if (bitmap != rotatedBitmap && rotatedBitmap != null) {
                            bitmap.recycle();
                            bitmap = rotatedBitmap;
                        }
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                            // This overwrites the source image in place as JPEG at quality 50. The
                            // upload below reads this re-saved file, not the original.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                            fileOutputStream.close();
                        } finally {
                            // The bitmap is nulled after recycling so the outer finally does not
                            // recycle it a second time.
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }


                        // Build the request entity
                        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("SessionID", WebServiceUtil.getInstance().getSessionId());
                        //添加上传的资源
                        MediaType mediaType = MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension));
                        // An empty or vanished file still sends a request, but it has only the
                        // SessionID part and no image.
                        if (imageFile.exists() && imageFile.length() > 0) {
                            multipartBodyBuilder.addFormDataPart("OCRImage",
                                    imageFile.getName(),
                                    RequestBody.create(mediaType, imageFile));
                        }


                        MultipartBody requestBody = multipartBodyBuilder.build(); //产生requestBody

                        Request request = new Request.Builder()
                                .url(WebServiceUtil.getInstance().getWebClientUrl() + "/RForm_OCR.ashx")
                                .post(requestBody)
                                .build(); //产生Request

                        Response response = WebServiceUtil.getInstance().getClient().newCall(request).execute();
                        // A non-2xx response is not an error here. It falls through to a null
                        // value and the empty OCR message.
                        if (response.isSuccessful()) {
                            //上传成功
                            InputStream inputStream = response.body().byteStream();
                            if (inputStream != null) {
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                                responseJson2 = JsonHelper.getMapper().readTree(bufferedInputStream);
                                if (responseJson2 != null && !responseJson2.isNull()) {
                                    // The server wraps its reply. "Error" becomes an exception.
                                    // "Data" holds JSON as a string, so it is parsed a second
                                    // time. Any other shape counts as no result.
                                    if (responseJson2.has("Error")) {
                                        return new Result<>(new Exception(responseJson2.get("Error").asText()));
                                    } else if (responseJson2.has("Data")) {
                                        responseJson2 = JsonHelper.getMapper().readTree(responseJson2.get("Data").asText());
                                    } else {
                                        responseJson2 = null;
                                    }
                                } else {
                                    responseJson2 = null;
                                }
                            }
                        }
                    }
                }
                return new Result<JsonNode>(responseJson2);
            } catch (Exception e) {
                return new Result<>(e);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        @Override
        protected void onPostExecute(Result<JsonNode> jsonNodeResult) {
            super.onPostExecute(jsonNodeResult);
            if (isFinishing()) {
                return;
            }
            hideBusyDialog();
            if (jsonNodeResult != null && jsonNodeResult.getError() != null) {
                RFormUtil.logException("ReportInScreen.ProcessOcrImageTask", jsonNodeResult.getError());
                showException(jsonNodeResult.getError());
            } else {
                // jsonNodeResult is assumed non-null here, because doInBackground always returns a
                // Result.
                JsonNode result = jsonNodeResult.getValue();
                if (result != null && !result.isNull()) {
                    // A body with both "code" and "message" is treated as a service error. The
                    // message is shown, and then the empty-result message follows too. A usable
                    // result must have a non-empty "regions" array.
                    if (result.has("code") && result.has("message")) {
                        showErrorMessage(result.get("message").asText());
                        result = null;
                    } else if (!result.has("regions") || !result.get("regions").isArray() || result.get("regions").size() == 0) {
                        result = null;
                    }
                }
                if (result != null && !result.isNull()) {
                    showOcrResult(result);
                } else {
                    showMessageResId(R.string.Alert_EmptyOcrResult);
                }
            }
        }
    }

    /**
     * params are the record, the column and the field value, in that order. The errors end up as a
     * tooltip on the column's editor view.
     */
    class ValidateFieldValueTask extends AsyncTask<Object, Void, Result<List<JsonNode>>> {
        FormRecord record;
        Column column;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Result<List<JsonNode>> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                column = (Column) params[1];
                String fieldValue = (String) params[2];
                List<JsonNode> errors = null;
                if (record != null && record.getReport() != null && column != null) {
                    // d is taken before the validation call and passed to logEventAt afterwards,
                    // so the logged event brackets the server round trip.
                    Date d = RFormUtil.parseDate("ReportInScreen.ValidateFieldValueTask",
                            "ValidateFormColumnData",
                            String.format("reportCode:%s, tableName:%s, columnName:%s", record.getReportCode(), record.getReport().getTableName(), column.getKey()));
                    JsonNode responseJson = RFormUtil.validateFieldValue(record.getReport(), column, record);
                    if (responseJson != null && !responseJson.isNull() && responseJson.isArray()) {
                        // Only an array response is checked for errors. Any other shape leaves
                        // errors null, which hides the tooltip.
                        errors = distinctErrors(responseJson);
                    }
                    RFormUtil.logEventAt(d, "ReportInScreen.ValidateFieldValueTask",
                            "ValidateFormColumnData",
                            String.format("reportCode:%s, tableName:%s, columnName:%s", record.getReportCode(), record.getReport().getTableName(), column.getKey()));
                }
                return new Result<>(errors);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(Result<List<JsonNode>> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.ValidateFieldValueTask", result.getError());
                showException(result.getError());
            } else if (column != null) {
                // If the field's widget is no longer in fieldWidgets, the result is dropped
                // silently.
                ColumnEditorView view = fieldWidgets.get(column.getKey());
                if (view != null) {
                    // Errors are joined with CRLF, each as text then its code. For example, two
                    // errors give "A\r\nCode: 1\r\nB\r\nCode: 2".
                    if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (JsonNode error : result.getValue()) {
                            int code = JsonHelper.getInt(error, "ErrorCode");
                            String text = JsonHelper.getText(error, "ErrorText");
                            if (builder.length() > 0) {
                                builder.append("\r\n");
                            }
                            builder.append(String.format("%s\r\nCode: %d", text, code));
                        }
                        view.showErrorTooltip(builder.toString());
                    } else {
                        view.hideErrorTooltip();
                    }
                }
            }
        }
    }

    /**
     * params are the record and an ActionCallback. The callback receives either onSuccess or
     * onError, or is passed on to handleResponseErrors.
     */
    class ValidateDeleteTask extends AsyncTask<Object, Void, Result<List<JsonNode>>> {
        FormRecord record;
        ActionCallback callback;

        @Override
        protected Result<List<JsonNode>> doInBackground(Object... params) {
            try {
                record = (FormRecord) params[0];
                callback = (ActionCallback) params[1];
                List<JsonNode> errors = null;
                if (record != null) {
                    // record.getReport() is dereferenced here without a null check, unlike in
                    // ValidateFieldValueTask.
                    Date d = RFormUtil.parseDate("ReportInScreen.ValidateFormRecordTask",
                            "ValidateFormRecord",
                            String.format("reportCode: %s, tableName:%s", record.getReportCode(), record.getReport().getTableName()));
                    // Server-side checks run before a delete. A non-empty error list is handed to
                    // handleResponseErrors together with the callback. An empty or non-array reply
                    // counts as success.
                    JsonNode result = RFormUtil.fetchRecordData(record.getReport(), record, report.getTimeout());
                    if (result != null && !result.isNull() && result.isArray()) {
                        errors = distinctErrors(result);
                    }
                    RFormUtil.logEventAt(d, "ReportInScreen.ValidateFormRecordTask",
                            "ValidateFormRecord",
                            String.format("reportCode: %s, tableName:%s", record.getReportCode(), record.getReport().getTableName()));
                }
                return new Result<>(errors);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected void onPostExecute(Result<List<JsonNode>> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.ValidateFormRecordTask", result.getError());
                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else {
                if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
                    handleResponseErrors(record, result.getValue(), callback);
                } else {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        }
    }

    /**
     * This reports the outcome of a validation step. Exactly one of the two methods is called per
     * run by ValidateDeleteTask, unless the activity is finishing.
     */
    public interface ActionCallback {
        void onSuccess();

        void onError(Exception error);
    }
}
