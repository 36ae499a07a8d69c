/*
 * Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary 2.1.x),
 * not served: only the members this project calls; the picking is handed on to the platform DatePicker/TimePicker.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/**
 * Stand-in for SublimePicker's SelectedDate (com.appeaser.sublimepickerlibrary, not served): the
 * date picked in the stand-in SublimePicker. Without a date range, first and start date are the
 * same day.
 */
public class SelectedDate {

    private final Calendar mFirstDate;
    private final Calendar mSecondDate;

    public SelectedDate(Calendar startDate, Calendar endDate) {
        mFirstDate = startDate;
        mSecondDate = endDate;
    }

    public SelectedDate(Calendar date) {
        this(date, date);
    }

    public Calendar getFirstDate() {
        return mFirstDate;
    }

    public Calendar getStartDate() {
        return mFirstDate.compareTo(mSecondDate) <= 0 ? mFirstDate : mSecondDate;
    }
}
