/*
 * Event data that stays fixed apart from its id, which CalendarEventStore assigns. The maps are
 * kept exactly as passed, so later changes to them show through getValues and getDetails.
 */
package calendarevents;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event of the calendar, made from one dataset row: its start and end, title and colour, and
 * the row's values and column captions keyed by column name.
 */
public class CalendarEvent {
    /**
     * -1 marks an event that is not yet in the store. setId is package-private, so only code in
     * the store's package can change it.
     */
    private int id = -1;
    private final LinkedHashMap<String, String> captions;
    private final LinkedHashMap<String, String> values;
    private final Date startDate;
    private final Date endDate;
    private final String title;
    private final int color;

    /**
     * CalendarEventStore.notifyChanged reads the start date to file the event, so it must be set;
     * a null end date counts as the start day.
     */
    public CalendarEvent(LinkedHashMap<String, String> captions, LinkedHashMap<String, String> values, Date startDate, Date endDate, String title, int color) {
        this.captions = captions;
        this.values = values;
        this.startDate = startDate;
        this.endDate = endDate;
        this.title = title;
        this.color = color;
    }

    /**
     * The id given by CalendarEventStore.addEvent, -1 before that.
     */
    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    /**
     * Values keyed by column name, in column order.
     */
    public LinkedHashMap<String, String> getValues() {
        return values;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    /**
     * The caption and value of each column, in column order, e.g. {"Customer", "ACME"}.
     */
    public ArrayList<String[]> getDetails() {
        ArrayList<String[]> details = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            String caption = captions.get(value.getKey());
            // A column without a caption falls back to its column name. The order follows the
            // values map, not the captions map.
            details.add(new String[]{caption != null ? caption : value.getKey(), value.getValue()});
        }
        return details;
    }
}
