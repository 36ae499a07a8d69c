/*
 * Shows a selection column as a row or stack of segmented radio buttons and keeps the buttons in
 * step with the column's text value. The constructor inflates two segmented groups, one horizontal
 * and one vertical. bindColumn shows the one that matches the column's orientation, fills its
 * buttons with the option texts and sizes the whole view from the column geometry and the measured
 * labels. setCurrentValue accepts a value only when every "|"-separated item matches an option,
 * ignoring case, and then redraws the checked state. Clicks go through optionClickListener, which
 * builds the new value and passes it back through setCurrentValue.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import app.files.DensityUtil;

import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.SelectionBoxColumn;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SegmentedSelectionView extends ColumnEditorView {
    /**
     * Inflated in the constructor like verticalGroup; bindColumn makes only one of the two
     * visible, but setIsDisabled updates both.
     */
    private SegmentedGroup horizontalGroup;
    private SegmentedGroup verticalGroup;
    /**
     * Set by bindColumn only when the column has options; until then it is null and
     * setCurrentValue skips every button update.
     */
    private SegmentedGroup activeGroup;

    public SegmentedSelectionView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public SegmentedSelectionView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the two groups become children of this view; the findViewById
        // calls below depend on that.
        inflater.inflate(R.layout.view_rform_segment, this, true);
        horizontalGroup = (SegmentedGroup) this.findViewById(R.id.horizontalSegmentGroup);
        horizontalGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
        verticalGroup = (SegmentedGroup) this.findViewById(R.id.verticalSegmentGroup);
        verticalGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
    }

    @Override
    protected void bindColumn(Column column) {
        // These minimums are in dp and are used only when the column is not a sub-detail column
        // with an explicit size.
        int minHeight = 40;
        int height = 0;
        // A sub-detail column with a positive height uses that number as pixels, with no dp
        // conversion or scaling. Otherwise a height of 30 becomes max(40, 30) = 40 dp, which is
        // then converted to pixels and scaled.
        if (column.isSubDetailColumn() && column.getHeight() > 0) {
            height = column.getHeight();
        } else {
            minHeight = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(minHeight, column.getHeight())));
            height = minHeight;
        }
        int minWidth = 80;
        int width = 0;
        // Same rule as the height: a positive sub-detail width is taken as pixels, and any other
        // width is raised to at least 80 dp.
        if (column.isSubDetailColumn() && column.getWidth() > 0) {
            width = column.getWidth();
        } else {
            minWidth = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(minWidth, column.getWidth())));
            width = minWidth;
        }
        int marginLeft = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int marginTop = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));
        // Font sizes below 12 are raised to 12 and sizes above 100 are cut to 100 before scaling;
        // for example, a font size of 8 becomes 12.
        int labelSize = Math.max(12, column.getFontSize());

        // scale the label font size, capped at 100
        labelSize = RFormUtil.scaleForFontSize(getContext(), Math.min(labelSize, 100));
        int labelMaxWidth = 0, labelMaxHeight = 0;
        SelectionBoxColumn c = (SelectionBoxColumn) column;
        if (c.getValues() != null && !c.getValues().isEmpty()) {
            if (c.isVertical()) {
                horizontalGroup.setVisibility(View.GONE);
                verticalGroup.setVisibility(View.VISIBLE);
                activeGroup = verticalGroup;
            } else {
                verticalGroup.setVisibility(View.GONE);
                horizontalGroup.setVisibility(View.VISIBLE);
                activeGroup = horizontalGroup;
            }

            if (isEditBlocked()) {
                activeGroup.setClickable(false);
            }

            // Stops at whichever is shorter, the option list or the group's children, so extra
            // options beyond the child count get no button.
            for (int idx = 0; (idx < c.getValues().size()) && (idx < activeGroup.getChildCount()); idx++) {
                RadioButton rb = null;
                // The last option always goes to the last child. With 3 options and 5 children,
                // options 0, 1 and 2 land on children 0, 1 and 4, and children 2 and 3 are left as
                // the layout defines them.
                if (idx == c.getValues().size() - 1) {
                    rb = (RadioButton) activeGroup.getChildAt(activeGroup.getChildCount() - 1);
                } else {
                    rb = (RadioButton) activeGroup.getChildAt(idx);
                }
                final String val = c.getValues().get(idx);
                if (!RFormUtil.isEmpty(val)) {
                    rb.setText(val);
                    // The tag holds the exact option text; setCurrentValue finds buttons by it and
                    // the click listener reads it back as the value.
                    rb.setTag(val);
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
                    rb.setVisibility(View.VISIBLE);
                    if (column.getColor() != null)
                        rb.setTextColor(getConditionalColor(val, column.getColor()));
                    if (isEditBlocked()) {
                        rb.setClickable(false);
                        rb.setOnClickListener(null);
                    } else {
                        rb.setOnClickListener(optionClickListener);
                    }
                } else {
                    // A blank option hides its button and skips measuring, so it adds nothing to
                    // the label maxima.
                    rb.setVisibility(View.GONE);
                    continue;
                }
                // The first pass gets the label's natural width within the row height. The second
                // pass measures the height with that width as the limit, so a wrapped label
                // reports its full height.
                rb.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                int measuredWidth = rb.getMeasuredWidth();
                rb.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int measuredHeight = rb.getMeasuredHeight();
                // For vertical groups the view widens to the widest label. For horizontal groups
                // it grows to the tallest label.
                if (c.isVertical()) {
                    if (!column.isSubDetailColumn())
                        labelMaxHeight = Math.max(labelMaxHeight, measuredHeight);
                    if (width < measuredWidth)
                        width = measuredWidth;
                } else {
                    if (!column.isSubDetailColumn())
                        labelMaxWidth = Math.max(labelMaxWidth, measuredWidth);
                    if (height < measuredHeight)
                        height = measuredHeight;
                }
            }
            // On the stacking axis the view must fit every option at the largest label size. For
            // example, 3 options with a tallest label of 50 px give a height of at least 150. This
            // uses the option count, blank options included.
            if (!column.isSubDetailColumn()) {
                if (c.isVertical())
                    height = Math.max(height, labelMaxHeight * c.getValues().size());
                else
                    width = Math.max(width, labelMaxWidth * c.getValues().size());
            }

            // Uses the same option-to-child mapping as the first loop, hidden buttons included.
            for (int idx = 0; (idx < (c.getValues()).size()) && (idx < activeGroup.getChildCount()); idx++) {
                RadioButton rb = null;
                if (idx == (c.getValues()).size() - 1) {
                    rb = (RadioButton) activeGroup.getChildAt(activeGroup.getChildCount() - 1);
                } else {
                    rb = (RadioButton) activeGroup.getChildAt(idx);
                }
                if (c.isVertical()) {
                    // Integer division splits the size evenly. A height of 151 over 3 options
                    // gives each button a minimum of 50, and the remainder is dropped.
                    int cellHeight = height / (c.getValues()).size();
                    rb.setMinHeight(cellHeight);
                    rb.setMinimumHeight(cellHeight);
                } else {
                    int cellWidth = width / (c.getValues()).size();
                    rb.setMinWidth(cellWidth);
                    rb.setMinimumWidth(cellWidth);
                }
            }
        }
        // Applied even when there are no options, in which case the size is just the
        // column-derived width and height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, marginTop, 0, 0);
        setLayoutParams(params);
        // Binding always ends with the value cleared; a value has to be set again afterwards.
        this.clearValue();
    }

    @Override
    public void setCurrentValue(String value) {
        // Returns only when the new value equals the current one, or when both are null. Passing
        // null while a value is set still goes on, which clears the selection.
        if ((value == null || value.equals(this.getCurrentValue())) && (this.getCurrentValue() == null || this.getCurrentValue().equals(value))) {
            return;
        }
        try {
            // Null or empty values skip this check, so they always clear. A non-empty value is
            // rejected when no options are configured.
            if (this.getColumn() != null && !RFormUtil.isEmpty(value)) {
                final SelectionBoxColumn c = (SelectionBoxColumn) this.getColumn();
                boolean matchFound = false;
                if (c.getValues() == null || c.getValues().isEmpty()) {
                    matchFound = false;
                } else if (!c.isMultiSelect()) {
                    matchFound = matchingOption(value) != null;
                } else {
                    // Every item must match an option. With options "A" and "B", the value "a|B"
                    // is accepted and "A|x" is ignored.
                    String[] items = value.split("\\|");
                    int foundItems = 0;
                    for (String item : items) {
                        if (matchingOption(item) != null) {
                            ++foundItems;
                        }
                    }
                    if (foundItems == items.length) {
                        matchFound = true;
                    }
                }
                if (!matchFound) {
                    return;
                }
            }
            final String oldValue = this.getCurrentValue();
            // The value is stored exactly as given, so its letter case may differ from the
            // options.
            super.setCurrentValue(value);
            // Set while the buttons change so the click listener ignores any clicks these changes
            // set off. The finally block clears it even if something throws.
            this.setIsValueChanging(true);
            if (activeGroup != null) {
                final SelectionBoxColumn column = (SelectionBoxColumn) getColumn();
                activeGroup.clearCheck();
                // A radio group can check only one button, so multi-select draws its checked state
                // with backgrounds. Every button is reset to the unchecked look first.
                if (column.isMultiSelect()) {
                    // reset all to unchecked state
                    for (int i = 0; (i < activeGroup.getChildCount()); i++) {
                        View radioButton = activeGroup.getChildAt(i);
                        if (radioButton instanceof RadioButton) {
                            RadioButton rb = (RadioButton) radioButton;
                            rb.setBackgroundResource(R.drawable.radio_unchecked);
                            rb.setTextColor(getResources().getColor(R.color.radio_button_selected_color));
                        }
                    }
                }
                if (!RFormUtil.isEmpty(value)) {
                    // Buttons are found by tag, which is the exact option text, so each item is
                    // first put in the letter case of the option it matches.
                    for (String tag : value.split("\\|")) {
                        final RadioButton rb = (RadioButton) activeGroup.findViewWithTag(matchingOption(tag));
                        if (rb == null) {
                            continue;
                        }
                        if (column.isMultiSelect()) {
                            // multi-select shows the checked state through the background
                            rb.setBackgroundResource(R.drawable.radio_checked);
                            rb.setTextColor(RFormUtil.parseHexColor("#fff2f2f2"));
                        } else {
                            // Single-select relies on the group's own checked state, cleared above
                            // by clearCheck.
                            activeGroup.check(rb.getId());
                        }
                    }
                }
            }
            // Called after the buttons are updated, with the value from before the change.
            if (getValueChangedListener() != null) {
                getValueChangedListener().onValueChanged(this, oldValue, value);
            }
        } finally {
            this.setIsValueChanging(false);
        }
    }

    @Override
    public void setIsDisabled(boolean isDisabled) {
        // Both groups are updated whichever is active, together with every child button.
        super.setIsDisabled(isDisabled);
        if (horizontalGroup != null) {
            horizontalGroup.setEnabled(!isDisabled);
            horizontalGroup.setFocusableInTouchMode(!isDisabled);
            horizontalGroup.setFocusable(!isDisabled);
            for (int i = 0; i < horizontalGroup.getChildCount(); i++) {
                View child = horizontalGroup.getChildAt(i);
                child.setEnabled(!isDisabled);
            }
            if (isDisabled) {
                // Disabled groups get a gray tint; enabling them restores the selected color.
                horizontalGroup.setTintColor(0xFFCCCCCC);
            } else {
                horizontalGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
            }
        }
        if (verticalGroup != null) {
            verticalGroup.setEnabled(!isDisabled);
            verticalGroup.setFocusableInTouchMode(!isDisabled);
            verticalGroup.setFocusable(!isDisabled);
            for (int i = 0; i < verticalGroup.getChildCount(); i++) {
                View child = verticalGroup.getChildAt(i);
                child.setEnabled(!isDisabled);
            }
            if (isDisabled) {
                verticalGroup.setTintColor(0xFFCCCCCC);
            } else {
                verticalGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
            }
        }
    }

    /** The configured option equal to the item ignoring case, or null. */
    private String matchingOption(String item) {
        // Returns the first option that matches, so the option's own letter case is what comes
        // back.
        for (String opt : ((SelectionBoxColumn) getColumn()).getValues()) {
            if (opt.equalsIgnoreCase(item)) {
                return opt;
            }
        }
        return null;
    }

    /**
     * Bound to each visible button in bindColumn unless editing is blocked.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores clicks while setCurrentValue is redrawing, or while the view is blocked or
            // disabled.
            if (isValueChanging() || isEditBlocked() || isDisabled()) {
                return;
            }
            RadioButton button = (RadioButton) v;
            if (button != null) {
                // The tag is the option text set in bindColumn.
                String buttonValue = button.getTag().toString();
                if (((SelectionBoxColumn) getColumn()).isMultiSelect()) {
                    StringBuilder builder = new StringBuilder();
                    if (!RFormUtil.isEmpty(getCurrentValue())) {
                        List<String> options = new ArrayList<String>(Arrays.asList(getCurrentValue().split("\\|")));

                        // toggle the clicked option in the current selection, matched ignoring
                        // case like the check in setCurrentValue
                        int before = options.size();
                        // Walks backward so removing items leaves the unvisited indices unchanged,
                        // and removes every case-insensitive match. With "A|B", clicking "b"
                        // leaves "A"; clicking "C" gives "A|B|C".
                        for (int i = options.size() - 1; i >= 0; i--) {
                            if (options.get(i).equalsIgnoreCase(buttonValue)) {
                                options.remove(i);
                            }
                        }
                        // Adds the clicked option only if nothing was removed, so each click
                        // toggles it.
                        if (options.size() == before) {
                            options.add(buttonValue);
                        }
                        for (String opt : options) {
                            if (builder.length() > 0) {
                                builder.append("|");
                            }
                            builder.append(opt);
                        }
                    } else {
                        builder.append(buttonValue);
                    }
                    // The built value goes through setCurrentValue, which checks it against the
                    // options and redraws the buttons.
                    setCurrentValue(builder.toString());
                } else {
                    setCurrentValue(buttonValue);
                }
            }
        }
    };
}
