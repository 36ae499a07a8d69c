/*
 * Holds one field of a form record: its key, the current value, the value loaded from the
 * database, the default used for new records, and change tracking. setValue is the central path.
 * It resolves the column from the owning record's report when needed, formats the input for that
 * column, rejects changed values that do not fit the column type, then flags the field as changed
 * and notifies the record's listener. isChangedByUser builds on that flag to decide whether a user
 * edit is really pending. The column and record links are not serialised, so they must be set
 * again after Jackson rebuilds a field, before the value setters can format anything.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.solledex.reportnow.util.RFormUtil;

import java.util.UUID;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class FormRecordField implements Comparable {
    /**
     * Each new instance gets a random id. Jackson overwrites it through setFieldId when one was
     * stored.
     */
    private String mFieldId = UUID.randomUUID().toString();
    private String mRecordId;
    private String mReportCode;
    private String mKey;
    /**
     * Written even when null, so a cleared value survives serialisation while other nulls are left
     * out.
     */
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    private String mValue;
    private String mDbValue;
    private String mDefaultValue;
    /**
     * Skipped by Jackson and transient. setValue fills it lazily from the record's report, looked
     * up by key.
     */
    @JsonIgnore
    private transient Column mColumn;
    private boolean mIsChanged;
    private boolean mIsPrimaryKey;
    /**
     * Jackson treats this as the back side of the record-to-field link, so it is not written into
     * the field's JSON.
     */
    @JsonBackReference
    private transient FormRecord mRecord;
    private boolean mIsBinaryField;
    private String mBinaryFileName;

    /**
     * Orders fields by "recordId|key", using the owning record's id rather than mRecordId. A field
     * lacking a key, record or record id compares as the empty string, so it sorts before every
     * keyed field. For example, "r1|name" sorts before "r2|age", and two unattached fields compare
     * equal.
     */
    @Override
    public int compareTo(Object object) {
        String fieldKey = "";
        if (mKey != null && mRecord != null && mRecord.getRecordId() != null) {
            fieldKey = mRecord.getRecordId() + "|" + mKey;
        }
        String objectKey = "";
        if (object != null && object instanceof FormRecordField) {
            FormRecordField field = (FormRecordField) object;
            if (field.getKey() != null && field.getRecord() != null && field.getRecord().getRecordId() != null) {
                objectKey = field.getRecord().getRecordId() + "|" + field.getKey();
            }
        }
        return fieldKey.compareTo(objectKey);
    }

    public String getBinaryFileName() {
        return mBinaryFileName;
    }

    @JsonIgnore
    public Column getColumn() {
        return mColumn;
    }

    public String getDbValue() {
        return mDbValue;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public String getFieldId() {
        return mFieldId;
    }

    public String getKey() {
        return mKey;
    }

    public FormRecord getRecord() {
        return mRecord;
    }

    public String getRecordId() {
        return mRecordId;
    }

    public String getReportCode() {
        return mReportCode;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isBinaryField() {
        return mIsBinaryField;
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    /**
     * Stricter than isChanged. The field must be flagged, attached to a record and a column,
     * visible, writable and of an editable type, and its value must differ meaningfully from a
     * baseline. For an insert the baseline is the default value; otherwise it is the database
     * value.
     */
    public boolean isChangedByUser() {
        boolean isChangedByUser = false;
        if (isChanged() && getRecord() != null && getColumn() != null && !getColumn().isReadOnly() && !getColumn().isHidden() && isEditable()) {
            isChangedByUser = true;
            if (getColumn().isBinaryColumn()) {
                // A binary column whose value starts with "http", in any case, is not counted as a
                // user change.
                if (!RFormUtil.isEmpty(getValue()) && getValue().toLowerCase().startsWith("http")) {
                    isChangedByUser = false;
                }
            }
            if (isChangedByUser) {
                if (getRecord().getAction() == FormRecord.RecordAction.Insert) {
                    // On insert with no default, a value of "", " " or "0" counts as untouched.
                    // With a default of "5", a value that valuesDiffer finds equal to it also
                    // counts as untouched.
                    if ((!RFormUtil.isEmpty(getDefaultValue()) && !RFormUtil.valuesDiffer(getDefaultValue(), getValue())) || (RFormUtil.isEmpty(getDefaultValue()) && (RFormUtil.isEmpty(getValue()) || getValue().equals(" ") || getValue().equals("0")))) {
                        isChangedByUser = false;
                    }else{
                        // Only genuine pending changes are logged, with table name, column key,
                        // current value and default.
                        RFormUtil.logInfo("isChangedByUser", String.format("field %s.%s has pending changes, current value: %s, default value: %s", getRecord().getReport().getTableName(), getColumn().getKey(), getValue(), getDefaultValue()));
                    }
                } else {
                    // Applies the same rule against the database value for records that are not
                    // being inserted.
                    if ((!RFormUtil.isEmpty(getDbValue()) && !RFormUtil.valuesDiffer(getDbValue(), getValue())) || (RFormUtil.isEmpty(getDbValue()) && (RFormUtil.isEmpty(getValue()) || getValue().equals(" ") || getValue().equals("0")))) {
                        isChangedByUser = false;
                    }else{
                        RFormUtil.logInfo("isChangedByUser", String.format("field %s.%s has pending changes, current value: %s, db value: %s", getRecord().getReport().getTableName(), getColumn().getKey(), getValue(), getDbValue()));
                    }
                }
            }
        }
        return isChangedByUser;
    }

    /**
     * Types that only display, draw, group or act are never editable. A field without a column is
     * treated as editable.
     */
    public boolean isEditable() {
        if (getColumn() != null) {
            ColumnType columnType = getColumn().getType();
            return columnType != ColumnType.Label
                    && columnType != ColumnType.GroupLabel
                    && columnType != ColumnType.CalculatedLabel
                    && columnType != ColumnType.QRCodeLabel
                    && columnType != ColumnType.RFormLogo
                    && columnType != ColumnType.Unknown
                    && columnType != ColumnType.DrawBox
                    && columnType != ColumnType.DrawHorizontalLine
                    && columnType != ColumnType.DrawVerticalLine
                    && columnType != ColumnType.DrawTopBottom
                    && columnType != ColumnType.DrawLeftRight
                    && columnType != ColumnType.Grid
                    && columnType != ColumnType.ChildBand
                    && columnType != ColumnType.SubDetailBand
                    && columnType != ColumnType.ButtonSave
                    && columnType != ColumnType.ButtonNew
                    && columnType != ColumnType.ButtonPost
                    && columnType != ColumnType.Button
                    && columnType != ColumnType.Dashboard;
        }else{
            return true;
        }
    }

    public boolean isPrimaryKey() {
        return mIsPrimaryKey;
    }

    public void setBinaryField(boolean isBinaryField) {
        mIsBinaryField = isBinaryField;
    }

    public void setBinaryFileName(String binaryFileName) {
        mBinaryFileName = binaryFileName;
    }

    public void setChanged(boolean isChanged) {
        mIsChanged = isChanged;
    }

    public void setColumn(Column column) {
        mColumn = column;
    }

    /**
     * Formatting uses the column's format and type. The column must therefore be set first, so the
     * stored value matches the formatted mValue that setValue compares against.
     */
    public void setDbValue(String dbValue) {
        if (getColumn() != null) {
            mDbValue = RFormUtil.formatColumnValue(dbValue, getColumn().getFormat(), getColumn().getType());
        }else{
            mDbValue = dbValue;
        }
    }

    /**
     * Formats the same way as setDbValue. The formatted default is the baseline for insert records
     * in both setValue and isChangedByUser.
     */
    public void setDefaultValue(String defaultValue) {
        if (getColumn() != null) {
            mDefaultValue = RFormUtil.formatColumnValue(defaultValue, getColumn().getFormat(), getColumn().getType());
        }else{
            mDefaultValue = defaultValue;
        }
    }

    public void setFieldId(String fieldId) {
        mFieldId = fieldId;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setPrimaryKey(boolean primaryKey) {
        mIsPrimaryKey = primaryKey;
    }

    public void setRecord(FormRecord record) {
        mRecord = record;
    }

    public void setRecordId(String recordId) {
        mRecordId = recordId;
    }

    public void setReportCode(String reportCode) {
        mReportCode = reportCode;
    }

    /**
     * The steps run in order: resolve the column, format, compare with the old value, validate,
     * store, update the changed flag, notify. A rejected value returns without storing anything or
     * notifying.
     */
    public void setValue(String value) {
        // The column lookup runs only when the record, its report and a non-empty key are all
        // available. Otherwise the value is stored unformatted and unvalidated.
        if (getColumn() == null && getRecord() != null && getRecord().getReport() != null && !RFormUtil.isEmpty(getKey())) {
            setColumn(getRecord().getReport().getColumn(getKey()));
        }
        String formattedValue = value;
        if (getColumn() != null) {
            formattedValue = RFormUtil.formatColumnValue(value, getColumn().getFormat(), getColumn().getType());
        }
        // When the current value equals the database value, the database string itself is used as
        // the old value. Either way the listener receives the value held before this call.
        String oldValue = (mDbValue != null && mValue != null && mDbValue.equals(mValue)) ? mDbValue :  mValue;
        boolean valueChanged = RFormUtil.valuesDiffer(oldValue, formattedValue);
        // a changed, non-empty value is only accepted if it fits the column type
        if (valueChanged && getColumn() != null && !RFormUtil.isEmpty(formattedValue)) {
            // Empty values skip this check, so clearing a field is always accepted. A value that
            // has not changed is never revalidated.
            boolean isValidValue = false;
            ColumnType type = getColumn().getType();
            // A checkbox accepts only "1" or "0".
            if (type == ColumnType.CheckBox) {
                if (formattedValue.equalsIgnoreCase("1") || formattedValue.equalsIgnoreCase("0")) {
                    isValidValue = true;
                }
            } else if (type == ColumnType.CheckBoxGroup) {
                // This cast assumes a column of this type is built as the matching subclass. The
                // entry is split on "|", and each item is compared with the group's values
                // ignoring case. For example, "a|B" against [A, B] gives 2 matches for 2 items and
                // passes.
                CheckBoxGroupColumn checkBoxGroupColumn = (CheckBoxGroupColumn) getColumn();
                // A group with no values rejects every non-empty value.
                if (checkBoxGroupColumn.getValues() != null && !checkBoxGroupColumn.getValues().isEmpty()) {
                    int matchCount = 0;
                    String[] items = formattedValue.split("\\|");
                    for (String item : items) {
                        for (String value1 : checkBoxGroupColumn.getValues()) {
                            if (value1.equalsIgnoreCase(item)) {
                                matchCount += 1;
                            }
                        }
                    }
                    if (matchCount == items.length) {
                        isValidValue = true;
                    }
                }
            } else if (type == ColumnType.ComboBox) {
                ComboBoxColumn comboBoxColumn = (ComboBoxColumn) getColumn();
                // A combo box accepts a single option, matched ignoring case. With no options,
                // every non-empty value is rejected.
                if (comboBoxColumn.getValues() != null && !comboBoxColumn.getValues().isEmpty()) {
                    for (String option : comboBoxColumn.getValues()) {
                        if (option.equalsIgnoreCase(formattedValue)) {
                            isValidValue = true;
                            break;
                        }
                    }
                }
            } else if (type == ColumnType.Date || type == ColumnType.DateTime || type == ColumnType.Time) {
                // The value is valid when RFormUtil.parseDate yields a date. All three types use
                // this same test.
                if (RFormUtil.parseDate(formattedValue) != null) {
                    isValidValue = true;
                }
            } else if (type == ColumnType.Location) {
                // The value needs exactly two parts around a comma that is not at the start.
                // "51.5,-0.1" passes and ",5" fails the index test. "1,2,3" and "1," fail the
                // length test, because split drops trailing empty parts.
                if (formattedValue.indexOf(",") > 0) {
                    String[] items = formattedValue.split(",");
                    if (items.length == 2) {
                        isValidValue = true;
                    }
                }
            } else if (type == ColumnType.SelectionBox) {
                SelectionBoxColumn selectionBoxColumn = (SelectionBoxColumn) getColumn();
                if (selectionBoxColumn.getValues() != null && !selectionBoxColumn.getValues().isEmpty()) {
                    // Single-select needs one matching option. Multi-select splits on "|" and
                    // stops at the first option each item matches, so every item counts once. For
                    // example, "x|y" with options [X] gives 1 of 2 and is rejected.
                    if (!selectionBoxColumn.isMultiSelect()) {
                        for (String option : selectionBoxColumn.getValues()) {
                            if (option.equalsIgnoreCase(formattedValue)) {
                                isValidValue = true;
                                break;
                            }
                        }
                    } else {
                        int matchCount = 0;
                        String[] items = formattedValue.split("\\|");
                        for (String item : items) {
                            for (String option : selectionBoxColumn.getValues()) {
                                if (option.equalsIgnoreCase(item)) {
                                    matchCount += 1;
                                    break;
                                }
                            }
                        }
                        if (matchCount == items.length) {
                            isValidValue = true;
                        }
                    }
                }
            }else {
                // Every other column type accepts any non-empty value.
                isValidValue = true;
            }
            if (!isValidValue) return;
        }
        // mValue is replaced even when valueChanged is false, so a reformatted but equal value is
        // stored without flagging or notifying.
        mValue = formattedValue;
        if (valueChanged) {
            // The flag is only ever raised here, never cleared. It is raised when the new value
            // differs from the database value, or from the default when there is no database
            // value, or always when neither exists.
            if (!isChanged()) {
                if (!RFormUtil.isEmpty(mDbValue)) {
                    if (RFormUtil.valuesDiffer(mDbValue, formattedValue)) {
                        setChanged(true);
                    }

                } else if (!RFormUtil.isEmpty(mDefaultValue)) {
                    if (RFormUtil.valuesDiffer(mDefaultValue, formattedValue)) {
                        setChanged(true);
                    }

                } else {
                    setChanged(true);
                }
            }
            // The listener runs after mValue is updated and gets the value held before this call
            // as its second argument. This happens even when the changed flag was not raised.
            if (mRecord != null && mRecord.getEventListener() != null) {
                mRecord.getEventListener().onFieldValueChanged(this, oldValue);
            }
        }
    }

    @Override
    public String toString() {
        // Produces "key: value", for example "qty: 3", and prints "null" for a missing key or
        // value.
        return String.format("%s: %s", mKey, mValue);
    }

}
