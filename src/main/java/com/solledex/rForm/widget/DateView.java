/*
 * Edits a date, time or date-time column value through a picker dialog instead of the keyboard.
 * The constructor removes the inherited text watcher and focus listener and sets a null input
 * type, so a value arrives only through the picker callback or a direct setCurrentValue.
 * bindColumn sizes and places the view, wires the tap and lookup button, and chooses a display
 * pattern. showLookup builds picker options from the current value, and pickerCallback formats the
 * chosen moment and passes it to setCurrentValue. setCurrentValue stores a column-formatted value
 * and shows a pattern-formatted one.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;
import app.rform.ui.DatePickerFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateView extends TextBoxView {
    /**
     * Display pattern chosen in bindColumn; setCurrentValue skips display formatting while it is
     * empty.
     */
    private String pattern;
    @Override
    protected void bindColumn(Column column) {
        super.bindColumn(column);
        // Default minimum width in dp that feeds minWidth, not a height: 180 for DateTime, 100 for
        // Time and 140 for any other type.
        int heightDefault = column.getType() == ColumnType.DateTime ? 180 : column.getType() == ColumnType.Time ? 100 : 140;
        // Main-band columns get at least 24 dp, converted to px and font-scaled, so a column
        // height of 10 still yields 24 dp. Sub-detail columns use their height unconverted when it
        // is positive, else the edit text's current height.
        int minHeight =  !column.isSubDetailColumn() ? RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(24, column.getHeight()))) : column.getHeight() > 0 ? column.getHeight() : editText.getHeight();
        // A sub-detail column with a positive width uses it raw. Otherwise the width is
        // max(default, column width) in dp, so a Time column 80 wide becomes 100 dp before font
        // scaling.
        int minWidth = column.isSubDetailColumn() && column.getWidth() > 0 ? column.getWidth() : RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(heightDefault, column.getWidth())));

        // These margins are applied only when the view has no layout params yet.
        int MarginLeft = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(),column.getLeft()));
        int MarginTop = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(),column.getTop()));

        // A tap on the text opens the picker only while editing is allowed.
        if (isEditBlocked())
            editText.setOnClickListener(null);
        else
            editText.setOnClickListener(pickerClickListener);

        // The lookup button appears only on editable main-band columns; sub-detail columns rely on
        // tapping the text. Time columns get a clock icon and every other type a calendar icon.
        if (!isEditBlocked() && !column.isSubDetailColumn()) {
            lookupButton.setVisibility(VISIBLE);
            lookupButton.setOnClickListener(lookupButtonClickListener);

            if (column.getType() == ColumnType.Time)
                lookupButton.setImageResource(R.drawable.button_clock);
            else
                lookupButton.setImageResource(R.drawable.button_calendar);
        } else {
            lookupButton.setVisibility(GONE);
            lookupButton.setOnClickListener(null);
        }

        // A column format wins. Otherwise the locale's SHORT date and time patterns are used,
        // joined by a space for DateTime. If the locale's formatter is not a SimpleDateFormat,
        // pattern keeps whatever it held before, which is null on a first bind.
        if (!RFormUtil.isEmpty(column.getFormat()))
            pattern = column.getFormat();
        else if (column.getType() == ColumnType.DateTime) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

            if (dateFormat instanceof SimpleDateFormat && timeFormat instanceof SimpleDateFormat)
                pattern = ((SimpleDateFormat) dateFormat).toPattern() + " " + ((SimpleDateFormat) timeFormat).toPattern();

        } else if (column.getType() == ColumnType.Time) {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            if (timeFormat instanceof SimpleDateFormat)
                pattern = ((SimpleDateFormat) timeFormat).toPattern();
        } else {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            if (dateFormat instanceof SimpleDateFormat)
                pattern = ((SimpleDateFormat) dateFormat).toPattern();
        }

        // Existing params are only grown to the minimums, never shrunk, and keep their margins.
        // Fresh params get the computed left and top margins.
        RelativeLayout.LayoutParams layoutParams = null;
        if (getLayoutParams() != null)
            layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if (layoutParams != null) {
            if (minWidth > layoutParams.width)
                layoutParams.width = minWidth;

            if (minHeight > layoutParams.height)
                layoutParams.height = minHeight;
        }
        else {
            layoutParams = new RelativeLayout.LayoutParams(minWidth, minHeight);
            layoutParams.setMargins(MarginLeft, MarginTop, 0, 0);
            setLayoutParams(layoutParams);
        }

        clearValue();
    }

    public DateView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
        super(context, attrs, defStyleAttr, column);

        // With TYPE_NULL and no text watcher or focus listener, typing cannot change the value, so
        // every value passes through setCurrentValue's checks.
        editText.removeTextChangedListener(textWatcher);

        editText.setOnFocusChangeListener(null);
        editText.setInputType(InputType.TYPE_NULL);

        // The column is set only after the edit text has been switched to take no typed input.
        setColumn(column);
    }

    /**
     * The block is checked again at click time because the editable state can change after
     * bindColumn attached this listener.
     */
    View.OnClickListener pickerClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             if (!isEditBlocked()) {
                 showLookup();
             }
         }
     };

    @Override
    protected void dismissNumPad() {
        if (picker != null) {
            picker.dismiss();
            picker = null;
        }
    }

    private DatePickerFragment picker;

    @Override
    protected void showLookup() {
        // Returns silently if the view is blocked, disabled or has no activity, because the dialog
        // is shown through the activity's fragment manager.
        if (isEditBlocked() || isDisabled() || getActivity() == null)
            return;

        try {
            // Dismisses any earlier dialog first, so repeated taps leave one picker referenced.
            dismissNumPad();

            // The picker starts at now, or at the current value when RFormUtil.parseDate reads it.
            // An unparseable value also falls back to now.
            Calendar calendar = Calendar.getInstance();
            if (!RFormUtil.isEmpty(getCurrentValue())) {
                Date currentDate = RFormUtil.parseDate(getCurrentValue());
                if (currentDate != null)
                    calendar.setTime(currentDate);
            }

            int year = calendar.get(Calendar.YEAR);
            // Zero-based as Calendar returns it, so March gives 2, and it is passed on unchanged.
            int monthOfYear = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            SublimeOptions options = new SublimeOptions();
            options.setCanPickDateRange(false);

            // DateTime and Time both enable the date and time pickers and differ only in which
            // opens first. Any other type enables only the date picker and sets no time.
            if (getColumnType() == ColumnType.DateTime) {
                options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
                options.setDateParams(year, monthOfYear, dayOfMonth);

                options.setTimeParams(hourOfDay, minute, false);
            } else if (getColumnType() == ColumnType.Time) {
                options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
                options.setDateParams(year, monthOfYear, dayOfMonth);

                options.setTimeParams(hourOfDay, minute, false);
            } else {
                options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
                options.setDateParams(year, monthOfYear, dayOfMonth);
            }

            // The options reach the fragment through its arguments bundle under "SUBLIME_OPTIONS",
            // and the dialog is shown with the tag "SUBLIME_PICKER".
            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);

            picker = new DatePickerFragment();
            picker.setListener(pickerCallback);
            picker.setArguments(bundle);

            picker.setStyle(DatePickerFragment.STYLE_NO_TITLE, 0);
            picker.show(getActivity().getSupportFragmentManager(), "SUBLIME_PICKER");
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is logged and shown through
            // showError instead of being thrown.
            RFormUtil.logException("RFormDateView.showLookup", ex);
            showError(ex);
        }
    }

    /**
     * Uses the first date of the selection. For Time and DateTime, the picked hour and minute
     * overwrite that date's time fields. The result is then formatted as a date-only and a
     * time-only string.
     */
    DatePickerFragment.PickerListener pickerCallback = new DatePickerFragment.PickerListener() {
        @Override
        public void onDateTimeSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            // A null selection leaves the current value as it is.
            if (selectedDate == null)
                return;

            Date selectedDateTime = selectedDate.getFirstDate().getTime();

            if (getColumnType() == ColumnType.Time || getColumnType() == ColumnType.DateTime) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDateTime);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);

                selectedDateTime = cal.getTime();
            }

            String formattedDate = RFormUtil.formatDate(selectedDateTime, true, false, false);
            String formattedTime = RFormUtil.formatDate(selectedDateTime, false, true, false);

            // DateTime stores "date time" joined by one space, Time stores only the time part, and
            // every other type stores only the date part.
            if (getColumnType() == ColumnType.DateTime)
                setCurrentValue(formattedDate + " " + formattedTime);
            else if (getColumnType() == ColumnType.Time)
                setCurrentValue(formattedTime);
            else
                setCurrentValue(formattedDate);
        }

        @Override
        public void onCancelled() {
            // Cancelling closes the dialog and leaves the value unchanged.
            dismissNumPad();
        }
    };

    @Override
    public void focusIfEditable() {
        super.focusIfEditable();

        // Focusing an editable view opens the picker at once; a blocked view gives focus up.
        if (!isEditBlocked())
            showLookup();
        else
            editText.clearFocus();
    }

    @Override
    public void setCurrentValue(String value) {
        // Acts only when the new value differs from the current one, with null counted as
        // different from any string.
        if (value != null && !value.equals(getCurrentValue()) || getCurrentValue() != null && !getCurrentValue().equals(value)) {
            try {
                // A non-empty value that RFormUtil.parseDate cannot read is dropped silently and
                // the old value stays.
                if (getColumn() != null && !RFormUtil.isEmpty(value) && RFormUtil.parseDate(value) == null) {
                    // This value is not valid
                    return;
                }

                // The stored value follows the column's format and type, while the edit text shows
                // the raw value reformatted with pattern. The value-changing flag is raised for
                // the text update and cleared in the finally block even if formatting throws.
                super.setCurrentValue(RFormUtil.formatColumnValue(value, getColumn().getFormat(), getColumn().getType()));
                setIsValueChanging(true);

                if (!RFormUtil.isEmpty(pattern))
                    value = RFormUtil.formatText(value, pattern);   // apply display pattern only if specified

                // The text is rewritten only when it differs, so an unchanged display triggers no
                // extra text change.
                if (value == null || !value.contentEquals(editText.getText().toString()))
                    editText.setText(value);
            } finally {
                setIsValueChanging(false);
            }
        }
    }
}
