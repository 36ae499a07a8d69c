/*
 * Contract the month grid calls when a day is tapped, passing that day's date.
 */
package calendarview;

import android.view.View;

import java.util.Date;

/**
 * Told when a day of the month grid is tapped; view is the tapped day cell.
 */
public interface OnDateClickListener {
    void onDateClick(Date date, View view);
}
