/*
 * Receives calendar events; subclasses must handle date selection, and the month-change, click and
 * reset hooks do nothing by default.
 */
package calendar;

import android.view.View;

import java.util.Date;

/**
 * 事件回调
 */
public abstract class CalendarCallback  {

    public void onMonthChanged(int year, int month) {

    }

    public abstract void onDateSelected(Date date, View view);

    public void onDateClicked(Date date, View view) {

    }

    public void onReset() {

    }

}
