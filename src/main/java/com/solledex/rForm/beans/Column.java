/*
 * Models one field of a report form band and builds it from a JSON node. fromJson reads the "Type"
 * value and picks the matching subclass. init(JsonNode) then fills the fields, hides columns that
 * cannot be shown, caps sizes and rewrites date formats. The owning Band is attached through
 * setBand, and writeToParcel depends on that link. A parcel carries only the column key, the band
 * name and the whole report, and createFromParcel finds the column again inside the rebuilt
 * report. The Jackson annotations let the same object also round-trip through generic JSON.
 */
package com.solledex.rForm.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
public class Column implements Parcelable {

    private Alignment alignment;
    private boolean autoStretchContent;
    @JsonBackReference
    private transient Band band;
    private String breakOn;
    private ColumnColor color;
    private com.solledex.rForm.beans.ColumnLink columnLink;
    private String defaultValue;
    private boolean defaultValueEditable;
    private String defaultValueSystemField;
    private List<ColumnEnableConditon> enableConditions;
    private int fontSize;
    private String format;
    /**
     * Runtime-only link to calculated columns. init(JsonNode) never reads it and Jackson ignores
     * it, so only setFormulaSources fills it.
     */
    @JsonIgnore
    private List<CalculatedColumn> formulaSources;
    private int height;
    /**
     * Holds -1 after init() until a node or setIndex supplies a position.
     */
    private int index;
    /**
     * Explicit override for isBinaryColumn. It stays null unless the node has "IsBinary", and null
     * means the answer comes from the type.
     */
    private Boolean isBinary;
    private boolean isHidden;
    /**
     * This flag and the two below are ignored by Jackson and never set from the JSON node; only
     * their setters change them.
     */
    @JsonIgnore
    private boolean isIsPartOfFormula;
    @JsonIgnore
    private boolean isReferencedColumn;
    @JsonIgnore
    private boolean isSubDetailColumn;
    private boolean isKeyColumn;
    private boolean isReadOnly;
    private String key;
    private String label;
    private int left;
    private ColumnLookup lookup;
    private boolean resetAfterPrinting;
    private int top;
    private ColumnType type;
    private int width;
    private boolean withValidation;

    /**
     * Reads in the same order that writeToParcel writes: column key, band name, then the report.
     */
    public static final Creator<Column> CREATOR = new Creator<Column>() {
        @Override
        public Column createFromParcel(Parcel in) {
            String pColumnKey = in.readString();
            String pBandKey = in.readString();
            Report pReport = in.readParcelable(Report.class.getClassLoader());

            // Returns the column object held by the rebuilt report's band, found first by band
            // name and then by column key, rather than building a separate Column.
            return pReport.getBands().get(pBandKey).getColumn(pColumnKey);
        }

        @Override
        public Column[] newArray(int i) {
            return new Column[i];
        }
    };

    /**
     * Starts every new column from the defaults set in init().
     */
    public Column() {
        init();
    }

    /**
     * Rewrites a date pattern through a fixed chain of literal replacements, so the order of steps
     * matters. Every m becomes M, then those right after a colon turn back to lowercase so minutes
     * stay apart from months; Y, D and :S become lowercase, and T or TT becomes a. Trace for
     * "DD/mm/YYYY hh:mm tt": mm to MM gives "DD/MM/YYYY hh:MM tt", :MM to :mm restores the
     * minutes, YYYY becomes yyyy, DD becomes dd, and tt becomes a, ending at "dd/MM/yyyy hh:mm a".
     */
    private String convertDateFormat(String format) {
        return format.replaceAll("mmm", "MMM")
                .replaceAll("mm", "MM")
                .replaceAll("m", "M")
                .replaceAll(":MM", ":mm")
                .replaceAll(":M", ":m")
                .replaceAll(":SS", ":ss")
                .replaceAll(":S", ":s")
                .replaceAll("YYYY", "yyyy")
                .replaceAll("YY", "yy")
                .replaceAll("DD", "dd")
                .replaceAll("D", "d")
                .replaceAll("TT", "tt")
                .replaceAll("T", "t")
                .replaceAll("tt", "a")
                .replaceAll("t", "a");
    }

