package com.solledex.rForm.widget;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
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
        Report report = Report.fromJson("{\"ReportCode\":\"W\",\"Type\":1,\"Bands\":{\"MAIN\":{\"Index\":0,\"Name\":\"MAIN\",\"Columns\":["
                + "{\"Index\":0,\"Key\":\"PURPOSE\",\"Type\":27,\"Values\":[\"Sales\",\"Support\"]},"
                + "{\"Index\":1,\"Key\":\"FOLLOW_UP\",\"Type\":28,\"Label\":\"Follow-up\"},"
                + "{\"Index\":2,\"Key\":\"CODE\",\"Type\":44},"
                + "{\"Index\":3,\"Key\":\"GO\",\"Type\":140,\"Label\":\"@GO\"},"
                + "{\"Index\":4,\"Key\":\"PRICE\",\"Type\":38,\"Format\":\"#,##0.00\"}]}},"
                + "\"Languages\":[{\"LanguageCode\":\"0\",\"Data\":{\"GO\":\"Go now\"}}]}");
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        ComboBoxView combo = new ComboBoxView(activity, report.getColumn("PURPOSE"));
        RFormCheckBoxView check = new RFormCheckBoxView(activity, report.getColumn("FOLLOW_UP"));
        RFormQRCodeView qr = new RFormQRCodeView(activity, report.getColumn("CODE"));
        RFormButtonView button = new RFormButtonView(activity, report.getColumn("GO"));
        RFormNumpadView numpad = new RFormNumpadView(activity, report.getColumn("PRICE"));
        for (ColumnEditorView v : new ColumnEditorView[]{combo, check, qr, button, numpad}) {
            layout.addView(v);
        }
        ShadowLooper.idleMainLooper();

        // combo: the pick from its list is the value; a value not in the list is refused
        combo.findViewById(R.id.editText).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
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
        qr.setValueChangedListener((source, oldValue, newValue) -> changes.add(newValue));
        EditText text = qr.findViewById(R.id.textBox).findViewById(R.id.editText);
        text.performClick();
        ShadowLooper.idleMainLooper();
        text.setText("QR-42");
        text.clearFocus();
        ShadowLooper.idleMainLooper();
        assertEquals("QR-42", changes.get(0));
        assertEquals("QR-42", qr.getCurrentValue());

        // button: the label is the report's translated text
        assertEquals("Go now", ((TextView) button.findViewById(R.id.button)).getText().toString());

        // numpad with a decimal format: keys 1 2 . . 5 type 12.5 (the second point is refused)
        for (int key : new int[]{R.id.btnDigit1, R.id.btnDigit2, R.id.btnDecimal, R.id.btnDecimal, R.id.btnDigit5}) {
            numpad.findViewById(key).performClick();
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals("12.5", numpad.getCurrentValue());
    }
}
