/*
 * Static helpers used across screens: dp-to-pixel conversion, turning a list of report options
 * into option XML text, and confirm and alert dialogs. The XML writer builds the text by hand in a
 * StringBuilder, one element per field through appendElement. The alert helper stores its dialog
 * on the activity's decor view so that the same message is not stacked.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.solledex.reportnow.beans.ReportOptionsBean;

import java.util.List;

/**
 * Screen-density conversion, the report-option XML writer and simple message dialogs.
 */
public abstract class DensityUtil {
    /**
     * Root element with its namespace; every serialized data set opens and closes with these two
     * strings, even when it is empty.
     */
    private static final String OPTIONS_ROOT_START = "<ReportNOWDataSet xmlns=\"http://reportserver.example/ReportNOWDataSet.xsd\">";
    private static final String OPTIONS_ROOT_END = "</ReportNOWDataSet>";

    /**
     * Converts density-independent pixels to whole pixels for the context's display.
     */
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Writes the options as the option XML that ParseManager.parseReportOptions reads back: one
     * REPORTOPTION element per option with OPTION_ID, OPTION_NAME, DATA_TYPE, DATA_LENGTH,
     * OPERATOR, VALUE1 and VALUE2 (last). Values are written as given (callers URL-encode them),
     * with XML markup characters escaped. A null list gives an empty data set.
     */
    public static String serialize(List<ReportOptionsBean> options) {
        StringBuilder xml = new StringBuilder(OPTIONS_ROOT_START);
        if (options != null) {
            for (ReportOptionsBean option : options) {
                // Null entries in the list are skipped rather than written as empty options.
                if (option == null) continue;
                xml.append("<REPORTOPTION>");
                appendElement(xml, "OPTION_ID", String.valueOf(option.getId()));
                appendElement(xml, "OPTION_NAME", option.getName());
                appendElement(xml, "DATA_TYPE", option.getType());
                appendElement(xml, "DATA_LENGTH", String.valueOf(option.getLength()));
                appendElement(xml, "OPERATOR", option.getOperator());
                appendElement(xml, "VALUE1", option.getValue1());
                appendElement(xml, "VALUE2", option.getValue2());
                xml.append("</REPORTOPTION>");
            }
        }
        xml.append(OPTIONS_ROOT_END);
        return xml.toString();
    }

    private static void appendElement(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>');
        if (value != null) {
            // The ampersand is replaced first so the entities added for angle brackets are not
            // escaped a second time: "a<b&c" becomes "a&lt;b&amp;c". A null value leaves the
            // element empty.
            xml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    /**
     * Asks the user to confirm the message; the listener runs on OK, Cancel only closes the
     * dialog.
     */
    public static void showConfirmDialog(Context context, int messageResId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows the message with an OK button that runs the listener (null just closes the dialog),
     * unless the screen still shows an alert with this message (the screen keeps it as a tag).
     */
    public static void showAlert(Context context, int messageResId, DialogInterface.OnClickListener listener, boolean cancelable) {
        // The context must be an Activity. The dialog is stored as a tag on the decor view under
        // the message resource id. A second call while it is showing is ignored, and once it is
        // dismissed a new dialog replaces the tag.
        View screen = ((Activity) context).getWindow().getDecorView();
        if (screen.getTag(messageResId) instanceof AlertDialog && ((AlertDialog) screen.getTag(messageResId)).isShowing()) {
            return;
        }
        screen.setTag(messageResId, new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .show());
    }
}
