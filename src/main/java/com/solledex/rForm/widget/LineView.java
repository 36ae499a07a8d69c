/*
 * Draws a line or box decoration in place of an editable value. bindColumn sizes and places the
 * view from the column's width, height, left and top in dp, font-scaled and with no minimums, and
 * makes the background transparent. dispatchDraw picks the shape from the column type, uses the
 * font size as the stroke width, and draws in the column's default colour or black.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solledex.rForm.beans.Column;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;

public class LineView extends ColumnEditorView {
    public LineView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
        super(context, attrs, defStyleAttr, column);
    }

    @Override
    protected void bindColumn(Column column) {
        // There is no minimum, so a zero width or height gives a zero-size view.
        int MinHeight = RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), column.getHeight()));
        int MinWidth = RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), column.getWidth()));

        int MarginLeft = RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), column.getLeft()));
        int MarginTop = RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), column.getTop()));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MinWidth, MinHeight);
        layoutParams.setMargins(MarginLeft, MarginTop, 0, 0);
        setLayoutParams(layoutParams);

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Column column = getColumn();

        Paint myPaint = new Paint();
        myPaint.setColor(Color.BLACK);
        if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor()))
            myPaint.setColor(RFormUtil.parseHexColor(column.getColor().getDefaultColor()));

        // The stroke width comes from the font size clamped to 1..100 dp, so a font size of 0
        // yields a 1 dp stroke.
        myPaint.setStrokeWidth(RFormUtil.scaleForFontSize(getContext(),DensityUtil.dpToPx(getContext(), Math.min(Math.max(1, column.getFontSize()), 100))));
        myPaint.setStyle(Paint.Style.STROKE);

        // Shapes follow the view's own edges, running from 0 to its laid-out width or height.
        int h = getHeight();
        int w = getWidth();

        // DrawTopBottom and DrawLeftRight draw two opposite edges. Any type not listed draws
        // nothing.
        switch (column.getType()) {
            case DrawHorizontalLine:
                canvas.drawLine(0, 0, w, 0, myPaint);
                break;
            case DrawVerticalLine:
                canvas.drawLine(0, 0, 0, h, myPaint);
                break;
            case DrawBox:
                canvas.drawRect(0, 0, w, h, myPaint);
                break;
            case DrawTopBottom:
                canvas.drawLine(0, 0, w, 0, myPaint);
                canvas.drawLine(0, h, w, h, myPaint);
                break;
            case DrawLeftRight:
                canvas.drawLine(0, 0, 0, h, myPaint);
                canvas.drawLine(w, 0, w, h, myPaint);
                break;
            default:
                break;
        }
    }
}
