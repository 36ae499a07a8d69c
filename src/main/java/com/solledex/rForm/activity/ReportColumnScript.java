/*
 * Every value getter addresses one cell by report code, record id, year and month selection, a key
 * and a column name. It returns that cell as a number, a flag, text or an image Uri. The getRecord
 * overloads fetch a whole record in one of three ways: from a record, by report and id, or by band
 * and row index within a record.
 */
package com.solledex.rForm.activity;

import android.content.Context;
import android.net.Uri;

import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.FilterRecord;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;

/**
 * What a column script may ask of the form while it runs: column values of a record, records by
 * id or detail row, a filter for its rows and the location of an image.
 */
public interface ReportColumnScript {
    double getDoubleValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName);

    boolean getBooleanValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName);

    String getStringValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName);

    /**
     * Takes the same five values, in the same order, as the FilterRecord constructor.
     */
    FilterRecord getFilterRecord(Context context, FilterRecord.TaskFilterLevel filterLevel, String keyYear, String keyMonth, String keyPeriod, String keyRow);

    FormRecord getRecord(Context context, FormRecord record);

    FormRecord getRecord(Context context, Report report, String recordId);

    FormRecord getRecord(Context context, Band band, FormRecord formRecord, int rowIndex);

    Uri getImageValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName);

    String getSQLiteValue(Context context, String databaseName, String query);
}
