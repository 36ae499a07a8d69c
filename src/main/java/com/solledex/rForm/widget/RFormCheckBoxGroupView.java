/*
 * Shows a multi-choice column as a list of child check boxes, one per allowed value, and stores
 * the selection as the checked keys joined by "|". bindColumn builds each child from a
 * CheckBoxGroup-typed column keyed by its value. A child's change reaches valueListener, which
 * rebuilds the joined string from all checked children and passes it to setCurrentValue.
 * setCurrentValue then rewrites every child while isValueChanging is true. valueListener checks
 * that flag, so the children's own change events do not loop back.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solledex.rForm.beans.CheckBoxGroupColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class RFormCheckBoxGroupView extends ColumnEditorView {
    private LinearLayout container;
    private List<RFormCheckBoxView> checkBoxes;

    @Override
    protected void bindColumn(Column column) {
        CheckBoxGroupColumn checkBoxGroupColumn = (CheckBoxGroupColumn) column;
        checkBoxes = new ArrayList<>();

        // The group's own size comes from the column with 24dp floors, scaled for font size.
        int height = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(24, column.getHeight())));
        int width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(24, column.getWidth())));

        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));

        if (checkBoxGroupColumn.getValues() != null && !checkBoxGroupColumn.getValues().isEmpty()) {
            for (String value : checkBoxGroupColumn.getValues()) {
                // Each child column copies band, font size, alignment, width, color and read-only
                // flag from the group. Its key is the raw value, its label is the translated
                // value, and its height is fixed at 24.
                Column columnSub = new Column();
                columnSub.setBand(column.getBand());
                columnSub.setType(ColumnType.CheckBoxGroup);
                columnSub.setKey(value);
                columnSub.setFontSize(column.getFontSize());
                columnSub.setAlignment(column.getAlignment());
                columnSub.setWidth(column.getWidth());
                columnSub.setHeight(24);
                columnSub.setColor(column.getColor()); // set color
                columnSub.setLabel(column.getBand().getReport().getTranslatedText(value));
                columnSub.setReadOnly(column.isReadOnly());

                RFormCheckBoxView checkBoxView = new RFormCheckBoxView(getContext(), columnSub);
                checkBoxView.setValueChangedListener(valueListener);

                checkBoxes.add(checkBoxView);

                container.addView(checkBoxView);
            }

            // The group grows to fit 24dp per option, scaled for font size like each child.
            height = Math.max(height, checkBoxGroupColumn.getValues().size() * RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), 24.0F)));
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        setLayoutParams(layoutParams);

        // Runs after the children exist, so the stored value can be shown on them.
        refreshState();
    }

    /**
     * Shows the stored value in the boxes made by bindColumn; their listener calls are ignored
     * while isValueChanging is true.
     */
    private void refreshState() {
        String checkValues = getCurrentValue();
        try {
            setIsValueChanging(true);
            for (RFormCheckBoxView checkBoxView : checkBoxes) {
                String checked = "0";
                if (!RFormUtil.isEmpty(checkValues)) {
                    // Keys match case-insensitively. For example, a stored "red|Blue" checks the
                    // children keyed "Red" and "blue" and clears the rest.
                    for (String val : checkValues.split("\\|")) {
                        if (checkBoxView.getColumn().getKey().equalsIgnoreCase(val)) {
                            checked = "1";
                        }
                    }
                }
                checkBoxView.setCurrentValue(checked);
            }
        } finally {
            setIsValueChanging(false);
        }
    }

    @Override
    public void setCurrentValue(String checkValues) {
        // Only a real change is applied. A non-empty value is accepted only when its "|" pieces
        // all match the column's values, ignoring case. For example, with values A and B, "a|B" is
        // accepted but "A|C" is dropped without notice. If the column has no values, any non-empty
        // value is dropped. A null or empty value skips this check and clears all boxes.
        if (checkValues != null && !checkValues.equals(getCurrentValue())
                || getCurrentValue() != null && !getCurrentValue().equals(checkValues)) {
            try {
                if (getColumn() != null && !RFormUtil.isEmpty(checkValues)) {
                    boolean allowAccept = false;

                    CheckBoxGroupColumn checkBoxGroupColumn = (CheckBoxGroupColumn) getColumn();
                    if (checkBoxGroupColumn.getValues() != null && !checkBoxGroupColumn.getValues().isEmpty()) {
                        int addCount = 0;

                        String[] split = checkValues.split("\\|");
                        for (String val : split) {
                            for (String key : checkBoxGroupColumn.getValues()) {
                                if (key.equalsIgnoreCase(val)) {
                                    addCount++;
                                }
                            }
                        }

                        // Matches are counted over every piece and value pair, and the count is
                        // compared with the number of pieces.
                        allowAccept = (addCount == split.length);
                    }

                    if (!allowAccept) {
                        return;
                    }
                }

                String oldValue = getCurrentValue();
                super.setCurrentValue(checkValues);
                setIsValueChanging(true);

                // All children are cleared first, then the listed keys are set. isValueChanging is
                // true throughout, so valueListener ignores these child updates.
                if (checkBoxes != null) {
                    for (RFormCheckBoxView checkBoxView : checkBoxes) {
                        checkBoxView.setCurrentValue("0");
                    }

                    if (!RFormUtil.isEmpty(checkValues)) {
                        String[] split = checkValues.split("\\|");
                        for (String val : split) {
                            for (RFormCheckBoxView checkBoxView : checkBoxes) {
                                if (checkBoxView.getColumn() != null && checkBoxView.getColumn().getKey().equalsIgnoreCase(val)) {
                                    checkBoxView.setCurrentValue("1");
                                }
                            }
                        }
                    }


                }

                if (getValueChangedListener() != null) {
                    getValueChangedListener().onValueChanged(this, oldValue, checkValues);
                }

            } finally {
                setIsValueChanging(false);
            }
        }
    }

    /**
     * Rebuilds the value from the checked children in list order, so the stored order follows the
     * column's values, not the order of clicks. For example, with values A, B and C, checking C
     * and then A stores "A|C".
     */
    ValueChangedListener valueListener = new ValueChangedListener() {
        @Override
        public void onValueChanged(ColumnEditorView sender, String oldValue, String newValue) {
            if (!isValueChanging() && !isEditBlocked()) {
                if (!isEditBlocked()) {
                    StringBuilder builder = new StringBuilder();

                    if (checkBoxes != null) {
                        for (RFormCheckBoxView checkBoxView : checkBoxes) {
                            // A child's getCurrentValue returns "0" for an empty value, so this
                            // comparison never receives null.
                            if (!checkBoxView.getCurrentValue().contentEquals("1")) {
                                continue;
                            }

                            if (builder.length() > 0) {
                                builder.append("|");
                            }

                            builder.append(checkBoxView.getColumn().getKey());
                        }
                    }

                    setCurrentValue(builder.toString());
                } else {
                    // set to its value
                    setCurrentValue(getCurrentValue());
                }
            }
        }
    };

    @Override
    public void setIsDisabled(boolean isDisabled) {
        // Disabling is forwarded to every child, and each child greys its own text.
        super.setIsDisabled(isDisabled);

        if (container != null) {
            container.setEnabled(!isDisabled);
            container.setFocusableInTouchMode(!isDisabled);
            container.setFocusable(!isDisabled);
        }

        if (checkBoxes != null) {
            for (RFormCheckBoxView checkBoxView : checkBoxes) {
                checkBoxView.setIsDisabled(isDisabled);
            }
        }
    }

    public RFormCheckBoxGroupView(Context context, Column column) {
        this(context, null, 0, column);
    }

    /**
     * Inflates the layout and keeps the container that bindColumn fills with child check boxes.
     */
    public RFormCheckBoxGroupView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_rform_checkboxgroup, this, true);

        container = findViewById(R.id.linearLayout);
    }
}
