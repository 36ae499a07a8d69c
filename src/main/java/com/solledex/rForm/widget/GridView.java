/*
 * Shows a JSON dataset, a "Columns" array of column descriptors and a "Rows" array of cells
 * matched to columns by position, as a table with a header row, an optional filter row and a
 * ListView of rows. setDataset runs buildColumns, which writes derived keys such as
 * "ResolvedColumnType", "Alignment" and "ColumnWidth" back into each column token, builds the
 * header and filter views, and installs a GridDatasetAdapter that reads those keys when it creates
 * and binds rows. The adapter shows filteredRows, which applyFilter and applySorting rebuild on
 * one background thread and publish with post. Row views carry rowTagOffset plus their position as
 * a tag, so cell and editor events map back to a row and its "__RECORDID__" value.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.files.DensityUtil;
import app.files.GlideProvider;
import app.files.JsonHelper;
import app.rform.ui.DatePickerFragment;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.solledex.rForm.activity.AnnotationActivity;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Alignment;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnColor;
import com.solledex.rForm.beans.ColumnLink;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Setters such as setReport, setAllowFiltering, setAllowSorting, setAutoSizeColumnWidth and
 * setHeaderRowFontColor are read while buildColumns runs, so the header, filter row and column
 * widths built there only reflect values set before setDataset is called. setIsSubDetail and
 * setSubBandName are read later, when row views are created and bound.
 */
public class GridView extends RFormView {

    /**
     * Source of report column definitions, matched by column name in buildColumns and copied again
     * per cell in onCreateViewHolder; it also translates labels into header captions. When null,
     * columns keep only what their JSON tokens carry, and no editors are created because no token
     * gets a "ReportColumn".
     */
    private Report report = null;
    private JsonNode dataset = null;
    private JsonNode columns = null;
    private JsonNode rows = null;
    private JsonNode filteredRows = null;
    /**
     * Filter text per column index, where the index counts every column of the dataset, hidden
     * ones included, because filter edits are tagged with their loop index. All stored filters
     * must match for a row to stay visible.
     */
    private LinkedHashMap<Integer, String> columnFilters = null;
    /**
     * Sort order, "ASC" or "DESC", per column index. Header clicks leave at most one entry, and
     * applySorting reads only the first entry.
     */
    private LinkedHashMap<Integer, String> columnSortings = null;
    /**
     * Validation messages keyed first by record id and then by column key. onBindViewHolder shows
     * the matching message as a tooltip on that cell's editor and hides the tooltip otherwise.
     * While this is null, editor tooltips are left as they are.
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> fieldValidationErrors = null;
    private HashMap<String, String> lookupCache = null; //key = {recordId}|{columnKey}, value = lookup source value

    private LinearLayout headerRow = null;
    private LinearLayout filterRow = null;
    private ListView listView = null;
    /**
     * Replaced by each buildColumns call that finds both arrays, because its constructor caches
     * per-column links, colors and the record id column from the column tokens.
     */
    private GridDatasetAdapter adapter = null;

    private OnRowSelectedListener onRowSelectedListener = null;
    private OnCellValueChangedListener onCellValueChangedListener = null;
    private OnDrillDownCellClickedListener onDrillDownCellClickedListener = null;

    /**
     * allowFiltering and allowSorting decide in buildColumns whether filter edits and clickable
     * headers are created. allowFiltering also widens date, time and checkbox columns so their
     * filter hints fit.
     */
    private boolean allowFiltering = true;
    private boolean allowSorting = true;
    private boolean allowDrillDown = true;
    /**
     * When false, a width from the column token or the report column, in dp, sets the column width
     * and skips measuring the data. When true, every width comes from measuring the caption, the
     * filter hint and the data.
     */
    private boolean autoSizeColumnWidth = true;
    /**
     * True only while setDataset is inside buildColumns. A setDataset call arriving in that window
     * is posted for later instead of running buildColumns again inside the current build.
     */
    private boolean settingDataset = false;
    private boolean hasEditableColumns = false;
    /**
     * Set while a refresh pass is queued, so repeated refresh calls collapse into one. It is
     * cleared once the adapter has been notified or the work has been handed to applyFilter or
     * applySorting.
     */
    private boolean refreshPending = false;
    private boolean isSubDetail = false;
    // The parent record keeps a sub-detail grid's records under this sub-band name
    private String subBandName = null;
    private boolean enableMultilineText = false;
    private boolean filteringInProgress;
    private boolean sortingInProgress;

    /**
     * Pixels left over when the visible columns are narrower than the parent. The header gets a
     * spacer of this width, and onCreateViewHolder adds the same spacer to each row so rows span
     * the same width as the header.
     */
    private int trailingFillWidth = 0;
    /**
     * Tallest "Height" among columns whose type may stretch a row, in dp before font scaling.
     * onCreateViewHolder uses the larger of this and defaultRowHeight as each cell's minimum
     * height.
     */
    private int dataRowHeight = 0;
    private int defaultRowHeight = 45;
    private int cellMarginH = 2;
    private int cellMarginV = 1;
    /**
     * Added to a row's position before it is stored as the row view's tag, and subtracted again in
     * getRowIndex; position 3 is stored as 10003 and read back as 3.
     */
    private int rowTagOffset = 10000;
    /**
     * Position in filteredRows of the highlighted row, or -1 when none. Filtering and sorting do
     * not change it, so it keeps pointing at a position rather than at a record.
     */
    private int selectedRowIndex = -1;
    private int headerRowFontColor = Color.WHITE;

    /**
     * Background of odd positions. Even positions are white, and the selected row uses
     * selectedRowColor instead of either.
     */
    static final int alternateRowColor = Color.rgb(240, 240, 240);
    static final int selectedRowColor = Color.rgb(217, 217, 217);

