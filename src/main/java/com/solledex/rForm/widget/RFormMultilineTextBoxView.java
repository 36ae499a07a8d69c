package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solledex.rForm.beans.Column;

/**
 * A multiline text box form field view based on {@link TextBoxView}.
 */
public class RFormMultilineTextBoxView extends TextBoxView {
    /**
     * Constructor used by the Android runtime and declaration in `.xml` layout resources.
     */
    public RFormMultilineTextBoxView(Context context, AttributeSet attrs) {
        // Delegates so every construction path reaches the four-argument constructor with a null
        // column.
        this(context, attrs, 0);
    }

    /**
     * Constructor used by the Android runtime and declaration in `.xml` layout resources.
     */
    public RFormMultilineTextBoxView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, null);
    }

    /**
     * Constructor for a view bound to the given column.
     */
    public RFormMultilineTextBoxView(Context context, Column column) {
        this(context, null, 0, column);
    }

    /**
     * Constructor for a view bound to the given column.
     */
    public RFormMultilineTextBoxView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);
    }
}
