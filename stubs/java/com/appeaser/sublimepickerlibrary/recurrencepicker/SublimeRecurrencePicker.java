/*
 * Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary 2.1.x),
 * not served: only the members this project calls; the picking is handed on to the platform DatePicker/TimePicker.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

/**
 * Stand-in for SublimePicker's SublimeRecurrencePicker (com.appeaser.sublimepickerlibrary, not
 * served). Only its RecurrenceOption type is used; the stand-in picker offers no recurrence and
 * always reports DOES_NOT_REPEAT.
 */
public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM
    }
}
