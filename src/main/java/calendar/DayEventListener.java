package calendar;

/**
 * Told when an event bar of a day cell is tapped.
 */
public interface DayEventListener {
    /**
     * @param eventId the id of the event in CalendarEventStore
     */
    void onEventClick(int eventId);
}
