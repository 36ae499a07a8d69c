/*
 * Abstract base for a view that edits one form column: it holds the column and a raw string value,
 * and binds the column to the subclass UI through bindColumn once the view is inflated or
 * attached. After that first bind, each setColumn call rebinds. startEditing and endEditing track
 * edit mode and tell an EditModeChangedListener only when the mode actually changes. isEditBlocked
 * combines the disabled flag, the column settings and the state of the record shown by a
 * ReportInScreen host. Storing or clearing a value cancels the async tasks that subclasses
 * register in the pending list, and error tooltips are created, updated and hidden through
 * runnables posted to the view.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnColor;
import com.solledex.rForm.beans.ColumnLink;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import app.files.DensityUtil;
import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the widgets that show and edit the value of a form column.
 */
public abstract class ColumnEditorView extends RFormView {

    /**
     * Inflation constructor: it passes defStyle 0 and a null column, so a column has to arrive
     * later through setColumn before anything is bound.
     */
    public ColumnEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnEditorView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, null);
    }

    /**
     * The column is only stored here; bindColumn waits until onFinishInflate or onAttachedToWindow
     * runs bindColumnIfNeeded.
     */
    public ColumnEditorView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle);
        this.column = column;
        pendingTasks = new ArrayList<AsyncTask>();
    }

    /**
     * Set only by setIsDisabled; while true, isEditBlocked returns true whatever the column says.
     */
    private boolean disabled;
    /**
     * Kept for callers through setIsValueChanging and isValueChanging; nothing in this class reads
     * it.
     */
    private boolean valueChanging;
    private Column column;
    /**
     * Raw stored string; getCurrentValue may return a formatted copy instead.
     */
    private String currentValue;
    /**
     * Guards startEditing and endEditing so each listener callback fires once per change of mode.
     */
    private boolean editing;
    private ValueChangedListener valueChangedListener;
    private GetFormRecordListener getFormRecordListener;
    private OpenDrillDownListener openDrillDownListener;
    private SubDetailChangedListener subDetailChangedListener;
    private EditModeChangedListener editModeChangedListener;
    /**
     * Tasks registered by subclasses through getPendingTasks; cancelPendingTasks cancels them but
     * leaves them in the list.
     */
    private List<AsyncTask> pendingTasks;
    /**
     * Non-null only while a tooltip made by showErrorTooltip is showing; read and written only
     * inside posted runnables.
     */
    private Tooltip.TooltipView errorTooltip;

    public interface ValueChangedListener {
        void onValueChanged(ColumnEditorView source, String oldValue, String newValue);
    }

    public interface GetFormRecordListener {
        FormRecord getFormRecord(ColumnEditorView widget);
    }

    public interface OpenDrillDownListener {
        void onOpenDrillDown(ColumnEditorView widget, ColumnLink drillDown);
    }

    public interface SubDetailChangedListener {
        void onSubDetailChanged(ColumnEditorView source, FormRecord record, FormRecord.RecordAction action);
    }

    public interface EditModeChangedListener {
        void onEditStarted(ColumnEditorView source);
        void onEditFinished(ColumnEditorView source);
    }

    public Column getColumn() {
        return column;
    }

    /**
     * Returns ColumnType.Unknown while no column is set.
     */
    public ColumnType getColumnType() {
        return column != null ? column.getType() : ColumnType.Unknown;
    }

    /**
     * The stored string comes back unchanged when there is no column, the column is binary, or
     * RFormUtil.isEmpty reports it empty. Otherwise it goes through RFormUtil.formatColumnValue
     * with the column's format and type.
     */
    public String getCurrentValue() {
        if (column == null || column.isBinaryColumn() || RFormUtil.isEmpty(currentValue))
            return currentValue;
        else
            return RFormUtil.formatColumnValue(currentValue, column.getFormat(), column.getType());
    }

    public EditModeChangedListener getEditModeChangedListener() {
        return editModeChangedListener;
    }

    public GetFormRecordListener getGetFormRecordListener() {
        return getFormRecordListener;
    }

    public OpenDrillDownListener getOpenDrillDownListener() {
        return openDrillDownListener;
    }

    protected List<AsyncTask> getPendingTasks() {
        return pendingTasks;
    }

    public SubDetailChangedListener getSubDetailChangedListener() {
        return subDetailChangedListener;
    }

    public ValueChangedListener getValueChangedListener() {
        return valueChangedListener;
    }

    /**
     * Set by the first bindColumnIfNeeded; until then setColumn only stores the column.
     */
    private boolean columnApplied;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both lifecycle hooks call bindColumnIfNeeded, and its flag makes whichever runs first do
        // the bind.
        bindColumnIfNeeded();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindColumnIfNeeded();
    }

    // binds the column once; later calls to setColumn rebind directly
    void bindColumnIfNeeded() {
        // The flag is set even when column is null. Example: the view is inflated with no column,
        // onFinishInflate sets the flag, and a later setColumn(c) then calls bindColumn(c)
        // directly.
        if (!columnApplied) {
            if (column != null)
                bindColumn(column);
            columnApplied = true;
        }
    }

    /**
     * Subclasses build their UI for the column here. It runs on the first bind and again on every
     * later setColumn, with whatever column was passed.
     */
    protected abstract void bindColumn(Column column);

    public void focusIfEditable() {
        if (!isEditBlocked())
            requestFocus();
    }

    protected void cancelPendingTasks() {
        try {
            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                // Walks the list backwards and skips tasks already cancelled; cancel(true) also
                // lets a running task be interrupted. Any exception is logged, not rethrown.
                for (int i = pendingTasks.size() - 1; i >= 0; i--) {
                    AsyncTask task = pendingTasks.get(i);
                    if (!task.isCancelled())
                        task.cancel(true);
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.cancelPendingTasks", ex);
        }
    }

    /**
     * Hides the tooltip first; setCurrentValue then cancels pending tasks and stores null. No
     * ValueChangedListener call is made on this path.
     */
    public void clearValue() {
        hideErrorTooltip();
        setCurrentValue(null);
    }

    /**
     * Returns true in this class.
     */
    public boolean canEdit() {
        return true;
    }

    protected void endEditing() {
        try {
            // onEditFinished fires only when edit mode was active, so a second call does nothing.
            if (editing) {
                editing = false;
                if (editModeChangedListener != null)
                    editModeChangedListener.onEditFinished(this);
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.endEditing", ex);
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isValueChanging() {
        return valueChanging;
    }

    /**
     * Checks run in order: the disabled flag, a read-only column, a non-editable default value,
     * then the key-column rule. Example: a key column holding "42" in a ReportInScreen whose
     * current record is not offlined and has any action other than Insert is blocked; with action
     * Insert it stays editable.
     */
    public boolean isEditBlocked() {

        if (disabled)
            return true;

        if (column != null) {
            if (column.isReadOnly())
                return true;
            // A default value blocks editing unless the column marks it as editable.
            if (column.getDefaultValue() != null &&
                    !column.isDefaultValueEditable())
                return true;
            // A key column locks once it holds a value, but only inside a ReportInScreen that has
            // a current record.
            if (column.isKeyColumn() &&
                    !RFormUtil.isEmpty(currentValue) &&
                    getActivity() != null &&
                    getActivity() instanceof ReportInScreen) {
                ReportInScreen screen = (ReportInScreen) getActivity();
                if (screen.getCurrentRecord() != null &&
                        !screen.getCurrentRecord().isOfflined() &&
                        screen.getCurrentRecord().getAction() != FormRecord.RecordAction.Insert)
                    return true;
            }
        }

        return false;
    }

    /**
     * Any exception is logged, shown through showError, and yields false.
     */
    protected boolean isCameraAvailable() {
        try {
            return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.isCameraAvailable", ex);
            showError(ex);
        }
        return false;
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onValueSet(String value) {
    }

    /**
     * Rebinds at once only after the first bind has happened; before that, bindColumnIfNeeded
     * binds the stored column.
     */
    public void setColumn(Column column) {
        this.column = column;
        if (columnApplied)
            bindColumn(column);
    }

    /**
     * Cancels tasks started for the previous value before storing the new raw, unformatted string.
     */
    public void setCurrentValue(String value) {
        cancelPendingTasks();
        currentValue = value;
    }

    public void setEditModeChangedListener(EditModeChangedListener listener) {
        this.editModeChangedListener = listener;
    }

    public void setGetFormRecordListener(GetFormRecordListener listener) {
        this.getFormRecordListener = listener;
    }

    /**
     * The flag is stored before setEnabled, so isEditBlocked reflects it even if setEnabled
     * throws, which is only logged.
     */
    public void setIsDisabled(boolean value) {
        disabled = value;

        boolean enabled = !value;

        try {
            setEnabled(enabled);
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.setIsDisabled", ex);
        }
    }

    public void setIsValueChanging(boolean value) {
        valueChanging = value;
    }

    public void setOpenDrillDownListener(OpenDrillDownListener listener) {
        this.openDrillDownListener = listener;
    }

    public void setSubDetailChangedListener(SubDetailChangedListener listener) {
        this.subDetailChangedListener = listener;
    }

    public void setValueChangedListener(ValueChangedListener listener) {
        this.valueChangedListener = listener;
    }

    public void dropFocus() {
        clearFocus();
    }

    /**
     * Calls dropFocus on every other widget in the host's widget map, then hides the keyboard.
     * hideKeyboard acts only if this view still has focus.
     */
    protected void unfocusOthers() {

        if (getActivity() instanceof ReportInScreen) {
            ReportInScreen screen = (ReportInScreen) getActivity();
            if (screen.getWidgetMap() != null) {
                for (ColumnEditorView widget : screen.getWidgetMap().values()) {
                    if (widget != this)
                        widget.dropFocus();
                }
            }
        }

        hideKeyboard();
    }

    protected String resolveText(String text, String format) {
        return RFormUtil.formatText(text, format);
    }

    public int getConditionalColor(String value, ColumnColor columnColor) {
        return RFormUtil.getConditionalColor(value, columnColor);
    }

    /**
     * The work is posted to the view's queue, so it runs in order with runnables posted by
     * showErrorTooltip; a hide posted after a show removes that tooltip.
     */
    public void hideErrorTooltip() {
        try {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (errorTooltip != null) {
                            errorTooltip.hide();
                            errorTooltip = null;
                        }
                    } catch (Exception ex) {
                        RFormUtil.logException("RFormView.hideErrorTooltip", ex);
                    }
                }
            });
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.hideErrorTooltip", ex);
        }
    }

    /**
     * Returns true only when there is an activity, this view has focus, a current focus view
     * exists, and the input method reports that it hid the keyboard; otherwise it returns false.
     */
    public boolean hideKeyboard() {
        boolean result = false;
        try {
            if (getActivity() != null && hasFocus()) {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    result = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.hideKeyboard", ex);
        }
        return result;
    }

    public void showErrorTooltip(final String text) {
        try {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Empty text hides the tooltip instead. An existing tooltip only gets its
                        // text replaced, so repeated errors never stack a second tooltip.
                        if (!RFormUtil.isEmpty(text)) {
                            if (errorTooltip == null) {
                                // Zero duration and zero radius for the floating animation.
                                Tooltip.AnimationBuilder config =
                                        new Tooltip.AnimationBuilder()
                                        .setDuration(0L)
                                        .setRadius(0)
                                        .build();

                                // A maximum width of 300 dp, converted to pixels and then scaled
                                // by RFormUtil.scaleForFontSize.
                                int width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), 300.0F));

                                errorTooltip = Tooltip.make(
                                        getActivity(),
                                        new Tooltip.Builder()
                                                .anchor(ColumnEditorView.this, Tooltip.Gravity.RIGHT)
                                                .text(text)
                                                .maxWidth(width)
                                                .withArrow(true)
                                                .withOverlay(false)
                                                .withStyleId(R.style.ErrorTooltip)
                                                .floatingAnimation(config)
                                                .build());
                                errorTooltip.show();
                            } else {
                                errorTooltip.setText(text);
                            }
                        } else {
                            hideErrorTooltip();
                        }
                    } catch (Exception ex) {
                        RFormUtil.logException("RFormView.showErrorTooltip", ex);
                    }
                }
            });
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.showErrorTooltip", ex);
        }
    }

    /**
     * Mirrors endEditing: onEditStarted fires only when the mode changes from false to true.
     */
    protected void startEditing() {
        try {
            if (!editing) {
                editing = true;
                if (editModeChangedListener != null)
                    editModeChangedListener.onEditStarted(this);
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormView.startEditing", ex);
        }
    }
}