    /**
     * Returns null when the text does not parse, when it is JSON null or not an object, or when
     * fromJson(JsonNode) rejects it. Any exception is logged through RFormUtil.logException
     * instead of being thrown.
     */
    public static Column fromJson(String json) {

        Column pColumn = null;

        try {

            JsonNode columnNode = JsonHelper.getMapper().readTree(json);

            if (!columnNode.isNull() && columnNode.isObject())
                pColumn = Column.fromJson(columnNode);
        } catch (Exception ex) {
            RFormUtil.logException("Column.fromJson", ex);
        }

        return pColumn;
    }

    /**
     * @return the alignment
     */
    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * @return the band
     */
    public Band getBand() {
        return band;
    }

    /**
     * @return the breakOn
     */
    public String getBreakOn() {
        return breakOn;
    }

    /**
     * @return the color
     */
    public ColumnColor getColor() {
        return color;
    }

    public com.solledex.rForm.beans.ColumnLink getColumnLink() {
        return columnLink;
    }

    /**
     * @return the defaultValue
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDefaultValueSystemField() {
        return defaultValueSystemField;
    }

    /**
     * @return the enableConditions
     */
    public List<ColumnEnableConditon> getEnableConditions() {
        return enableConditions;
    }

    /**
     * @return the fontSize
     */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    public List<CalculatedColumn> getFormulaSources() {
        return formulaSources;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the left
     */
    public int getLeft() {
        return left;
    }

    public ColumnLookup getLookup() {
        return lookup;
    }

    /**
     * @return the top
     */
    public int getTop() {
        return top;
    }

    /**
     * @return the type
     */
    public ColumnType getType() {
        return type;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Resets the scalar and string fields: index -1, Left alignment, Unknown type, zero sizes,
     * null strings and false flags. It leaves lookup, color, columnLink, enableConditions,
     * isBinary and the runtime-only fields untouched, so on a fresh object these stay null.
     */
    protected void init() {
        index = -1;
        key = null;
        width = 0;
        label = null;
        alignment = Alignment.Left;
        format = null;
        breakOn = null;
        left = 0;
        type = ColumnType.Unknown;
        resetAfterPrinting = false;
        autoStretchContent = false;
        fontSize = 0;
        height = 0;
        top = 0;
        defaultValue = null;
        defaultValueSystemField = null;
        defaultValueEditable = false;
        withValidation = false;
        isKeyColumn = false;
        isReadOnly = false;
        isHidden = false;
    }

    /**
     * @return the autoStretchContent
     */
    public boolean isAutoStretchContent() {
        return autoStretchContent;
    }

    /**
     * An explicit isBinary value wins; otherwise the type decides, counting the image, signature,
     * QR code image, audio, video and binary types. Example: type Signature with isBinary null
     * gives true, but the same column with "IsBinary" false in its JSON gives false.
     */
    public boolean isBinaryColumn() {
        if (isBinary == null) {
            return type == ColumnType.ImageData
                    || type == ColumnType.ImageFile
                    || type == ColumnType.ImagePath
                    || type == ColumnType.Signature
                    || type == ColumnType.SignatureFile
                    || type == ColumnType.SignaturePath
                    || type == ColumnType.QRCodeImage
                    || type == ColumnType.AudioData
                    || type == ColumnType.AudioFile
                    || type == ColumnType.AudioPath
                    || type == ColumnType.VideoData
                    || type == ColumnType.VideoFile
                    || type == ColumnType.VideoPath
                    || type == ColumnType.BinaryData
                    || type == ColumnType.BinaryFile
                    || type == ColumnType.BinaryPath;
        } else {
            return isBinary;
        }
    }

    /**
     * @return the defaultValueEditable
     */
    public boolean isDefaultValueEditable() {
        return defaultValueEditable;
    }

    /**
     * @return the isHidden
     */
    public boolean isHidden() {
        return isHidden;
    }

    public boolean isKeyColumn() {
        return isKeyColumn;
    }

    public boolean isPartOfFormula() {
        return isIsPartOfFormula;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public boolean isReferencedColumn() {
        return isReferencedColumn;
    }

    /**
     * @return the resetAfterPrinting
     */
    public boolean isResetAfterPrinting() {
        return resetAfterPrinting;
    }

    public boolean isSubDetailColumn() {
        return isSubDetailColumn;
    }

    /**
     * True only for the six Sys types listed; every other type, Unknown included, gives false.
     */
    public boolean isSystemColumn() {
        return type == ColumnType.SysUserID
                || type == ColumnType.SysDateTime
                || type == ColumnType.SysUserEmail
                || type == ColumnType.SysLastUserID
                || type == ColumnType.SysLastDateTime
                || type == ColumnType.SysAutoNumber;
    }

    public boolean isWithValidation() {
        return withValidation;
    }

    /**
     * @param alignment the alignment to set
     */
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * @param autoStretchContent the autoStretchContent to set
     */
    public void setAutoStretchContent(boolean autoStretchContent) {
        this.autoStretchContent = autoStretchContent;
    }

    /**
     * @param band the band to set
     */
    public void setBand(Band band) {
        this.band = band;
    }

    /**
     * @param breakOn the breakOn to set
     */
    public void setBreakOn(String breakOn) {
        this.breakOn = breakOn;
    }

    /**
     * @param color the color to set
     */
    public void setColor(ColumnColor color) {
        this.color = color;
    }

    public void setColumnLink(com.solledex.rForm.beans.ColumnLink columnLink) {
        this.columnLink = columnLink;
    }

    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDefaultValueEditable(boolean defaultValueEditable) {
        this.defaultValueEditable = defaultValueEditable;
    }

    public void setDefaultValueSystemField(String defaultValueSystemField) {
        this.defaultValueSystemField = defaultValueSystemField;
    }

    /**
     * @param enableConditions the enableConditions to set
     */
    public void setEnableConditions(List<ColumnEnableConditon> enableConditions) {
        this.enableConditions = enableConditions;
    }

    /**
     * @param fontSize the fontSize to set
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format) {
        this.format = format;
    }

    public void setFormulaSources(List<CalculatedColumn> formulaSources) {
        this.formulaSources = formulaSources;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @param isHidden the isHidden to set
     */
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setIsPartOfFormula(boolean isPartOfFormula) {
        this.isIsPartOfFormula = isPartOfFormula;
    }

    public void setIsReferencedColumn(boolean isReferencedColumn) {
        this.isReferencedColumn = isReferencedColumn;
    }

    public void setIsSubDetailColumn(boolean isSubDetailColumn) {
        this.isSubDetailColumn = isSubDetailColumn;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyColumn(boolean keyColumn) {
        this.isKeyColumn = keyColumn;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @param left the left to set
     */
    public void setLeft(int left) {
        this.left = left;
    }

    public void setLookup(ColumnLookup lookup) {
        this.lookup = lookup;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * @param resetAfterPrinting the resetAfterPrinting to set
     */
    public void setResetAfterPrinting(boolean resetAfterPrinting) {
        this.resetAfterPrinting = resetAfterPrinting;
    }

    /**
     * @param top the top to set
     */
    public void setTop(int top) {
        this.top = top;
    }

    /**
     * @param type the type to set
     */
    public void setType(ColumnType type) {
        this.type = type;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setWithValidation(boolean withValidation) {
        this.withValidation = withValidation;
    }

    @Override
    public String toString() {
        // Returns the key, which is null for a column that was never given one.
        return key;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only identifiers plus the whole owning report, so band must be set and must return a
     * report. The three writes must stay in the order CREATOR reads them.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getKey());
        out.writeString(getBand().getName());
        out.writeParcelable(getBand().getReport(), flags);
    }

    /**
     * A plain Column always answers false here.
     */
    public boolean isCalculatedColumn() {
        return false;
    }

    /**
     * Returns null unless the node is non-null, is not JSON null, has "Type", and that value maps
     * to a ColumnType. The type chooses the concrete class. Types not named in the switch, such as
     * the signature and Sys types, get a plain Column.
     */
    public static Column fromJson(JsonNode node) {
        Column pColumn = null;

        if (node != null && !node.isNull() && node.has("Type")) {
            ColumnType pType = ColumnType.fromInt(JsonHelper.getInt(node, "Type"));

            if (pType != null) {

                switch (pType) {
                    case AudioData:
                    case AudioFile:
                    case AudioPath:
                    case BinaryData:
                    case BinaryPath:
                    case BinaryFile:
                    case ImageData:
                    case ImageFile:
                    case ImagePath:
                    case VideoData:
                    case VideoFile:
                    case VideoPath:
                        pColumn = new BinaryColumn();
                        break;
                    case Button:
                    case ButtonNew:
                    case ButtonPost:
                    case ButtonSave:
                        pColumn = new ButtonColumn();
                        break;
                    case CalculatedData:
                    case CalculatedLabel:
                    case QRCodeData:
                    case QRCodeImage:
                    case QRCodeLabel:
                        pColumn = new CalculatedColumn();
                        break;
                    case CheckBoxGroup:
                        pColumn = new CheckBoxGroupColumn();
                        break;
                    case ComboBox:
                        pColumn = new ComboBoxColumn();
                        break;
                    case SelectionBox:
                        pColumn = new SelectionBoxColumn();
                        break;
                    case ChildBand:
                        pColumn = new ChildBandColumn();
                        break;
                    case SubDetailBand:
                        pColumn = new SubDetailBandColumn();
                        break;
                    case Location:
                        pColumn = new LocationColumn();
                        break;
                    default:
                        pColumn = new Column();
                }

                // Runs on the chosen instance, so the concrete class's version of init(JsonNode)
                // fills the fields.
                pColumn.init(node);
            }
        }

        return pColumn;
    }


    /**
     * Resets the defaults and reads every scalar from the node, then applies rules in this order:
     * hide by position or size, read lookup, read color (which may also hide), read link and
     * enable conditions, cap sizes, and finally rewrite the format. The hide-by-size check sees
     * values before capping. Capping only lowers values above the limits, so it cannot change that
     * result.
     */
    protected void init(JsonNode node) {
        init();
        index = JsonHelper.getInt(node, "Index");
        key = JsonHelper.getText(node, "Key");
        width = JsonHelper.getInt(node, "Width");
        label = JsonHelper.getText(node, "Label");
        alignment = Alignment.fromInt(JsonHelper.getInt(node, "Alignment"));
        format = JsonHelper.getText(node, "Format");
        breakOn = JsonHelper.getText(node, "BreakOn");
        left = JsonHelper.getInt(node, "Left");
        type = ColumnType.fromInt(JsonHelper.getInt(node, "Type"));
        resetAfterPrinting = JsonHelper.getBoolean(node, "ResetAfterPrinting");
        autoStretchContent = JsonHelper.getBoolean(node, "AutoStretchContent");
        fontSize = JsonHelper.getInt(node, "FontSize");
        height = JsonHelper.getInt(node, "Height");
        top = JsonHelper.getInt(node, "Top");
        defaultValue = JsonHelper.getText(node, "DefaultValue");
        defaultValueSystemField = JsonHelper.getText(node, "DefaultValueSystemField");
        defaultValueEditable = JsonHelper.getBoolean(node, "DefaultValueEditable");
        withValidation = JsonHelper.getBoolean(node, "WithValidation");
        isKeyColumn = JsonHelper.getBoolean(node, "IsKeyColumn");
        isReadOnly = JsonHelper.getBoolean(node, "IsReadOnly");
        isHidden = JsonHelper.getBoolean(node, "IsHidden");

        // Set only when present, so a missing key keeps null and lets isBinaryColumn fall back to
        // the type.
        if (node.has("IsBinary"))
            isBinary = JsonHelper.getBoolean(node, "IsBinary");

        // Example: left -1 with top 5 stays visible, left -1 with top -1 is hidden, and width 0
        // with height 0 is hidden at any position.
        if ((left < 0 && top < 0) || (width <= 0 && height <= 0))
            isHidden = true;

        // Each sub-object is built only when its key holds a JSON object; a null or non-object
        // value leaves the field null.
        if (node.has("Lookup")) {
            JsonNode lookupNode = node.get("Lookup");

            if (!lookupNode.isNull() && lookupNode.isObject())
                lookup = new ColumnLookup(lookupNode);
        }

        if (node.has("Color")) {
            JsonNode colorNode = node.get("Color");

            if (!colorNode.isNull() && colorNode.isObject())
                color = new ColumnColor(colorNode);

            // A column whose only colour is a white default, with no conditional colours, is also
            // hidden. "FFFFFF" matches as well because the compare ignores case, and a null or an
            // empty conditions list both count as none.
            if (!isHidden && (color != null && (color.getConditions() == null || color.getConditions().isEmpty())
                    && !RFormUtil.isEmpty(color.getDefaultColor()) && color.getDefaultColor().equalsIgnoreCase("ffffff"))) {
                isHidden = true;
            }
        }

        if (node.has("ColumnLink")) {
            JsonNode columnLinkNode = node.get("ColumnLink");

            if (!columnLinkNode.isNull() && columnLinkNode.isObject())
                columnLink = new ColumnLink(columnLinkNode);
        }

        // Conditions with no values are dropped. If none remain, the field stays null rather than
        // becoming an empty list, so callers see null both for a missing array and for one whose
        // entries are all empty.
        if (node.has("EnableConditions")) {
            List<ColumnEnableConditon> conditons = new ArrayList<>();
            JsonNode conditonsNode = node.get("EnableConditions");

            if (!conditonsNode.isNull() && conditonsNode.isArray()) {

                for (Iterator<JsonNode> iterator = conditonsNode.iterator(); iterator.hasNext(); ) {
                    JsonNode jsonNode = iterator.next();

                    ColumnEnableConditon pEnableConditon = new ColumnEnableConditon(jsonNode);

                    //only add condition with some value
                    if (pEnableConditon.getValues() != null && !pEnableConditon.getValues().isEmpty())
                        conditons.add(pEnableConditon);
                }
            }

            if (!conditons.isEmpty())
                enableConditions = conditons;
        }

        // Width and height are capped at 8192 and font size at 100. There is no lower bound, so
        // negative values pass through unchanged.
        if (width > 8192) {
            width = 8192;
        }
        if (height > 8192) {
            height = 8192;
        }

        if (fontSize > 100) {
            fontSize = 100;
        }

        // Only formats holding a Y, M or D in either case are treated as dates and converted; a
        // numeric format such as "#,##0.00" is kept as given.
        if (!RFormUtil.isEmpty(format)) {
            String pFormat = format.toUpperCase();
            if (pFormat.contains("Y") || pFormat.contains("M") || pFormat.contains("D"))
                format = convertDateFormat(format);

            // auto-number fields carry no display format
            if (!RFormUtil.isEmpty(defaultValueSystemField)
                    && (defaultValueSystemField.equalsIgnoreCase(":AUTONO")
                    || defaultValueSystemField.equalsIgnoreCase(":AUTORESETNO"))) {
                format = "";
            }
        }

    }
}
