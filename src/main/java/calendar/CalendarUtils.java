/*
 * Converts between CalendarDay, with months 1 to 12, and java.util Calendar and Date, with months
 * 0 to 11. It lays out the days of a month grid by stepping a Calendar forward one day at a time.
 */
package calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import re.CalendarDay;

/**
 * Date helpers of the month grid. Months are 1 to 12, as in CalendarDay.
 */
public class CalendarUtils {

    /**
     * The days of whole weeks covering the month, starting on startDayOfWeek (Calendar.SUNDAY to
     * Calendar.SATURDAY). With sixWeeksInCalendar the list is filled up to six weeks (42 days), so
     * every month has the same grid height.
     */
    public static ArrayList<CalendarDay> getMonthDays(int year, int month, int startDayOfWeek, boolean sixWeeksInCalendar) {
        ArrayList<CalendarDay> days = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // Step back to the first day of the week that holds the 1st
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - startDayOfWeek + 7) % 7;
        // With startDayOfWeek SUNDAY (1) and a month whose 1st is a Wednesday (4), offset is (4 -
        // 1 + 7) % 7 = 3, so the grid opens three days before the 1st. The + 7 keeps the result
        // non-negative when the 1st falls before the start day.
        calendar.add(Calendar.DAY_OF_MONTH, -offset);

        Calendar lastDay = Calendar.getInstance();
        lastDay.clear();
        lastDay.set(year, month - 1, 1);
        // Both calendars were cleared and so sit at midnight, which lets the after check in the
        // loop below compare whole days.
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));

        // Whole weeks until the last day of the month is included
        while (days.size() % 7 != 0 || !calendar.after(lastDay)) {
            days.add(fromCalendar(calendar));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (sixWeeksInCalendar) {
            // Without padding the grid already holds at most 42 days (six leading days plus 31 is
            // 37, rounded up to 42), so this only adds weeks and never trims.
            while (days.size() < 42) {
                days.add(fromCalendar(calendar));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return days;
    }

    /**
     * The start (midnight, local time) of the day.
     */
    public static Date toDate(CalendarDay day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(day.getYear(), day.getMonth() - 1, day.getDay());
        return calendar.getTime();
    }

    public static CalendarDay fromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return fromCalendar(calendar);
    }

    private static CalendarDay fromCalendar(Calendar calendar) {
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
