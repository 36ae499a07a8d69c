/*
 * Shows a SublimePicker date, time and recurrence picker as a dialog and passes its outcome to an
 * optional PickerListener. Callers set the listener and may supply SublimeOptions under the
 * "SUBLIME_OPTIONS" argument key before the view is created. onCreateView inflates the picker and
 * initialises it with those options and with an adapter that relays a set or cancel event and then
 * closes the dialog.
 */
package app.rform.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.util.RFormUtil;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment {

    /**
     * Callers implement this to receive the picker's result; the values arrive exactly as the
     * picker callback delivered them.
     */
    public interface PickerListener {
        void onDateTimeSet(SelectedDate selectedDate, int hourOfView, int minuteOfView, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);

        void onCancelled();
    }

    PickerListener listener;

    SublimePicker picker;

    DateFormat timeFormat;

    public DatePickerFragment () {

        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * The adapter reads this field when a callback fires, so the listener may be set or replaced
     * at any point before then; a null listener means the result is dropped but the dialog still
     * closes.
     */
    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks tell the listener first and then call dismiss(), so the listener runs before
     * dismiss().
     * Having no listener is allowed.
     */
    SublimeListenerAdapter adapterListener = new SublimeListenerAdapter() {
        @Override
        public void onCancelled() {
            if (listener != null) {
                listener.onCancelled();
            }
            dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimePicker, SelectedDate selectedDate,
                                            int hourOfDay, int minute,
                                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                            String recurrenceRule) {

            if (listener != null) {
                listener.onDateTimeSet(selectedDate, hourOfDay, minute, recurrenceOption, recurrenceRule);
            }

            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            picker = (SublimePicker) getActivity().getLayoutInflater()
                    .inflate(R.layout.sublime_picker, container);

            // Options stay null when there are no arguments or the key is absent, and
            // initializePicker then receives null.
            SublimeOptions options = null;
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("SUBLIME_OPTIONS")) {
                options = arguments.getParcelable("SUBLIME_OPTIONS");
            }
            picker.initializePicker(options, adapterListener);
        }catch (Exception e) {
            RFormUtil.logException("RFormDatePickerFragment.onCreateView", e);
            BaseActivity a = (BaseActivity)getActivity();
            if (a != null)
                a.showException(e);
        }
        // Returns null when the exception was thrown before picker was assigned.
        return picker;
    }

}
