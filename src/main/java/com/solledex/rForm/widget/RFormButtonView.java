/*
 * Renders one form column either as a text button or as an image button, and turns a tap into a
 * save, post, new-record or drill-down action on the hosting ReportInScreen. bindColumn sizes and
 * styles the view from the column and picks the mode. For image buttons it first shows a logo
 * cached in Realm, then asks for a network copy, with a progress spinner covering the gap. One
 * click listener serves both buttons and works in two queued steps: runDeferred leaves edit mode,
 * then postDeferred reads the column type and acts. setCurrentValue keeps the button text and
 * conditional color in step with the value.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import app.files.DensityUtil;
import app.files.ValueHolder;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.ButtonColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.FormLogoEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;

import io.realm.Realm;

public class RFormButtonView extends ColumnEditorView {
    private Button button;
    private ImageButton imageButton;

    private RelativeLayout imageContainer;
    private LinearLayout outerLayout;
    private ContentLoadingProgressBar progressBar;

    /**
     * Taps are ignored when the host activity is missing or is not a ReportInScreen, or when the
     * view is disabled. The action itself is queued through postDeferred from inside the
     * runDeferred step, so it runs after exitEditMode has been called rather than during the tap.
     * Every level catches and logs its own exceptions, so a failure in one step does not escape
     * into the click dispatch.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (getActivity() == null
                        || !(getActivity() instanceof ReportInScreen)
                        || isDisabled()) {
                    return;
                }

                ReportInScreen reportScreen = (ReportInScreen) getActivity();

                reportScreen.runDeferred(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reportScreen.exitEditMode();
                                    reportScreen.postDeferred(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ColumnType columnType = getColumnType();

                                                if (columnType == ColumnType.ButtonSave) {
                                                    Report report = reportScreen.getReport();
                                                    FormRecord record = reportScreen.getCurrentRecord();

                                                    if (report != null
                                                            && record != null
                                                            && !report.isReadOnly()) {
                                                        // Save needs a report that is not read-only, a
                                                        // current record, and the permission that matches
                                                        // the record: allowAdd for a record whose action is
                                                        // Insert, allowEdit for any other action. For
                                                        // example, a non-Insert record on a report with
                                                        // allowAdd true and allowEdit false is not
                                                        // submitted.
                                                        if (record.getAction() == FormRecord.RecordAction.Insert && report.isAllowAdd()
                                                                || record.getAction() != FormRecord.RecordAction.Insert && report.isAllowEdit()) {
                                                            reportScreen.submitCurrentRecord();
                                                        }
                                                    }
                                                } else if (columnType == ColumnType.ButtonPost) {
                                                    Report report = reportScreen.getReport();
                                                    FormRecord record = reportScreen.getCurrentRecord();

                                                    if (report != null
                                                            && record != null
                                                            && !report.isReadOnly()) {
                                                        if (record.getAction() == FormRecord.RecordAction.Insert && report.isAllowAdd()
                                                                || record.getAction() != FormRecord.RecordAction.Insert && report.isAllowEdit()) {
                                                            // Post passes the same add/edit check as save and
                                                            // additionally requires allowPost.
                                                            if (report.isAllowPost()) {
                                                                reportScreen.postRecord();
                                                            }
                                                        }
                                                    }
                                                } else if (columnType == ColumnType.ButtonNew) {
                                                    Report report = reportScreen.getReport();
                                                    // A new record is added only when the report is
                                                    // writable and allows adding.
                                                    if (!report.isReadOnly() && report.isAllowAdd()) {
                                                        reportScreen.addFormRecord();
                                                    }
                                                } else if (columnType == ColumnType.Button) {
                                                    // Plain buttons hand the column's link to the
                                                    // drill-down listener. When no listener is set, the
                                                    // tap does nothing.
                                                    if (getOpenDrillDownListener() != null) {
                                                        getOpenDrillDownListener().onOpenDrillDown(RFormButtonView.this, getColumn().getColumnLink());
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                RFormUtil.logException("RFormButtonView.onButtonClicked", ex);
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    RFormUtil.logException("RFormButtonView.onButtonClicked", ex);
                                }
                            }
                        },
                        true);
            } catch (Exception ex) {
                RFormUtil.logException("RFormButtonView.onButtonClicked", ex);
            }
        }
    };

    /**
     * True while the spinner replaces the image button. It is written only inside runnables posted
     * to this view, so it changes on the UI thread.
     */
    private boolean loading;

    /**
     * Posts to the view's queue so that async image callbacks can call it from any thread. The
     * posted step swaps the spinner back for the image button. It does nothing when the view has
     * no activity.
     */
    private void hideLoading() {
        if (getActivity() == null)
            return;

        post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                progressBar.hide();
                imageButton.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Does nothing when already loading. The flag is set only when the posted step runs, so two
     * calls made before that both post a step; the second run just repeats the same visibility
     * changes.
     */
    private void showLoading() {
        if (loading || getActivity() == null)
            return;

        post(new Runnable() {
            @Override
            public void run() {
                loading = true;
                imageButton.setVisibility(GONE);
                progressBar.show();
            }
        });
    }


    /**
     * A null bitmap hides the image button and makes it unclickable, except for signature column
     * types, which stay visible and clickable. In every case the bitmap is assigned and the
     * spinner is hidden.
     */
    private void displayPhoto(Bitmap bitmap) {
        try {
            if (bitmap == null
                    && getColumnType() != ColumnType.Signature
                    && getColumnType() != ColumnType.SignatureFile
                    && getColumnType() != ColumnType.SignaturePath) {
                imageButton.setVisibility(INVISIBLE);
                imageButton.setClickable(false);
            } else {
                imageButton.setVisibility(VISIBLE);
                imageButton.setClickable(true);
            }

            imageButton.setImageBitmap(bitmap);
            hideLoading();
        } catch (Exception ex) {
            RFormUtil.logException("RFormImageView.displayPhoto", ex);
        }
    }

    @Override
    protected void bindColumn(Column column) {
        // For a sub-detail column with a positive height, that height is used as given in pixels.
        // Otherwise the column height is floored at 24dp, converted to pixels and scaled for font
        // size. For example, a height of 10 becomes dpToPx(24) before scaling. Width follows the
        // same rule with a 30dp floor.
        int height = column.isSubDetailColumn() && column.getHeight() > 0
                ? column.getHeight() : RFormUtil.scaleForFontSize(getContext(),
                DensityUtil.dpToPx(getContext(), Math.max(24, column.getHeight())));
        int width = column.isSubDetailColumn() && column.getWidth() > 0
                ? column.getWidth() : RFormUtil.scaleForFontSize(getContext(),
                DensityUtil.dpToPx(getContext(), Math.max(30, column.getWidth())));

        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));

        // The font size is clamped to 12..100 before scaling, so a column font size of 0 yields a
        // scaled 12.
        int fontSize = RFormUtil.scaleForFontSize(getContext(), Math.min(Math.max(12, column.getFontSize()), 100));

        if (fontSize > 0) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor())) {
            button.setTextColor(RFormUtil.parseHexColor(column.getColor().getDefaultColor()));
        }

        // Alignment sets only the horizontal gravity; text is always centered vertically.
        switch (column.getAlignment()) {
            case Center:
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;
            case Right:
                button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            default:
                button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }

        String label = column.getBand().getReport().getTranslatedText(column.getLabel());
        // An empty label is replaced by the format applied to an empty value, when that gives text.
        if (RFormUtil.isEmpty(label) && !RFormUtil.isEmpty(column.getFormat())) {
            String labelFormatted = RFormUtil.formatText("", column.getFormat());
            if (!RFormUtil.isEmpty(labelFormatted)) {
                label = labelFormatted;
            }
        }

        // "&nbsp;" entities in the label become plain spaces.
        if (label != null) {
            label = label.replace("&nbsp;", " ");
        }

        button.setText(label);
        // The button is measured with unconstrained width and at most the chosen height. A label
        // wider than the column therefore widens the view instead of being clipped, so the column
        // width acts only as a minimum.
        if (!RFormUtil.isEmpty(button.getText().toString())) {
            button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            int measuredWidth = button.getMeasuredWidth();
            if (width < measuredWidth) {
                width = measuredWidth;
            }
        }

        // The label is also stored as the current value. Through setCurrentValue this applies the
        // column format and the conditional color to the shown text.
        setCurrentValue(label);

        // image button
        if (((ButtonColumn) column).isImageButton()) {
            outerLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border));
            button.setBackground(null);

            imageContainer.setVisibility(VISIBLE);
            if (((ButtonColumn) column).isWithoutBorder()) {
                outerLayout.setBackground(null);
            }
            button.setVisibility(GONE);

            // Records whether a cached logo was decoded inside the Realm block, so that the
            // spinner is shown only when none was.
            final ValueHolder<Bitmap> bitmapValueHolder = new ValueHolder<>();
            // try-with-resources closes the Realm instance. A failed lookup or decode is logged,
            // and the view then falls back to the spinner.
            try (Realm realm = RealmUtil.getRealmInstance()) {
                FormLogoEntity formLogoEntity = RealmUtil.getFormLogoEntity(realm, column.getBand().getReport().getReportCode(),
                        column.getKey());

                if (formLogoEntity != null
                        && formLogoEntity.getLogoData() != null
                        && formLogoEntity.getLogoData().length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(formLogoEntity.getLogoData(), 0, formLogoEntity.getLogoData().length);

                    if (bitmap != null) {
                        bitmapValueHolder.set(bitmap);
                        displayPhoto(bitmap);
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormButtonView.init", e);
            }

            // With a cached logo, no spinner is shown while the network copy loads.
            if (bitmapValueHolder.get() == null) {
                showLoading();
            }

            // The image is fetched whatever the connectivity result is, and on error the spinner
            // is hidden. A network image replaces the cached one only when it is non-null.
            RFormUtil.checkServerSession(new RFormUtil.BooleanCallback() {
                @Override
                public void onError(Exception ex) {
                    hideLoading();
                }

                @Override
                public void onResult(boolean hasInternet) {
                    RFormUtil.loadButtonImageAsync((column).getBand().getReport().getReportCode(), column.getKey(), 0, 0, new RFormUtil.BitmapCallback() {
                        @Override
                        public void onError(Exception ex) {
                            hideLoading();
                            RFormUtil.logException("RFormButtonView.init", ex);
                        }

                        @Override
                        public void onResult(Bitmap bitmap) {
                            hideLoading();
                            if (bitmap != null) {
                                displayPhoto(bitmap);
                            }
                        }
                    });
                }
            });
        } else {
            imageContainer.setVisibility(GONE);
        }

        // The view is positioned inside its RelativeLayout parent by left and top margins, with
        // the computed width and height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        setLayoutParams(layoutParams);
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public void setCurrentValue(String value) {
        // Runs only on a real change, with null and a string counting as different. For example,
        // null to null or "A" to "A" does nothing. isValueChanging stays true while the change is
        // applied and is reset in finally, even if a step throws.
        if (value != null && !value.equals(getCurrentValue())
                || getCurrentValue() != null && !getCurrentValue().equals(value)) {
            try {
                String oldValue = getCurrentValue();
                super.setCurrentValue(value);
                setIsValueChanging(true);

                // The color is recomputed from the value only when the color rule names no source
                // column.
                if (getColumn() != null
                        && getColumn().getColor() != null
                        && RFormUtil.isEmpty(getColumn().getColor().getSourceColumnName())) {
                    onValueSet(value);
                }

                String displayValue = value;
                // The shown text is the format applied to the value when a format is set. setText
                // is skipped when the button already shows that text.
                if (!RFormUtil.isEmpty(getColumn().getFormat())) {
                    displayValue = RFormUtil.formatText(value, getColumn().getFormat());
                }

                if (displayValue == null || !displayValue.contentEquals(button.getText().toString())) {
                    button.setText(displayValue);
                }

                // The listener receives the old and new raw values, not the formatted text.
                if (getValueChangedListener() != null) {
                    getValueChangedListener().onValueChanged(this, oldValue, value);
                }

            } finally {
                setIsValueChanging(false);
            }
        }
    }

    @Override
    public void setIsDisabled(boolean isDisabled) {
        super.setIsDisabled(isDisabled);

        // Disabled buttons get grey text. Re-enabling recomputes the conditional color from the
        // shown text, or falls back to black when there is no color rule.
        if (button != null) {
            button.setEnabled(!isDisabled);
            button.setFocusableInTouchMode(!isDisabled);
            button.setFocusable(!isDisabled);

            if (isDisabled) {
                button.setTextColor(Color.LTGRAY);
            } else {
                if (getColumn() != null && getColumn().getColor() != null && button.getText() != null) {
                    onValueSet(button.getText().toString());
                } else {
                    button.setTextColor(Color.BLACK);
                }
            }
        }
    }

    @Override
    public void onValueSet(String value) {
        // The text color comes from getConditionalColor for the given value. Without a color rule,
        // the color is left unchanged.
        if (getColumn() != null && getColumn().getColor() != null) {
            int color = getConditionalColor(value, getColumn().getColor());
            button.setTextColor(color);
        }
    }

    public RFormButtonView(Context context, Column column) {
        this(context, null, 0, column);
    }

    /**
     * Inflates the layout into this view and wires the same click listener to both the text button
     * and the image button. bindColumn and the loading helpers use the child views found here.
     */
    public RFormButtonView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_rform_button, this, true);

        button = findViewById(R.id.button);
        button.setOnClickListener(clickListener);

        imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(clickListener);

        outerLayout = findViewById(R.id.outerLayout);

        imageContainer = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);
    }
}
