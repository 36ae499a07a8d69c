/*
 * Helpers for deleting files, naming them, and handing them to other apps. openDocument and
 * shareDocument check the path and find an extension with getFileExtension, or with sniffFileType
 * when there is none. They then copy the file to a UUID-named file under getReportFolder, build a
 * URI for it, and pass it to viewDocument or sendDocument. Those two derive a MIME type from the
 * extension and start an ACTION_VIEW or ACTION_SEND activity. Failed copies are logged, and the
 * flow goes on with the last file that was produced. The folder location comes from the AppConfig
 * singleton.
 */
package app.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.ApplicationNotFoundException;
import com.solledex.reportnow.util.RFormUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class FileUtil {


    /**
     * Deletes depth-first: children go before their directory, because a directory must be empty
     * before File.delete can remove it. Null or missing input does nothing. If listFiles returns
     * null, only the delete of the node itself is tried, and no delete result is checked.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteRecursively(child);
                    }
                }
            }
            file.delete();
        }
    }

    // Guesses a file type from the letters and digits in bytes 1..4 of the file header
    public static String sniffFileType(File file) {
        FileInputStream fis = null;
        if (file != null) {
            try {
                if (!file.exists()) return null;

                fis = new FileInputStream(file);
                byte[] header = new byte[5];
                // A short file fills fewer than 5 bytes; the unfilled slots stay 0, which is not a
                // letter or digit, so they are skipped.
                fis.read(header, 0, 5);

                StringBuilder fileType = new StringBuilder(5);
                // Byte 0 is never examined. For example, bytes 1..4 of 'A','b','-','7' give "ab7",
                // and 'Q','\n',… stops after "q".
                for (int i = 1; i < 5; i++) {
                    byte b = header[i];
                    if (b == '\r' || b == '\n')
                        break;
                    char ch = (char) b;
                    if (Character.isLetterOrDigit(ch))
                        fileType.append(ch);
                }
                // Returns an empty string when no byte in the range qualifies.
                return fileType.toString().toLowerCase();
            } catch (Exception e) {
                // Any failure while opening or reading is printed and the method falls through to
                // return null.
                e.printStackTrace();

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }


    public static String getFileExtension(File file) {
        String extension = null;
        if (file != null) {

            // The extension is taken from the file URI string first. When that gives nothing, it
            // falls back to parsing the bare name, which also lowercases it.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (RFormUtil.isEmpty(extension)) {
                String name = file.getName();
                if (!RFormUtil.isEmpty(name)) {
                    extension = getExtension(name);
                }
            }
        }
        return extension;
    }

    public static String getExtension(String fileName) {
        if (!RFormUtil.isEmpty(fileName)) {
            // For example, "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz". "name." and "."
            // give null because nothing follows the dot.
            int index = fileName.lastIndexOf(".");
            if (index >= 0 && index + 1 < fileName.length()) {
                return fileName.substring(index + 1).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Builds, but does not create, a unique path in the report folder. It returns "" when the
     * folder is unavailable or an exception is logged.
     */
    public static String createTempPath( String extension) {
        String result = "";
        try {
            File directory =  getReportFolder();
            if(directory!=null&& directory.exists()) {
                // For example, with extension "pdf" this gives "<folder>/<random UUID>.pdf"; an
                // empty extension leaves the UUID bare.
                result = directory.getAbsolutePath() + "/" +  UUID.randomUUID().toString();
                if(!RFormUtil.isEmpty(extension)) {
                    result+="."+extension;
                }
            }
        } catch (Exception err) {
            RFormUtil.logException("FileUtil.getPath", err);
        }
        return result;
    }


    /**
     * Returns null when no folder is configured or an error occurs. The returned File may not
     * exist if mkdirs failed, so callers such as createTempPath check exists() again.
     */
    public static File getReportFolder() {
        File result = null;
        try {
            String folder = AppConfig.getInstance().getReportFolder();
            if (!RFormUtil.isEmpty(folder)) {
                result = new File(folder);
                if (!result.exists()) {
                    result.mkdirs();
                }

                // The existence check is repeated because the mkdirs result is ignored. The
                // ".nomedia" marker is made only for a folder that is really there.
                if (result.exists()) {
                    File fNoMedia = new File(folder+".nomedia");
                    if(!fNoMedia.exists()) {
                        fNoMedia.createNewFile();
                    }
                }
            }


        } catch (Exception e) {
            RFormUtil.logException("FileUtil.getReportFolder", e);
        }
        return result;
    }

    /**
     * Throws FileNotFoundException for an empty path or a missing file. The URI it finally passes
     * on points at the last successful copy, or at the original file if both copies failed.
     */
    public static void openDocument(String path, Context context) throws ApplicationNotFoundException, FileNotFoundException {
        if (RFormUtil.isEmpty(path)) {
            throw new FileNotFoundException();
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        String ext = getFileExtension(file);
        // With no usable extension the type is sniffed from the header, and the file is copied to a
        // name carrying it so the viewer can infer the type.
        if (RFormUtil.isEmpty(ext)) {
            ext = sniffFileType(file);
            if (!RFormUtil.isEmpty(ext)) {
                // For example, "/x/report" with a sniffed type "abc" becomes "/x/report.abc". Any
                // file already at that name is removed before the copy.
                File fFile = new File(file.getAbsolutePath() + "." + ext);
                if (fFile.exists()) {
                    fFile.delete();
                }
                // If the copy fails the original file is kept and only the sniffed extension is
                // passed on.
                try {
                    RFormUtil.copyStream(new FileInputStream(file), new FileOutputStream(fFile));
                    fFile.deleteOnExit();
                    file = fFile;
                } catch (Exception err) {
                    RFormUtil.logException("FileUtil.openDocument", err);
                }
            }
        }
        if (!RFormUtil.isEmpty(ext)) {
            try {
                 // Copies into a fresh temp file in the report folder. If the path is empty or the
                 // copy throws, the error is logged and the previous file is used.
                 String fullPath = createTempPath(ext);
                File temp = new File(fullPath);
                temp.deleteOnExit();
                RFormUtil.copyStream(new FileInputStream(file),new FileOutputStream(temp));
                file = temp;
            }
            catch (Exception err) {
                RFormUtil.logException("FileUtil.openDocument", err);
            }

        }

        Uri path2 =null;
        // From API 24 a content URI is built through FileProvider. Its authority must be the
        // package name plus ".provider", and the file must lie within that provider's configured
        // paths, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path2 = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            path2 = Uri.fromFile(file);
        }

        // The boolean result is ignored here, so the toast shown by viewDocument is the only
        // signal when no app can open the file.
        viewDocument(path2, ext, true,context);
    }

    public static boolean viewDocument(Uri uri, String ext, boolean showNotSupported,Context context) throws ApplicationNotFoundException {

        String mimeType = "*/*";
        if (!RFormUtil.isEmpty(ext)) {
            ext = ext.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag lets this start an activity from a non-Activity context, and the read
        // grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        try {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }

            // When no activity resolves, a toast is shown only if requested and an extension is
            // known, and the method returns false.
            if (showNotSupported && !RFormUtil.isEmpty(ext)) {
                Toast.makeText(context, context.getResources().getString(R.string.Alert_Appliaction_Not_Found) +
                                ext.toUpperCase() +
                                context.getResources().getString(R.string.File)
                        , Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException err) {
            RFormUtil.logException("FileUtil.openDocument", err);
            // The error is rethrown with the same text as the toast: the alert string, then the
            // extension in upper case, then the File string.
            throw new ApplicationNotFoundException(context.getResources().getString(R.string.Alert_Appliaction_Not_Found) +
                    ext.toUpperCase() +
                    context.getResources().getString(R.string.File));
        }
        return false;
    }

    /**
     * Replaces any existing file at path with the given bytes and marks it for deletion on VM
     * exit. It returns null only for an empty path or null bytes. If an I/O error is logged after
     * the File object is made, that object is still returned.
     */
    public static File saveFile(byte[] bytes, String path) {
        File file = null;
        if (!RFormUtil.isEmpty(path) && bytes != null) {
            try {
                file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                file.deleteOnExit();

                FileOutputStream stream = new FileOutputStream(file);
                stream.write(bytes);
                stream.flush();
                stream.close();
            } catch (SecurityException se) {
                RFormUtil.logError("saveFile", "You have no right to access file: " + path, se);
            } catch (FileNotFoundException e) {
                RFormUtil.logError("saveFile", "FileNotFoundException at path: " + path, e);
            } catch (IOException e) {
                RFormUtil.logError("saveFile", "IOException at path: " + path, e);
            }
        }

        return file;
    }


    public static void shareDocument(String path, Context context) throws ApplicationNotFoundException, FileNotFoundException {
        if (RFormUtil.isEmpty(path)) {
            throw new FileNotFoundException();
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        // Same extension and copy steps as openDocument, but ends in a send chooser.
        String ext = getFileExtension(file);
        if (RFormUtil.isEmpty(ext)) {
            ext = sniffFileType(file);
            if (!RFormUtil.isEmpty(ext)) {
                File fFile = new File(file.getAbsolutePath() + "." + ext);
                if (fFile.exists()) {
                    fFile.delete();
                }
                try {
                    RFormUtil.copyStream(new FileInputStream(file), new FileOutputStream(fFile));
                    fFile.deleteOnExit();
                    file = fFile;
                } catch (Exception err) {
                    RFormUtil.logException("FileUtil.shareDocument", err);
                }
            }
        }
        if (!RFormUtil.isEmpty(ext)) {
            try {
                // The temp copy under the report folder is what gets shared; on failure the
                // previous file stays in use.
                String fullPath = createTempPath(ext);
                File temp = new File(fullPath);
                temp.deleteOnExit();
                RFormUtil.copyStream(new FileInputStream(file),new FileOutputStream(temp));
                file = temp;
            }
            catch (Exception err) {
                RFormUtil.logException("FileUtil.shareDocument", err);
            }

        }

        Uri path2 =null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path2 = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            path2 = Uri.fromFile(file);
        }

        // As with openDocument, the result of sendDocument is discarded.
        sendDocument(path2, ext, true,context);
    }

    /**
     * Builds the MIME type the same way as viewDocument, but sends the URI as EXTRA_STREAM and
     * always wraps the intent in a chooser titled "Choose an app".
     */
    public static boolean sendDocument(Uri uri, String ext, boolean showNotSupported,Context context) throws ApplicationNotFoundException {

        String mimeType = "*/*";
        if (!RFormUtil.isEmpty(ext)) {
            ext = ext.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
        }


        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setDataAndType(uri, mimeType);
        try {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, "Choose an app"));
                return true;
            }

            if (showNotSupported && !RFormUtil.isEmpty(ext)) {
                Toast.makeText(context, context.getResources().getString(R.string.Alert_Appliaction_Not_Found) +
                                ext.toUpperCase() +
                                context.getResources().getString(R.string.File)
                        , Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException err) {
            RFormUtil.logException("FileUtil.shareDocument", err);
            // A missing handler raises ApplicationNotFoundException with the same message text as
            // the toast.
            throw new ApplicationNotFoundException(context.getResources().getString(R.string.Alert_Appliaction_Not_Found) +
                    ext.toUpperCase() +
                    context.getResources().getString(R.string.File));
        }
        return false;
    }
}
