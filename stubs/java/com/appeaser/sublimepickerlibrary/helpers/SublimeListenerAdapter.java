/*
 * Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary 2.1.x),
 * not served: only the members this project calls; the picking is handed on to the platform DatePicker/TimePicker.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

/**
 * Stand-in for SublimePicker's SublimeListenerAdapter (com.appeaser.sublimepickerlibrary, not
 * served): receives the stand-in picker's result or its cancellation.
 */
public abstract class SublimeListenerAdapter {

    public abstract void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
                                                 SelectedDate selectedDate,
                                                 int hourOfDay, int minute,
                                                 SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                 String recurrenceRule);

    public abstract void onCancelled();
}
