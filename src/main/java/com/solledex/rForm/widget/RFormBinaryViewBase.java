/*
 * Base editor view for file-valued columns. It checks a chosen file against the column's allowed
 * extensions and a size limit in megabytes, and it holds at most one temporary file.
 * createTempFile deletes the previous temp file, creates a new one in a fresh UUID folder under
 * the form's temp folder, and marks it for deletion on exit. deleteTempFile removes the file only
 * when it is not an offline file and, inside ReportInScreen, only when it lies under that screen's
 * temp folder; the field is cleared either way. Detaching from the window deletes the temp file,
 * except for sub-detail columns.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.BinaryColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import app.files.FileUtil;

import java.io.File;
import java.util.UUID;

public abstract class RFormBinaryViewBase extends ColumnEditorView {
    /**
     * The one temporary file this view holds. It changes through setTempFile, which first deletes
     * a different previous file.
     */
    private File tempFile;

    public RFormBinaryViewBase(Context context,AttributeSet attrs, int defStyleAttr,Column column){
        super(context,attrs, defStyleAttr,column);
    }

    /**
     * An empty or missing extension list accepts any name. Otherwise the name's extension must
     * equal a key (ignoring case), or some key must be "*". Example: keys {pdf, jpg} reject a.PNG,
     * and the error lists "pdf, jpg".
     */
    protected boolean validateFileExtension(String fileName){
        BinaryColumn column= (BinaryColumn) getColumn();
        boolean valid=true;

        if(column!=null && column.getFileExtensions()!=null && !column.getFileExtensions().isEmpty()) {
            valid=false;
            String extension= FileUtil.getExtension(fileName);

            for(String ext: column.getFileExtensions().keySet()) {
                if (ext.equalsIgnoreCase("*") || ext.equalsIgnoreCase(extension)) {
                    valid = true;
                    break;
                }
            }
        }

        if(!valid){
            StringBuilder extList=new StringBuilder();
            for(String ext:column.getFileExtensions().keySet()) {
                if (extList.length() > 0) extList.append(", ");
                extList.append(ext);
            }
            showErrorMessage(String.format(getResources().getString(R.string.Alert_InvalidFileExtension),extList.toString()));
        }
        return valid;
    }

    /**
     * fileSize is in bytes and fileSizeLimit in megabytes; a limit or size of zero or less skips
     * the check. Example: 5,767,168 bytes is 5.5 MB, which exceeds a limit of 5, so both numbers
     * are shown with up to two decimals.
     */
    protected boolean validateFileSize(long fileSize,int fileSizeLimit){
        boolean valid=true;

        if(fileSizeLimit>0 && fileSize>0) {
            double size = fileSize / (1024 * 1024.00);
            if (size > fileSizeLimit) {
                valid = false;
                showErrorMessage(String.format(getResources().getString(R.string.Alert_FileSizeExceedLimit),
                        RFormUtil.formatText(String.valueOf(size),"###,###.##"),
                        RFormUtil.formatText(String.valueOf(fileSizeLimit),"###,###.##")));
            }
        }
        return valid;
    }

    protected boolean validateFileSizeOf(File file, int fileSizeLimit){
        return validateFileSize(file.length(),fileSizeLimit);
    }

    /**
     * Creates a temporary file that is marked for deletion on exit.
     */
    protected File createTempFile(String mimeType) {
        return this.createTempFileIn(mimeType, null);
    }

    /**
     * Creates a temporary file that is marked for deletion on exit.
     */
    protected File createTempFileIn(String mimeType, File parentFolder) {
        try {
            // Clearing first keeps a single temp file per view. A failure below leaves the field
            // null and shows the exception text.
            deleteTempFile();
            setTempFile(RFormUtil.createTempFile(mimeType, (parentFolder != null ? parentFolder : getTempFolder())));

            if (tempFile != null && tempFile.exists()) {
                tempFile.deleteOnExit();
            }
        } catch (Exception e) {
            RFormUtil.logException("RFormBinaryViewBase.createTempFile", e);
            showError(e);
            tempFile = null;
        }

        return tempFile;
    }

    public void deleteTempFile() {
        try {
            if (tempFile != null && tempFile.exists()) {
                // Files under an Offline path are kept on disk. The finally block still clears the
                // field, so the view forgets them without deleting them.
                if (tempFile.getAbsolutePath().contains("/Offline/"))
                    return;

                // Inside a ReportInScreen, only files within that screen's temp folder are
                // deleted; files from elsewhere stay on disk.
                if (getActivity() != null && getActivity() instanceof ReportInScreen) {
                    File tempFolder = ((ReportInScreen) getActivity()).getTempFolder(false);

                    if (tempFolder != null) {
                        if (tempFile.getAbsolutePath().contains(tempFolder.getAbsolutePath())) {
                            tempFile.delete();
                        }
                    }
                    return;
                }

                tempFile.delete();
            }
        } catch (Exception e) {
            RFormUtil.logException("RFormBinaryViewBase.deleteTempFile", e);
        }finally {
            tempFile=null;
        }
    }

    public File getTempFile() {
        return tempFile;
    }

    /**
     * Returns a new unique folder to save temporary local files,
     * or NULL if none can be created.
     */
    protected File getTempFolder() {
        // Passing true lets the screen create or return its temp folder. A UUID subfolder is then
        // made inside it, so each call gets a separate directory. Directories marked deleteOnExit
        // are removed only if they are empty at exit.
        if (getActivity() != null && getActivity() instanceof ReportInScreen) {
            File tempFolder = ((ReportInScreen) getActivity()).getTempFolder(true);

            if (tempFolder != null) {
                if (!tempFolder.exists()) {
                    tempFolder.mkdirs();
                    tempFolder.deleteOnExit();
                }

                if (tempFolder.exists()) {
                    tempFolder = new File(tempFolder.getAbsolutePath() + "/" + "/" + UUID.randomUUID().toString());
                    if (!tempFolder.exists()) {
                        tempFolder.mkdirs();
                        tempFolder.deleteOnExit();
                    }

                    if(tempFolder.exists())
                        return tempFolder;
                }
            }
        }

        return null;
    }

    @Override
    public void onDetachedFromWindow(){
        // Views for sub-detail columns keep their temp file when detached.
        if(!getColumn().isSubDetailColumn())
            deleteTempFile();
        super.onDetachedFromWindow();
    }

    protected void setTempFile(File newTempFile){
        // Setting the same path again keeps the file; any other value, including null, deletes the
        // old file first.
        if(tempFile!=null && (newTempFile==null || !tempFile.getAbsolutePath().equals(newTempFile.getAbsolutePath())))
            deleteTempFile();
        tempFile=newTempFile;
    }
}
