/*
 * Supplies the day cells of a month grid to an Android adapter view. The constructor and
 * updateAttributes read options from the attribute map, build the grid's day list, then give each
 * day's events slot numbers, all keyed by yyyy-MM-dd strings. changeMonth rebuilds the days and
 * slots for another month and keeps the week options last read. getView looks up each cell's
 * events and slot mapping by the same key, colours the date number and passes them to a
 * DayCellView.
 */
package calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import calendarevents.CalendarEventStore;
import com.solledex.reportnow.R;
import re.CalendarDay;

public class CalendarAdapter extends BaseAdapter {
    protected ArrayList<CalendarDay> days;
    protected CalendarDay today;
    protected HashMap<String, Object> attributes;
    protected Context context;
    protected Resources resources;
    protected int year;
    protected int month;
    /**
     * Both date lists are copied into the slot maps below as keys with the value 1, but only when
     * the attribute is present.
     */
    protected ArrayList<CalendarDay> disableDates;
    protected ArrayList<CalendarDay> selectedDates;
    protected HashMap<CalendarDay, Integer> disabledSlots = new HashMap<>();
    protected HashMap<CalendarDay, Integer> selectedSlots = new HashMap<>();
    protected int startDayOfWeek;
    protected boolean sixWeeksInCalendar;
    protected DayEventListener eventListener = null;

    /**
     * Map: date -> event ids
     */
    protected HashMap<String, ArrayList<Integer>> eventsByDate = new HashMap<>();
    /**
     * Map: date -> slot number -> event id
     */
    protected HashMap<String, HashMap<Integer, Integer>> slotMappingByDate = new HashMap<>();

    /**
     * readArguments must run first, because assignEventSlots walks the days list that it builds.
     */
    public CalendarAdapter(Context c, int year, int month, HashMap<String, Object> attributes, HashMap<String, Object> uiAttributes) {
        this.year = year;
        this.month = month;
        this.context = c;
        this.attributes = attributes;
        this.resources = c.getResources();
        readArguments();
        assignEventSlots();
    }