    /**
     * Fires for taps that reach the ListView item itself; the index is a position in filteredRows.
     * notifyDataSetChanged rebinds the visible rows so the highlight moves, and the listener
     * receives a column-name-to-text copy of the row.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            try {
                selectedRowIndex = index;
                adapter.notifyDataSetChanged();

                if (onRowSelectedListener != null) {
                    LinkedHashMap<String, String> rowData = getRowMap(selectedRowIndex);
                    onRowSelectedListener.onRowSelected(rowData);
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormGridView.onItemClick", e);
            }
        }
    };

    /**
     * Cell views with their own click listener take the tap before the ListView sees it, so this
     * repeats itemClickListener's steps. The position comes from the tag of the enclosing row
     * through getRowIndex, and -1 or an index past the end of filteredRows is ignored.
     */
    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int rowTag = getRowIndex(view);
            if (rowTag >= 0 && rowTag < filteredRows.size()) {
                selectedRowIndex = rowTag;
                adapter.notifyDataSetChanged();

                if (onRowSelectedListener != null) {
                    LinkedHashMap<String, String> rowData = getRowMap(selectedRowIndex);
                    onRowSelectedListener.onRowSelected(rowData);
                }
            }
        }
    };

    /**
     * Attached to every editor created in onCreateViewHolder. Starting an edit selects the
     * editor's row as a tap would, and finishing one reports the currently selected row through
     * onRowEditModeChanged.
     */
    ColumnEditorView.EditModeChangedListener editModeListener = new ColumnEditorView.EditModeChangedListener() {
        @Override
        public void onEditFinished(ColumnEditorView editor) {
            if (selectedRowIndex >= 0 && selectedRowIndex < rows.size()) {
                if (onRowSelectedListener != null) {
                    LinkedHashMap<String, String> rowData = getRowMap(selectedRowIndex);
                    onRowSelectedListener.onRowEditModeChanged(rowData);
                }
            }
        }

        @Override
        public void onEditStarted(ColumnEditorView editor) {
            // Editors sit inside a RelativeLayout cell inside the tagged row, which is the first
            // branch of getRowIndex.
            int rowTag = getRowIndex(editor);
            if (rowTag >= 0 && rowTag < filteredRows.size()) {
                selectedRowIndex = rowTag;
                adapter.notifyDataSetChanged();

                if (onRowSelectedListener != null) {
                    LinkedHashMap<String, String> rowData = getRowMap(selectedRowIndex);
                    onRowSelectedListener.onRowSelected(rowData);
                }
            }
        }
    };

    /**
     * Passes an editor's change on to onCellValueChangedListener. The row is found through the
     * editor's tagged parents and the old value is read from a copy of the row. The listener is
     * called only when the row has a non-empty "__RECORDID__", and nothing happens when no
     * listener is set.
     */
    ColumnEditorView.ValueChangedListener valueChangedListener = new ColumnEditorView.ValueChangedListener() {
        @Override
        public void onValueChanged(ColumnEditorView editor, String prevValue, String newValue) {
            if (onCellValueChangedListener == null)
                return;

            int rowTag = getRowIndex(editor);
            if (rowTag >= 0 && rowTag < filteredRows.size()) {
                if (editor.getColumn() != null) {
                    LinkedHashMap<String, String> rowData = getRowMap(rowTag);
                    if (rowData != null) {
                        String value;
                        Column column = editor.getColumn();
                        value = rowData.get(column.getKey());

                        // valuesDiffer decides equality, so a value set back to what the row
                        // already holds neither calls the listener nor rebinds rows. A column key
                        // missing from the row map counts as changed.
                        if (value == null || RFormUtil.valuesDiffer(value, newValue)) {
                            rowData.put(column.getKey(), newValue);

                            String recordId = rowData.get("__RECORDID__");
                            if (!RFormUtil.isEmpty(recordId))
                                onCellValueChangedListener.onCellValueChanged(recordId, column.getKey(), prevValue, newValue);

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * Lets an editor fetch the FormRecord behind its row by asking onCellValueChangedListener for
     * the id in the row's "__RECORDID__" column. Returns null when there is no listener, the row
     * cannot be found, the editor has no column or the id is empty.
     */
    ColumnEditorView.GetFormRecordListener getFormRecordListener = new ColumnEditorView.GetFormRecordListener() {
        @Override
        public FormRecord getFormRecord(ColumnEditorView editor) {
            FormRecord formRecord;

            if (onCellValueChangedListener == null)
                return null;

            int rowTag = getRowIndex(editor);
            if (rowTag >= 0 && rowTag < filteredRows.size()) {
                if (editor.getColumn() != null) {
                    LinkedHashMap<String, String> rowData = getRowMap(rowTag);
                    String recordId = rowData.get("__RECORDID__");

                    if (!RFormUtil.isEmpty(recordId)) {
                        formRecord = onCellValueChangedListener.getFormRecord(recordId);
                        return formRecord;
                    }
                }
            }

            return null;
        }
    };

    /**
     * Opens a linked report from an editor's cell. The row's FormRecord is looked up through
     * getFormRecordForCell, then the hosting ReportInScreen opens the drill-down with the column
     * link and that record. Any exception is logged and the tap is dropped.
     */
    ColumnEditorView.OpenDrillDownListener drillDownListener = new ColumnEditorView.OpenDrillDownListener() {
        @Override
        public void onOpenDrillDown(ColumnEditorView editor, ColumnLink columnLink) {
            try {
                FormRecord formRecord = getFormRecordForCell(editor);
                if (formRecord == null)
                    return;

                ReportInScreen reportInScreen = (ReportInScreen)getActivity();
                if (reportInScreen == null)
                    return;

                reportInScreen.openDrillDown(columnLink, formRecord);
            } catch (Exception e) {
                RFormUtil.logException("GridView.openDrillDownListener", e);
            }
        }
    };

    /**
     * Same lookup as getFormRecordListener, but it also returns null unless the hosting activity
     * is a ReportInScreen, which drillDownListener casts to right after.
     */
    private FormRecord getFormRecordForCell(ColumnEditorView childEditor) {
        if (onCellValueChangedListener != null) {
            if (getActivity() != null && getActivity() instanceof ReportInScreen) {
                ReportInScreen reportInScreen = (ReportInScreen)getActivity();
                int rowTag = getRowIndex(childEditor);
                if (rowTag >= 0 && rowTag < filteredRows.size()) {
                    LinkedHashMap<String, String> rowData = getRowMap(rowTag);
                    if (rowData != null) {
                        String recordId = rowData.get("__RECORDID__");
                        if (!RFormUtil.isEmpty(recordId)) {
                            return onCellValueChangedListener.getFormRecord(recordId);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Recovers a row position from a cell view and handles two layouts. A view inside a
     * RelativeLayout cell has the row LinearLayout as its grandparent. A view placed straight in
     * the row, such as the trailing spacer, has the row as its parent. The row's tag minus
     * rowTagOffset is the position, and -1 means no tagged row was found, for example before the
     * row was first bound.
     */
    private int getRowIndex(View cellView) {
        int rowTag = -1;

        //get the position of the row from the tag or parent rows which are set to their value in onBindViewHolder
        if (cellView.getParent() != null) {
            if (cellView.getParent() instanceof RelativeLayout) {
                RelativeLayout parentLayout = (RelativeLayout) cellView.getParent();
                if (parentLayout.getParent() != null) {
                    if (parentLayout.getParent() instanceof LinearLayout) {
                        LinearLayout parentWrapper = (LinearLayout) parentLayout.getParent();
                        if (parentWrapper.getTag() != null) {
                            rowTag = (Integer) parentWrapper.getTag() - rowTagOffset;
                        }
                    }
                }
            } else if (cellView.getParent() instanceof LinearLayout) {
                // Trailing spacers, which are added directly to the row, take this branch.
                LinearLayout parentLayout = (LinearLayout) cellView.getParent();
                if (parentLayout.getTag() != null) {
                    rowTag = (Integer) parentLayout.getTag() - rowTagOffset;
                }
            }
        }

        return rowTag;
    }

    public GridView(Context context) {
        this(context, null);
    }

    /**
     * One worker thread, so filter, sort and refresh passes run one at a time in the order they
     * were submitted. A pass submitted from inside another waits until that one ends.
     */
    private ExecutorService executor;

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates view_grid into this view and keeps references to the header row, the filter row and
     * the list. Nothing is shown until setDataset supplies data.
     */
    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_grid, this, true);
        headerRow = (LinearLayout)findViewById(R.id.gridHeaderRow);
        filterRow = (LinearLayout)findViewById(R.id.gridFilterRow);
        listView = (ListView)findViewById(R.id.listView);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Rebuilds the grid from dataset, in a fixed order. Column tokens are completed first
     * (caption, type, alignment, width), then the header and filter views are built from them, and
     * only then is a new adapter created, because its constructor and its row views read the keys
     * written here. Returns without changes when there is no dataset or context.
     */
    private void buildColumns() {
        if (dataset == null)
            return;

        if (getContext() == null)
            return;

        // All derived state is cleared up front. If either array is missing below, the previous
        // adapter then reports zero rows, and old filters, sorts and lookup cache entries are
        // gone.
        columns = null;
        rows = null;
        filteredRows = null;
        columnSortings = new LinkedHashMap<>();
        columnFilters = new LinkedHashMap<>();
        lookupCache = new HashMap<>();
        dataRowHeight = 0;
        hasEditableColumns = false;

        if (dataset.has("Columns")) {
            JsonNode columnsToken = dataset.get("Columns");
            if (!columnsToken.isNull() && columnsToken.isArray())
                this.columns = columnsToken;
        }

        if (dataset.has("Rows")) {
            JsonNode rowsToken = dataset.get("Rows");
            if (!rowsToken.isNull() && rowsToken.isArray())
                this.rows = rowsToken;
        }

        // Without both arrays the method stops here, before the header, filter views and adapter
        // are rebuilt.
        if (columns == null || rows == null)
            return;

        ObjectMapper mapper = JsonHelper.getMapper();
        // Nothing is filtered or sorted yet, so the visible rows are the same array as rows.
        filteredRows = rows;

        // Measure each column's width
        int totalColumnsWidth = 0;
        // A detached TextView used only to measure text widths, with the same small text
        // appearance and single-line setting as the header captions.
        TextView measureView = new TextView(getContext());
        measureView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        measureView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        measureView.setSingleLine(true);
        measureView.setEllipsize(TextUtils.TruncateAt.END);

        // Old header and filter views are removed before rebuilding, and their click listeners and
        // text watchers go with them.
        headerRow.removeAllViews();
        filterRow.removeAllViews();
        for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
            ObjectNode columnToken = (ObjectNode) columns.get(columnIndex);

            // Hidden columns get no header, no filter and no width, but they keep their index.
            // Filter, sort and cell tags therefore keep referring to positions in the full columns
            // array.
            if (JsonHelper.getBoolean(columnToken, "Hidden"))
                continue;

            String key = columnToken.get("ColumnName").asText();
            String caption = columnToken.has("Caption") ? columnToken.get("Caption").asText() : null;
            int fontSize = columnToken.has("FontSize") ? JsonHelper.getInt(columnToken, "FontSize") : 0;

            // Leading "@" characters are stripped, so "@@Total" becomes "Total". The stripped name
            // is written back into "ColumnName", which getRowMap and the drill-down row map later
            // use as keys. A lone "@" stays as it is.
            while (key.startsWith("@") && key.length() > 1) {
                key = key.substring(1);
                columnToken.put("ColumnName", key);
            }

            Column column = null;
            if (report != null) {
                column = report.getColumn(key);
                if (column != null) {
                    // store the report column's properties on the column token
                    try {
                        // The report column is stored as a JSON string in "ReportColumn". The
                        // adapter reads it back with the same mapper when it creates and binds
                        // rows.
                        columnToken.put("ReportColumn", mapper.writeValueAsString(column));
                    } catch (Exception e) {
                        RFormUtil.logException("RFormGridView.init", e);
                    }

                    // The report column's format is copied only when the token has no "Format" key
                    // of its own, so a format supplied by the dataset wins.
                    if (!RFormUtil.isEmpty(column.getFormat())
                            && !columnToken.has("Format")) {
                        String format = columnToken.get("Format") != null ? columnToken.get("Format").asText() : null;

                        if (RFormUtil.isEmpty(format)) {
                            columnToken.put("Format", column.getFormat());
                        }
                    }

                    if (column.getColor() != null && !columnToken.has("Color")) {
                        try {
                            columnToken.put("Color", mapper.writeValueAsString(column.getColor()));
                        } catch (Exception e) {
                            RFormUtil.logException("RFormGridView.init", e);
                        }
                    }

                    // With no caption in the token, the translated report label is used, falling
                    // back to the column name.
                    if (RFormUtil.isEmpty(caption)) {
                        if (!RFormUtil.isEmpty(column.getLabel())) {
                            caption = getReport().getTranslatedText(column.getLabel());
                        } else {
                            caption = key;
                        }
                    }

                    // A font size from the token wins. Otherwise the report column's size is used
                    // and written back, so the adapter finds it under "FontSize".
                    if (fontSize == 0 && column.getFontSize() > 0) {
                        fontSize = column.getFontSize();
                        columnToken.put("FontSize", column.getFontSize());
                    }

                    // hasEditableColumns is set only for columns matched to a report column, so a
                    // token marked "Editable" without a report column produces no editor.
                    if (JsonHelper.getBoolean(columnToken, "Editable"))
                        hasEditableColumns = true;
                }
            }

            // the caption replaces the key for display
            if (!RFormUtil.isEmpty(caption))
                key = caption;

            // From here, key holds the display text rather than the column name.
            // getFormattedCaptionLabel shapes it, and the result is stored as "Caption".
            if (!RFormUtil.isEmpty(key)) {
                key = RFormUtil.getFormattedCaptionLabel(key);
                columnToken.put("Caption", key);
            }

            // only some column types let the row grow to the column's height
            if (columnToken.has("Height")) {
                // dataRowHeight becomes the largest "Height" among columns allowed to stretch the
                // row: columns without a report column, multiline text when enabled, and image,
                // signature and QR image columns. With an image column of height 60 and a plain
                // data column of height 120, the row height is 60.
                int columnHeight = columnToken.get("Height").asInt(0);
                if (columnHeight > dataRowHeight) {
                    Boolean rowGrowth = false;
                    if (column == null )
                        rowGrowth = true;
                    else if (column.getType() == ColumnType.Text && isEnableMultilineText())
                        rowGrowth = true;
                    else if (column.getType() == ColumnType.ImageData ||
                             column.getType() == ColumnType.ImageFile ||
                             column.getType() == ColumnType.ImagePath ||
                             column.getType() == ColumnType.Signature)
                        rowGrowth = true;
                    else if (column.getType() == ColumnType.SignatureFile || column.getType() == ColumnType.SignaturePath)
                        rowGrowth = true;
                    else if (column.getType() == ColumnType.QRCodeImage)
                        rowGrowth = true;

                    if (rowGrowth)
                        dataRowHeight = columnHeight;
                }
            }

            // Font sizes are clamped to 14..100 before scaling, so 10 becomes 14 and 150 becomes
            // 100. Zero keeps the default text size.
            if (fontSize > 0) {
                fontSize = Math.max(14, fontSize);
                fontSize = Math.min(100, fontSize);
                fontSize = RFormUtil.scaleForFontSize(getContext(), fontSize);
            }

            ColumnType columnType = ColumnType.Unknown;
            if (column != null)
                columnType = column.getType();

            // The report's own type wins unless it is Unknown or plain Data. In those cases the
            // dataset's "DataType" and "DisplayType" decide through resolveColumnType.
            if (columnType == ColumnType.Unknown || columnType == ColumnType.Data)
                columnType = resolveColumnType(columnToken);

            // Stored so the adapter, filter and sort code can read the type from the token alone,
            // without a report.
            columnToken.put("ResolvedColumnType", columnType.getValue());

            boolean isImageOrSignature = (columnType == ColumnType.ImageData || columnType == ColumnType.ImageFile ||
                                          columnType == ColumnType.ImagePath || columnType == ColumnType.Signature ||
                                          columnType == ColumnType.SignatureFile || columnType == ColumnType.SignaturePath ||
                                          columnType == ColumnType.QRCodeImage || columnType == ColumnType.BinaryData ||
                                          columnType == ColumnType.BinaryFile || columnType == ColumnType.BinaryPath ||
                                          columnType == ColumnType.AudioData || columnType == ColumnType.AudioFile ||
                                          columnType == ColumnType.AudioPath || columnType == ColumnType.VideoData ||
                                          columnType == ColumnType.VideoFile || columnType == ColumnType.VideoPath) ? true : false;

            // Alignment is decided in steps, each overwriting the one before. First a type default
            // applies: checkbox and date-like columns are centered and numbers right-aligned. Then
            // a number format forces right, then an explicit Center or Right on the report column
            // wins. An "Alignment" already in the token survives only when none of these steps
            // applies, and Left is the final fallback.
            if (columnType == ColumnType.CheckBox ||
                columnType == ColumnType.Date || columnType == ColumnType.DateTime || columnType == ColumnType.Time)
                columnToken.put("Alignment", Alignment.Center.getValue());
            else if (columnType == ColumnType.Numeric || columnType == ColumnType.Integer || columnType == ColumnType.Float)
                columnToken.put("Alignment", Alignment.Right.getValue());

            if (columnToken.has("Format")) {
                String format = columnToken.get("Format").asText();
                if (!RFormUtil.isEmpty(format) && RFormUtil.isNumberFormat(format)) {
                    columnToken.put("Alignment", Alignment.Right.getValue());
                }
            }

            if (column != null) {
                if (column.getAlignment() == Alignment.Center) {
                    columnToken.put("Alignment", Alignment.Center.getValue());
                } else if (column.getAlignment() == Alignment.Right) {
                    columnToken.put("Alignment", Alignment.Right.getValue());
                }
            }

            if (!columnToken.has("Alignment"))
                columnToken.put("Alignment", Alignment.Left.getValue());

            Alignment columnAlignment = Alignment.fromInt(JsonHelper.getInt(columnToken, "Alignment"));
            int columnWidth = 0;

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int specified = 0;

            // Explicit widths are in dp and converted to pixels, and a positive token "Width" is
            // preferred over the report column width. Either one sets specified, which skips the
            // data scan below.
            if (!autoSizeColumnWidth) {
                if (columnToken.has("Width")) {
                    int width = columnToken.get("Width").asInt();
                    if (width > 0) {
                        columnWidth = DensityUtil.dpToPx(getContext(), width);
                        specified = columnWidth;
                    }
                }

                if (columnWidth == 0 && column != null && column.getWidth() > 0) {
                    columnWidth = DensityUtil.dpToPx(getContext(), column.getWidth());
                    specified = columnWidth;
                }
            }

            // The caption, and the filter hint when filtering is on, can still widen a column
            // beyond a specified width so that they fit.
            if (!RFormUtil.isEmpty(key)) {
                measureView.setText(key);
                if (fontSize > 0) {
                    measureView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                }
                measureView.measure(widthMeasureSpec, heightMeasureSpec);
                columnWidth = Math.max(columnWidth, measureView.getMeasuredWidth());
            }

            // Filter hints are measured so the filter edit can show them; for example, a Time
            // column is made at least as wide as "HH:MM" in this text style.
            if (allowFiltering) {
                if (columnType == ColumnType.Date || columnType == ColumnType.DateTime) {
                    measureView.setText("YYYY-MM-DD");
                    measureView.measure(widthMeasureSpec, heightMeasureSpec);
                    columnWidth = Math.max(columnWidth, measureView.getMeasuredWidth());
                } else if (columnType == ColumnType.Time) {
                    measureView.setText("HH:MM");
                    measureView.measure(widthMeasureSpec, heightMeasureSpec);
                    columnWidth = Math.max(columnWidth, measureView.getMeasuredWidth());
                } else if (columnType == ColumnType.CheckBox) {
                    measureView.setText("Y / N");
                    measureView.measure(widthMeasureSpec, heightMeasureSpec);
                    columnWidth = Math.max(columnWidth, measureView.getMeasuredWidth());
                }
            }

            // Only rows whose raw text is longer than the last measured text are measured, which
            // limits the work on large datasets. The text measured is the formatted one.
            if (specified <= 0) {
                int prevTextLength = 0;
                for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                    JsonNode rowToken = rows.get(rowIndex);
                    if (columnIndex >= rowToken.size() || rowToken.get(columnIndex).isNull())
                        continue;

                    String text = rowToken.get(columnIndex).asText();
                    if (text != null && text.length() > prevTextLength) {
                        if (columnToken.has("Format")) {
                            String format = JsonHelper.getText(columnToken, "Format");
                            if (!RFormUtil.isEmpty(format)) {
                                text = RFormUtil.formatText(text, format);
                            }
                        }

                        measureView.setText(text);
                        measureView.measure(widthMeasureSpec, heightMeasureSpec);
                        int measuredWidth = measureView.getMeasuredWidth();
                        // Measured widths get 10% of headroom, so 200 px becomes 220 px. At 1000
                        // px the column is capped and the scan stops.
                        measuredWidth = Math.round(measuredWidth * 1.1f);
                        if (columnWidth < measuredWidth)
                            columnWidth = measuredWidth;

                        if (columnWidth > 1000) {
                            columnWidth = 1000;
                            break;
                        }

                        prevTextLength = text.length();
                    }
                }
            }

            totalColumnsWidth += columnWidth;
            // Column widths exclude the cell margins. The adapter reads "ColumnWidth" to size
            // every data cell, so headers and cells share the same width.
            columnToken.put("ColumnWidth", columnWidth);

            // Margins are dp values scaled for the font size, the same computation
            // onCreateViewHolder uses for data cells.
            int margin_H = DensityUtil.dpToPx(getContext(), RFormUtil.scaleForFontSize(getContext(), cellMarginH));
            int margin_V = DensityUtil.dpToPx(getContext(), RFormUtil.scaleForFontSize(getContext(), cellMarginV));
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerParams.setMargins(margin_H, margin_V, margin_H, margin_V);

            // Create header
            LinearLayout header = new LinearLayout(getContext());
            header.setLayoutParams(headerParams);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(columnAlignment == Alignment.Center ? Gravity.CENTER_HORIZONTAL :
                    (columnAlignment == Alignment.Right ? Gravity.RIGHT : Gravity.LEFT));
            // Both the header layout and its text carry the column index. findViewWithTag on the
            // header row returns the layout first, because a view is matched before its children.
            header.setTag(columnIndex);

            final TextView headerText = new TextView(getContext());
            headerText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            headerText.setSingleLine(true);
            headerText.setEllipsize(TextUtils.TruncateAt.END);
            headerText.setSelected(true);
            headerText.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
            headerText.setTextColor(headerRowFontColor);
            headerText.setTag(columnIndex);
            headerText.setText(key);
            if (fontSize > 0) {
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            }

            // Image, signature, binary, audio and video columns get neither sorting nor filtering.
            if (allowSorting && !isImageOrSignature) {
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout headerLayout = (LinearLayout) view;

                        // The column index is read from the tag at click time, because the loop
                        // index is not final and cannot be captured by this listener.
                        Integer columnIndex = (Integer) headerLayout.getTag();
                        String sorting = null;

                        if (columnSortings.containsKey(columnIndex))
                            sorting = columnSortings.get(columnIndex);

                        if (columnSortings.size() > 0) {
                            //collapse the previously selected sort indicator first
                            for (Map.Entry<Integer, String> kvp : columnSortings.entrySet()) {
                                LinearLayout existingHeader = (LinearLayout) headerRow.findViewWithTag(kvp.getKey());
                                if (existingHeader != null) {
                                    ImageView existingImg = (ImageView) existingHeader.findViewWithTag(kvp.getValue());
                                    if (existingImg != null)
                                        existingHeader.removeViewInLayout(existingImg);
                                }
                            }

                            // Clearing the map before adding the new entry keeps at most one sort
                            // in it. The removed indicator images are found by their "ASC" or
                            // "DESC" tag.
                            columnSortings.clear();
                        }

                        // Each click cycles the clicked column through ascending, then "DESC", then
                        // unsorted. A column clicked after another one starts again at ascending,
                        // because its state was read before the map was cleared.
                        if (sorting == null) {
                            sorting = "ASC";
                        } else if (sorting.equalsIgnoreCase("ASC")) {
                            sorting = "DESC";
                        } else
                            sorting = null;

                        // An ascending or descending state adds a 64 px arrow image after the
                        // caption. The unsorted state leaves the header without one, and
                        // applySorting then falls back to applyFilter, which restores the unsorted
                        // rows.
                        if (!RFormUtil.isEmpty(sorting)) {
                            columnSortings.put(columnIndex, sorting);

                            ImageView imageView = new ImageView(getContext());
                            int iconSize = 64;
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
                            imageView.setPadding(0, 8, 0, 8);
                            imageView.setImageDrawable(getResources().getDrawable(sorting.equalsIgnoreCase("ASC") ? R.drawable.sort_asc : R.drawable.sort_dsc));
                            imageView.setTag(sorting);
                            headerLayout.addView(imageView);
                        } else {
                            if (columnSortings.containsKey(columnIndex))
                                columnSortings.remove(columnIndex);
                        }

                        applySorting();
                    }
                });
            }

            header.addView(headerText);
            headerRow.addView(header);

            // Filter cells reuse the header's layout parameters, so each filter lines up under its
            // header.
            if (allowFiltering && !isImageOrSignature) {
                // Create filter edit
                FrameLayout filter = new FrameLayout(getContext());
                filter.setLayoutParams(headerParams);

                final EditText filterEdit = new EditText(getContext());
                filterEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                filterEdit.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                filterEdit.setHintTextColor(getResources().getColor(R.color.lightgray));
                filterEdit.setGravity(columnAlignment == Alignment.Center ? Gravity.CENTER_HORIZONTAL :
                                      (columnAlignment == Alignment.Right ? Gravity.RIGHT : Gravity.LEFT));

                filterEdit.setBackground(getResources().getDrawable(R.drawable.rounded_border));

                filterEdit.setMaxLines(1);
                filterEdit.setSelectAllOnFocus(true);
                filterEdit.setTag(columnIndex);

                if (fontSize > 0) {
                    filterEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                }

                // Date-like columns take no typed input. Tapping opens a date picker, and the
                // chosen date is written as text, which fires the text watcher below and filters
                // the rows.
                if (columnType == ColumnType.Date || columnType == ColumnType.DateTime || columnType == ColumnType.SysDateTime || columnType == ColumnType.SysLastDateTime) {
                    filterEdit.setHint("YYYY-MM-DD");
                    // TYPE_NULL keeps the soft keyboard from opening for this edit.
                    filterEdit.setInputType(InputType.TYPE_NULL);

                    filterEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SublimeOptions options = new SublimeOptions();

                            options.setCanPickDateRange(false);
                            options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
                            options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);

                            // An existing filter text that parses as a date preselects that day in
                            // the picker.
                            if (!RFormUtil.isEmpty(filterEdit.getText().toString())) {
                                java.util.Calendar cal = Calendar.getInstance();
                                java.util.Date date = RFormUtil.parseDate(filterEdit.getText().toString());
                                if (date != null) {
                                    cal.setTime(date);
                                    options.setDateParams(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                                }
                            }

                            // Options are passed to the picker fragment via Bundle
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("SUBLIME_OPTIONS", options);

                            DatePickerFragment pickerFrag = new DatePickerFragment();
                            pickerFrag.setListener(new DatePickerFragment.PickerListener() {
                                @Override
                                public void onDateTimeSet(SelectedDate selectedDate,
                                                                    int hourOfDay, int minute,
                                                                    SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                                    String recurrenceRule) {
                                    // The picked start date is written as text, and filtering then
                                    // keeps rows whose cell text contains that text.
                                    filterEdit.setText(RFormUtil.formatDate(selectedDate.getStartDate().getTime(), true, false, false));
                                }

                                @Override
                                public void onCancelled() {
                                   // Cancelling clears the text, which removes this column's
                                   // filter through the watcher.
                                   filterEdit.setText(null);
                                }
                            });
                            pickerFrag.setArguments(bundle);
                            pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                            pickerFrag.show(GridView.this.getActivity().getSupportFragmentManager(), "SUBLIME_PICKER");
                        }
                    });
                } else if (columnType == ColumnType.Time) {
                    // Time filters accept only digits and ":". Checkbox filters expect "Y" or "N"
                    // and capitalise input. Numeric filters limit the keys to digits, plus "." for
                    // decimal types.
                    filterEdit.setHint("HH:MM");
                    filterEdit.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                    filterEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890:"));
                } else if (columnType == ColumnType.CheckBox) {
                    filterEdit.setHint("Y / N");
                    filterEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else if (columnType == ColumnType.Integer) {
                    filterEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    filterEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
                } else if (columnType == ColumnType.Numeric || columnType == ColumnType.Float) {
                    filterEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    filterEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890."));
                } else {
                    filterEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }

                // Every text change, including text set by code or by the date picker, submits a
                // new filter pass.
                filterEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An empty edit removes the column's filter rather than storing an empty
                        // string, so a blank filter does not discard rows.
                        Integer columnIndex = (Integer) filterEdit.getTag();

                        if (editable != null && editable.length() > 0)
                            columnFilters.put(columnIndex, editable.toString());
                        else {
                            if (columnFilters.containsKey(columnIndex))
                                columnFilters.remove(columnIndex);
                        }

                        applyFilter();
                    }
                });

                filter.addView(filterEdit);
                filterRow.addView(filter);
            }
        }

        // The parent's current width is used, which is 0 before the first layout; in that case no
        // spacer is added.
        View parent = (View)getParent();
        if (parent != null) {
            int parentWidth = parent.getWidth();
            // For example, a 1080 px parent with 900 px of columns gets a 180 px spacer in the
            // header and in each row.
            if (totalColumnsWidth < parentWidth) {
                trailingFillWidth = parentWidth - totalColumnsWidth;
                LinearLayout.LayoutParams filler = new LinearLayout.LayoutParams(trailingFillWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView spacer = new TextView(getContext());
                spacer.setLayoutParams(filler);
                headerRow.addView(spacer);
            }
        }

        // Created last because its constructor reads "Hidden", "ResolvedColumnType",
        // "ReportColumn" and "Color" from the tokens completed above.
        adapter = new GridDatasetAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Maps a column token's "DataType" to a ColumnType. String becomes Data, boolean becomes
     * CheckBox, int16, int32 and int64 become Integer, and decimal, double and float become Float.
     * Datetime uses "DisplayType" when it names a specific type, else Date. An unrecognised or
     * missing DataType falls back to "DisplayType" and then to Data, and the two Sys date types
     * become DateTime, so the result is never Unknown.
     */
    private ColumnType resolveColumnType(ObjectNode columnToken) {
        ColumnType type = ColumnType.Unknown;

        String dataType = JsonHelper.getText(columnToken, "DataType");
        if (!RFormUtil.isEmpty(dataType)) {
            if (dataType.equalsIgnoreCase("string")) {
                type = ColumnType.Data;
            } else if (dataType.equalsIgnoreCase("boolean")) {
                type = ColumnType.CheckBox;
            } else if (dataType.equalsIgnoreCase("datetime")) {
                if (columnToken.get("DisplayType") != null)
                    type = ColumnType.fromInt(JsonHelper.getInt(columnToken, "DisplayType"));

                if (type == ColumnType.Unknown || type == ColumnType.Data)
                    type = ColumnType.Date;
            } else if (dataType.equalsIgnoreCase("int16") ||
                       dataType.equalsIgnoreCase("int32") ||
                       dataType.equalsIgnoreCase("int64")) {
                type = ColumnType.Integer;
            } else if (dataType.equalsIgnoreCase("decimal") ||
                       dataType.equalsIgnoreCase("double") ||
                       dataType.equalsIgnoreCase("float")) {
                type = ColumnType.Float;
            }
        }

        if (type == ColumnType.Unknown && columnToken.get("DisplayType") != null)
            type = ColumnType.fromInt(JsonHelper.getInt(columnToken, "DisplayType"));

        if (type == ColumnType.Unknown)
            type = ColumnType.Data;

        if (type == ColumnType.SysDateTime || type == ColumnType.SysLastDateTime)
            type = ColumnType.DateTime;

        return type;
    }

    /**
     * Rebuilds filteredRows from rows and columnFilters. With no filters it resets synchronously
     * and re-sorts if a sort is active; otherwise the work runs on the executor. applySorting
     * calls back here only when no sort is set, and this method calls applySorting only when one
     * is, so the two do not call each other in a loop.
     */
    public void applyFilter() {
        // Apply filter
        try {
            if (columnFilters == null || columnFilters.size() == 0) {
                filteredRows = rows;
                adapter.notifyDataSetChanged();

                if (columnSortings != null && columnSortings.size() > 0) {
                    applySorting();
                }

                return;
            }

            // Filtering runs off the UI thread. The new array is published to filteredRows and
            // the adapter notified on the UI thread.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Stays null when filtering throws, and filteredRows is then left unchanged.
                    ArrayNode filtered = null;

                    try {
                        filteringInProgress = true;

                        // Each pass starts from a copy of all rows, never from filteredRows, so
                        // removing a filter widens the result again. The output keeps the original
                        // row order until an active sort is applied again below.
                        ArrayNode dataToFilter = JsonHelper.getMapper().getNodeFactory().arrayNode();
                        for (JsonNode row : rows) {
                            dataToFilter.add(row);
                        }

                        // Filters combine with AND. Each one removes the rows it rejects from what
                        // the earlier filters left.
                        for (Map.Entry<Integer, String> kvp : columnFilters.entrySet()) {
                            int columnIndex = kvp.getKey();
                            // Indices beyond the columns array are ignored.
                            if (columnIndex >= columns.size())
                                continue;

                            String filter = kvp.getValue();
                            // The type that buildColumns stored under "ResolvedColumnType" picks
                            // the matching rule.
                            ColumnType columnType = ColumnType.fromInt(JsonHelper.getInt(columns.get(columnIndex), "ResolvedColumnType"));

                            Iterator<JsonNode> rowsIterator = dataToFilter.iterator();
                            while (rowsIterator.hasNext()) {
                                JsonNode row = rowsIterator.next();
                                JsonNode cell = row.get(columnIndex);

                                // A checkbox cell counts as checked when its text is "1" or
                                // "true", in any case. Filter "Y" keeps checked rows and "N" keeps
                                // the others.
                                if (columnType == ColumnType.CheckBox) {
                                    String text;
                                    boolean checked = (cell != null && !cell.isNull() && cell != null && (text = cell.asText("")) != null && text.length() > 0 &&
                                            (text.equalsIgnoreCase("1") || text.equalsIgnoreCase("true")));

                                    boolean keepCheck = ((filter.equalsIgnoreCase("Y") && checked) || (filter.equalsIgnoreCase("N") && !checked));
                                    if (!keepCheck)
                                        rowsIterator.remove();
                                } else {
                                    // For other types, a missing or null cell never matches.
                                    // Otherwise the row stays only when
                                    // RFormUtil.containsIgnoreCase accepts the non-empty cell text
                                    // with the filter text.
                                    if (cell == null || cell.isNull()) {
                                        rowsIterator.remove();
                                        continue;
                                    }

                                    String text = cell.asText("");
                                    if (text == null || text.length() <= 0 || !RFormUtil.containsIgnoreCase(text, filter))
                                        rowsIterator.remove();
                                }
                            }
                        }

                        filtered = dataToFilter;

                    } catch (Exception ex) {
                        RFormUtil.logException("RFormGridView.applyFilter", ex);

                        showError(ex);

                    } finally {
                        // The result is published on the UI thread through post, where the adapter
                        // reads filteredRows. An active sort is applied again because the filter
                        // output follows the order of rows.
                        if (filtered != null) {
                            final ArrayNode result = filtered;

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    filteredRows = result;
                                    adapter.notifyDataSetChanged();

                                    // an active sort is applied again to the filtered rows
                                    if (columnSortings != null && columnSortings.size() > 0)
                                        applySorting();
                                }
                            });
                        }

                        filteringInProgress = false;
                    }
                }
            });

        } catch (Exception ex) {
            RFormUtil.logException("RFormGridView.applyFilter", ex);
        }
    }

    /**
     * Restores filters. Each value is written into the filter edit tagged with its column index
     * and stored in columnFilters, and one more filter pass runs at the end. Writing the text also
     * fires that edit's watcher, so each restored filter triggers its own pass as well. Columns
     * must already be built, since columns is read directly.
     */
    public void setColumnFilters(LinkedHashMap<Integer, String> filters) {
        if (filters != null) {
            for (Map.Entry<Integer, String> kvp : filters.entrySet()) {
                int columnIndex = kvp.getKey();
                if (columnIndex >= columns.size())
                    continue;

                String filter = kvp.getValue();

                // The filter FrameLayout has no tag, so the lookup finds the EditText inside it.
                // Columns without a filter edit only get the map entry.
                View fltrView = filterRow.findViewWithTag(columnIndex);
                if (fltrView != null && fltrView instanceof TextView) {
                    TextView textView = (TextView)fltrView;
                    textView.setText(filter);
                }

                columnFilters.put(columnIndex, filter);
            }
        }

        applyFilter();
    }

    /**
     * Orders filteredRows by the first entry of columnSortings on the executor and publishes the
     * result through post. It sorts whatever filteredRows holds when the task runs; applyFilter
     * calls it again after publishing, so filtered rows end up sorted.
     */
    public void applySorting() {
        try {
            // With no sort, applyFilter restores the unsorted order, filtered or not.
            if (columnSortings == null || columnSortings.size() == 0) {
                applyFilter();
                return;
            }

            // handle just one sorting for the time being
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    ArrayNode sorted = null;

                    try {
                        sortingInProgress = true;

                        // Only the first entry counts, and its index refers to the full columns
                        // array.
                        Map.Entry<Integer, String> sorting = columnSortings.entrySet().iterator().next();
                        final int columnIndex = sorting.getKey();
                        // Returning here still runs the finally block, which clears the flag
                        // without posting anything.
                        if (columnIndex >= columns.size())
                            return;

                        final String order = sorting.getValue(); // DESC or ASC
                        final ColumnType sortType = ColumnType.fromInt(JsonHelper.getInt(columns.get(columnIndex), "ResolvedColumnType"));

                        // pair each row with its cell in the sorted column; rows with equal
                        // contents stay separate entries, and the stable sort keeps ties in order
                        List<Map.Entry<JsonNode, JsonNode>> entries = new LinkedList<>();
                        // Each row is paired with its cell in the sort column, so the comparator
                        // reads only that cell while the whole rows are reordered.
                        for (JsonNode row : filteredRows) {
                            JsonNode cellNode = row.get(columnIndex);
                            entries.add(new AbstractMap.SimpleEntry<>(row, cellNode));
                        }

                        // DESC is obtained by swapping the two arguments rather than negating the
                        // result. Integer and numeric columns compare numbers, so "9" sorts before
                        // "10" ascending. Text, date, date-time and time columns compare raw cell
                        // text. Empty or null cells count as "" or 0, and a comparison that throws
                        // counts as equal.
                        Collections.sort(entries, new Comparator<Map.Entry<JsonNode, JsonNode>>() {
                            @Override
                            public int compare(Map.Entry<JsonNode, JsonNode> e1, Map.Entry<JsonNode, JsonNode> e2) {
                                try {
                                    JsonNode node1 = null;
                                    JsonNode node2 = null;
                                    String val1 = "";
                                    String val2 = "";

                                    if (order.equalsIgnoreCase("ASC")) {
                                        node1 = e1.getValue();
                                        node2 = e2.getValue();
                                    } else {
                                        node1 = e2.getValue();
                                        node2 = e1.getValue();
                                    }

                                    if (node1 != null && !node1.isNull())
                                        val1 = node1.asText("");

                                    if (node2 != null && !node2.isNull())
                                        val2 = node2.asText("");

                                    Date dt1, dt2;

                                    if (sortType == ColumnType.Date || sortType == ColumnType.DateTime || sortType == ColumnType.Time) {
                                        dt1 = RFormUtil.isEmpty(val1) ? new Date(0) : RFormUtil.parseDate(val1);
                                        dt2 = RFormUtil.isEmpty(val2) ? new Date(0) : RFormUtil.parseDate(val2);

                                        return val1.compareTo(val2);
                                    } else if (sortType == ColumnType.Integer) {
                                        // Non-numeric text falls back to 0 through Jackson's asInt
                                        // default, so it sorts together with empty cells.
                                        Integer iVal1 = RFormUtil.isEmpty(val1) ? 0 : node1.asInt(0);
                                        Integer iVal2 = RFormUtil.isEmpty(val2) ? 0 : node2.asInt(0);

                                        return iVal1.compareTo(iVal2);
                                    } else if (sortType == ColumnType.Numeric || sortType == ColumnType.Float) {
                                        Double iVal1 = RFormUtil.isEmpty(val1) ? 0 : node1.asDouble(0.0);
                                        Double iVal2 = RFormUtil.isEmpty(val2) ? 0 : node2.asDouble(0.0);

                                        return iVal1.compareTo(iVal2);
                                    } else
                                        return val1.compareTo(val2);

                                } catch (Exception ex) {
                                    RFormUtil.logException("RFormGridView.SortingTask", ex);
                                    return 0;
                                }
                            }
                        });

                        // convert sorted list back to Json Array
                        ArrayNode sortedData = JsonHelper.getMapper().getNodeFactory().arrayNode();
                        // Only the rows are kept. Collections.sort is stable, so rows with equal
                        // sort values stay in their previous relative order.
                        for (Map.Entry<JsonNode, JsonNode> entry : entries) {
                            sortedData.add(entry.getKey());
                        }

                        sorted = sortedData;

                    } catch (Exception ex) {
                        RFormUtil.logException("RFormGridView.applySorting", ex);

                        showError(ex);

                    } finally {
                        // As in applyFilter, the new array replaces filteredRows only on the UI
                        // thread.
                        if (sorted != null) {
                            final ArrayNode result = sorted;

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    filteredRows = result;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        sortingInProgress = false;
                    }
                }
            });

        } catch (Exception ex) {
            RFormUtil.logException("RFormGridView.applySorting", ex);
        }
    }

    /**
     * Restores sort orders by clicking the matching header: once for "ASC" and twice for "DESC",
     * so the header shows the right arrow. Each click already stores the order and runs
     * applySorting. Because a click clears the map, only the last clicked column keeps its entry
     * from the clicks, and the put below adds the current one again. Headers that do not exist or
     * are not clickable only get the map entry, and one more sort pass runs at the end.
     */
    public void setColumnSortings(LinkedHashMap<Integer, String> sortings) {
        if (sortings != null) {
            for (Map.Entry<Integer, String> kvp : sortings.entrySet()) {
                int columnIndex = kvp.getKey();
                if (columnIndex >= columns.size())
                    continue;

                String sorting = kvp.getValue();

                View headerView = headerRow.findViewWithTag(columnIndex);
                if (headerView != null && headerView instanceof LinearLayout) {
                    LinearLayout headerLayout = (LinearLayout) headerView;
                    // each click on the header advances its sort order
                    if (sorting.equalsIgnoreCase("ASC")) {
                        headerLayout.performClick();
                    } else if (sorting.equalsIgnoreCase("DESC")) {
                        headerLayout.performClick();
                        headerLayout.performClick();
                    }
                }

                columnSortings.put(columnIndex, sorting);
            }
        }

        applySorting();
    }

    /**
     * Serves the rows of filteredRows as ListView items. Each item is a FrameLayout wrapping one
     * row LinearLayout of cell views built from the column tokens. The holder is kept in the
     * wrapper's tag, and reused rows are rebound. Per-column links, colors and the record id
     * column are worked out once, in the constructor.
     */
    private class GridDatasetAdapter extends ArrayAdapter<JsonNode> {
        /**
         * Date formats are built on first use for each column index and reused for later rows.
         */
        private HashMap<Integer, Format> formats = new HashMap<>(); //by columnIndex
        private HashMap<Integer, ColumnLink> columnLinks = null;
        private HashMap<Integer, ColumnColor> columnColors = null;
        /**
         * Index of the "__RECORDID__" column, found even when that column is hidden. It is null
         * when the dataset has no such column, which turns off the file and lookup paths that need
         * the record id.
         */
        private Integer recordIdColumnIndex = null;
        private IconicsDrawable checkedDrawable, uncheckedDrawable;

        public GridDatasetAdapter(Context context) {
            super(context, 0);

            for (int i = 0; i < columns.size(); i++) {
                JsonNode columnToken = columns.get(i);

                // Checked before the hidden test, so a hidden id column is still found.
                if (JsonHelper.getText(columnToken, "ColumnName").equals("__RECORDID__"))
                    recordIdColumnIndex = i;

                if (JsonHelper.getBoolean(columnToken, "Hidden"))
                    continue;

                ColumnType columnType = ColumnType.fromInt(JsonHelper.getInt(columnToken, "ResolvedColumnType"));

                Column column = null;
                if (columnToken.get("ReportColumn") != null) {
                    try {
                        ObjectMapper mapper = JsonHelper.getMapper();
                        column = mapper.readValue(JsonHelper.getText(columnToken, "ReportColumn"), Column.class);
                        // Only links that name a linked report code become drill-down links. These
                        // decide the blue, underlined text and the cell click that calls
                        // onDrillDownCellClickedListener.
                        if (column != null && column.getColumnLink() != null && !RFormUtil.isEmpty(column.getColumnLink().getLinkedReportCode())) {
                            if (columnLinks == null)
                                columnLinks = new HashMap<>();

                            columnLinks.put(i, column.getColumnLink());
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("RFormGridView.GridDatasetAdapter", e);
                    }
                }

                // Colors come from the token, whether the dataset supplied them or buildColumns
                // copied them from the report column.
                if (columnToken.get("Color") != null) {
                    try {
                        ColumnColor columnColor = JsonHelper.getMapper().readValue(JsonHelper.getText(columnToken, "Color"), ColumnColor.class);
                        if (columnColor != null) {
                            if (columnColors == null)
                                columnColors = new HashMap<>();

                            columnColors.put(i, columnColor);
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("RFormGridView.GridDatasetAdapter", e);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Zero rows while no dataset has been built, so the list stays empty.
            return filteredRows != null ? filteredRows.size() : 0;
        }

        @Override
        public JsonNode getItem(int position) {
            return filteredRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled wrapper when it still carries its holder; otherwise it builds a new
         * row. Either way the row is rebound to this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder = null;

            if (convertView == null || convertView.getTag() == null) {
                holder = onCreateViewHolder(parent, 0);

                FrameLayout wrapper = new FrameLayout(getActivity());
                wrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                wrapper.addView(holder.itemView);
                wrapper.setTag(holder);

                convertView = wrapper;
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            if (holder != null) {
                int rowIndex = position;

                //bind info from data bean into the list item view(holder)...
                onBindViewHolder(holder, rowIndex);
            }

            return convertView;
        }

        /**
         * Keeps a row's cell views in a list indexed by column position, with null where a column
         * has no cell because it is hidden or of unknown type. Binding can then reach a cell
         * without searching the view tree.
         */
        private class GridViewHolder {
            View itemView;
            private ArrayList<View> cellViews = new ArrayList<>();

            public GridViewHolder(ViewGroup view) {
                itemView = view;

                // Searching by the column index tag finds the view onCreateViewHolder tagged for
                // binding: the RelativeLayout for editor and image cells, and the inner ImageView
                // or TextView for checkbox and text cells.
                for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                    View cellView = view.findViewWithTag(columnIndex);
                    cellViews.add(cellView);
                }
            }

            /**
             * Out-of-range indices return null, which happens when a row has more cells than the
             * columns array.
             */
            private View getCellView(int columnIndex) {
                if (cellViews == null || columnIndex < 0 || columnIndex >= cellViews.size())
                    return null;

                return cellViews.get(columnIndex);
            }
        }

        /**
         * Builds one row: a horizontal LinearLayout with a RelativeLayout cell for each visible
         * column of known type, sized by "ColumnWidth" and the shared row height, followed by the
         * trailing spacer when one is needed. A failure in one column is logged, that cell is left
         * empty or missing, and the loop goes on to the next column.
         */
        public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = null;

            try {
                row = new LinearLayout(getContext());
                FrameLayout.LayoutParams rowLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(rowLayout);
                row.setOrientation(LinearLayout.HORIZONTAL);

                if (columns != null) {
                    // dataRowHeight and defaultRowHeight are in dp. With no tall columns, the row
                    // is 45 dp scaled for font size and then converted to pixels.
                    int height = DensityUtil.dpToPx(getContext(), RFormUtil.scaleForFontSize(getContext(), Math.max(dataRowHeight, defaultRowHeight)));

                    int margin_H = DensityUtil.dpToPx(getContext(), RFormUtil.scaleForFontSize(getContext(), cellMarginH));
                    int margin_V = DensityUtil.dpToPx(getContext(), RFormUtil.scaleForFontSize(getContext(), cellMarginV));

                    for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                        try {
                            JsonNode columnToken = columns.get(columnIndex);

                            if (JsonHelper.getBoolean(columnToken, "Hidden"))
                                continue;

                            // Unknown types get no cell, and onBindViewHolder skips them too.
                            ColumnType columnType = ColumnType.fromInt(JsonHelper.getInt(columnToken, "ResolvedColumnType"));
                            if (columnType == ColumnType.Unknown)
                                continue;

                            boolean editable = JsonHelper.getBoolean(columnToken, "Editable");
                            int cellWidth = columnToken.get("ColumnWidth").asInt();

                            Column column = null;
                            if (columnToken.get("ReportColumn") != null) {
                                try {
                                    ObjectMapper mapper = JsonHelper.getMapper();
                                    column = mapper.readValue(JsonHelper.getText(columnToken, "ReportColumn"), Column.class);

                                    // The token holds the report column as it was when
                                    // buildColumns ran. When the report still has that column, a
                                    // fresh copy is made through JSON, so the per-cell changes
                                    // below do not touch the report's own Column, and its band is
                                    // copied across explicitly.
                                    if (report != null) {
                                        //take the current properties of the report's column
                                        Column reportColumn = report.getColumn(column.getKey());
                                        if (reportColumn != null) {
                                            column = mapper.readValue(mapper.writeValueAsString(reportColumn), Column.class);
                                            column.setBand(reportColumn.getBand());
                                        }
                                    }
                                } catch (Exception e) {
                                    RFormUtil.logException("RFormGridView.GridDatasetAdapter.onCreateViewHolder", e);
                                }
                            }

                            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                                    cellWidth,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            headerParams.setMargins(margin_H, margin_V, margin_H, margin_V);
                            RelativeLayout cellLayout = new RelativeLayout(getContext());
                            cellLayout.setLayoutParams(headerParams);
                            cellLayout.setMinimumHeight(height);
                            row.addView(cellLayout);

                            boolean isEditableCell = false;

                            // Editors and file viewers are built only in sub-detail grids with a
                            // report column. The copied column is placed at the cell's origin with
                            // the cell width and given a height only for multiline text and binary
                            // types. It also takes the token's format and color where it has none.
                            if (isSubDetail && column != null) {
                                column.setIsSubDetailColumn(true);
                                column.setLeft(0);
                                column.setTop(0);
                                column.setWidth(cellWidth);

                                if ((columnType == ColumnType.Text && GridView.this.enableMultilineText) ||
                                    (columnType == ColumnType.BinaryData || columnType == ColumnType.BinaryFile || columnType == ColumnType.BinaryPath))
                                    column.setHeight(height);
                                else
                                    column.setHeight(0);

                                if (RFormUtil.isEmpty(column.getFormat())) {
                                    if (columnToken.has("Format")) {
                                        column.setFormat(columnToken.get("Format").asText());
                                    }
                                }

                                if (column.getColor() == null) {
                                    if (columnColors != null && columnColors.containsKey(columnIndex)) {
                                        column.setColor(columnColors.get(columnIndex));
                                    }
                                }

                                ColumnEditorView columnEditorView = null;

                                // An editor is chosen by type only for editable columns, and types
                                // without a case here fall through to the plain views below.
                                // Binary columns outside that branch get a read-only
                                // BinaryFieldView.
                                if (hasEditableColumns && editable) {
                                    if (columnType == ColumnType.Data || columnType == ColumnType.Numeric ||
                                        columnType == ColumnType.Integer || columnType == ColumnType.Float ||
                                        columnType == ColumnType.CalculatedData || columnType == ColumnType.NumPad) {

                                        columnEditorView = new TextBoxView(getContext(), column);
                                    } else if (columnType == ColumnType.DateTime || columnType == ColumnType.Date || columnType == ColumnType.Time) {
                                        columnEditorView = new DateView(getContext(), column);
                                    } else if (columnType == ColumnType.Text) {
                                        columnEditorView = new RFormMultilineTextBoxView(getContext(), column);
                                    } else if (columnType == ColumnType.CheckBox) {
                                        columnEditorView = new RFormCheckBoxView(getContext(), column);
                                    } else if (columnType == ColumnType.ComboBox) {
                                        columnEditorView = new ComboBoxView(getContext(), column);
                                    } else if (columnType == ColumnType.QRCode) {
                                        columnEditorView = new RFormQRCodeView(getContext(), column);
                                    } else if (columnType == ColumnType.SelectionBox) {
                                        columnEditorView = new SegmentedSelectionView(getContext(), column);
                                    }
                                } else if (columnType == ColumnType.BinaryData ||columnType == ColumnType.BinaryFile || columnType == ColumnType.BinaryPath) {
                                    column.setReadOnly(true);
                                    columnEditorView = new BinaryFieldView(getContext(), column);
                                }

                                // Every editor gets the grid's four listeners, which find their
                                // row later through getRowIndex. The cell layout takes the column
                                // index tag, so GridViewHolder stores the layout, and binding
                                // reaches the editor as its first child.
                                if (columnEditorView != null) {
                                    columnEditorView.bindColumnIfNeeded();
                                    columnEditorView.setEditModeChangedListener(editModeListener);
                                    columnEditorView.setValueChangedListener(valueChangedListener);
                                    columnEditorView.setGetFormRecordListener(getFormRecordListener);
                                    columnEditorView.setOpenDrillDownListener(drillDownListener);

                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) columnEditorView.getLayoutParams();
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    columnEditorView.setLayoutParams(layoutParams);

                                    cellLayout.setTag(columnIndex);
                                    cellLayout.setFocusable(true);
                                    cellLayout.addView(columnEditorView);

                                    isEditableCell = true;
                                }
                            }

                            // Cells with an editor are complete, and the plain views below cover
                            // every other cell.
                            if (isEditableCell)
                                continue;

                            if (columnType == ColumnType.CheckBox) {
                                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                if (checkedDrawable == null) {
                                    checkedDrawable = new IconicsDrawable(getContext(), FontAwesome.Icon.faw_check_square).color(Color.BLACK);
                                }

                                if (uncheckedDrawable == null) {
                                    uncheckedDrawable = new IconicsDrawable(getContext(), FontAwesome.Icon.faw_square).color(Color.BLACK);
                                }

                                // The checkbox icon is half the default row height after scaling
                                // and dp conversion, whatever dataRowHeight is.
                                int iconSize = DensityUtil.dpToPx(getContext(), RFormUtil.scaleForFontSize(getContext(), defaultRowHeight)) / 2;

                                ImageView img = new ImageView(getContext());
                                img.setLayoutParams(textParams);
                                img.setBackgroundColor(Color.TRANSPARENT);
                                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                img.setAdjustViewBounds(true);
                                img.setImageDrawable(uncheckedDrawable);
                                img.setClickable(false);
                                img.setOnClickListener(cellClickListener);
                                img.setMinimumHeight(iconSize);
                                img.setMinimumWidth(iconSize);
                                img.setMaxHeight(iconSize);
                                img.setMaxWidth(iconSize);
                                img.setTag(columnIndex);

                                cellLayout.addView(img);

                                ViewGroup.LayoutParams params = cellLayout.getLayoutParams();
                                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                cellLayout.setLayoutParams(params);
                            } else if (columnType == ColumnType.ImageData || columnType == ColumnType.ImageFile ||
                                       columnType == ColumnType.ImagePath || columnType == ColumnType.Signature ||
                                       columnType == ColumnType.SignatureFile || columnType == ColumnType.SignaturePath ||
                                       columnType == ColumnType.QRCodeImage) {
                                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                                textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                ImageView img = new ImageView(getContext());
                                img.setLayoutParams(textParams);
                                img.setBackgroundColor(Color.TRANSPARENT);
                                img.setClickable(false);
                                img.setOnClickListener(cellClickListener);
                                // Image cells tag the RelativeLayout rather than the ImageView, so
                                // binding reaches the image as the cell's first child.
                                cellLayout.setTag(columnIndex);

                                cellLayout.addView(img);

                                ViewGroup.LayoutParams params = cellLayout.getLayoutParams();
                                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                cellLayout.setLayoutParams(params);
                            } else {
                                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                // Text cells take the column's alignment and, as in the header, a
                                // font size clamped to 14..100 and then scaled. The token's
                                // "FontSize" wins over the report column's.
                                Alignment alignment = Alignment.fromInt(JsonHelper.getInt(columnToken, "Alignment"));

                                TextView textView = new TextView(getContext());
                                textView.setLayoutParams(textParams);
                                textView.setEllipsize(TextUtils.TruncateAt.END);
                                textView.setSingleLine(true);
                                textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                                textView.setGravity(alignment == Alignment.Center ? Gravity.CENTER_HORIZONTAL :
                                        (alignment == Alignment.Right ? Gravity.RIGHT : Gravity.LEFT));
                                textView.setClickable(false);
                                textView.setOnClickListener(cellClickListener);
                                textView.setTag(columnIndex);

                                int fontSize = 0;
                                if (columnToken.has("FontSize")) {
                                    fontSize = JsonHelper.getInt(columnToken, "FontSize");
                                } else if (column != null) {
                                    if (column.getFontSize() > 0) {
                                        fontSize = column.getFontSize();
                                    }
                                }

                                if (fontSize > 0) {
                                    fontSize = Math.max(14, fontSize); //don't go below 14
                                    fontSize = Math.min(100, fontSize); //don't go above 100
                                    fontSize = RFormUtil.scaleForFontSize(getContext(), fontSize);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                                }

                                // drill-down columns are shown in blue
                                if (getAllowDrillDown()) {
                                    if (columnLinks != null && columnLinks.containsKey(columnIndex))
                                        textView.setTextColor(Color.BLUE);
                                }

                                cellLayout.addView(textView);
                            }
                        } catch (Exception e) {
                            RFormUtil.logException("RFormGridView.GridDatasetAdapter.onCreateViewHolder", e);
                        }
                    }

                    // Matches the header spacer from buildColumns, so the row spans the same
                    // width. A tap on it also selects the row.
                    if (trailingFillWidth > 0) {
                        LinearLayout.LayoutParams filler = new LinearLayout.LayoutParams(trailingFillWidth, height);
                        TextView spacer = new TextView(getContext());
                        spacer.setLayoutParams(filler);
                        spacer.setOnClickListener(cellClickListener);
                        row.addView(spacer);
                    }
                }

            } catch (Exception ex) {
                RFormUtil.logException("RFormGridView.GridDatasetAdapter.onCreateViewHolder", ex);
            }

            return new GridViewHolder(row);
        }

        /**
         * Paints the row background, stores the row's position in its tag and then fills each cell
         * from the row's JSON. Editor cells get their value, their color input and their
         * validation message. Other cells are drawn as checkbox icons, images or formatted text.
         * Colors, heights, visibility and tooltips are reset as well as set, because row views are
         * reused across positions.
         */
        public void onBindViewHolder(final GridViewHolder holder, final int position) {
            // set the row background first, then bind the cells

            View rowView = holder.itemView;
            if (selectedRowIndex == position) {
                rowView.setBackgroundColor(selectedRowColor);
            } else {
                if (position % 2 == 1) {
                    rowView.setBackgroundColor(alternateRowColor);
                } else {
                    rowView.setBackgroundColor(Color.WHITE);
                }
            }

            JsonNode rowToken = getItem(position);
            if (rowToken != null) {
                // getRowIndex subtracts rowTagOffset from this tag, so the tag must be updated on
                // every bind of a reused row.
                rowView.setTag(rowTagOffset + position); //so the click index is correct

                for (int columnIndex = 0; columnIndex < rowToken.size(); columnIndex++) {
                    try {
                        View cellView = holder.getCellView(columnIndex);
                        if (cellView == null)
                            continue;

                        JsonNode columnToken = columns.get(columnIndex);
                        if (JsonHelper.getBoolean(columnToken, "Hidden"))
                            continue;

                        ColumnType columnType = ColumnType.fromInt(JsonHelper.getInt(columnToken, "ResolvedColumnType"));
                        if (columnType == ColumnType.Unknown)
                            continue;

                        Column column = null;
                        if (columnToken.get("ReportColumn") != null) {
                            try {
                                column = JsonHelper.getMapper().readValue(JsonHelper.getText(columnToken, "ReportColumn"), Column.class);
                            } catch (Exception e) {
                                RFormUtil.logException("RFormGridView.GridDatasetAdapter.onBindViewHolder", e);
                            }
                        }

                        // A JSON null cell binds as an empty string.
                        String value = rowToken.get(columnIndex).asText("");
                        boolean isEditableCell = false;

                        if (column != null) {
                            if (cellView instanceof ViewGroup) {
                                ViewGroup parent = (ViewGroup) cellView;

                                if (parent.getChildCount() > 0) {
                                    View child = parent.getChildAt(0);

                                    // A ColumnEditorView as the cell's first child marks an editor
                                    // cell built in onCreateViewHolder.
                                    if(child instanceof ColumnEditorView) {
                                        //if already set, update value...
                                        ColumnEditorView childEditor = (ColumnEditorView) parent.getChildAt(0);

                                        // File cells show a file name from the row. Their current
                                        // value comes from the detail record matched by record id
                                        // among the current screen record's details for
                                        // subBandName, used only when that value is a URL or an
                                        // absolute path.
                                        if (childEditor instanceof BinaryFieldView) {
                                            BinaryFieldView binaryFieldView = (BinaryFieldView) childEditor;

                                            if (!RFormUtil.isEmpty(value)) {
                                                if (report != null && recordIdColumnIndex != null && getActivity() != null &&
                                                        getActivity() instanceof ReportInScreen) {
                                                    ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                                                    if (reportInScreen != null) {
                                                        // The detail record is located by the id in the
                                                        // record id column, among the current screen
                                                        // record's details for this grid's sub-band.
                                                        String recordId = rowToken.get(recordIdColumnIndex).asText("");
                                                        FormRecord currentRecord = reportInScreen.getCurrentRecord();
                                                        ConcurrentLinkedQueue<FormRecord> details = currentRecord.getDetailRecords(subBandName);
                                                        if (details != null) {
                                                            for (FormRecord detail : details) {
                                                                if (detail.getRecordId().equals(recordId)) {
                                                                    FormRecordField field = detail.getField(childEditor.getColumn().getKey());
                                                                    if (field != null) {
                                                                        // When the viewer's previous value was a URL,
                                                                        // deleteTempFile runs before the new location is
                                                                        // set.
                                                                        if (field.getValue().toLowerCase().startsWith("http") ||
                                                                            field.getValue().startsWith("/")) {
                                                                            if (!RFormUtil.isEmpty(binaryFieldView.getCurrentValue()) &&
                                                                                binaryFieldView.getCurrentValue().toLowerCase().startsWith("http"))
                                                                                binaryFieldView.deleteTempFile(); //delete the previous temp file

                                                                            binaryFieldView.setCurrentValue(field.getValue());
                                                                        }
                                                                    }

                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The row's text becomes the displayed file name,
                                                // and an empty value clears the viewer.
                                                binaryFieldView.setFileName(value);
                                            } else {
                                                binaryFieldView.clearValue();
                                            }
                                        } else {
                                            childEditor.setCurrentValue(value);
                                        }

                                        if (childEditor.getColumn() != null) {
                                            if (childEditor.getColumn().getColor() != null) {
                                                String colorText = null;

                                                // With a source column, the color is driven by that
                                                // column's value in this row or, when the row lacks
                                                // it, by the same field on the record returned by
                                                // onCellValueChangedListener. Without a source
                                                // column, the cell's own value decides. The editor
                                                // gets the text through onValueSet, or "" when
                                                // nothing was found.
                                                if (!RFormUtil.isEmpty(childEditor.getColumn().getColor().getSourceColumnName())) {
                                                    LinkedHashMap<String, String> rowMap = getRowMap(position);
                                                    if (rowMap != null) {
                                                        if (rowMap.keySet().contains(childEditor.getColumn().getColor().getSourceColumnName())) {
                                                            colorText = rowMap.get(childEditor.getColumn().getColor().getSourceColumnName());
                                                        } else {
                                                            String recordId = rowMap.get("__RECORDID__");
                                                            if (!RFormUtil.isEmpty(recordId) && onCellValueChangedListener != null) {
                                                                FormRecord formRecord = onCellValueChangedListener.getFormRecord(recordId);
                                                                colorText = formRecord.getFieldValue(childEditor.getColumn().getColor().getSourceColumnName());
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    colorText = value;
                                                }

                                                if (colorText == null)
                                                    colorText = "";

                                                childEditor.onValueSet(colorText);
                                            }

                                            // Messages are looked up by this row's record id and
                                            // the editor's column key. A cell without a message
                                            // has its tooltip hidden, so a reused editor does not
                                            // keep an old message.
                                            if (fieldValidationErrors != null && childEditor.getColumn() != null) {
                                                String errorText = null;
                                                if (!fieldValidationErrors.isEmpty() && fieldValidationErrors != null) {
                                                    //check if the error is for the specific record
                                                    LinkedHashMap<String, String> rowMap = getRowMap(position);
                                                    if (rowMap != null) {
                                                        String recordId = rowMap.get("__RECORDID__");
                                                        if (!RFormUtil.isEmpty(recordId) && fieldValidationErrors.keySet().contains(recordId)) {
                                                            LinkedHashMap<String, String> cellValidationErrors = fieldValidationErrors.get(recordId);
                                                            if (cellValidationErrors.keySet().contains(childEditor.getColumn().getKey())) {
                                                                errorText = cellValidationErrors.get(childEditor.getColumn().getKey());
                                                            }
                                                        }
                                                    }
                                                }

                                                if (!RFormUtil.isEmpty(errorText)) {
                                                    childEditor.showErrorTooltip(errorText);
                                                } else {
                                                    childEditor.hideErrorTooltip();
                                                }
                                            }
                                        }

                                        isEditableCell = true;
                                    }
                                }
                            }
                        }

                        if (isEditableCell)
                            continue;

                        // colorDependsOnAnotherColumn is true for any column that has a
                        // ColumnColor, whether or not it names a source column.
                        boolean hasDrillDownLink = getAllowDrillDown() && columnLinks != null && columnLinks.containsKey(columnIndex);
                        boolean colorDependsOnAnotherColumn = columnColors != null && columnColors.containsKey(columnIndex);

                        if (columnType == ColumnType.CheckBox) {
                            boolean checked = false;

                            if (cellView instanceof ImageView) {
                                // "1" or "true", in any case, shows the checked icon; anything
                                // else, including an empty value, shows the unchecked one.
                                if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true")) {
                                    checked = true;
                                }

                                ImageView cbView = (ImageView) cellView;
                                if (checked) {
                                    cbView.setImageDrawable(checkedDrawable);
                                } else {
                                    cbView.setImageDrawable(uncheckedDrawable);
                                }
                            }
                        } else if (columnType == ColumnType.ImageData || columnType == ColumnType.ImageFile ||
                                columnType == ColumnType.ImagePath || columnType == ColumnType.Signature ||
                                columnType == ColumnType.SignatureFile || columnType == ColumnType.SignaturePath || columnType == ColumnType.QRCodeImage) {
                            if (cellView instanceof ViewGroup) {
                                ViewGroup viewGroup = (ViewGroup) cellView;

                                if (viewGroup.getChildCount() > 0) {
                                    View child = viewGroup.getChildAt(0);
                                    if (child instanceof ImageView) {
                                        ImageView imageView = (ImageView) viewGroup.getChildAt(0);
                                        boolean imageSet = false;

                                        // Values up to 2048 characters are treated as a file path
                                        // when they start with "/", or loaded as a URL when they
                                        // start with "http". Anything else, including longer
                                        // values, hides the image.
                                        if (!RFormUtil.isEmpty(value) && value.length() <= 2048) {
                                            // The local file is decoded on the UI thread, and only
                                            // when it exists and is not empty.
                                            if (value.startsWith("/")) {
                                                try {
                                                    File tmpFile = new File(value);
                                                    if (tmpFile.exists() && tmpFile.length() > 0) {
                                                        Bitmap myBitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
                                                        imageView.setImageBitmap(myBitmap);
                                                        imageView.setVisibility(View.VISIBLE);

                                                        imageSet = true;
                                                    }
                                                } catch (Exception e) {
                                                    RFormUtil.logException("RFormGridView.GridDatasetAdapter.onBindViewHolder", e);
                                                }
                                            } else if (value.toLowerCase().startsWith("http")) {
                                                int width = imageView.getMeasuredWidth();
                                                int height = imageView.getMeasuredHeight();

                                                String imgUrl;
                                                StringBuilder sb = new StringBuilder();

                                                // the file handler accepts the requested image size
                                                if (value.toLowerCase().contains("rform_file.ashx")) {
                                                    // For the file handler, the view's measured size is
                                                    // appended, so a 200 by 100 view adds
                                                    // "&Width=200&Height=100". Before the first layout
                                                    // pass both values can be 0. Other URLs are loaded
                                                    // as given.
                                                    sb.append(String.format("%s&Width=%d&Height=%d", value, width, height));
                                                    imgUrl = sb.toString();
                                                } else {
                                                    sb.append(value);
                                                    imgUrl = sb.toString();
                                                }

                                                // Any earlier request on this reused view is cleared
                                                // before the new one is started.
                                                GlideProvider.withContext(getContext()).clear(imageView);
                                                GlideProvider.withContext(getContext()).loadString(imgUrl)
                                                        .applyPreset()
                                                        .into(imageView);
                                                imageView.setVisibility(View.VISIBLE);

                                                imageSet = true;
                                            }
                                        }

                                        // A cell without an image is made invisible but keeps its
                                        // space. A cell with one opens a read-only
                                        // AnnotationActivity on tap, passing a local path as
                                        // "TEMP_FILE" or the encoded URL as "URL".
                                        if (!imageSet) {
                                            imageView.setImageBitmap(null);
                                            imageView.setVisibility(View.INVISIBLE);
                                            imageView.setLongClickable(false);
                                        } else {
                                            imageView.setClickable(true);

                                            final String imageUrl = value;

                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        Intent intent = new Intent(GridView.this.getActivity(), AnnotationActivity.class);
                                                        intent.putExtra("IS_READONLY", true);

                                                        if (imageUrl.startsWith("/")) {
                                                            intent.putExtra("TEMP_FILE", imageUrl);
                                                        } else if (imageUrl.toLowerCase().startsWith("http")) {
                                                            String fileUrl = RFormUtil.encodeUrl(imageUrl);
                                                            intent.putExtra("URL", fileUrl);
                                                        }

                                                        startActivitySimple(intent);
                                                    } catch (Exception ex) {
                                                        RFormUtil.logException("RFormGridView.GridDatasetAdapter.onBindViewHolder", ex);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } else if (cellView instanceof TextView) {
                            // Label columns that name a "LookupReferenceSource" show a value
                            // derived from another field of the matching detail record. This needs
                            // a report, the record id column and a ReportInScreen host, and the
                            // source column must exist in the report.
                            if (columnType == ColumnType.Label &&
                                !RFormUtil.isEmpty(JsonHelper.getText(columnToken, "LookupReferenceSource")) &&
                                    report != null && recordIdColumnIndex != null &&
                                    getActivity() != null && getActivity() instanceof ReportInScreen) {

                                Column sourceColumn = report.getColumn(JsonHelper.getText(columnToken, "LookupReferenceSource"));
                                if (sourceColumn != null) {
                                    ReportInScreen reportInScreen = (ReportInScreen) getActivity();
                                    if (reportInScreen != null) {
                                        String recordId = rowToken.get(recordIdColumnIndex).asText("");
                                        FormRecord currentRecord = reportInScreen.getCurrentRecord();
                                        ConcurrentLinkedQueue<FormRecord> details = currentRecord.getDetailRecords(subBandName);
                                        if (details != null) {
                                            for (FormRecord detail : details) {
                                                if (detail.getRecordId().equals(recordId)) {
                                                    String token = String.format("%s|%s", recordId, column.getKey());
                                                    String value2 = detail.getFieldValue(sourceColumn.getKey());
                                                    String existingValue = detail.getFieldValue(JsonHelper.getText(columnToken, "ColumnName"));
                                                    if (value2 == null)
                                                        value2 = "";

                                                    // lookupCache stores the source value last seen for
                                                    // "recordId|columnKey". If the source value is
                                                    // unchanged and the record already holds a value for
                                                    // this column, that value is shown. Otherwise the
                                                    // new source value is cached, and the detail record
                                                    // and source column are handed to showRecordField.
                                                    // For example, with "A" cached and the source still
                                                    // "A", the stored value is shown; with the source
                                                    // now "B", "B" is cached and showRecordField is
                                                    // called.
                                                    if (!RFormUtil.isEmpty(existingValue) && lookupCache.containsKey(token) && value2.equals(lookupCache.get(token))) {
                                                        value = existingValue; //we use the existing value...
                                                    } else {
                                                        lookupCache.put(token, value2);
                                                        reportInScreen.showRecordField(detail, sourceColumn);
                                                    }

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            String format = JsonHelper.getText(columnToken, "Format");

                            // Date and date-time cells are parsed with RFormUtil.parseDate and
                            // reformatted with the token's pattern or the locale default, and text
                            // that does not parse is shown unchanged. Other columns with a format
                            // go through formatText.
                            if (columnType == ColumnType.Date || columnType == ColumnType.DateTime) {
                                Format formatObj = null;

                                try {
                                    // The Format chosen on first use for a column is reused, so a
                                    // changed "Format" only takes effect with a new adapter, which
                                    // buildColumns creates.
                                    if (formats.containsKey(columnIndex)) {
                                        formatObj = formats.get(columnIndex);
                                    } else {
                                        if (!RFormUtil.isEmpty(format))
                                            formatObj = new SimpleDateFormat(format);
                                        else if (columnType == ColumnType.DateTime) {
                                            formatObj = SimpleDateFormat.getDateTimeInstance();
                                        } else if (columnType == ColumnType.Time) {
                                            formatObj = SimpleDateFormat.getTimeInstance();
                                        } else {
                                            formatObj = SimpleDateFormat.getDateInstance();
                                        }

                                        formats.put(columnIndex, formatObj);
                                    }

                                    if (formatObj != null && !RFormUtil.isEmpty(value)) {
                                        Date date = RFormUtil.parseDate(value);
                                        if (date != null) {
                                            value = ((DateFormat) formatObj).format(date);
                                        }
                                    }
                                } catch (Exception e) {
                                    RFormUtil.logException("RFormGridView.GridDatasetAdapter.onBindViewHolder", e);
                                }
                            } else if (!RFormUtil.isEmpty(format)) {
                                value = RFormUtil.formatText(value, format);
                            }

                            if (enableMultilineText && value != null) {
                                // Runs of blank lines collapse to single line breaks, so
                                // "a\n\n\nb" becomes "a\nb".
                                while (value.contains("\n\n")) {
                                    value = value.replace("\n\n", "\n");
                                }
                            }

                            TextView textView = (TextView) cellView;

                            // The color is computed on every bind, so a reused row shows its own
                            // row's color. Columns without a ColumnColor keep the text view's
                            // existing color, which is blue for drill-down columns.
                            if (colorDependsOnAnotherColumn) {
                                ColumnColor columnColor = columnColors.get(columnIndex);
                                String colorText = null;

                                if (!RFormUtil.isEmpty(columnColor.getSourceColumnName())) {
                                    JsonNode node;

                                    //find the source column whose value determines the color
                                    Iterator<JsonNode> iterator = columns.iterator();
                                    // The source column is found by a case-insensitive name match
                                    // over all columns, hidden ones included, and its position
                                    // gives the cell to read in this row.
                                    int colorColumnIndex = 0;

                                    while(iterator.hasNext()) {
                                        node = iterator.next();

                                        String colName = node.get("ColumnName").asText();
                                        if (!columnColor.getSourceColumnName().equalsIgnoreCase(colName)) {
                                            colorColumnIndex += 1;
                                            continue;
                                        }

                                        //get the value of the column text
                                        colorText = rowToken.get(colorColumnIndex).asText();
                                        break;
                                    }
                                } else {
                                    colorText = value;
                                }

                                int color = RFormUtil.getConditionalColor(colorText != null ? colorText : "", columnColor);

                                textView.setTextColor(color);
                                textView.setText(value);
                            }

                            // Drill-down text is underlined over its full length.
                            if (hasDrillDownLink) {
                                SpannableString spannable = new SpannableString(value);
                                UnderlineSpan underlineSpan = new UnderlineSpan();
                                spannable.setSpan(underlineSpan, 0, value.length(), 0);
                                textView.setText(spannable);
                            } else
                                textView.setText(value);

                            // With multiline text on, Data and Text cells that contain a line
                            // break switch to multiple lines. Their height comes from measuring
                            // the text at the column width, is at least the row height and at most
                            // the column's "Height" in pixels, and the cell then wraps its content
                            // so the row grows. Other cells go back to a single line and a
                            // full-height cell, because a reused row may still carry multiline
                            // settings.
                            if (enableMultilineText) {
                                if ((columnType == ColumnType.Data || columnType == ColumnType.Text) &&
                                        value != null && value.contains("\n")) {
                                    textView.setSingleLine(false);

                                    int height = Math.max(dataRowHeight, defaultRowHeight);
                                    if (columnToken.has("ColumnWidth")) {
                                        int columnWidth = JsonHelper.getInt(columnToken, "ColumnWidth");
                                        if (columnWidth > 0) {
                                            textView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                            height = Math.max(height, textView.getMeasuredHeight());
                                        }
                                    }

                                    //if column height has been set, then impose it as a maximum height
                                    if (columnToken.has("Height")) {
                                        int jsonHeight = JsonHelper.getInt(columnToken, "Height");
                                        if (jsonHeight > 0) {
                                            height = Math.min(height, DensityUtil.dpToPx(getContext(), jsonHeight));
                                        }
                                    }

                                    if (height > 0) {
                                        ViewGroup.LayoutParams lp = textView.getLayoutParams();
                                        lp.height = height;
                                        textView.setLayoutParams(lp);
                                    }

                                    //also update the parent to WRAP_CONTENT
                                    ViewGroup viewGroup = (ViewGroup) textView.getParent();
                                    ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
                                    layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                    viewGroup.setLayoutParams(layoutParams);
                                } else {
                                    textView.setSingleLine(true);

                                    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                                    if (layoutParams.height != RelativeLayout.LayoutParams.WRAP_CONTENT) {
                                        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        textView.setLayoutParams(layoutParams);
                                    }

                                    //also update the parent to MATCH_PARENT
                                    ViewGroup viewGroup = (ViewGroup) textView.getParent();
                                    ViewGroup.LayoutParams layoutParams2 = viewGroup.getLayoutParams();
                                    layoutParams2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    viewGroup.setLayoutParams(layoutParams2);
                                }
                            }
                        }

                        if (hasDrillDownLink) {
                            //set the click listener for the cell as though it were a button
                            final int linkColumnIndex = columnIndex;

                            cellView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (onDrillDownCellClickedListener == null)
                                            return;

                                        // The handler reads filteredRows at the bound position
                                        // when tapped and passes the whole row, keyed by column
                                        // name, together with this column's link. It does nothing
                                        // when no listener is set.
                                        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
                                        JsonNode rowToken = filteredRows.get(position);
                                        for (int i = 0; i < rowToken.size(); i++) {
                                            JsonNode cellToken = rowToken.get(i);
                                            String key = columns.get(i).get("ColumnName").asText();
                                            String value = cellToken.asText("");
                                            rowData.put(key, value);
                                        }

                                        onDrillDownCellClickedListener.onDrillDownCellClicked(columnLinks.get(linkColumnIndex), rowData);
                                    } catch (Exception ex) {
                                        RFormUtil.logException("RFormGridView.GridDatasetAdapter.onBindViewHolder", ex);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        RFormUtil.logException("RFormGridView.GridDatasetAdapter.onBindViewHolder", ex);
                    }
                }
            }
        }
    }

    /**
     * Re-applies filters and sorting to rows and redraws, leaving columns and views as built. At
     * most one refresh is pending, and a call made while one is queued is dropped.
     */
    public void refresh() {
        if (refreshPending)
            return; //allow only one pending refresh at any time

        refreshPending = true;

        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The adapter must be notified on the UI thread, so the final step is
                        // posted, and refreshPending is cleared there even if notifying throws.
                        final Runnable finishRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                adapter.notifyDataSetChanged();
                                            } catch (Exception e) {

                                            } finally {
                                                refreshPending = false;
                                            }
                                        }
                                    });
                                } catch (Exception e2) {
                                    refreshPending = false;
                                }
                            }
                        };

                        // An empty rows array needs no filtering or sorting.
                        if (rows != null && rows.size() == 0) { // no rows to process
                            filteredRows = rows;

                            finishRunnable.run();
                        } else {
                            // Here applyFilter and applySorting only queue another task, which
                            // runs on the same single thread after this one ends and publishes its
                            // own result, so the pending flag is cleared right away.
                            if (columnFilters != null && columnFilters.size() > 0) {
                                // With filters set, the filter task rebuilds filteredRows from
                                // rows and notifies the adapter itself.
                                applyFilter();
                                refreshPending = false;
                            } else {
                                // Without filters, the visible rows go back to all rows before the
                                // optional sort.
                                filteredRows = rows;

                                if (columnSortings != null && columnSortings.size() > 0) {
                                    applySorting();
                                    refreshPending = false;
                                } else {
                                    finishRunnable.run();
                                }
                            }
                        }
                    } catch (Exception e) {
                        refreshPending = false;
                    }
                }
            });
        } catch (Exception e) {
            refreshPending = false;
        }
    }

    /**
     * Returns the row view for a position in filteredRows. When the position is on screen, the
     * ListView child is returned; otherwise a new view from the adapter that is not attached to
     * the list. With the first visible position at 5, position 7 is child 2.
     */
    public View getRowView(int rowTag) {
        int start = listView.getFirstVisiblePosition();
        for(int i = start, j = listView.getChildCount() + start; i < j; i++)
            if (rowTag == i) {
                return listView.getChildAt(i-start);
            }

        //not currently on screen: build the row view from the adapter
        return listView.getAdapter().getView(rowTag, null, listView);
    }

    /**
     * Copies one row of filteredRows into a map from column name to cell text, in column order,
     * with JSON nulls as "". Returns null when there are no rows or the index is out of range.
     * Changes to the map do not reach the dataset.
     */
    public LinkedHashMap<String, String> getRowMap(int index) {
        LinkedHashMap<String, String> rowMap = null;

        if (rows != null && index >= 0 && index < filteredRows.size()) {
            rowMap = new LinkedHashMap<>();

            JsonNode rowToken = filteredRows.get(index);
            for (int i = 0; i < rowToken.size(); i++) {
                JsonNode cellToken = rowToken.get(i);
                String key = columns.get(i).get("ColumnName").asText();
                String value = cellToken.asText("");
                rowMap.put(key, value);
            }
        }

        return rowMap;
    }

    public boolean isEnableMultilineText() {
        return enableMultilineText;
    }

    public boolean getAllowDrillDown() {
        return allowDrillDown;
    }

    public boolean getAllowFiltering() {
        return allowFiltering;
    }

    public boolean getAllowSorting() {
        return allowSorting;
    }

    public LinkedHashMap<Integer, String> getColumnFilters() {
        return columnFilters;
    }

    public LinkedHashMap<Integer, String> getColumnSortings() {
        return columnSortings;
    }

    public JsonNode getColumns() {
        return columns;
    }

    public int getDataRowHeight() {
        return dataRowHeight;
    }

    public JsonNode getDataset() {
        return dataset;
    }

    public int getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getFieldValidationErrors() {
        return fieldValidationErrors;
    }

    public JsonNode getFilteredRows() {
        return filteredRows;
    }

    public ListView getListView() {
        return listView;
    }

    public OnCellValueChangedListener getOnCellValueChangedListener() {
        return onCellValueChangedListener;
    }

    public OnDrillDownCellClickedListener getOnDrillDownCellClickedListener() {
        return onDrillDownCellClickedListener;
    }

    public OnRowSelectedListener getOnRowSelectedListener() {
        return onRowSelectedListener;
    }

    public Report getReport() {
        return report;
    }

    public JsonNode getRows() {
        return rows;
    }

    public void setAllowDrillDown(boolean allowDrillDown) {
        this.allowDrillDown = allowDrillDown;
    }

    /**
     * Read by buildColumns, so a change shows from the next setDataset.
     */
    public void setAllowFiltering(boolean allowFiltering) {
        this.allowFiltering = allowFiltering;
    }

    public void setAllowSorting(boolean allowSorting) {
        this.allowSorting = allowSorting;
    }

    /**
     * Read by buildColumns, so a change shows from the next setDataset.
     */
    public void setAutoSizeColumnWidth(boolean autoSizeColumnWidth) {
        this.autoSizeColumnWidth = autoSizeColumnWidth;
    }

    /**
     * Stores the dataset and builds the grid synchronously. A call made while a build is running
     * is not applied now but posted as a DelayedSetDatasetTask, and is dropped when the view has
     * no activity. Exceptions are logged, and settingDataset is cleared in every case.
     */
    public void setDataset(JsonNode dataset) {
        if (settingDataset) {
            try {
                if (getActivity() != null) {
                    post(new DelayedSetDatasetTask(this, dataset));
                }
            } catch (Exception e) {
                RFormUtil.logException("RFormGridView.setDataset", e);
            }
        } else {
            try {
                settingDataset = true;
                this.dataset = dataset;

                buildColumns();
            } catch (Exception e) {
                RFormUtil.logException("RFormGridView.setDataset", e);
            } finally {
                settingDataset = false;
            }
        }
    }

    /**
     * Read by buildColumns for the row height and by each bind for line breaks and cell heights.
     */
    public void setEnableMultilineText(boolean enableMultilineText) {
        this.enableMultilineText = enableMultilineText;
    }

    public void setFieldValidationErrors(LinkedHashMap<String, LinkedHashMap<String, String>> fieldValidationErrors) {
        this.fieldValidationErrors = fieldValidationErrors;
    }

    /**
     * Applied to the header row immediately, unlike the font color, which only reaches captions
     * built by the next setDataset.
     */
    public void setHeaderRowBackgroundColor(int color) {
        headerRow.setBackgroundColor(color);
    }

    public void setHeaderRowFontColor(int headerRowFontColor) {
        this.headerRowFontColor = headerRowFontColor;
    }

    /**
     * Only the enabled state of the three containers changes; their child views keep their own
     * state.
     */
    public void setIsDisabled(boolean value) {
        if (headerRow != null) {
            headerRow.setEnabled(!value);
        }

        if (filterRow != null) {
            filterRow.setEnabled(!value);
        }

        if (listView != null) {
            listView.setEnabled(!value);
        }
    }

    /**
     * Read in onCreateViewHolder, where only sub-detail grids get editors and file viewers.
     */
    public void setIsSubDetail(boolean isSubDetail) {
        this.isSubDetail = isSubDetail;
    }

    /**
     * Names the detail records of the current screen record, which file and lookup cells search by
     * record id.
     */
    public void setSubBandName(String subBandName) {
        this.subBandName = subBandName;
    }

    public void setOnCellValueChangedListener(OnCellValueChangedListener onCellValueChangedListener) {
        this.onCellValueChangedListener = onCellValueChangedListener;
    }

    public void setOnDrillDownCellClickedListener(OnDrillDownCellClickedListener onDrillDownCellClickedListener) {
        this.onDrillDownCellClickedListener = onDrillDownCellClickedListener;
    }

    public void setOnRowSelectedListener(OnRowSelectedListener onRowSelectedListener) {
        this.onRowSelectedListener = onRowSelectedListener;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    /**
     * Scrolls the list to the row. The highlight changes when rows are next bound, because no
     * notify is issued here.
     */
    public void setSelectedRowIndex(int selectedRowIndex) {
        this.selectedRowIndex = selectedRowIndex;
        listView.setSelection(selectedRowIndex);
    }

    /**
     * Implemented by the host to receive cell edits keyed by record id and column name, and to
     * supply the FormRecord for a record id, which editors, drill-downs and color lookups ask for.
     */
    public interface OnCellValueChangedListener {
        void onCellValueChanged(String recordId, String columnName, String prevValue, String newValue);
        FormRecord getFormRecord(String recordId);
    }

    /**
     * Called when a drill-down text cell is tapped, with the column's link and the tapped row
     * keyed by column name.
     */
    public interface OnDrillDownCellClickedListener {
        void onDrillDownCellClicked(ColumnLink columnLink, LinkedHashMap<String, String> rowData);
    }

    /**
     * onRowSelected follows taps on rows, cells and editors, and onRowEditModeChanged follows the
     * end of an edit.
     */
    public interface OnRowSelectedListener {
        void onRowSelected(LinkedHashMap<String, String> rowData);
        void onRowEditModeChanged(LinkedHashMap<String, String> rowData);
    }
}
