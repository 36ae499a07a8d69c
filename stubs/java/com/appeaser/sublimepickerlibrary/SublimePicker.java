/*
 * Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary 2.1.x),
 * not served: only the members this project calls; the picking is handed on to the platform DatePicker/TimePicker.
 */
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary, not served). It hands the work on
 * to the platform's DatePicker and TimePicker: the pickers the options activate are shown one
 * above the other with Cancel and OK buttons. OK reports the picked date and time (no recurrence),
 * Cancel reports onCancelled.
 */
public class SublimePicker extends FrameLayout {

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private SublimeOptions mOptions;
    private SublimeListenerAdapter mListener;

    public SublimePicker(Context context) {
        super(context);
    }

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SublimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initializePicker(SublimeOptions options, SublimeListenerAdapter listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null.");
        }
        mOptions = options != null ? options : new SublimeOptions();
        mListener = listener;
        removeAllViews();

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        if (mOptions.isDatePickerActive()) {
            int[] date = mOptions.getDateParams();
            mDatePicker = new DatePicker(getContext());
            mDatePicker.init(date[0], date[1], date[2], null);
            content.addView(mDatePicker);
        }
        if (mOptions.isTimePickerActive()) {
            int[] time = mOptions.getTimeParams();
            mTimePicker = new TimePicker(getContext());
            mTimePicker.setIs24HourView(mOptions.is24HourView());
            mTimePicker.setCurrentHour(time[0]);
            mTimePicker.setCurrentMinute(time[1]);
            content.addView(mTimePicker);
        }
        // The picker named to show first comes first.
        if (mTimePicker != null && mDatePicker != null
                && mOptions.getPickerToShow() == SublimeOptions.Picker.TIME_PICKER) {
            content.removeView(mTimePicker);
            content.addView(mTimePicker, 0);
        }

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancelled();
            }
        });
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        content.addView(buttons);

        addView(content);
    }

    private void onDone() {
        Calendar date = Calendar.getInstance();
        if (mDatePicker != null) {
            date.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        }
        int[] time = mOptions.getTimeParams();
        int hourOfDay = mTimePicker != null ? mTimePicker.getCurrentHour() : time[0];
        int minute = mTimePicker != null ? mTimePicker.getCurrentMinute() : time[1];
        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // The recurrence is always DOES_NOT_REPEAT with a null rule, and the date is always a
        // single day even when the options allow a range, unlike the library, which reports the
        // recurrence and range the user picked.
        mListener.onDateTimeRecurrenceSet(this, new SelectedDate(date), hourOfDay, minute,
                SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
    }
}
