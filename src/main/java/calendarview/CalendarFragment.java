/*
 * Builds the whole month view in code: a header with arrows and the month name, a row of weekday
 * names, and a seven-column GridView backed by a CalendarAdapter subclass. The fragment owns the
 * shown month and year. The arrows change them in moveMonth, and store changes re-post the current
 * month; both paths end in callback.onMonthChanged, which hands the adapter the month and
 * refreshes the title. Grid taps become Date values for OnDateClickListener, and bar taps are
 * resolved to CalendarEvent objects for OnEventClickListener. The store observer is registered
 * only while the view exists.
 */
package calendarview;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import calendar.CalendarAdapter;
import calendar.CalendarCallback;
import calendar.CalendarUtils;
import calendar.DayEventListener;
import calendarevents.CalendarEvent;
import calendarevents.CalendarEventStore;
import re.CalendarDay;

/**
 * A month calendar that shows the events of CalendarEventStore as bars in the day cells. The
 * arrows in the header change the month. Tapping a day or an event bar is passed to the listeners.
 */
public class CalendarFragment extends Fragment {
    /**
     * Argument keys; onCreate restores from them only when both MONTH and YEAR are present.
     */
    public static final String TITLE = "title";
    public static final String MONTH = "month";
    public static final String YEAR = "year";

    private String title;
    // 0 to 11, as Calendar.MONTH
    private int month;
    private int year;
    /**
     * Colour resource for the selected cell; it is looked up only once a selected date is set.
     */
    private int selectedColorRes;
    private Date selectedDate;

    private OnDateClickListener onDateClickListener;
    private OnEventClickListener onEventClickListener;
    private CalendarAdapter adapter;
    private TextView monthTitle;

    /**
     * @param month 0 to 11, as Calendar.MONTH
     */
    public static CalendarFragment newInstance(String title, int month, int year) {
        // The fields are set directly as well as stored as arguments, so the values hold before
        // onCreate runs. The arguments are what survive when the system recreates the fragment
        // through the empty constructor.
        CalendarFragment fragment = new CalendarFragment();
        fragment.title = title;
        fragment.month = month;
        fragment.year = year;
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(MONTH, month);
        args.putInt(YEAR, year);
        fragment.setArguments(args);
        return fragment;
    }

    public CalendarFragment() {
        // A fragment made without newInstance shows the current month.
        Calendar calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        this.onDateClickListener = listener;
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        this.onEventClickListener = listener;
    }

    /**
     * Highlights the date with the colour resource.
     */
    public void setSelectedDate(@ColorRes int colorRes, Date date) {
        this.selectedColorRes = colorRes;
        this.selectedDate = date;
        // Before the view exists there is no adapter; the highlight then appears when the grid is
        // first drawn.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public String getTitle() {
        return title;
    }

    // Receives the grid's taps and month changes and hands them on.
    private final CalendarCallback callback = new CalendarCallback() {
        @Override
        public void onDateSelected(Date date, View view) {
            if (onDateClickListener != null)
                onDateClickListener.onDateClick(date, view);
        }

        @Override
        public void onMonthChanged(int year, int month) {
            if (adapter != null) {
                // The fragment's month runs 0 to 11 and CalendarDay's runs 1 to 12, hence month +
                // 1.
                adapter.changeMonth(new CalendarDay(year, month + 1, 1));
                adapter.notifyDataSetChanged();
            }
            updateTitle();
        }
    };

    private final DataSetObserver storeObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // notifyChanged may be called off the UI thread, so posting to the view runs the
            // refresh on the UI thread. The refresh is skipped when there is no view or adapter.
            if (adapter != null && getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMonthChanged(year, month);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments replaced after newInstance keep the values newInstance set.
        Bundle args = getArguments();
        // Without both keys, the fields keep the constructor's current month or the values
        // newInstance set.
        if (args != null && args.containsKey(MONTH) && args.containsKey(YEAR)) {
            title = args.getString(TITLE);
            month = args.getInt(MONTH);
            year = args.getInt(YEAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prevButton = new Button(getContext());
        prevButton.setText("<");
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveMonth(-1);
            }
        });
        monthTitle = new TextView(getContext());
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextColor(Color.BLACK);
        // Zero width with weight 1 lets the title fill all the space between the two buttons.
        monthTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button nextButton = new Button(getContext());
        nextButton.setText(">");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveMonth(1);
            }
        });
        header.addView(prevButton);
        header.addView(monthTitle);
        header.addView(nextButton);
        root.addView(header);

        // Weekday names, starting on Sunday like the grid
        LinearLayout weekdays = new LinearLayout(getContext());
        weekdays.setOrientation(LinearLayout.HORIZONTAL);
        // getShortWeekdays is indexed by the Calendar day constants 1 to 7 and leaves index 0
        // empty, so SUNDAY + i walks from Sunday to Saturday.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            name.setText(names[Calendar.SUNDAY + i]);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(Color.DKGRAY);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            weekdays.addView(name);
        }
        root.addView(weekdays);

        HashMap<String, Object> attributes = new HashMap<>();
        // Must stay SUNDAY to match the weekday header built above.
        attributes.put("startDayOfWeek", Calendar.SUNDAY);
        attributes.put("sixWeeksInCalendar", true);
        attributes.put("selectedDates", new ArrayList<CalendarDay>());
        // The adapter takes the month as 1 to 12, so July, held here as 6, is passed as 7.
        adapter = new CalendarAdapter(getContext(), year, month + 1, attributes, new HashMap<String, Object>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // fromDate drops the time of day, so any time on the selected day highlights the
                // cell.
                if (selectedDate != null && getDays().get(position).equals(CalendarUtils.fromDate(selectedDate)))
                    view.setBackgroundColor(ContextCompat.getColor(context, selectedColorRes));
                return view;
            }
        };
        adapter.setEventListener(new DayEventListener() {
            @Override
            public void onEventClick(int eventId) {
                CalendarEvent event = CalendarEventStore.getInstance().getEvent(eventId);
                // Ids the store no longer has, for example after clear, are dropped rather than
                // passed on as null.
                if (event != null && onEventClickListener != null)
                    onEventClickListener.onEventClick(event);
            }
        });

        GridView grid = new GridView(getContext());
        grid.setNumColumns(7);
        // Zero height with weight 1 gives the grid the space left under the header and the weekday
        // row.
        grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener receives midnight, local time, of the tapped cell's day.
                callback.onDateSelected(CalendarUtils.toDate(adapter.getDays().get(position)), view);
            }
        });
        root.addView(grid);

        updateTitle();
        // Paired with the unregister in onDestroyView, so each created view registers once and a
        // destroyed view is never refreshed.
        CalendarEventStore.getInstance().registerObserver(storeObserver);
        return root;
    }

    @Override
    public void onDestroyView() {
        CalendarEventStore.getInstance().unregisterObserver(storeObserver);
        super.onDestroyView();
    }

    private void moveMonth(int delta) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        // Calendar carries the year over: month 11 plus 1 becomes month 0 of the next year, and
        // month 0 minus 1 becomes month 11 of the year before.
        calendar.add(Calendar.MONTH, delta);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        callback.onMonthChanged(year, month);
    }

    private void updateTitle() {
        // getMonths is indexed 0 to 11 like the month field, so month 0 shows the locale's first
        // month name. Nothing is shown before the view is created.
        if (monthTitle != null)
            monthTitle.setText(String.format("%s %d", new DateFormatSymbols().getMonths()[month], year));
    }
}
