/*
 * Holds events in a list whose index is the event id, plus a per-day index that only notifyChanged
 * rebuilds. The expected order is clear, then addEvent for each row, then notifyChanged. Until
 * that last call, the day index still reflects the previous set (or is empty after clear), and
 * observers have not been told. Reads and writes are synchronized on the store.
 */
package calendarevents;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The events the calendar shows, shared by the view that loads them and the month grid that draws
 * them. Days are keyed by their yyyy-MM-dd text.
 */
public class CalendarEventStore {
    private static CalendarEventStore instance;

    private final ArrayList<CalendarEvent> events = new ArrayList<>();
    /**
     * Map: date -> ids of the events on that date, in the order they were added
     */
    private final HashMap<String, ArrayList<Integer>> eventsByDate = new HashMap<>();
    private final DataSetObservable observable = new DataSetObservable();

    /**
     * Created lazily under the class lock, so every caller shares one store.
     */
    public static synchronized CalendarEventStore getInstance() {
        if (instance == null)
            instance = new CalendarEventStore();
        return instance;
    }

    public synchronized void clear() {
        events.clear();
        eventsByDate.clear();
    }

    /**
     * Adds the event and gives it its id. It shows on its days after notifyChanged.
     */
    public synchronized void addEvent(CalendarEvent event) {
        // Ids are list positions. After clear they restart at 0, so an id from before clear may
        // now name a different event.
        event.setId(events.size());
        events.add(event);
    }

    public synchronized CalendarEvent getEvent(int id) {
        return id >= 0 && id < events.size() ? events.get(id) : null;
    }

    /**
     * Files every event under each day from its start date to its end date, then tells the
     * registered observers. An end before the start counts as the start day only.
     */
    public void notifyChanged() {
        synchronized (this) {
            eventsByDate.clear();
            for (CalendarEvent event : events) {
                Calendar day = Calendar.getInstance();
                day.setTime(event.getStartDate());
                // The end is compared as a day key, not a time. An event from the 30th of a 31-day
                // month to the 2nd of the next month is filed under the 30th, 31st, 1st and 2nd.
                String lastKey = formatDate(event.getEndDate() != null && !event.getEndDate().before(event.getStartDate()) ? event.getEndDate() : event.getStartDate());
                while (true) {
                    String key = formatDate(day.getTime());
                    ArrayList<Integer> ids = eventsByDate.get(key);
                    if (ids == null) {
                        ids = new ArrayList<>();
                        eventsByDate.put(key, ids);
                    }
                    ids.add(event.getId());
                    if (key.equals(lastKey))
                        break;
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
        // Observers are told after the lock is released, so they run without holding the store.
        observable.notifyChanged();
    }

    /**
     * Ids of the events on the yyyy-MM-dd date, or null when there are none.
     */
    public synchronized ArrayList<Integer> getEvents(String date) {
        ArrayList<Integer> ids = eventsByDate.get(date);
        // Returns a copy, so callers can change the list without touching the index.
        return ids != null ? new ArrayList<>(ids) : null;
    }

    /**
     * The events on the yyyy-MM-dd date; empty when there are none.
     */
    public synchronized ArrayList<CalendarEvent> getEventsOn(String date) {
        ArrayList<CalendarEvent> result = new ArrayList<>();
        ArrayList<Integer> ids = eventsByDate.get(date);
        if (ids != null) {
            for (Integer id : ids)
                result.add(events.get(id));
        }
        return result;
    }

    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    private static String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII so the keys match the callers' yyyy-MM-dd text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
