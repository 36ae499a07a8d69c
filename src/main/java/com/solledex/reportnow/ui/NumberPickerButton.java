/*
 * Steps an attached number picker up or down, with the button's view id choosing the direction. A
 * touch or trackball gesture ending, or a centre or Enter key being released, triggers one step
 * before the normal ImageButton handling runs. setNumberPicker must be called before any of these
 * events reach the button.
 */
package com.solledex.reportnow.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import picker.NumberPicker;

import com.solledex.reportnow.R;

/**
 * A button that represents the logical increase or
 * decrease of the current position in the number picker.
 */
public class NumberPickerButton extends ImageButton {

    private NumberPicker numberPicker;

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ids other than increment or decrement do nothing.
     */
    private void step() {
        if (R.id.increment == getId()) {
            numberPicker.increment();
        } else if (R.id.decrement == getId()){
            numberPicker.decrement();
        }
    }

    private void handleTouchRelease(MotionEvent event) {
        // A cancelled gesture steps just as a release does, while down and move events never step.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            step();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            step();
        }
        // The event still goes to the superclass, so standard key handling continues after the
        // step.
        return super.onKeyUp( keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouchRelease( event);
        return super.onTouchEvent( event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        handleTouchRelease( event);
        return super.onTrackballEvent( event);
    }

    public void setNumberPicker(NumberPicker numberPicker) {
        this.numberPicker = numberPicker;
    }
}
