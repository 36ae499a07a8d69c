/*
 * Keeps an int value in an inclusive range, with step buttons and a text field that accepts typed
 * values. The buttons call increment and decrement, which wrap at the range ends and report the
 * old and new value to the listener. A typed value only updates current and fires no callback.
 * Neither setRange nor setCurrent clamps the value to the range.
 */
package picker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solledex.reportnow.R;
import com.solledex.reportnow.ui.NumberPickerButton;

/**
 * A number field between an increment and a decrement button. The edit field is child 1, where
 * the dialogs read typed-in text from; text that is empty or out of range falls back to the current
 * value, shown selected so that the next key typed replaces it.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final EditText text;
    /**
     * Both bounds stay 0 until setRange is called.
     */
    private int start;
    private int end;
    private int current;
    private OnChangedListener listener;

    public NumberPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        ((NumberPickerButton) findViewById(R.id.increment)).setNumberPicker(this);
        ((NumberPickerButton) findViewById(R.id.decrement)).setNumberPicker(this);
        text = (EditText) getChildAt(1);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int from, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int from, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString().trim());
                    // An in-range value becomes current without any callback: with range 1 to 12,
                    // typing 7 sets current to 7 and the listener is not told.
                    if (value >= start && value <= end) {
                        current = value;
                        return;
                    }
                } catch (NumberFormatException e) {
                    // not a number: the current value is shown again
                }
                // The equality test ends the recursion. replace() fires this watcher again, and on
                // that pass the text already equals current. For example, with range 1 to 12 and
                // current 5, typing 13 or clearing the field brings back 5.
                if (!s.toString().equals(String.valueOf(current))) {
                    s.replace(0, s.length(), String.valueOf(current));
                    // Selecting the restored text lets the next key typed overwrite it.
                    text.selectAll();
                }
            }
        });
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public void setCurrent(int current) {
        this.current = current;
        // This runs the watcher, which leaves the text alone because it already equals current.
        text.setText(String.valueOf(current));
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void increment() {
        changeCurrent(current + 1);
    }

    public void decrement() {
        changeCurrent(current - 1);
    }

    /** Steps past either end of the range wrap around to the other end. */
    private void changeCurrent(int value) {
        // With range 1 to 12, incrementing from 12 gives 13, which wraps to 1; decrementing from 1
        // gives 0, which wraps to 12.
        if (value > end) {
            value = start;
        } else if (value < start) {
            value = end;
        }
        // The old value is captured before setCurrent overwrites current.
        int old = current;
        setCurrent(value);
        if (listener != null) {
            listener.onChanged(this, old, value);
        }
    }
}
