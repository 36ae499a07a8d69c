/*
 * Releasing Enter on the picker's increment and decrement buttons must step its value by one. The
 * value wraps from the top of the range to the bottom and back, and each change is reported to the
 * listener as old and new value.
 */
package com.solledex.reportnow.ui;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;

import com.solledex.reportnow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import picker.NumberPicker;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerButtonTest {

    /**
     * Sends only a key-up of Enter, the event the button is expected to act on.
     */
    private static void release(NumberPicker picker, int id) {
        NumberPickerButton button = picker.findViewById(id);
        button.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void buttonsStepThePickerAndWrapAtTheEnds() {
        NumberPicker picker = new NumberPicker(RuntimeEnvironment.getApplication());
        // Holds the last old and new values the listener saw.
        int[] changed = new int[2];
        picker.setOnChangeListener((p, oldVal, newVal) -> {
            changed[0] = oldVal;
            changed[1] = newVal;
        });
        picker.setRange(1, 12);
        picker.setCurrent(12);
        // The picker's text box is its second child.
        EditText field = (EditText) picker.getChildAt(1);

        // 12 up wraps to 1, reported as 12 then 1.
        release(picker, R.id.increment);
        assertEquals("1", field.getText().toString());
        assertEquals(12, changed[0]);
        assertEquals(1, changed[1]);

        // 1 down wraps to 12, then steps to 11.
        release(picker, R.id.decrement);
        assertEquals("12", field.getText().toString());
        release(picker, R.id.decrement);
        assertEquals("11", field.getText().toString());
    }
}
