/*
 * Shows a read-only column label or value as text, which may be rendered as HTML or made into a
 * clickable drill-down link. bindColumn sizes the view from the column's geometry and its measured
 * text, sets font size, colour and alignment, and sets the initial label. setCurrentValue formats
 * the value, chooses plain or HTML rendering, applies a conditional colour and notifies the
 * value-changed listener. setIsDisabled and onValueSet share control of the text colour.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solledex.rForm.beans.Column;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;
import com.zzhoujay.richtext.RichText;

public class LabelView extends ColumnEditorView {
    /**
     * Inflated from view_rform_label in the constructor, so it is null while the superclass
     * constructor runs.
     */
    private TextView textView;

    public LabelView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
        super(context, attrs, defStyleAttr, column);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, and its textView child is looked up afterwards.
        inflater.inflate(R.layout.view_rform_label, this, true);
        textView = (TextView) findViewById(R.id.textView);
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    protected void bindColumn(Column column) {
        // Main-band labels get at least 24 dp of height and 30 dp of width, converted and
        // font-scaled. Sub-detail columns with a positive size use it raw.
        int MinHeight = column.isSubDetailColumn() && column.getHeight() > 0 ? column.getHeight() : RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), Math.max(24, column.getHeight())));
        int MinWidth = column.isSubDetailColumn() && column.getWidth() > 0 ? column.getWidth() : RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), Math.max(30, column.getWidth())));

        int MarginLeft = RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), column.getLeft()));
        int MarginTop = RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), column.getTop()));

        // The font size is clamped to 12..100 before scaling, so 8 becomes 12 and 150 becomes 100.
        // It is then applied in dip units.
        int textSize = RFormUtil.scaleForFontSize(getContext(),Math.min(Math.max(12, column.getFontSize()), 100));

        // A label linked to a report code becomes a button that is at least 60 dp wide, has a
        // rounded background and opens the drill-down on click.
        if (column.getColumnLink() != null && !RFormUtil.isEmpty(column.getColumnLink().getLinkedReportCode())) {
            MinWidth = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(60, column.getWidth())));

            textView.setBackground(getResources().getDrawable(R.drawable.rounded_button_background));
            textView.setOnClickListener(linkClickListener);
        } else {
            textView.setBackground(null);
            textView.setOnClickListener(null);
        }

        if (textSize > 0)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor()))
            textView.setTextColor(RFormUtil.parseHexColor(column.getColor().getDefaultColor()));

        // Center centres on both axes, Right aligns right and centres vertically, and any other
        // alignment aligns left.
        switch (column.getAlignment()) {
            case Center:
                textView.setGravity(Gravity.CENTER);
                break;
            case Right:
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            default:
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }

        // System columns get no translated label. value2 starts empty, so the column format is
        // applied to empty text. Its result replaces the label only if it is non-empty and this is
        // not a SystemValueColumnView.
        String label = !column.isSystemColumn() ? column.getBand().getReport().getTranslatedText(column.getLabel()) : null;
        String value2 = "";
        if (RFormUtil.isEmpty(label) && !RFormUtil.isEmpty(column.getFormat()))
            value2 = RFormUtil.formatText(value2, column.getFormat());
        if (!RFormUtil.isEmpty(value2) && this instanceof SystemValueColumnView == false)
            label = value2;

        setCurrentValue(label != null ? label : "");

        // The first pass measures height with the width capped at MinWidth, so wrapped text can
        // raise MinHeight. The second pass measures unconstrained width under that height and can
        // widen MinWidth. The view therefore grows to fit its text and never shrinks below the
        // minimums.
        textView.measure(MeasureSpec.makeMeasureSpec(MinWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int textHeight = textView.getMeasuredHeight();
        if (MinHeight < textHeight)
            MinHeight = textHeight;

        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(MinHeight, MeasureSpec.AT_MOST));
        int textWidth = textView.getMeasuredWidth();
        if (MinWidth < textWidth)
            MinWidth = textWidth;

        // New params always replace any existing ones, together with the column's margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MinWidth, MinHeight);
        layoutParams.setMargins(MarginLeft, MarginTop, 0, 0);
        setLayoutParams(layoutParams);
    }

    /**
     * Passes the column's link to the drill-down listener; does nothing when no listener is set.
     */
    View.OnClickListener linkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getOpenDrillDownListener() != null)
                getOpenDrillDownListener().onOpenDrillDown(LabelView.this, getColumn().getColumnLink());
        }
    };

    @Override
    public void clearValue() {
        // After the base reset, restores the translated label, or the column format applied to
        // empty text when there is no label. Nothing is restored for a SystemValueColumnView or
        // when the result is empty.
        super.clearValue();
        if (getColumn() != null) {
            String defaultValue = getColumn().getBand().getReport().getTranslatedText(getColumn().getLabel());
            String value2 = "";
            if (RFormUtil.isEmpty(defaultValue) && !RFormUtil.isEmpty(getColumn().getFormat()))
                value2 = RFormUtil.formatText(value2, getColumn().getFormat());
            if (!RFormUtil.isEmpty(value2))
                defaultValue = value2;

            if (!RFormUtil.isEmpty(defaultValue) && this instanceof SystemValueColumnView == false)
                setCurrentValue(defaultValue);
        }
    }

    private boolean isHtml;
    @Override
    public void setCurrentValue(String value) {
        // Acts only on a real change, with null counted as different from any string.
        if (value != null && !value.equals(getCurrentValue()) || getCurrentValue() != null && !getCurrentValue().equals(value)) {
            try {
                // The listener is given this old raw value and the new raw value, not the
                // formatted text.
                String oldValue = getCurrentValue();
                super.setCurrentValue(value);
                setIsValueChanging(true);

                String formattedValue = value;
                if (!RFormUtil.isEmpty(getColumn().getFormat()))
                    formattedValue = RFormUtil.formatText(value, getColumn().getFormat());

                if (formattedValue != null) {
                    // Non-breaking spaces and both line-break tags are replaced before the HTML
                    // test, so text whose only tags are line breaks stays plain.
                    formattedValue = formattedValue.replace("&nbsp;", " ");
                    formattedValue = formattedValue.replace("<br>", "\r\n");
                    formattedValue = formattedValue.replace("<br/>", "\r\n");
                    // rendered as HTML when a short tag follows the first '<'
                    isHtml = formattedValue.indexOf(">") > formattedValue.indexOf("<") && formattedValue.indexOf(">") - formattedValue.indexOf("<") <= 10;
                } else
                    isHtml = false;

                if (!isHtml) {
                    // Plain text is set only when it differs; HTML is always passed to RichText
                    // again.
                    if (formattedValue == null || !formattedValue.contentEquals(textView.getText().toString()))
                        textView.setText(formattedValue);
                } else {
                    RichText.from(formattedValue)
                            .into(textView);
                }

                // The conditional colour is recomputed from the value itself only when the colour
                // rule has no source column name.
                if (getColumn() != null && getColumn().getColor() != null && RFormUtil.isEmpty(getColumn().getColor().getSourceColumnName()))
                    onValueSet(value);

                if (getValueChangedListener() != null)
                    getValueChangedListener().onValueChanged(LabelView.this, oldValue, value);
            } finally {
                setIsValueChanging(false);
            }
        }
    }

    @Override
    public void setIsDisabled(boolean value) {
        // Disabled labels turn light grey. Re-enabling recomputes the conditional colour from the
        // displayed text when a colour rule exists, and otherwise falls back to black.
        super.setIsDisabled(value);
        if (textView != null) {
            if (value)
                textView.setTextColor(Color.LTGRAY);
            else if (getColumn() != null && getColumn().getColor() != null && textView.getText() != null)
                onValueSet(textView.getText().toString());
            else
                textView.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onValueSet(String value) {
        // Leaves the colour alone while disabled, so the grey set by setIsDisabled stays.
        if (getColumn() != null && getColumn().getColor() != null && !isDisabled()) {
            textView.setTextColor(getConditionalColor(value, getColumn().getColor()));
        }
    }
}
