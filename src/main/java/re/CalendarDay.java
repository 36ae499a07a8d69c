/*
 * An immutable value object for one day. It is Serializable, so it can be put into a Bundle or an
 * Intent.
 */
package re;

import java.io.Serializable;

/**
 * One day of the calendar: year, month (1 to 12) and day of the month. Two days are equal when all
 * three parts are, so a day can be used as a map key.
 */
public class CalendarDay implements Serializable {
    private final int year;
    private final int month;
    private final int day;

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalendarDay)) return false;
        CalendarDay other = (CalendarDay) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Packs the parts as decimal digits: year 5, month 3, day 9 gives (500 + 3) * 100 + 9 =
        // 50309. While month and day stay below 100, different days get different hashes.
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        // The year is zero-padded to four digits, and the month and day to two each.
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
