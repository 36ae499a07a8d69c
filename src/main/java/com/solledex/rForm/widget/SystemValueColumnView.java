/*
 * Shows a label for system-filled columns. Before the label binds, it sets the column's default
 * value to the user ID or user email from the app configuration. For date-time columns that have
 * no format, it builds one from the default locale's short date pattern and short time pattern,
 * joined by a space.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SystemValueColumnView extends LabelView {
    public SystemValueColumnView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public SystemValueColumnView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);
    }

    @Override
    protected void bindColumn(Column column) {
        if (column.getType() == ColumnType.SysUserID) {
            // Overwrites any configured default on every bind.
            column.setDefaultValue(AppConfig.getInstance().getUserId());
        } else if (column.getType() == ColumnType.SysDateTime || column.getType() == ColumnType.SysLastDateTime) {
            // if no format is specified for date time columns, assign the default format
            if (RFormUtil.isEmpty(column.getFormat())) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                // Only SimpleDateFormat exposes its pattern. If either formatter is another type,
                // the format stays empty.
                if (dateFormat instanceof SimpleDateFormat && timeFormat instanceof SimpleDateFormat) {
                    column.setFormat(((SimpleDateFormat) dateFormat).toPattern() + " " + ((SimpleDateFormat) timeFormat).toPattern());
                }
            }
        } else if (column.getType() == ColumnType.SysUserEmail) {
            column.setDefaultValue(AppConfig.getInstance().getUserEmail());
        }
        // Runs last so that the base label binding sees the default value and format set above.
        super.bindColumn(column);
    }
}
