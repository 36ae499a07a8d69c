/*
 * Builds a day cell entirely in code: a date label on top and a vertical stack of thin event bars
 * below it. The date, slot mapping and listener are set from outside and take effect in refresh.
 * refresh looks each event up in CalendarEventStore by id, so the cell holds only ids, never event
 * data.
 */
package calendar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import calendarevents.CalendarEvent;
import calendarevents.CalendarEventStore;

/**
 * One day of the month grid: the day number and, below it, one bar per event slot. An event keeps
 * its slot on every day it spans, so its bars line up across the week; free slots above a used one
 * stay empty.
 */
public class DayCellView extends LinearLayout {
    private final TextView tvDate;
    private final LinearLayout eventsLayout;
    private Date date;
    private ArrayList<Integer> eventList;
    private HashMap<Integer, Integer> slotMapping;
    private DayEventListener eventListener;

    public DayCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 72 dp keeps empty days as tall as days with bars; at density 2.0 that is 144 px.
        setMinimumHeight(dpToPx(72));

        tvDate = new TextView(context);
        tvDate.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tvDate.setGravity(Gravity.CENTER_HORIZONTAL);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvDate.setTextColor(Color.BLACK);
        addView(tvDate);

        eventsLayout = new LinearLayout(context);
        eventsLayout.setOrientation(VERTICAL);
        eventsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(eventsLayout);
    }

    public TextView getTvDate() {
        return tvDate;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Ids of the events on this day; null for none.
     */
    public void setEventList(ArrayList<Integer> eventList) {
        this.eventList = eventList;
    }

    /**
     * Slot number -> event id for this day; null for none. Negative slots are not shown.
     */
    public void setSlotMapping(HashMap<Integer, Integer> slotMapping) {
        this.slotMapping = slotMapping;
    }

    public void setEventListener(DayEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Rebuilds the event bars from the slot mapping.
     */
    public void refresh() {
        eventsLayout.removeAllViews();
        if (slotMapping == null || slotMapping.isEmpty())
            return;

        // The highest slot decides how many bars are drawn. Negative keys never raise it above -1,
        // so a mapping of only negative slots draws nothing.
        int lastSlot = -1;
        for (Integer slot : slotMapping.keySet())
            lastSlot = Math.max(lastSlot, slot);

        for (int slot = 0; slot <= lastSlot; slot++) {
            TextView bar = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(14));
            params.topMargin = dpToPx(1);
            bar.setLayoutParams(params);
            bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            bar.setSingleLine(true);
            bar.setEllipsize(TextUtils.TruncateAt.END);

            // A slot with no id, or with an id the store no longer has, gets an invisible bar.
            // INVISIBLE still takes up height, so {0: 5, 2: 7} gives three rows with a blank
            // middle one, and slot 2 stays level with the same slot on neighbouring days.
            Integer eventId = slotMapping.get(slot);
            final CalendarEvent event = eventId != null ? CalendarEventStore.getInstance().getEvent(eventId) : null;
            if (event != null) {
                bar.setBackgroundColor(event.getColor());
                bar.setTextColor(isDark(event.getColor()) ? Color.WHITE : Color.BLACK);
                bar.setText(event.getTitle());
                bar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is read at tap time, so a listener set after refresh still
                        // gets the click.
                        if (eventListener != null)
                            eventListener.onEventClick(event.getId());
                    }
                });
            } else {
                bar.setVisibility(INVISIBLE);
            }
            eventsLayout.addView(bar);
        }
    }

    private static boolean isDark(int color) {
        // A weighted brightness on a 0 to 255 scale picks the text colour. Pure blue gives 255 *
        // 114 / 1000 = 29, which is dark, so the text is white; yellow (255, 255, 0) gives 225, so
        // the text is black.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 128;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