    /**
     * The same pattern is used for the event store lookup and for the keys of both event maps, so
     * getView finds what assignEventSlots stored.
     */
    private String formatDate(Date date) {
        String format = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    /**
     * The startDayOfWeek and sixWeeksInCalendar entries are unboxed, so the map must hold both or
     * a NullPointerException is thrown.
     */
    private void readArguments() {
        disableDates = (ArrayList<CalendarDay>) attributes.get("disableDates");
        if (disableDates != null) {
            disabledSlots.clear();
            for (CalendarDay i : disableDates) {
                disabledSlots.put(i, 1);
            }
        }
        selectedDates = (ArrayList<CalendarDay>) attributes.get("selectedDates");
        if (selectedDates != null) {
            selectedSlots.clear();
            for (CalendarDay i : selectedDates) {
                selectedSlots.put(i, 1);
            }
        }

        CalendarDay minDateTime = (CalendarDay) attributes.get("_minDateTime");
        CalendarDay maxDateTime = (CalendarDay) attributes.get("_maxDateTime");
        startDayOfWeek = (Integer) attributes.get("startDayOfWeek");
        sixWeeksInCalendar = (Boolean) attributes.get("sixWeeksInCalendar");
        days = CalendarUtils.getMonthDays(
                this.year,
                this.month,
                startDayOfWeek,
                sixWeeksInCalendar);
    }

    private void assignEventSlots() {
        this.eventsByDate.clear();
        this.slotMappingByDate.clear();

        // Shared across every day of the grid, so an event spanning several days keeps one slot.
        // For example, day one has events 5 and 7, which get slots 0 and 1; day two has 7 and 9,
        // so 7 keeps slot 1 and 9 takes the free slot 0.
        HashMap<Integer, Integer> slotEventMap = new HashMap<Integer, Integer>();

        for (CalendarDay day: days) {
            Date date = CalendarUtils.toDate(day);
            String dateStr = formatDate(date);

            ArrayList<Integer> events = CalendarEventStore.getInstance().getEvents(dateStr);
            if (events != null) {
                eventsByDate.put(dateStr, events);

                int maxSlots = 20;
                HashMap<Integer, Integer> slotMapping = new HashMap<Integer, Integer>();
                ArrayList<Integer> newEvents = new ArrayList<Integer>();
                // Events that already have a slot are placed before any new event is placed, so a
                // new event cannot take a slot an older one still holds on this day.
                for (int e : events) {
                    if (slotEventMap.containsKey(e)) {
                        slotMapping.put(
                                slotEventMap.get(e), e
                        );
                    } else {
                        newEvents.add(e);
                    }
                }
                // Give each new event the first free slot, or -2 if all are taken
                for (int e : newEvents) {
                    int slot = -2;
                    for (int i = 0; i < maxSlots; i++) {
                        if (!slotMapping.containsKey(i)) {
                            slotMapping.put(i, e);
                            slot = i;
                            break;
                        }
                    }
                    // A slot of -2 is also remembered, so the event keeps -2 on later days.
                    slotEventMap.put(e, slot);
                }

                slotMappingByDate.put(dateStr, slotMapping);
            }
        }
    }

    public ArrayList<CalendarDay> getDays() {
        return days;
    }

    /**
     * Computed on first use and then cached for the adapter's lifetime.
     */
    protected CalendarDay getToday() {
        if (today == null) {
            Date today = new Date();
            this.today = CalendarUtils.fromDate(today);
        }
        return today;
    }

    /**
     * Only the year and month of the argument are used; the week options come from the last
     * readArguments call.
     */
    public void changeMonth(CalendarDay d) {
        this.year = d.getYear();
        this.month = d.getMonth();
        this.days = CalendarUtils.getMonthDays(
                this.year,
                this.month,
                startDayOfWeek,
                sixWeeksInCalendar);
        assignEventSlots();
    }

    public void onAttributesChanged(HashMap<String, Object> attributes) {
        // subclass implement
    }

    /**
     * Rereads every option and rebuilds both the day list and the slot maps.
     */
    public void updateAttributes(HashMap<String, Object> attributes) {
        this.attributes =  attributes;
        readArguments();
        assignEventSlots();
    }

    @Override
    public int getCount() {
        return this.days.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so every property set below must be set again for
        // each position.
        DayCellView convert =(DayCellView)convertView;
        if (null == convertView) {
            convert = new DayCellView(context);
        }

        TextView tv_date = convert.getTvDate();
        CalendarDay day = days.get(position);
        tv_date.setText("" + day.getDay());
        // Grid days that fall in the neighbouring months get the out-of-month colour.
        if (day.getMonth() != month) {
            tv_date.setTextColor(resources.getColor(R.color.calendar_out_of_month));
        } else {
            tv_date.setTextColor(Color.BLACK);
        }
        // Runs after the out-of-month colouring, so red wins for today.
        if (day.equals(getToday())) {
            tv_date.setTextColor(Color.RED);
        }

        // Position 0 gets the corner background; positions 1 to 6 are the rest of the top row.
        if (position == 0) {
            convert.setBackgroundResource(R.drawable.calendar_cell_top_left);
        }
        else if (position/7 == 0) {
            convert.setBackgroundResource(R.drawable.calendar_cell_first_row);
        }
        else if (position%7 == 0) {
            convert.setBackgroundResource(R.drawable.calendar_cell_first_column);
        }
        else {
            convert.setBackgroundResource(R.drawable.calendar_cell);
        }

        Date date = CalendarUtils.toDate(day);
        String dateStr = formatDate(date);
        convert.setDate(date);
        // Both values are null for days that have no events in the store.
        convert.setEventList(this.eventsByDate.get(dateStr));
        convert.setSlotMapping(this.slotMappingByDate.get(dateStr));
        convert.refresh();

        if (eventListener != null) {
            convert.setEventListener(eventListener);
        }

        return convert;
    }

    public void setEventListener(DayEventListener l) {
        this.eventListener = l;
    }

}
