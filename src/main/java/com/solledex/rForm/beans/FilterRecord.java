/*
 * Immutable holder whose five fields are set once by the constructor. None of them is checked, so
 * any may be null.
 */
package com.solledex.rForm.beans;

/**
 * Describes which rows a column script works on: the level of the form it filters at and the keys
 * of the year, month, period and row columns it filters by.
 */
public class FilterRecord {
    public enum TaskFilterLevel {
        Master,
        Detail
    }

    private final TaskFilterLevel filterLevel;
    private final String keyYear;
    private final String keyMonth;
    private final String keyPeriod;
    private final String keyRow;

    public FilterRecord(TaskFilterLevel filterLevel, String keyYear, String keyMonth, String keyPeriod, String keyRow) {
        this.filterLevel = filterLevel;
        this.keyYear = keyYear;
        this.keyMonth = keyMonth;
        this.keyPeriod = keyPeriod;
        this.keyRow = keyRow;
    }
}
