/*
 * Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary 2.1.x),
 * not served: only the members this project calls; the picking is handed on to the platform DatePicker/TimePicker.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Stand-in for SublimePicker's SublimeOptions (com.appeaser.sublimepickerlibrary, not served):
 * which pickers the stand-in SublimePicker shows and the date and time it opens at. Parcelable, as
 * callers hand it on in a fragment's arguments.
 */
public class SublimeOptions implements Parcelable {

    public enum Picker {
        DATE_PICKER, TIME_PICKER, REPEAT_OPTION_PICKER, INVALID
    }

    public final static int ACTIVATE_DATE_PICKER = 0x01;
    public final static int ACTIVATE_TIME_PICKER = 0x02;
    public final static int ACTIVATE_RECURRENCE_PICKER = 0x04;

    /**
     * The recurrence bit is on by default, but the stub picker never shows a recurrence picker,
     * whatever the bits say.
     */
    private int mDisplayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER | ACTIVATE_RECURRENCE_PICKER;
    private int mStartYear = -1, mStartMonth = -1, mStartDayOfMonth = -1;
    private int mHourOfDay = -1, mMinute = -1;
    private boolean mIs24HourView;
    private Picker mPickerToShow = Picker.DATE_PICKER;
    private boolean mCanPickDateRange;

    public SublimeOptions() {
    }

    private SublimeOptions(Parcel in) {
        mDisplayOptions = in.readInt();
        mStartYear = in.readInt();
        mStartMonth = in.readInt();
        mStartDayOfMonth = in.readInt();
        mHourOfDay = in.readInt();
        mMinute = in.readInt();
        mIs24HourView = in.readByte() != 0;
        mPickerToShow = Picker.valueOf(in.readString());
        mCanPickDateRange = in.readByte() != 0;
    }

    /**
     * Takes any bits without a check, unlike the library, which throws IllegalArgumentException
     * for invalid display options.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        mDisplayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        mPickerToShow = picker;
        return this;
    }

    public SublimeOptions setDateParams(int year, int month, int dayOfMonth) {
        mStartYear = year;
        mStartMonth = month;
        mStartDayOfMonth = dayOfMonth;
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        mHourOfDay = hourOfDay;
        mMinute = minute;
        mIs24HourView = is24HourView;
        return this;
    }

    /**
     * Stored and parcelled only; the stub picker never lets a range be picked, unlike the library.
     */
    public SublimeOptions setCanPickDateRange(boolean canPickDateRange) {
        mCanPickDateRange = canPickDateRange;
        return this;
    }

    public boolean isDatePickerActive() {
        return (mDisplayOptions & ACTIVATE_DATE_PICKER) == ACTIVATE_DATE_PICKER;
    }

    public boolean isTimePickerActive() {
        return (mDisplayOptions & ACTIVATE_TIME_PICKER) == ACTIVATE_TIME_PICKER;
    }

    public Picker getPickerToShow() {
        return mPickerToShow;
    }

    /** Year, month (0-based) and day to open at; today when none was set. */
    public int[] getDateParams() {
        if (mStartYear == -1) {
            Calendar now = Calendar.getInstance();
            return new int[] { now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) };
        }
        return new int[] { mStartYear, mStartMonth, mStartDayOfMonth };
    }

    /** Hour of day and minute to open at; the current time when none was set. */
    public int[] getTimeParams() {
        if (mHourOfDay == -1) {
            Calendar now = Calendar.getInstance();
            return new int[] { now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) };
        }
        return new int[] { mHourOfDay, mMinute };
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public boolean canPickDateRange() {
        return mCanPickDateRange;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDisplayOptions);
        dest.writeInt(mStartYear);
        dest.writeInt(mStartMonth);
        dest.writeInt(mStartDayOfMonth);
        dest.writeInt(mHourOfDay);
        dest.writeInt(mMinute);
        dest.writeByte((byte) (mIs24HourView ? 1 : 0));
        dest.writeString(mPickerToShow.name());
        dest.writeByte((byte) (mCanPickDateRange ? 1 : 0));
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
