/*
 * Contract through which the month grid passes back the event whose bar was tapped.
 */
package calendarview;

import calendarevents.CalendarEvent;

/**
 * Told when an event bar of the month grid is tapped.
 */
public interface OnEventClickListener {
    void onEventClick(CalendarEvent event);
}
