/*
 * Renders one form column as a positioned text box, with optional lookup and drill-down buttons
 * and a numeric pad dialog. bindColumn sizes and places the view from the column's metrics and
 * chooses multi-line mode, input type and tap behavior. The EditText starts non-focusable, so a
 * tap reaches textBoxClickListener, which opens the num pad or enables focus and shows the soft
 * keyboard. Edited text becomes the column value on focus loss, after a 3 second typing pause,
 * from the num pad dialog, or from the LookupScreen result under request code 1010.
 * setCurrentValue raises the value-changing flag around its own setText so the TextWatcher does
 * not treat that text as typing.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.files.DensityUtil;
import app.files.JsonHelper;

import com.solledex.rForm.activity.LookupScreen;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

public class TextBoxView extends ColumnEditorView {
    /**
     * The inner text field inflated from view_rform_textbox; it holds the formatted display text,
     * while the raw value lives in the base class's current value.
     */
    protected EditText editText;
    /**
     * Shown for columns with a lookup option; hidden again on focus loss for sub-detail columns,
     * where it only appears while editing.
     */
    protected ImageView lookupButton;
    protected ImageView drillDownButton;
    /**
     * The open num pad dialog, or null; dismissNumPad clears it so a second dialog replaces the
     * first instead of stacking on it.
     */
    private AlertDialog numPadDialog;


    public TextBoxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextBoxView(Context context, AttributeSet attrs, int defStyle) {
        // Inflation constructors pass a null column, so nothing here may read column fields.
        this(context,attrs,defStyle,null);
    }

    public TextBoxView(Context context, Column column) {
        // Programmatic constructor used when the column definition is already known.
        this(context,null,0,column);
    }

    public TextBoxView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle,column);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, so the findViewById calls below find its
        // children.
        inflater.inflate(R.layout.view_rform_textbox, this, true);
        setBackground(getResources().getDrawable(R.drawable.rounded_border));

        editText = (EditText) findViewById(R.id.editText);
        editText.setClickable(true);
        // Starting non-focusable turns the first tap into a click instead of a focus change;
        // showKeyboard or activate switches focusable-in-touch-mode on when editing really begins.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.addTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(focusChangeListener);

        lookupButton = (ImageView) findViewById(R.id.lookupButton);
        lookupButton.setVisibility(GONE);

        drillDownButton = (ImageView) findViewById(R.id.drilldownButton);
        drillDownButton.setVisibility(GONE);
    }


    OnClickListener textBoxClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Column column = getColumn();
                ColumnType columnType = column.getType();
                // Num pad columns never use the soft keyboard; a read-only one keeps the field
                // unfocusable so a tap does nothing.
                if (columnType == ColumnType.NumPad) {
                    if(!column.isReadOnly()) {
                        showNumPad();
                    }
                    else {
                        editText.setFocusableInTouchMode(false);
                    }
                } else if (columnType == ColumnType.Date
                        || columnType == ColumnType.Time
                        || columnType == ColumnType.DateTime
                        || columnType == ColumnType.ComboBox) {
                    //nothing to do for these types
                } else if(!column.isReadOnly()){
                    // Every other editable type, including text, numbers and QR codes, goes
                    // through the keyboard path, which falls back to the lookup screen if the
                    // keyboard cannot be shown.
                    showKeyboard();
                }
                else {
                    editText.setFocusableInTouchMode(false);
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormTextBoxView.textboxClicked", e);
                // Tap failures are logged and reported to the user instead of propagating into the
                // view system.
                showError(e);
            }
        }
    };

    //region lookup/drill down
    OnClickListener lookupButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showLookup();
        }
    };

    OnClickListener drillDownClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (getOpenDrillDownListener() != null) {
                    // Passes this view and the column's link so the listener can open the linked
                    // report for this value.
                    getOpenDrillDownListener().onOpenDrillDown(TextBoxView.this, getColumn().getColumnLink());
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormTextBoxView.drilldownButtonClicked", e);
                showError(e);
            }
        }
    };
    //endregion

    OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            try {
                // Starts as empty rather than null so the comparison below can call contentEquals
                // on it.
                String value = "";
                Column column = getColumn();
                if (b) {

                    if (column != null && !isEditBlocked()) {
                        // Sub-detail columns keep the lookup button hidden in bindColumn and
                        // reveal it only while the field has focus.
                        if (column.isSubDetailColumn() && column.getType() != ColumnType.QRCode) {
                            if (column.getLookup() != null && column.getLookup().getOptionID() > 0) {
                                lookupButton.setVisibility(VISIBLE);
                            }
                        }
                    }

                    // Editing state must start before the keyboard listener is added, so a
                    // keyboard hide event always finds an active edit.
                    startEditing();


                    //add keyboard hide listener
                    if (getActivity() != null && getActivity() instanceof ReportInScreen) {
                        ((ReportInScreen) getActivity()).addKeyboardListener(hideKeyboardListener);
                    }

                } else {
                    //save current value
                    if (getCurrentValue() != null) {
                        value = getCurrentValue();
                    }

                    String newValue = editText.getText().toString();
                    // Non-empty text is put through the column's format before saving; an empty
                    // field is saved as an empty string unchanged.
                    if (!RFormUtil.isEmpty(newValue) && getColumn() != null) {
                        //format value for saving
                        newValue = RFormUtil.formatColumnValue(newValue, getColumn().getFormat(), getColumnType());
                    }

                    // Saves only when the formatted text differs from the stored value, so focus
                    // loss on an untouched field fires no value change event.
                    if ((value != null && !value.contentEquals(newValue)) || (newValue != null && !newValue.contentEquals(value))) {
                        setCurrentValue(newValue);
                    }

                    //hide lookup button again
                    if (column != null && !isEditBlocked()) {
                        if (column.isSubDetailColumn() && column.getType() != ColumnType.QRCode) {
                            if (column.getLookup() != null && column.getLookup().getOptionID() > 0) {
                                lookupButton.setVisibility(GONE);
                            }
                        }
                    }

                    // Saving happens before the keyboard is hidden and editing ends, so listeners
                    // see the new value while the edit is still active.
                    hideKeyboard();

                    endEditing();

                    // Returns the field to its tap-only state so the next tap again goes through
                    // textBoxClickListener.
                    editText.setFocusableInTouchMode(false);

                    if (getActivity() != null && getActivity() instanceof ReportInScreen) {
                        ((ReportInScreen) getActivity()).removeKeyboardListener(hideKeyboardListener);
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormTextBoxView.onFocusChange", e);
            }
        }
    };


    //handles when keyboard hidden to remove focus from edittext
    BaseActivity.SoftKeyboardListener hideKeyboardListener = new BaseActivity.SoftKeyboardListener() {
        @Override
        public void onKeyboardShown() {

        }

        @Override
        public void onKeyboardHidden() {
            try {
                if (editText.hasFocus()) {
                    editText.clearFocus();
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormTextBoxView.onHideKeyboard", e);
            }
        }
    };


    @Override
    protected void bindColumn(Column column) {

        //view positioning
        int width = 0;
        int height = 0;
        int left = 0;
        int top = 0;

        //scale view height
        if(column.isSubDetailColumn())
        {
            if(column.getHeight()>0)
            {
                height = column.getHeight();
            }
            else
            {
                height = editText.getHeight();
            }
        }
        else{
            // Other columns get at least 24 dp, then scaled for the user's font size; for example
            // a stored height of 10 becomes 24 dp.
            height = DensityUtil.dpToPx(getContext(),Math.max(24,column.getHeight()));
            height = RFormUtil.scaleForFontSize(getContext(),height);
        }

        //scale view width
        if(column.isSubDetailColumn() && column.getWidth()>0)
        {
            // A sub-detail width is also raw pixels; a zero width falls through to the 30 dp
            // minimum in the else branch.
            width = column.getWidth();
        }
        else {
            width = DensityUtil.dpToPx(getContext(), Math.max(30, column.getWidth()));
            width = RFormUtil.scaleForFontSize(getContext(),width);
        }

        //scale view top and left
        left = DensityUtil.dpToPx(getContext(),column.getLeft());
        left = RFormUtil.scaleForFontSize(getContext(),left);

        top = DensityUtil.dpToPx(getContext(),column.getTop());
        top = RFormUtil.scaleForFontSize(getContext(),top);


        // Font size is clamped to 12 to 100 before scaling; a stored 0 becomes 12 and 150 becomes
        // 100.
        int fontSize = Math.max(12,column.getFontSize());
        fontSize = Math.min(fontSize,100);
        fontSize = RFormUtil.scaleForFontSize(getContext(),fontSize);

        //lookup button
        if(column.getLookup()!=null && column.getLookup().getOptionID() > 0 & !isEditBlocked()
                && column.getType() != ColumnType.QRCode)
        {
            // A sub-detail column gets a click listener for the lookup button but keeps it hidden
            // until focus is gained.
            if (column.isSubDetailColumn()) {
                lookupButton.setVisibility(GONE);
            }
            else {
                // Widens the box to at least 60 dp to leave room for the button; this replaces the
                // font-scaled width from above with an unscaled dp value.
                width = Math.max(60, column.getWidth());
                width = DensityUtil.dpToPx(getContext(), width);
                lookupButton.setVisibility(VISIBLE);
            }
            lookupButton.setOnClickListener(lookupButtonClickListener);
        }
        else
        {
            lookupButton.setVisibility(GONE);
            lookupButton.setOnClickListener(null);
        }

        //drill down
        if(column.getColumnLink() != null
                && !RFormUtil.isEmpty(column.getColumnLink().getLinkedReportCode())
                && column.getType()!= ColumnType.QRCode)
        {
            // Sub-detail columns keep their own width even with a drill-down button.
            if(!column.isSubDetailColumn()) {
                width = Math.max(60, column.getWidth());
                width = DensityUtil.dpToPx(getContext(),width);
            }
            drillDownButton.setVisibility(VISIBLE);
            drillDownButton.setOnClickListener(drillDownClickListener);
        }
        else
        {
            drillDownButton.setVisibility(GONE);
            drillDownButton.setOnClickListener(null);
        }

        //QR Code has no background
        if(column.getType() == ColumnType.QRCode)
        {
            setBackground(null);
        }

        //font
        if(fontSize > 0) {
            // The clamp above keeps fontSize at 12 or more before scaling, so this guard only
            // rejects a non-positive result from scaleForFontSize.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        //color before measuring text height
        if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor())) {
            int color = RFormUtil.parseHexColor(column.getColor().getDefaultColor());
            editText.setTextColor(color);
        }

        //gravity/alignment
        switch (column.getAlignment()) {
            case Center:
                editText.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case Right:
                editText.setGravity(Gravity.RIGHT);
                break;
            default:
                editText.setGravity(Gravity.LEFT);
        }

        //if text column or QR code, multiline
        if (column.getType() == ColumnType.Text || column.getType()== ColumnType.QRCode) {
            editText.setSingleLine(false);
            editText.setHorizontalScrollBarEnabled(false);
            editText.setVerticalScrollBarEnabled(true);
            editText.setSelectAllOnFocus(false);
            // ORs in the vertical part so the horizontal alignment chosen by the switch is kept.
            editText.setGravity(editText.getGravity() | Gravity.TOP);
        } else {
            editText.setSingleLine(true);
            editText.setGravity(editText.getGravity() | Gravity.CENTER_VERTICAL);
        }


        //set text to measure it
        editText.setText("ABCDE1234567890");

        //if single line, height determined by size of text
        if (editText.getMaxLines() == 1) {
            // One line: measured with no limits, giving the natural height of one line of text.
            editText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int textHeight= editText.getMeasuredHeight();
            // The height only grows: a configured height taller than the text is kept, and a
            // shorter one is raised to fit the text.
            if(height < textHeight)
            {
                height = textHeight;
            }
        }
        else
        {
            // Multi-line text is measured wrapped to the chosen width, so the minimum height
            // covers the sample's wrapped lines.
            editText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int textHeight= editText.getMeasuredHeight();
            if(height < textHeight)
            {
                height = textHeight;
            }
        }



        // Clears the measuring sample before any real value or format label is shown.
        editText.setText("");

        if (column.isReadOnly()) {
            editText.setFocusableInTouchMode(false);
            // Read-only fields get no click listener and stay unfocusable, so they can never enter
            // edit mode.
            editText.setOnClickListener(null);

        } else {
            editText.setOnClickListener(textBoxClickListener);

            if (column.getType() == ColumnType.Text || column.getType()== ColumnType.QRCode) {
                // These input types also decide which soft keyboard appears once showKeyboard
                // makes the field focusable.
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else if(column.getType() == ColumnType.Integer
                    || column.getType() == ColumnType.Float
                    || column.getType() == ColumnType.Numeric
                    || (!RFormUtil.isEmpty(column.getFormat()) && RFormUtil.isNumberFormat(column.getFormat())))
            {
                // Integer columns allow a sign but no decimal point; Float, Numeric and
                // number-formatted columns also allow a decimal point.
                if(column.getType() == ColumnType.Integer) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
                else {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
            else {
                // No input class is given here, only the no-suggestions flag.
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }

        //show the format's text for an empty value
        if (!RFormUtil.isEmpty(column.getFormat())) {
            // Formatting an empty string gives the label the format shows for a blank value, used
            // as a placeholder.
            String label = RFormUtil.formatText("", column.getFormat());
            editText.setText(label);
        }

        // QR code columns keep whatever layout params they already have; all other types are sized
        // and placed absolutely.
        if(column.getType() != ColumnType.QRCode) {
            RelativeLayout.LayoutParams layoutParams;
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(left, top, 0, 0);
            setLayoutParams(layoutParams);
        }


        // Resets the stored value after the placeholder is shown, so a new column starts empty.
        clearValue();
    }

    private void showNumPad() {
        // Returns silently when editing is blocked, the view is disabled or there is no host
        // activity to own the dialog.
        if(isEditBlocked() || isDisabled() || getActivity()==null)
            return;

        if(getColumnType() == ColumnType.NumPad)
        {
            try {
                // If hideKeyboard reports the keyboard was showing, the method calls itself again
                // and runs the rest only once no keyboard remains to hide.
                if(hideKeyboard())
                {
                    //call this method after keyboard is hidden
                    showNumPad();
                    return;
                }

                //dismiss other dialogs
                dismissNumPad();
                // Dismisses a previous pad and unfocuses other editors so only one input surface
                // is active.
                unfocusOthers();

                int width = RFormUtil.getScreenSize().x;
                // The dialog is 70% of the screen width, capped at 300 dp, and 1.5 times as tall;
                // for example 1080 px at density 3 gives 756 px wide, under the 900 px cap, and
                // 1134 px tall.
                width = width * 7/10;
                int maxWidth = DensityUtil.dpToPx(getContext(), 300f);
                if(width > maxWidth)
                {
                    width = maxWidth;
                }
                int height = width*3/2;

                //create column for num pad
                Column padColumn = getColumn();
                // A separate column object gives the pad view the dialog's pixel size while
                // copying the key, format, font, color and label, so the field's own column is
                // never changed.
                Column numPadColumn = new Column();
                numPadColumn.setBand(padColumn.getBand());
                numPadColumn.setType(ColumnType.NumPad);
                numPadColumn.setKey(padColumn.getKey());
                numPadColumn.setFontSize(padColumn.getFontSize());
                numPadColumn.setFormat(padColumn.getFormat());
                numPadColumn.setAlignment(padColumn.getAlignment());
                numPadColumn.setWidth(width);
                numPadColumn.setHeight(height);
                numPadColumn.setColor(padColumn.getColor());
                numPadColumn.setLabel(padColumn.getLabel());
                numPadColumn.setReadOnly(padColumn.isReadOnly());


                //create view
                final RFormNumpadView numPad = new RFormNumpadView(getContext(),numPadColumn);
                numPad.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                RelativeLayout relativeLayout = new RelativeLayout(getContext());
                relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                relativeLayout.addView(numPad);

                //create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity(), R.style.Theme_AppCompat_Light_Dialog);

                numPadDialog = builder.create();
                numPadDialog.setView(relativeLayout);
                numPadDialog.show();

                // The window size is set after show; setting it only on the builder's dialog
                // before show would leave the dialog at its default size.
                numPadDialog.getWindow().setLayout(width, height);

                // The value and listener are set 50 ms after show; the listener is attached only
                // after the initial value is set, so seeding the pad does not write back into this
                // field.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        numPad.setCurrentValue(getCurrentValue());
                        numPad.setValueChangedListener(new ValueChangedListener() {
                            @Override
                            public void onValueChanged(ColumnEditorView sender, String oldValue, String newValue) {
                                // Each pad change goes straight into this field's value, updating
                                // its text and listeners while the dialog stays open.
                                setCurrentValue(newValue);
                            }
                        });
                    }
                },50);


            }
            catch (Exception ex)
            {
                RFormUtil.logException("RFormTextBoxView.showNumPad", ex);
                showError(ex);
            }
        }
    }

    protected void dismissNumPad() {
        // Safe to call repeatedly; after the first call the field is null and later calls do
        // nothing.
        if(numPadDialog != null)
        {
            numPadDialog.dismiss();
            numPadDialog = null;
        }
    }

    /**
     * Enables touch focus, requests focus on the next UI pass, then asks for the soft keyboard 5
     * ms later; each failure step opens the lookup screen instead.
     */
    public void showKeyboard() {

        try {
            //show keyboard
            if (!isDisabled() && editText.isEnabled() && !editText.hasFocus() && editText.getInputType() != InputType.TYPE_NULL) {

                // Must come before requestFocus, because the field is otherwise not focusable in
                // touch mode and the request would fail.
                editText.setFocusableInTouchMode(true);

                editText.post(new Runnable() {
                    public void run() {
                        try {
                            if (editText.requestFocus()) {
                                editText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // showSoftInput returns false when no keyboard was
                                            // shown; showLookup then returns early itself if the
                                            // column has no lookup.
                                            if (!inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)){
                                                //keyboard not shown, show lookup instead
                                                showLookup();
                                            }
                                        } catch (Exception ex) {
                                            //log
                                            RFormUtil.logException("RFormTextBoxView.showKeyboard", ex);

                                            //keyboard not shown, show lookup instead
                                            showLookup();
                                        }
                                    }
                                }, 5);
                            } else {
                                //no focus, show lookup instead
                                showLookup();
                            }
                        } catch (Exception ex) {
                            //log
                            RFormUtil.logException("RFormTextBoxView.showKeyboard", ex);

                            //keyboard not shown, show lookup instead
                            showLookup();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormTextBoxView.showKeyboard", ex);
            showLookup();
        }
    }


    /**
     * Puts the text box into edit mode without showing the soft keyboard, e.g. before a scan fills
     * it; focus gain starts editing.
     */
    public void activate() {
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    /**
     * Opens LookupScreen for the column's lookup option; the chosen row returns through
     * onActivityResult under request code 1010.
     */
    protected void showLookup() {
        if(isEditBlocked() || isDisabled() || getActivity()==null)
            return;

        try {

            // The second guard checks the data the intent needs: a column in a band with a report
            // and a lookup option ID above zero.
            if (isEditBlocked() || getColumn() == null
                    || getColumn().getBand() == null || getColumn().getBand().getReport() == null
                    || getColumn().getLookup() == null || getColumn().getLookup().getOptionID() <= 0) {
                return;
            }

            // Same keyboard-first order as showNumPad: the lookup screen opens only after the
            // keyboard is gone.
            if (hideKeyboard()) {
                //call this method after keyboard is hidden
                showLookup();
                return;
            }

            //dismiss other dialogs
            dismissNumPad();
            unfocusOthers();

            //start lookup activity
            Intent lookupIntent = new Intent(getActivity(), LookupScreen.class);
            lookupIntent.putExtra("COLUMN_KEY",getColumn().getKey());
            lookupIntent.putExtra("OPTION_ID",getColumn().getLookup().getOptionID());
            lookupIntent.putExtra("LOOKUP",getColumn().getLookup());
            lookupIntent.putExtra("Report_Code",getColumn().getBand().getReport().getReportCode());
            lookupIntent.putExtra("REPORT",getColumn().getBand().getReport());


            // On a ReportInScreen, the lookup also gets a copy of the current record so it can
            // read other fields of the row.
            if(getActivity() instanceof ReportInScreen) {
                //pass a copy of the current record without its parent
                FormRecord record  = ((ReportInScreen) getActivity()).getCurrentRecord();
                FormRecord copy = RFormUtil.copyRecord(record, false, false, false);
                if(copy != null) {
                    // The copy's parent is removed before it is put in the intent, so the parent
                    // record is not sent with it.
                    copy.setParentRecord(null);
                    lookupIntent.putExtra("FORM_RECORD", copy);
                }
            }

            // Request code 1010 is the only code onActivityResult handles.
            startActivityForResultSimple(lookupIntent,1010);
        }
        catch (Exception ex)
        {
            RFormUtil.logException("RFormTextBoxView.showLookup", ex);
            showError(ex);
        }
    }


    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        // The base class handles its own request codes first.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1010 && resultCode == Activity.RESULT_OK && getColumn() != null)
        {
            String columnKey = data.getStringExtra("COLUMN_KEY");
            //check the result belongs to this column
            if(getColumn().getKey().equalsIgnoreCase(columnKey)) {
                try {
                    //get data from intent
                    LinkedHashMap parsedRow = JsonHelper.getMapper().readValue(data.getStringExtra("LOOKUP_RESULT_ROW"), LinkedHashMap.class);

                    if (parsedRow != null) {
                        String newValue = null;

                        //get column key value
                        if (parsedRow.containsKey(getColumn().getKey())) {
                            // Prefers the field named after this column's key; any value that is
                            // not a string throws here and is reported by the catch below.
                            newValue = (String) parsedRow.get(getColumn().getKey());
                        } else if (parsedRow.values().iterator().hasNext()) {
                            //use first value
                            newValue = (String) parsedRow.values().iterator().next();
                        }

                        if (newValue == null) {
                            // A row with no fields, or a null field, clears the value to an empty
                            // string rather than null.
                            setCurrentValue("");
                        } else if (!newValue.equals(getCurrentValue())) {
                            setCurrentValue(newValue);
                        } else if (getValueChangedListener() != null) {
                            // Choosing the same value again would be ignored by setCurrentValue,
                            // so listeners are told directly that the lookup completed.
                            getValueChangedListener().onValueChanged(TextBoxView.this, getCurrentValue(), newValue);
                        }
                    }
                } catch (Exception ex) {
                    RFormUtil.logException("RFormTextBoxView.onActivityResult", ex);
                    showError(ex);
                }
            }
        }
    }


    @Override
    public void focusIfEditable() {
        super.focusIfEditable();

        // An empty field with a lookup opens the lookup at once; otherwise, or when a value is
        // already set, the text field just requests focus.
        if (editText != null && !isEditBlocked() && RFormUtil.isEmpty(getCurrentValue())) {
            if (getColumn() != null && getColumn().getLookup() != null && getColumn().getLookup().getOptionID() > 0) {
                showLookup();
            } else {
                editText.requestFocus();
            }
        } else {
            editText.requestFocus();
        }
    }

    @Override
    public void setCurrentValue(String value) {
        // Runs only when the value really changes, with null handled on both sides; for example
        // null to "" counts as a change, "" to "" does not.
        if((value!=null && !value.equals(getCurrentValue()) || (getCurrentValue()!=null && !getCurrentValue().equals(value)))) {

            try {
                // Captured before the base class updates the value, so listeners get the real
                // previous value.
                String oldValue = getCurrentValue();
                super.setCurrentValue(value);

                //changing currentValue property can trigger setText, which can trigger a valueChanged event
                //track if currentValue being updated due to UI change
                setIsValueChanging(true);

                // Columns whose color depends on another column are colored elsewhere; only
                // self-dependent colors are updated from this value.
                if(getColumn() != null && getColumn().getColor() != null
                        && RFormUtil.isEmpty(getColumn().getColor().getSourceColumnName())) {
                    //pass along if no source column
                    onValueSet(value);
                }

                String formattedValue = value;

                if(!RFormUtil.isEmpty(getColumn().getFormat())) {
                    // The display text is the formatted value, while the stored value stays
                    // unformatted.
                    formattedValue = RFormUtil.formatText(value, getColumn().getFormat());
                }

                // setText is skipped when the display already matches, which avoids a pointless
                // text change event and a reset cursor while typing.
                if(formattedValue == null || !formattedValue.contentEquals(editText.getText().toString()))
                {
                    editText.setText(formattedValue);
                }

                if(getValueChangedListener()!=null)
                {
                    // Listeners get the raw old and new values, not the formatted display text.
                    getValueChangedListener().onValueChanged(this, oldValue, value);
                }

            }
            finally {
                // Always cleared, even when formatting or a listener throws, so later typing is
                // not ignored forever.
                setIsValueChanging(false);
            }
        }
    }

    //track typed changes, apply the new value after a delay
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int startIndex, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int startIndex, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {

                //if changing value ignore changes
                if (isValueChanging()) {
                    return;
                }

                //only track changes made while focused
                if (!editText.hasFocus()) {
                    return;
                }

                final String text = editable.toString();
                // Waits 3 seconds and then saves the raw text only if the field has lost focus and
                // the text has not changed since.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isValueChanging()) {
                                //nothing to do, change due to setCurrentValue within this class
                                return;
                            }

                            // While focus is held the typing continues; the save is left to the
                            // focus-loss branch of focusChangeListener.
                            if(editText.hasFocus())
                            {
                                //ongoing typing
                                return;
                            }

                            // A later edit scheduled its own runnable, which will handle the newer
                            // text, so this stale one does nothing.
                            if(!editText.getText().toString().equals(text))
                            {
                                //text changed again since
                                return;
                            }


                            String oldValue = "";
                            if (getCurrentValue() != null) {
                                oldValue = getCurrentValue();
                            }

                            //check if really changed
                            if ((oldValue != null && !oldValue.equals(text))
                                    || (text != null && !text.equals(oldValue))) {
                                setCurrentValue(text);
                            }

                        }
                        catch (Exception ex)
                        {
                            RFormUtil.logException("RFormTextBoxView.afterTextChanged", ex);
                            showError(ex);
                        }

                    }
                }, 3000);
            }
            catch (Exception ex)
            {
                RFormUtil.logException("RFormTextBoxView.afterTextChanged", ex);
                showError(ex);
            }
        }
    };

    @Override
    public void setIsDisabled(boolean disabled) {
        // Enabling or disabling also restyles the field: grey text and a tinted background when
        // disabled, restored colors and input type when enabled.
        super.setIsDisabled(disabled);

        if(editText != null) {
            editText.setEnabled(!disabled);

            Column column = getColumn();
            if (disabled) {
                editText.setTextColor(Color.DKGRAY);

                //grey background
                if (getBackground() != null) {
                    // MULTIPLY with light grey darkens the rounded border background rather than
                    // replacing it; clearColorFilter below undoes it.
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    getBackground().setColorFilter(filter);
                }
            } else {

                // Restores the same input types that bindColumn chooses, for editable columns
                // only.
                if (column != null && !column.isReadOnly()) {
                    if (column.getType() == ColumnType.Text || column.getType() == ColumnType.QRCode) {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    else if(column.getType() == ColumnType.Integer
                            || column.getType() == ColumnType.Float
                            || column.getType() == ColumnType.Numeric
                            || (!RFormUtil.isEmpty(column.getFormat()) && RFormUtil.isNumberFormat(column.getFormat())))
                    {
                        if(column.getType() == ColumnType.Integer) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        }
                        else {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        }
                    }
                    else {
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                }

                // With a color rule the text color is worked out again from the current text;
                // otherwise it is reset to black.
                if (getColumn() != null && getColumn().getColor() != null && editText.getText() != null) {
                    onValueSet(editText.getText().toString());
                } else {
                    editText.setTextColor(Color.BLACK);
                }

                if (getBackground() != null) {
                    getBackground().clearColorFilter();
                }
            }
        }
    }

    @Override
    public void onValueSet(String columnValue)
    {
        // Color rules are skipped while disabled, so the grey disabled text color is not
        // overwritten by a value change.
        if(getColumn() != null && getColumn().getColor() != null && !isDisabled())
        {
            int color = getConditionalColor(columnValue,getColumn().getColor());
            editText.setTextColor(color);
        }
    }

    @Override
    public void dropFocus() {

        // Keyboard and num pad are closed first, then clearing focus runs the focus-loss branch,
        // which saves the text before the base class drops focus.
        hideKeyboard();
        dismissNumPad();

        if(editText !=null) {
            editText.clearFocus();
        }

        super.dropFocus();
    }
}
