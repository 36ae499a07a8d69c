/*
 * Builds a report from inline JSON with one column per widget type and puts seven field editors
 * into a plain AppCompatActivity. Each editor is then driven through its own child views, and the
 * value it reports is checked. Work posted to the Robolectric main looper only runs when the test
 * idles it, so values are read only after idling: after layout, after focus changes and after the
 * numpad's delayed save. The widgets share only the activity, its layout and the report, whose
 * Languages entry supplies the button's label.
 */
package com.solledex.rForm.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FieldWidgetsTest {

    @Test
    public void widgetsKeepTheValuesTheFormRestsOn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each column's Key is what getColumn looks up, Type is the app's numeric widget code, and
        // the "@GO" label is replaced with that key's text from the Languages data.
        Report report = Report.fromJson("{\"ReportCode\":\"W\",\"Type\":1,\"Bands\":{\"MAIN\":{\"Index\":0,\"Name\":\"MAIN\",\"Columns\":["
                + "{\"Index\":0,\"Key\":\"PURPOSE\",\"Type\":27,\"Values\":[\"Sales\",\"Support\"]},"
                + "{\"Index\":1,\"Key\":\"FOLLOW_UP\",\"Type\":28,\"Label\":\"Follow-up\"},"
                + "{\"Index\":2,\"Key\":\"CODE\",\"Type\":44},"
                + "{\"Index\":3,\"Key\":\"GO\",\"Type\":140,\"Label\":\"@GO\"},"
                + "{\"Index\":4,\"Key\":\"PRICE\",\"Type\":38,\"Format\":\"#,##0.00\"},"
                + "{\"Index\":5,\"Key\":\"DUE\",\"Type\":32,\"Format\":\"DD/MM/YY\"},"
                + "{\"Index\":6,\"Key\":\"KIND\",\"Type\":37,\"Values\":[\"Sales\",\"Support\"]}]}},"
                + "\"Languages\":[{\"LanguageCode\":\"0\",\"Data\":{\"GO\":\"Go now\"}}]}");
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        ComboBoxView combo = new ComboBoxView(activity, report.getColumn("PURPOSE"));
        RFormCheckBoxView check = new RFormCheckBoxView(activity, report.getColumn("FOLLOW_UP"));
        RFormQRCodeView qr = new RFormQRCodeView(activity, report.getColumn("CODE"));
        RFormButtonView button = new RFormButtonView(activity, report.getColumn("GO"));
        RFormNumpadView numpad = new RFormNumpadView(activity, report.getColumn("PRICE"));
        DateView date = new DateView(activity, report.getColumn("DUE"));
        SegmentedSelectionView kind = new SegmentedSelectionView(activity, report.getColumn("KIND"));
        for (ColumnEditorView v : new ColumnEditorView[]{combo, check, qr, button, numpad, date, kind}) {
            layout.addView(v);
        }
        // Runs the work queued while the views were added, before anything is clicked.
        ShadowLooper.idleMainLooper();

        // combo: the pick from its list is the value; a value not in the list is refused
        combo.findViewById(R.id.editText).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 gives Support, the column's second value, so one list row comes before the
        // column's values.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("Support", combo.getCurrentValue());
        combo.setCurrentValue("Unknown");
        assertEquals("Support", combo.getCurrentValue());

        // check box: a tap stores 1, another 0
        check.findViewById(R.id.checkBox).performClick();
        assertEquals("1", check.getCurrentValue());
        check.findViewById(R.id.checkBox).performClick();
        assertEquals("0", check.getCurrentValue());

        // QR field: text typed in its box reaches the screen's listener
        List<String> changes = new ArrayList<>();
        // The listener receives the source view, the old value and the new value; only the new
        // value is recorded.
        qr.setValueChangedListener((source, oldValue, newValue) -> changes.add(newValue));
        EditText text = qr.findViewById(R.id.textBox).findViewById(R.id.editText);
        // The click followed by idling gives the box focus; clearFocus after typing is the step
        // that hands the value to the listener.
        text.performClick();
        ShadowLooper.idleMainLooper();
        text.setText("QR-42");
        text.clearFocus();
        ShadowLooper.idleMainLooper();
        // Support being at index 0 shows that no earlier change fired during setup or while focus
        // changed.
        assertEquals("QR-42", changes.get(0));
        assertEquals("QR-42", qr.getCurrentValue());

        // button: the label is the report's translated text
        assertEquals("Go now", ((TextView) button.findViewById(R.id.button)).getText().toString());

        // numpad with a decimal format: keys 1 2 . . 5 type 12.5 (the second point is refused),
        // and a pause after the point saves what was typed
        for (int key : new int[]{R.id.btnDigit1, R.id.btnDigit2, R.id.btnDecimal, R.id.btnDecimal}) {
            numpad.findViewById(key).performClick();
        }
        // Delayed tasks run here too: after keys 1 2 . . the saved value is 12, so a trailing
        // point is not kept in the value.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals("12", numpad.getCurrentValue());
        numpad.findViewById(R.id.btnDigit5).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // The 5 typed after the single point makes 12.5 once the delayed save has run.
        assertEquals("12.5", numpad.getCurrentValue());

        // date: shown in the column's format, with a two-digit day and year
        date.setCurrentValue("2024-05-02");
        // 2024-05-02 shown as DD/MM/YY becomes 02/05/24: day 02, month 05, year 24.
        assertEquals("02/05/24", ((TextView) date.findViewById(R.id.editText)).getText().toString());

        // selection buttons: a value in another letter case checks its option's button
        kind.setCurrentValue("support");
        // The radio buttons are tagged with the column's values exactly as written, so the lookup
        // uses "Support" even though "support" was set.
        assertTrue(((RadioButton) kind.findViewWithTag("Support")).isChecked());
    }
}
