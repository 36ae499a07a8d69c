/*
 * Edits a boolean column as a check box whose value is stored as "1" or "0", and also serves as
 * one child of a check box group. A tap reaches clickListener. If editing is blocked or the view
 * is disabled, it restores the box from the stored value; otherwise it toggles the value.
 * setCurrentValue then sets the checked state and text color and notifies the listener. bindColumn
 * styles and sizes the box, using LinearLayout params for group children and RelativeLayout params
 * with margins otherwise.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;

public class RFormCheckBoxView extends ColumnEditorView {

    private CheckBox checkBox = null;

    /**
     * A CheckBox flips its own checked state before onClick runs. The blocked path therefore
     * writes the stored state back to undo that flip.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditBlocked() || isDisabled()) {
                if ("1".contentEquals(toCheckedValue(getCurrentValue()))) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                return;
            }

            toggle();
        }
    };

    private void toggle() {
        if (isEditBlocked()) {
            return;
        }

        // The stored value is read through parseBoolean, so a value read as false becomes "1" and
        // anything else becomes "0". For example, an empty value reads as "0" and toggles to "1".
        if ("0".contentEquals(toCheckedValue(getCurrentValue()))) {
            setCurrentValue("1");
        } else {
            setCurrentValue("0");
        }
    }

    /**
     * Shows the stored value in the check box again, as after a rebind.
     */
    private void refreshState() {
        checkBox.setChecked("1".contentEquals(toCheckedValue(getCurrentValue())));
    }

    /**
     * Normalises any stored text to "1" or "0" using RFormUtil.parseBoolean.
     */
    private String toCheckedValue(String currentValue) {
        return (RFormUtil.parseBoolean(currentValue) ? "1" : "0");
    }

    @Override
    protected void bindColumn(Column column) {
        // The font size is clamped to 12..100 before scaling.
        int fontSize = RFormUtil.scaleForFontSize(getContext(), Math.min(Math.max(12, column.getFontSize()), 100));

        if (fontSize > 0) {
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor())) {
            checkBox.setTextColor(RFormUtil.parseHexColor(column.getColor().getDefaultColor()));
        }

        switch (column.getAlignment()) {
            case Center:
                checkBox.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                break;
            case Right:
                checkBox.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                break;
            default:
                checkBox.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                break;
        }

        // Size follows the same rule as the other editors: a positive sub-detail size is used as
        // given, otherwise the size is floored at 24dp, converted to pixels and scaled.
        int height = column.isSubDetailColumn() && column.getHeight() > 0
                ? column.getHeight() : RFormUtil.scaleForFontSize(getContext(),
                DensityUtil.dpToPx(getContext(), Math.max(24, column.getHeight())));
        int width = column.isSubDetailColumn() && column.getWidth() > 0
                ? column.getWidth() : RFormUtil.scaleForFontSize(getContext(),
                DensityUtil.dpToPx(getContext(), Math.max(24, column.getWidth())));

        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));

        String label = column.getBand().getReport().getTranslatedText(column.getLabel());

        if (label != null) {
            label = label.replace("&nbsp;", " ");
        }

        // With a color rule that names no source column, the initial color is computed from the
        // label text rather than from the value.
        if (column.getColor() != null
                && RFormUtil.isEmpty(column.getColor().getSourceColumnName())) {
            onValueSet(label);
        }

        // Read-only columns remove the click listener and disable the box, so taps never reach
        // toggle.
        if (column.isReadOnly()) {
            checkBox.setClickable(false);
            checkBox.setEnabled(false);
            checkBox.setOnClickListener(null);
        }

        // Sub-detail columns center the box in its cell and show no label text.
        if (column.isSubDetailColumn()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            checkBox.setLayoutParams(layoutParams);
        } else if (!RFormUtil.isEmpty(label)) {
            checkBox.setText(label);
        }

        // Group children get LinearLayout params sized only from the column and skip refreshState
        // here. The group's own refreshState sets their state.
        if (column.getType() == ColumnType.CheckBoxGroup) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

            setLayoutParams(layoutParams);
        } else {
            // The label is measured unconstrained in both directions, so the box can only grow to
            // fit its text, never shrink.
            if (!RFormUtil.isEmpty(label)) {
                checkBox.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int measuredHeight = checkBox.getMeasuredHeight();
                int measuredWidth = checkBox.getMeasuredWidth();

                if (height < measuredHeight) {
                    height = measuredHeight;
                }

                if (width < measuredWidth) {
                    width = measuredWidth;
                }
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

            layoutParams.setMargins(left, top, 0, 0);
            setLayoutParams(layoutParams);
            refreshState();
        }
    }

    @Override
    public String getCurrentValue() {
        // An empty or null stored value reads as "0", so a box with no value counts as unchecked.
        String value = super.getCurrentValue();
        if (!RFormUtil.isEmpty(value)) {
            return value;
        }
        return "0";
    }

    @Override
    public void setCurrentValue(String currentValue) {
        // The change test compares against getCurrentValue, which maps empty to "0". For example,
        // with nothing stored, setting "0" is ignored as no change. Any value other than empty,
        // "1" or "0", such as "true", is dropped.
        if (currentValue != null && !currentValue.equals(getCurrentValue())
                || getCurrentValue() != null && !getCurrentValue().equals(currentValue)) {
            try {
                if (!RFormUtil.isEmpty(currentValue) && !currentValue.equalsIgnoreCase("1") && !currentValue.equalsIgnoreCase("0")) {
                    return;
                }

                String oldValue = getCurrentValue();
                super.setCurrentValue(currentValue);
                setIsValueChanging(true);

                // The color is recomputed from the value only for standalone CheckBox columns.
                // Group children, typed CheckBoxGroup, skip this step.
                if (getColumn() != null
                        && getColumn().getColor() != null
                        && getColumnType() == ColumnType.CheckBox) {
                    int color = getConditionalColor(currentValue, getColumn().getColor());
                    checkBox.setTextColor(color);
                }

                if ("1".contentEquals(toCheckedValue(currentValue))) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                // The listener is called while this view's isValueChanging is true. A group's
                // valueListener checks the group's own flag, not this one.
                if (getValueChangedListener() != null) {
                    getValueChangedListener().onValueChanged(this, oldValue, currentValue);
                }

            } finally {
                setIsValueChanging(false);
            }
        }
    }

    @Override
    public void setIsDisabled(boolean isDisabled) {
        super.setIsDisabled(isDisabled);

        // Disabled boxes get grey text. Re-enabling recomputes the conditional color from the
        // label, or falls back to black when there is no color rule.
        if (checkBox != null) {
            checkBox.setEnabled(!isDisabled);
            checkBox.setFocusableInTouchMode(!isDisabled);
            checkBox.setFocusable(!isDisabled);

            if (isDisabled) {
                checkBox.setTextColor(Color.LTGRAY);
            } else {
                if (getColumn() != null && getColumn().getColor() != null && checkBox.getText() != null) {
                    onValueSet(checkBox.getText().toString());
                } else {
                    checkBox.setTextColor(Color.BLACK);
                }
            }
        }
    }

    @Override
    public void onValueSet(String currentValue) {
        if (getColumn() != null && getColumn().getColor() != null) {
            int color = getConditionalColor(currentValue, getColumn().getColor());
            checkBox.setTextColor(color);
        }
    }

    public RFormCheckBoxView(Context context, Column column) {
        this(context, null, 0, column);
    }

    /**
     * Inflates the layout and attaches clickListener to the check box. bindColumn may later remove
     * that listener for read-only columns.
     */
    public RFormCheckBoxView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_rform_checkbox, this, true);

        checkBox = findViewById(R.id.checkBox);
        checkBox.setOnClickListener(clickListener);
    }
}
