/*
 * Lets the user review text lines read by OCR from a captured image, correct them, and map each
 * line onto a form field, then writes the chosen values into a FormRecord. Callers pass the image
 * file, the OCR JSON, the record and its report through the setters before the dialog is created.
 * onCreateDialog turns "regions"/"lines"/"words" into recognisedLines, draws their bounding boxes
 * on an overlay for upright or inverted images, and builds the sorted list of fillable field keys.
 * RecognisedTextAdapter edits the shared line maps, the OK handler passes the mapped pairs to
 * applyFieldValues, and dismissing deletes the image file.
 */
package app.rform.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import app.files.DensityUtil;
import app.files.GlideProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class OcrResultDialogFragment extends androidx.fragment.app.DialogFragment {
    private File imageFile;
    private JsonNode ocrResult;
    private LinearLayout contentLayout;
    private ImageView overlayImage;
    private ImageView imagePreview;
    private FormRecord record;
    private Report report;
    private ListView listView;

    /**
     * Scaled from 12 in onCreateDialog and applied to both EditTexts of every row, so it must be
     * set before any row is built.
     */
    private float textSize;

    private RecognisedTextAdapter adapter;

    /**
     * Each map also gains "textModified" when the user edits the line and "targetFieldName" once a
     * field is chosen; both adapters and the OK handler read and write these same maps.
     */
    private ArrayList<HashMap<String,String>> recognisedLines;         //text + boundingbox

    /**
     * Field keys offered in the chooser: sorted, with an empty first entry meaning "no field", and
     * the chooser's item index is used directly as an index into this list.
     */
    private ArrayList<String> fieldNames;

    /**
     * Writes one pair into the record per call and removes it from the table, then reposts itself
     * after 200 ms until the table is empty, at which point it dismisses. A key whose column has
     * lookup references goes first. For example, three pairs are applied in one immediate call
     * followed by two calls roughly 200 ms and 400 ms later.
     */
    private void applyFieldValues(final Hashtable<String,String> fields) {
        String key = null;

        // prefer a field whose column has lookup references
        Enumeration<String> keys = fields.keys();
        String kez;
        while (keys.hasMoreElements()){
            kez = keys.nextElement();
            Column col= report.getColumn(kez);
            if (col !=null && col.getLookup()!=null && col.getLookup().getLookupReferences() !=null){
                key = kez;
                break;
            }
        }
        // Fallback when no column has lookup references; Hashtable enumeration order is
        // unspecified, so which key is applied first is not fixed.
        if (RFormUtil.isEmpty(key) && !fields.isEmpty())
            key = fields.keys().nextElement();
        if (!RFormUtil.isEmpty(key)) {
            String value = fields.get(key);
            fields.remove(key);
            record.setFieldValue(key, value).setChanged(true);

            if (!fields.isEmpty()) {                                                // apply the remaining fields one at a time
                // A Handler built without arguments binds to the calling thread's looper, here the
                // UI thread that ran the OK click, and the runnable captures the same table, so
                // each later call sees the keys already removed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        applyFieldValues(fields);
                    }
                }, 200);
                return;
            }
        }

        if (fields.isEmpty())
            dismiss();
    }

    /**
     * Example: a 1080×2400 screen gives height 2280 and width 1026, so the window becomes 1026 ×
     * 2280; a 2400×1080 screen gives height 1026 and width 2280, so min makes it 1026 × 1026. It
     * is called from onResume and onConfigurationChanged because the window exists only once the
     * dialog is shown and the screen size changes on rotation.
     */
    private void updateDialogSize() {
        try {
            Point size = RFormUtil.getScreenSize();

            //Calculate 95% of screen height and use for dialog height
            int height = size.y * 95 / 100;

            //calculate 95% of screen width and use for dialog width
            int width  = size.x * 95 / 100;

            requireDialog().getWindow().setLayout(Math.min(width, height), height);

            // The content layout is forced to the same height so the inflated view fills the
            // resized window.
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = height;
            contentLayout.setLayoutParams(params);
        } catch (Exception e) {
            RFormUtil.logException("RFormOcrResultFragment.updateDialogSize", e);
        }
    }

    @Override
    public void onResume() {
        // The dialog exists by this point, so requireDialog in updateDialogSize does not throw.
        super.onResume();

        try {
            updateDialogSize();
        } catch (Exception e) {
            RFormUtil.logException("RFormOcrResultFragment.onResume", e);
        }
    }

    /**
     * Deletes the captured image file before the parent dismiss() runs. The image is therefore gone
     * after any path that calls this.
     */
    @Override
    public void dismiss() {
        // A failed delete is only logged; super.dismiss still runs afterwards.
        try {
            if ((imageFile != null) && imageFile.exists())
                imageFile.delete();
        } catch (Exception e) {
            RFormUtil.logException("RFormOcrResultFragment.dismiss", e);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        .setNegativeButton(getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel also goes through the overridden dismiss, so the image file is deleted
                // without anything being written to the record.
                dismiss();
            }
        }).setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                if (record != null && recognisedLines != null && !recognisedLines.isEmpty()) {
                    // Clearing focus fires focusListener, which stores any pending edit as
                    // "textModified" before the pairs are collected below.
                    if (listView.getFocusedChild() != null)
                        listView.getFocusedChild().clearFocus();                        //ensure text is updated on field losing focus

                    //collect {column key = field value} pairs
                    Hashtable<String,String> fields = new Hashtable<String,String>();
                    HashMap<String,String> line;
                    for (int i = 0; i < recognisedLines.size(); i++) {
                        line = recognisedLines.get(i);
                        if (line.containsKey("targetFieldName")) {
                            // Edited text wins over the OCR text: a line read as "Smiht" and
                            // edited to "Smith" contributes "Smith".
                            String text = line.get(line.containsKey("textModified") ? "textModified" : "text");
                            String fieldKey = line.get("targetFieldName");
                            // Lines with blank text or a blank key are skipped; if two lines
                            // carried the same key, the later one would overwrite the earlier one.
                            if (!RFormUtil.isEmpty(text) && !RFormUtil.isEmpty(fieldKey))
                                fields.put(fieldKey,text);
                        }
                    }

                    // Only the first field is applied synchronously. The rest are posted, so they
                    // land after the dismiss() call that follows.
                    applyFieldValues(fields);
                }
                // Runs right after applyFieldValues, so the dialog closes and the image is deleted
                // while the posted remaining fields are still pending.
                dismiss();
            }
        });

        Activity activity = requireActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        textSize = RFormUtil.scaleForFontSize(activity, 12);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        contentLayout = (LinearLayout) inflater.inflate(R.layout.fragment_rform_ocr_result, null);
        imagePreview = contentLayout.findViewById(R.id.imageView);
        overlayImage = contentLayout.findViewById(R.id.overlayImage);
        listView = contentLayout.findViewById(R.id.listView);
        // The adapter reads recognisedLines directly rather than keeping a copy, so the rows
        // reflect the list that is filled below before the dialog is shown.
        adapter = new RecognisedTextAdapter(activity);
        listView.setAdapter(adapter);

        // If any input is missing, recognisedLines stays null, the list is empty and OK writes
        // nothing.
        if (report != null && imageFile != null && ocrResult != null) {
            try {
                recognisedLines = new ArrayList<HashMap<String,String>>();
                fieldNames = new ArrayList<String>();

                if (ocrResult.has("regions")) {
                    Bitmap pictBitmap = null;
                    Canvas pictCanvas = null;
                    Paint boxPaint = null;

                    //check image orientation
                    String orientation = "";

                    // Only the preview is rotated here: "left", "down" and "right" map to 90, 180
                    // and 270 degrees, and "up" or a missing value leaves it unrotated.
                    if (ocrResult.has("orientation")) {
                        orientation = ocrResult.get("orientation").asText();

                        if (orientation.equalsIgnoreCase("left"))
                            imagePreview.setRotation(90);
                        else if (orientation.equalsIgnoreCase("down"))
                            imagePreview.setRotation(180);
                        else if (orientation.equalsIgnoreCase("right"))
                            imagePreview.setRotation(270);
                    }

                    // bounding boxes are drawn only for upright or upside-down images
                    if (orientation.equalsIgnoreCase("up") || orientation.equalsIgnoreCase("down")) {
                        // The overlay is only tilted by the text angle, because the orientation
                        // rotation was applied to the preview.
                        float angle = 0;

                        if (ocrResult.has("textAngle")) {
                            // textAngle is taken as radians and converted to degrees with the sign
                            // flipped; for example, 0.1 gives about -5.73, which setRotation
                            // applies counter-clockwise.
                            double textAngle = Float.valueOf(ocrResult.get("textAngle").asText());
                            if (textAngle != 0)
                                angle += (float)(textAngle / Math.PI * 180 * -1);
                        }

                        if (angle != 0)
                            overlayImage.setRotation(angle);

                        //create a bitmap with same size as image and draw bounding boxes
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds reads only the dimensions, so the overlay gets the
                        // image's pixel size without its pixels being decoded, and box coordinates
                        // line up with image pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                        pictBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
                        pictCanvas = new Canvas(pictBitmap);
                        boxPaint = new Paint();
                        boxPaint.setColor(Color.YELLOW);
                        // 153 of 255 makes the yellow boxes about 60% opaque.
                        boxPaint.setAlpha(153);
                    }

                    //iterate recognised text lines and add to recognisedLines
                    JsonNode regionsNode = ocrResult.get("regions");
                    Iterator<JsonNode> regionNodeIterator = regionsNode.iterator();
                    JsonNode linesNode;
                    Iterator<JsonNode> lineNodeIterator;
                    JsonNode lineNode;
                    JsonNode wordsNode;
                    Iterator<JsonNode> wordsNodeIterator;
                    JsonNode wordNode;
                    while (regionNodeIterator.hasNext()) {
                        linesNode = regionNodeIterator.next().get("lines");
                        lineNodeIterator = linesNode.iterator();

                        while (lineNodeIterator.hasNext()) {
                            lineNode = lineNodeIterator.next();
                            // Words are joined with single spaces to form the line text.
                            String boundingBox = lineNode.get("boundingBox").asText();
                            StringBuilder text = new StringBuilder();
                            wordsNode = lineNode.get("words");
                            wordsNodeIterator = wordsNode.iterator();
                            while (wordsNodeIterator.hasNext()) {
                                wordNode = wordsNodeIterator.next();
                                if (text.length() > 0)
                                    text.append(" ");

                                text.append(wordNode.get("text").asText());
                            }
                            // A line without a box or without words is dropped from the list
                            // entirely, not just left undrawn.
                            if (!RFormUtil.isEmpty(boundingBox) && text.length() > 0) {
                                if (pictBitmap != null && pictCanvas != null && boxPaint != null) {
                                    // The box reads as "left,top,width,height": "10,20,100,30"
                                    // fills the rectangle from (10,20) to (110,50). A box with a
                                    // different number of parts is still listed but is not drawn.
                                    String[] box = boundingBox.split(",");
                                    if (box.length == 4) {
                                        int left = Integer.valueOf(box[0]);
                                        int top = Integer.valueOf(box[1]);
                                        pictCanvas.drawRect(left, top, left + Integer.valueOf(box[2]), top + Integer.valueOf(box[3]), boxPaint);
                                    }
                                }

                                HashMap<String,String> recognisedLine = new HashMap<String,String>();
                                recognisedLine.put("boundingBox", boundingBox);
                                recognisedLine.put("text", text.toString());
                                recognisedLines.add(recognisedLine);
                            }
                        }
                    }

                    // pictBitmap is non-null only in the up/down case, so other orientations show
                    // no overlay.
                    if (pictBitmap != null)
                        GlideProvider.withActivity(activity).loadBitmap(pictBitmap).applyAlternatePreset().into(overlayImage);
                }

                //get the record fields which could be loaded from image/text
                Iterator<Band> band_iterator = report.getBands().values().iterator();
                Band band;
                Column column;
                Iterator<Column> column_iterator;
                while (band_iterator.hasNext()) {
                    band = band_iterator.next();
                    if (!band.isSubDetailBand()) {
                        column_iterator = band.getColumns().values().iterator();
                        while (column_iterator.hasNext()) {
                            column = column_iterator.next();
                            if (!column.isReadOnly() && !column.isHidden() && !column.isBinaryColumn() && !column.isCalculatedColumn() && !column.isSubDetailColumn() && (column.getType() != ColumnType.Label) && (column.getType() != ColumnType.CheckBox) && (column.getType() != ColumnType.CheckBoxGroup) && (column.getType() != ColumnType.Location) && (column.getType() != ColumnType.SubDetailBand) &&
                                    (column.getType() != ColumnType.SysUserID) && (column.getType() != ColumnType.SysDateTime) && (column.getType() != ColumnType.SysLastUserID) && (column.getType() != ColumnType.SysLastDateTime)&& (column.getType() != ColumnType.SysUserEmail)&& (column.getType() != ColumnType.SysAutoNumber) &&
                                    !fieldNames.contains(column.getKey()))
                                fieldNames.add(column.getKey());
                        }
                    }
                }

                // Example: ["Total", "Date"] becomes ["", "Date", "Total"]; choosing index 0 in
                // the chooser clears a line's mapping. With no eligible fields the list stays
                // empty and the chooser never opens.
                if (!fieldNames.isEmpty()) {
                    Collections.sort(fieldNames);
                    fieldNames.add(0, "");
                }

                // Any exception above lands in the catch below, which can leave recognisedLines or
                // fieldNames partly filled and the preview unloaded.
                GlideProvider.withActivity(activity).loadFile(imageFile).applyAlternatePreset().into(imagePreview);
            } catch (Exception e) {
                RFormUtil.logException("RFormOcrResultFragment.onCreateDialog", e);
            }
        }

        // The view is attached even when parsing failed, so the dialog still opens.
        builder.setView(contentLayout);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setImageFile (File i) {
        imageFile = i;
    }

    public void setOcrResult (JsonNode o) {
        ocrResult = o;
    }

    public void setRecord (FormRecord r) {
        record = r;
    }

    public void setReport (Report r) {
        report = r;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            updateDialogSize();
        } catch (Exception e) {
            RFormUtil.logException("RFormOcrResultFragment.onConfigurationChanged", e);
        }
    }

    /**
     * Built with resource 0 and no items of its own; getCount, getItem and getView read the outer
     * recognisedLines, so notifyDataSetChanged is enough to refresh it after the maps change.
     */
    private class RecognisedTextAdapter extends ArrayAdapter<HashMap<String, String>> {
        public RecognisedTextAdapter(Context f_context) {
            super(f_context, 0);
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return recognisedLines.get(position);
        }

        /**
         * Both EditTexts are tagged with the row position, so the listeners can find the right
         * line map even after the ListView recycles the view.
         */
        public void bindRow(final RowHolder holder, final int position) {
            HashMap line = recognisedLines.get(position);
            String text_key = line.containsKey("textModified") ? "textModified" : "text";
            String text = (String)line.get(text_key);
            String fieldname = line.containsKey("targetFieldName") ? (String)line.get("targetFieldName") : "";

            holder.textField.setText(text);
            holder.textField.setTag(Integer.valueOf(position));
            holder.fieldNameField.setText(fieldname);
            holder.fieldNameField.setTag(Integer.valueOf(position));
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Nothing to choose when there are no lines or no fields.
                    if ((recognisedLines == null) || recognisedLines.isEmpty() || (fieldNames == null) || fieldNames.isEmpty())
                        return;

                    if (listView.getFocusedChild() != null)
                        listView.getFocusedChild().clearFocus();                        //ensure text is updated on field losing focus

                    final int position = ((Integer) view.getTag()).intValue();
                    final HashMap item = recognisedLines.get(position);
                    final String key = item.containsKey("targetFieldName") ? (String) item.get("targetFieldName") : "";

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Light_Dialog);
                    // The current key lets ComboBoxAdapter tick the entry already mapped to this
                    // line.
                    builder.setAdapter(new ComboBoxAdapter(key), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            try {
                                String selectedKey = fieldNames.get(i);

                                if (RFormUtil.isEmpty(selectedKey))
                                    item.remove("targetFieldName");
                                else {
                                    //remove same selected field from all other items
                                    for (int idx = 0; idx < recognisedLines.size(); idx++) {
                                        if (position == idx)
                                            continue;

                                        HashMap line2 = recognisedLines.get(idx);
                                        if (line2.containsKey("targetFieldName") && ((String) line2.get("targetFieldName")).contentEquals(selectedKey))
                                            line2.remove("targetFieldName");
                                    }

                                    item.put("targetFieldName", selectedKey);
                                }

                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                RFormUtil.logException("RFormOcrResultFragment.fieldNameClicked", e);
                            }
                        } // end onclick
                    });
                    builder.create().show();
                } catch (Exception e) {
                    RFormUtil.logException("RFormOcrResultFragment.fieldNameClicked", e);
                }
            }
        };

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Acts only when a row's text box loses focus, which the OK and chooser handlers
                // force by clearing focus.
                if (hasFocus)
                    return;
                try {
                    if ((recognisedLines == null) || recognisedLines.isEmpty())
                        return;

                    final int position = ((Integer) view.getTag()).intValue();
                    String newText = ((EditText) view).getText().toString();
                    HashMap line = recognisedLines.get(position);

                    // "textModified" is kept only for non-empty text that differs from the OCR
                    // text; clearing the box or retyping the original removes it, so OK falls back
                    // to the OCR text.
                    if (RFormUtil.isEmpty(newText))
                        line.remove("textModified");
                    else if (!newText.equals(line.get("text")))
                        line.put("textModified", newText);
                    else
                        line.remove("textModified");

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    RFormUtil.logException("RFormOcrResultFragment.recognisedTextFocusChanged", e);
                }
            }
        };

        /**
         * The child order (text at 0, field name at 1) must match the order in which createRow
         * adds the views.
         */
        private class RowHolder {
            View rowView;
            EditText textField;
            EditText fieldNameField;
            public RowHolder(ViewGroup view) {
                this.rowView = view;
                this.textField = (EditText) view.getChildAt(0);
                this.fieldNameField = (EditText) view.getChildAt(1);
            }
        }

        /**
         * Row height (36) and padding (8) are scaled for font size and then converted from dp; the
         * text box takes 0.7 of the width and the field name 0.3, separated by margins of a
         * quarter of the padding.
         */
        public RowHolder createRow(ViewGroup r_parent, int r_viewType) {
            Context context = r_parent.getContext();
            final int rowHeight = DensityUtil.dpToPx(context, RFormUtil.scaleForFontSize(context, 36));
            int layoutPadding = DensityUtil.dpToPx(context, RFormUtil.scaleForFontSize(context, 8));

            LinearLayout layout = new LinearLayout(context);

            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rowHeight);

            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.7f);
            textParams.setMargins(0, layoutPadding / 4, layoutPadding / 4, layoutPadding / 4);

            EditText text = new EditText(context);

            text.setLayoutParams(textParams);
            text.setBackground(getResources().getDrawable(R.drawable.rounded_border));
            text.setSingleLine(true);
            text.setTextSize(textSize);
            text.setPadding(layoutPadding, 0, layoutPadding, 0);
            text.setOnFocusChangeListener(focusListener);
            layout.addView(text);

            LinearLayout.LayoutParams fieldNameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f);
            fieldNameParams.setMargins(layoutPadding / 4, layoutPadding / 4, 0, layoutPadding / 4);


            EditText name = new EditText(context);
            name.setLayoutParams(fieldNameParams);
            name.setBackground(getResources().getDrawable(R.drawable.rounded_border));
            name.setSingleLine(true);
            name.setTextSize(textSize);
            name.setPadding(layoutPadding, 0, layoutPadding, 0);
            // The field-name box takes neither focus nor input, so a tap reaches clickListener and
            // opens the chooser instead of the keyboard.
            name.setFocusable(false);
            name.setFocusableInTouchMode(false);
            name.setInputType(InputType.TYPE_NULL);
            name.setOnClickListener(clickListener);
            layout.addView(name);


            return this.new RowHolder(layout);
        }

        @Override
        public int getCount() {
            return (recognisedLines != null) ? recognisedLines.size() : 0;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder;

            // The wrapping FrameLayout carries the RowHolder as its tag; a recycled view without
            // that tag is rebuilt rather than cast.
            if (convertView == null || convertView.getTag() == null) {
                rowHolder = this.createRow(parent, 0);

                FrameLayout layout = new FrameLayout(requireActivity());
                ListView.LayoutParams layoutParams = new ListView.LayoutParams(
                        ListView.LayoutParams.MATCH_PARENT,
                        ListView.LayoutParams.WRAP_CONTENT);

                layout.setLayoutParams(layoutParams);
                layout.setFocusable(false);
                layout.setFocusableInTouchMode(false);
                layout.addView(rowHolder.rowView);
                layout.setTag(rowHolder);

                convertView = layout;
            } else
                rowHolder = (RowHolder) convertView.getTag();

            if (rowHolder != null)
                this.bindRow(rowHolder, position);

            return convertView;
        }
    } //class RecognisedTextAdapter


    /**
     * Lists fieldNames for the chooser and ticks the entry equal to selectedField; an unmapped
     * line passes "", so the blank first entry is ticked.
     */
    private class ComboBoxAdapter extends BaseAdapter {
        String selectedField;

        public ComboBoxAdapter(String key) {
            selectedField = key;
        }

        public int getCount() {
            return (fieldNames != null) ? fieldNames.size() : 0;
        }

        public Object getItem(int position) {
            return fieldNames.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView textView;
            ImageView checkIcon;
        }

        // create or reuse the view for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(requireActivity()).inflate(R.layout.view_rform_combobox_item, null);
                holder = new ViewHolder();

                holder.textView = convertView.findViewById(R.id.itemText);
                holder.checkIcon = convertView.findViewById(R.id.checkedImage);
                // The icon is built once per inflated item view at 125 px and then only shown or
                // hidden.
                holder.checkIcon.setImageDrawable(new IconicsDrawable(requireContext(), FontAwesome.Icon.faw_check).color(0xff0000ff).sizePx(125));
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            if (holder != null) {
                String text = getItem(position).toString();
                holder.textView.setText(text);

                if (selectedField != null && text.contentEquals(selectedField))
                    holder.checkIcon.setVisibility(View.VISIBLE);
                else
                    holder.checkIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
