/*
 * Holds the definition of one form, enquiry, chart or report loaded from a JSON description: its
 * permissions, validation flags, messages, file-size limits, bands of columns, translations and
 * optional calendar, map and launch settings. fromJson(String) parses text into a tree, and
 * fromJson(JsonNode) builds a fresh instance and fills it through init, which reads PascalCase
 * keys and derives values such as readOnly and the key-column flags. A second path, toJson
 * together with the Parcelable CREATOR and writeToParcel, goes through Jackson's bean mapping of
 * this class, so a parcel carries the field and getter names rather than the keys init reads.
 * Lookups such as getBand, getColumn and getTranslatedText scan the band and language maps in
 * their stored order, and getReportRecord reads one stored record from Realm by this report's
 * code.
 */
package com.solledex.rForm.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;

import app.files.JsonHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@JsonTypeInfo(
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class",
        use = JsonTypeInfo.Id.CLASS)
@JsonIdentityInfo(
        generator = ObjectIdGenerators.IntSequenceGenerator.class,
        property = "@id")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Report implements Parcelable {

    private String reportCode = "";
    private String title = "";
    /**
     * Overwritten by init from the "Type" key; getReportExtension checks it after the is* flags.
     */
    private ReportType type = ReportType.Report;
    private String fontName = "";
    /**
     * Stays 0 when the description has no "SchemaVersion"; any value below 1 makes init also build
     * bands from the older "Headers" and "Columns" arrays.
     */
    private int schemaVersion;
    private int autoRefreshDashboard;
    private String databaseName = "";
    private String tableName = "";
    private String projectCode = "";
    private boolean readOnly = false;
    private boolean allowBrowse = false;
    private boolean allowAdd = false;
    private boolean allowDelete = false;
    private boolean allowEdit = false;
    private boolean allowPrint = false;
    private boolean allowPost;
    private boolean allowOCR = false;
    private boolean printOnceOnly;
    private boolean validateBeforeInsert = false;
    private boolean validateBeforeDelete = false;
    private boolean validateBeforePost;
    private boolean validateBeforeUpdate = false;
    private boolean mobileLayout;
    /**
     * Gives the field the name "form" that Jackson derives from the isForm() getter, so field and
     * getter map to one property; the annotations below do the same for the other is-prefixed
     * flags.
     */
    @JsonProperty("form")
    private boolean isForm;
    @JsonProperty("enquiry")
    private boolean isEnquiry;
    @JsonProperty("calendarEnquiry")
    private boolean isCalendarEnquiry;
    @JsonProperty("mapEnquiry")
    private boolean isMapEnquiry;
    @JsonProperty("chart")
    private boolean isChart;
    @JsonProperty("excelReport")
    private boolean isExcelReport;
    @JsonProperty("pdfReport")
    private boolean isPdfReport;
    private boolean hideToolbarIcons;
    private boolean hidePrimaryKey;
    private boolean disableDiscardChangesWarning;
    private boolean rTagControl;
    private String rTagMajorMinorColumn;
    private int maxAudioFileSize;
    private int maxBinaryFileSize;
    private int maxImageFileSize;
    private int maxVideoFileSize;
    private String insertMessage;
    private String updateMessage;
    private String postMessage;
    private String deleteMessage;
    private int savedDialogue;
    private int postedDialogue;
    private CalendarViewSettings calendarView;
    private MapViewSettings mapView;
    private LaunchActionSettings launchAction;
    /**
     * Column keys; init fills this before reading bands so columns listed here can be flagged as
     * key columns.
     */
    private ArrayList<String> primaryKeys;
    private ArrayList<Feature> features;
    private ArrayList<Feature> validations;
    /**
     * Jackson writes this map as the forward side of a managed/back reference pair with the bands
     * it holds.
     */
    @JsonManagedReference
    private LinkedHashMap<String, Band> bands;
    private ArrayList<ReportOption> reportOptions;
    /**
     * Keyed by language code in description order; the first entry is the fallback in
     * getTranslatedText.
     */
    private LinkedHashMap<String, Language> languages;
    private int timeout;

    /**
     * Returns null, after logging, when the text fails to parse, when its top level is not a JSON
     * object, or when init throws, since init runs inside this try.
     */
    public static Report fromJson(String jsonString) {
        Report report = null;
        try {
            JsonNode node = JsonHelper.getMapper().readTree(jsonString);
            // A JSON array or scalar at the top level leaves report null rather than producing an
            // empty report.
            if(!node.isNull() && node.isObject()) {
                report = Report.fromJson(node);
            }
        }
        catch(Exception ex) {
            RFormUtil.logException("Report.fromJson", ex);
        }
        return report;
    }

    /**
     * Unlike the String overload this catches nothing, so an exception from init reaches the
     * caller.
     */
    public static Report fromJson(JsonNode node) {
        Report report = new Report();
        report.init(node);
        return report;
    }

    /**
     * Serializes through Jackson's bean mapping and the class annotations, not the PascalCase keys
     * init reads, so the result is meant for readValue into this class (as the CREATOR does), not
     * for fromJson.
     */
    public static String toJson(Report report) {
        String jsonString;
        try {
            jsonString = JsonHelper.getMapper().writeValueAsString(report);
        }
        catch (Exception ex) {
            // A failed write yields null, which writeToParcel then puts into the parcel as is.
            jsonString = null;
            RFormUtil.logException("Report.toJson", ex);
        }
        return jsonString;
    }

    /**
     * Rebuilds a report from the JSON string written by writeToParcel; read and write must stay in
     * the same single-string layout.
     */
    public static final Parcelable.Creator<Report> CREATOR = new Parcelable.Creator<Report>() {

        @Override
        public Report createFromParcel(Parcel in) {
            Report report = null;
            try {
                String reportString = in.readString();
                // Jackson builds the object with the no-argument constructor and sets properties
                // directly, so init and its derivations (readOnly, key columns, settings checks)
                // do not run here; the values come as they were written.
                report = JsonHelper.getMapper().readValue(reportString, Report.class);
            }
            catch (Exception ex) {
                // Any failure is logged and the creator hands back null instead of throwing.
                RFormUtil.logException("Report.Parcelable.Creator<Report>", ex);
            }
            return report;
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };


    /**
     * Every collection starts empty rather than null because init only appends to them and several
     * getters loop over them.
     */
    public Report() {
        validateBeforeUpdate = false;
        mobileLayout = false;
        isForm = false;
        isEnquiry = false;
        isCalendarEnquiry = false;
        isMapEnquiry = false;
        isChart = false;
        isExcelReport = false;
        isPdfReport = false;
        hidePrimaryKey = false;
        disableDiscardChangesWarning = false;
        rTagControl = false;
        rTagMajorMinorColumn = "";
        primaryKeys = new ArrayList<>();
        features = new ArrayList<>();
        validations = new ArrayList<>();
        bands = new LinkedHashMap<>();
        reportOptions = new ArrayList<>();
        languages = new LinkedHashMap<>();
        timeout = 0;
    }

    public int getAutoRefreshDashboard() {
        return autoRefreshDashboard;
    }

    /**
     * Scans in stored order and compares names ignoring case, so with bands "Header" and "header"
     * the first one stored wins; null comes back when nothing matches or the map is empty.
     */
    public Band getBand(String bandName) {
        if(bands != null && bands.size() > 0) {
            for (Map.Entry<String, Band> entry : bands.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(bandName)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public LinkedHashMap<String, Band> getBands() {
        return this.bands;
    }

    /**
     * The calculated columns of all bands, in band and column order, keyed by column key.
     */
    @JsonIgnore
    public LinkedHashMap<String, CalculatedColumn> getCalculatedColumns() {
        // Rebuilt from the bands on each call and ignored by Jackson, so it never travels beside
        // bands; a key that appears again in a later band replaces the value but keeps the
        // position of its first appearance.
        LinkedHashMap<String, CalculatedColumn> result = new LinkedHashMap<>();
        if (bands != null) {
            for (Band band : bands.values()) {
                for (Column column : band.getColumns().values()) {
                    if (column instanceof CalculatedColumn) {
                        result.put(column.getKey(), (CalculatedColumn) column);
                    }
                }
            }
        }
        return result;
    }

    public CalendarViewSettings getCalendarView() {
        return calendarView;
    }

    /**
     * Asks each band in stored order and stops at the first non-null answer, so a name present in
     * two bands resolves to the earlier band.
     */
    public Column getColumn(String columnName) {
        Column column = null;
        if(bands != null && bands.size() > 0) {
            for(Band band: getBands().values()) {
                column = band.getColumn(columnName);
                if(column != null) break;
            }
        }
        return column;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDeleteMessage() {
        return deleteMessage;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public String getFontName() { return fontName; }

    public String getInsertMessage() {
        return insertMessage;
    }

    public LinkedHashMap<String, Language> getLanguages() {
        return languages;
    }

    public LaunchActionSettings getLaunchAction() {
        return launchAction;
    }

    public MapViewSettings getMapView() {
        return mapView;
    }

    public int getMaxAudioFileSize() {
        return maxAudioFileSize;
    }

    public int getMaxBinaryFileSize() {
        return maxBinaryFileSize;
    }

    public int getMaxImageFileSize() {
        return maxImageFileSize;
    }

    public int getMaxVideoFileSize() {
        return maxVideoFileSize;
    }

    public String getPostMessage() {
        return postMessage;
    }

    public int getPostedDialogue() {
        return postedDialogue;
    }

    public ArrayList<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public String getRTagMajorMinorColumn() {
        return rTagMajorMinorColumn;
    }

    public String getReportCode() {
        return reportCode;
    }

    /**
     * The first matching test wins, and each test checks the explicit flag before the type, so a
     * report flagged both as form and chart gets "FRM"; excel and PDF have no type fallback, and
     * null comes back when nothing matches.
     */
    public String getReportExtension() {
        String extension = null;
        if(isForm() || getType() == ReportType.EntryForm) {
            extension = "FRM";
        }
        else if(isEnquiry() || getType() == ReportType.Enquiry) {
            extension = "GRD";
        }
        else if(isChart() || getType() == ReportType.Chart) {
            extension = "CHT";
        }
        else if(isExcelReport()) {
            extension = "XLS";
        }
        else if(isPdfReport()) {
            extension = "PDF";
        }
        return extension;
    }

    public ArrayList<ReportOption> getReportOptions() {
        return reportOptions;
    }

    /**
     * The record of this report with the given record id from the offline store, or null when
     * none is stored.
     */
    public FormRecord getReportRecord(int recordId) {
        FormRecord record = null;
        Realm realm = null;
        try {
            // The Realm instance is opened per call and closed in the finally block, so the record
            // is built from the entity before the close.
            realm = RealmUtil.getRealmInstance();
            // Entities are narrowed by reportCode first, then matched on record id by a linear
            // scan.
            RealmResults<FormRecordEntity> entities = RealmUtil.getFormRecordEntitiesByReport(realm, reportCode);
            if (entities != null) {
                // Stored record ids are compared as text, so 7 matches only an entity whose id is
                // exactly "7", not "07".
                String id = String.valueOf(recordId);
                for (FormRecordEntity entity : entities) {
                    if (id.equals(entity.getRecordId())) {
                        record = FormRecord.fromEntity(entity);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("Report.getReportRecord", ex);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return record;
    }

    public int getSavedDialogue() {
        return savedDialogue;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getTableName() {
        return tableName;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null only for null input; otherwise it gives the translation in the app language,
     * else in the first stored language, else the input itself without a leading "@".
     */
    public String getTranslatedText(String initialText) {
        String text = null;
        if(initialText != null) {
            if(languages != null && languages.size() > 0) {
                // The app language is turned into text so it can be looked up among the language
                // codes used as keys.
                String languageCode = String.valueOf(AppConfig.getInstance().getLanguage());
                Language language = null;
                if (languages.containsKey(languageCode)) {
                    language = languages.get(languageCode);
                } else {
                    // When the app language is not present the first language in description order
                    // is used, so translations still apply to devices set to an unlisted language.
                    language = languages.values().iterator().next();
                }
                if (language != null) {
                    text = language.getText(initialText);
                }
            }
            // An empty translation counts as missing and falls back to the input.
            if(text == null || text.length() == 0) {
                // Only a leading "@" with text after it is stripped: "@Name" with no translation
                // gives "Name", while a lone "@" is returned unchanged.
                if (initialText.startsWith("@") && initialText.length() > 1) {
                    initialText = initialText.substring(1);
                }
                text = initialText;
            }
        }
        return text;
    }

    public ReportType getType() {
        return type;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public ArrayList<Feature> getValidations() {
        return validations;
    }

    /**
     * Fills a freshly constructed report: lists and maps are appended to and never cleared, so a
     * second call on the same object would duplicate primary keys, options and bands. Steps run in
     * a set order, since the permission block depends on readOnly and flagging key columns depends
     * on primaryKeys having been read.
     */
    protected void init(JsonNode reportNode) {
        // Reset so a missing "SchemaVersion" always means the older layout.
        schemaVersion = 0;

        if(reportNode.has("SchemaVersion")) {
            schemaVersion = JsonHelper.getInt(reportNode, "SchemaVersion");
        }

        reportCode = JsonHelper.getText(reportNode, "ReportCode");
        type = ReportType.fromInt(JsonHelper.getInt(reportNode, "Type"));
        databaseName = JsonHelper.getText(reportNode, "DatabaseName");

        if(reportNode.has("Title")) {
            title = JsonHelper.getText(reportNode, "Title");
        }

        if(reportNode.has("InsertMessage")) {
            insertMessage = JsonHelper.getText(reportNode, "InsertMessage");
        }

        if(reportNode.has("UpdateMessage")) {
            updateMessage = JsonHelper.getText(reportNode, "UpdateMessage");
        }

        if(reportNode.has("PostMessage")) {
            postMessage = JsonHelper.getText(reportNode, "PostMessage");
        }

        if(reportNode.has("DeleteMessage")) {
            deleteMessage = JsonHelper.getText(reportNode, "DeleteMessage");
        }

        if(reportNode.has("ReadOnly")) {
            readOnly = JsonHelper.getBoolean(reportNode, "ReadOnly");
        }

        if(reportNode.has("IsForm")) {
            isForm = JsonHelper.getBoolean(reportNode, "IsForm");
        }

        if(reportNode.has("IsEnquiry")) {
            isEnquiry = JsonHelper.getBoolean(reportNode, "IsEnquiry");
        }

        if(reportNode.has("IsCalendarEnquiry")) {
            isCalendarEnquiry = JsonHelper.getBoolean(reportNode, "IsCalendarEnquiry");
        }

        if(reportNode.has("IsMapEnquiry")) {
            isMapEnquiry = JsonHelper.getBoolean(reportNode, "IsMapEnquiry");
        }

        if(reportNode.has("IsChart")) {
            isChart = JsonHelper.getBoolean(reportNode, "IsChart");
        }

        if(reportNode.has("IsExcelReport")) {
            isExcelReport = JsonHelper.getBoolean(reportNode, "IsExcelReport");
        }

        if(reportNode.has("IsPdfReport")) {
            isPdfReport = JsonHelper.getBoolean(reportNode, "IsPdfReport");
        }

        if(reportNode.has("HidePrimaryKey")) {
            hidePrimaryKey = JsonHelper.getBoolean(reportNode, "HidePrimaryKey");
        }

        if(reportNode.has("DisableDiscardChangesWarning")) {
            disableDiscardChangesWarning = JsonHelper.getBoolean(reportNode, "DisableDiscardChangesWarning");
        }

        if(reportNode.has("RTagControl")) {
            rTagControl = JsonHelper.getBoolean(reportNode, "RTagControl");
        }

        if(reportNode.has("RTagMajorMinorColumn")) {
            rTagMajorMinorColumn = JsonHelper.getText(reportNode, "RTagMajorMinorColumn");
        }

        if(reportNode.has("HideToolbarIcons")) {
            hideToolbarIcons = JsonHelper.getBoolean(reportNode, "HideToolbarIcons");
        }

        if(reportNode.has("Timeout")) {
            timeout = JsonHelper.getInt(reportNode, "Timeout");
        }

        // Explicit Allow* keys take priority over a "Features" code list; browse and print are
        // read whenever this branch runs, while add, delete, edit, post and OCR are read only when
        // "ReadOnly" was absent or false, so a read-only description keeps them false.
        if(reportNode.has("AllowBrowse") || reportNode.has("AllowAdd") || reportNode.has("AllowDelete") || reportNode.has("AllowEdit") || reportNode.has("AllowPrint")) {
            allowBrowse = JsonHelper.getBoolean(reportNode, "AllowBrowse");
            allowPrint = JsonHelper.getBoolean(reportNode, "AllowPrint");
            if(readOnly == false) {
                allowAdd = JsonHelper.getBoolean(reportNode, "AllowAdd");
                allowDelete = JsonHelper.getBoolean(reportNode, "AllowDelete");
                allowEdit = JsonHelper.getBoolean(reportNode, "AllowEdit");
                allowPost = JsonHelper.getBoolean(reportNode, "AllowPost");
                allowOCR = JsonHelper.getBoolean(reportNode, "AllowOCR");
            }
        }
        else if(reportNode.has("Features")) {
            // Only consulted when none of the five Allow* keys is present; each listed code
            // switches one permission on and anything else is ignored.
            JsonNode featuresArray = reportNode.get("Features");
            if(!featuresArray.isNull() && featuresArray.isArray()) {
                // Feature codes: 0 browse, 1 add, 2 delete, 3 edit, 4 print, 5 OCR
                for(JsonNode featureNum: featuresArray) {
                    // A non-numeric entry becomes -1 and so matches no code; for example [0, 3, 4]
                    // turns on browse, edit and print.
                    Integer featureNumber = featureNum.asInt(-1);
                    if(featureNumber == 0) {
                        allowBrowse = true;
                    }
                    else if(featureNumber == 1) {
                        allowAdd = true;
                    }
                    else if(featureNumber == 2) {
                        allowDelete = true;
                    }
                    else if(featureNumber == 3) {
                        allowEdit = true;
                    }
                    else if(featureNumber == 4) {
                        allowPrint = true;
                    }
                    else if(featureNumber == 5) {
                        allowOCR = true;
                    }
                }
            }
        }

        // readOnly is derived again from the permissions, replacing the value read from
        // "ReadOnly": with add, delete and edit all false it becomes true, and it also becomes
        // true when no permission keys exist at all.
        readOnly = !(allowAdd || allowDelete || allowEdit);
        // Print-once is only read when printing is allowed; otherwise it keeps its default false.
        if(allowPrint) {
            printOnceOnly = JsonHelper.getBoolean(reportNode, "PrintOnceOnly");
        }
        validateBeforeInsert = JsonHelper.getBoolean(reportNode, "ValidateBeforeInsert");
        validateBeforeDelete = JsonHelper.getBoolean(reportNode, "ValidateBeforeDelete");
        validateBeforeUpdate = JsonHelper.getBoolean(reportNode, "ValidateBeforeUpdate");
        validateBeforePost = JsonHelper.getBoolean(reportNode, "ValidateBeforePost");

        maxAudioFileSize = JsonHelper.getInt(reportNode, "MaxAudioFileSize");
        maxBinaryFileSize = JsonHelper.getInt(reportNode, "MaxBinaryFileSize");
        maxImageFileSize = JsonHelper.getInt(reportNode, "MaxImageFileSize");
        maxVideoFileSize = JsonHelper.getInt(reportNode, "MaxVideoFileSize");
        autoRefreshDashboard = JsonHelper.getInt(reportNode, "AutoRefreshDashboard");
        savedDialogue = JsonHelper.getInt(reportNode, "SavedDialogue");
        postedDialogue = JsonHelper.getInt(reportNode, "PostedDialogue");

        if(reportNode.has("TableName")) {
            tableName = JsonHelper.getText(reportNode, "TableName");
        }
        // Entries are appended as text, in order, before the bands are read so the loop over band
        // columns can mark them.
        if(reportNode.has("PrimaryKeys")) {
            JsonNode primaryKeysArray = reportNode.get("PrimaryKeys");
            if(!primaryKeysArray.isNull() && primaryKeysArray.isArray()) {
                for (JsonNode pkeyNode : primaryKeysArray) {
                    primaryKeys.add(pkeyNode.asText());
                }
            }
        }

        // Older schemas list header and detail columns directly instead of bands
        if(schemaVersion < 1) {
            if (reportNode.has("Headers")) {
                JsonNode columnsArray = reportNode.get("Headers");
                if(!columnsArray.isNull() && columnsArray.isArray()) {
                    Band band = new Band();
                    band.setIndex(bands.size());
                    band.setName("Headers");
                    for (JsonNode node : columnsArray) {
                        Column column = Column.fromJson(node);
                        // A column without its own index gets its position within the band, e.g.
                        // the third column read gets 2.
                        if (column.getIndex() < 0) {
                            column.setIndex(band.getColumns().size());
                        }
                        // Columns are keyed by column key, so a repeated key replaces the earlier
                        // column while keeping its slot.
                        band.getColumns().put(column.getKey(), column);
                    }
                    bands.put(band.getName(), band);
                }
            }
            if (reportNode.has("Columns")) {
                JsonNode columnsArray = reportNode.get("Columns");
                if(!columnsArray.isNull() && columnsArray.isArray()) {
                    Band band = new Band();
                    band.setIndex(bands.size());
                    band.setName("Columns");
                    for (JsonNode node : columnsArray) {
                        Column column = Column.fromJson(node);
                        if (column.getIndex() < 0) {
                            column.setIndex(band.getColumns().size());
                        }
                        band.getColumns().put(column.getKey(), column);
                    }
                    bands.put(band.getName(), band);
                }
            }
        }

        // "Bands" is an object whose field names are not used; each band is stored under its own
        // name once all bands are sorted by index.
        if (reportNode.has("Bands")) {
            JsonNode bandsArray = reportNode.get("Bands");
            if(!bandsArray.isNull() && bandsArray.isObject()) {
                // The TreeMap orders bands by index regardless of their order in the JSON; a band
                // given the same index as one already placed replaces it.
                TreeMap<Integer, Band> sortedBands = new TreeMap<>();
                for(Iterator<Map.Entry<String, JsonNode>> fieldsIterator = reportNode.get("Bands").fields(); fieldsIterator.hasNext();) {
                    Map.Entry<String, JsonNode> entry = fieldsIterator.next();
                    Band band = Band.fromJson(entry.getValue());
                    // Linked back to this report before its columns are checked against the
                    // primary keys.
                    band.setReport(this);
                    // A band without an index gets the count of bands placed so far, e.g. the
                    // second band read gets 1.
                    if(band.getIndex() < 0) {
                        band.setIndex(sortedBands.size());
                    }
                    for(Column column: band.getColumns().values()) {
                        // Uses the primaryKeys list filled above, which is why PrimaryKeys must be
                        // read first.
                        if(primaryKeys.contains(column.getKey())) {
                            column.setKeyColumn(true);
                        }
                    }
                    sortedBands.put(band.getIndex(), band);
                }
                // Adds bands in ascending index order after any older-schema bands; a name already
                // present keeps its position but takes the new band.
                for(Map.Entry<Integer, Band> entry: sortedBands.entrySet()) {
                    Band band = entry.getValue();
                    bands.put(band.getName(), band);
                }
            }
        }

        if(reportNode.has("Languages")) {
            JsonNode languagesArray = reportNode.get("Languages");
            if (!languagesArray.isNull() && languagesArray.isArray()) {
                for (JsonNode langNode : reportNode.get("Languages")) {
                    Language language = new Language(langNode);
                    // A repeated language code replaces the earlier entry but keeps its first
                    // position, which decides the fallback language.
                    languages.put(language.getLanguageCode(), language);
                }
            }
        }

        if(reportNode.has("CalendarView")) {
            JsonNode calNode = reportNode.get("CalendarView");
            if(!calNode.isNull() && calNode.isObject()) {
                CalendarViewSettings calSettings = new CalendarViewSettings(reportNode.get("CalendarView"));
                // Kept only when both the start-date and title column names are non-empty;
                // otherwise calendarView stays null, and null is how callers tell that no calendar
                // view exists.
                if(!(RFormUtil.isEmpty(calSettings.getStartDateColumnName()) || RFormUtil.isEmpty(calSettings.getTitleColumnName()))) {
                    calendarView = calSettings;
                }
            }
        }

        if(reportNode.has("MapView")) {
            JsonNode mapNode = reportNode.get("MapView");
            if(!mapNode.isNull() && mapNode.isObject()) {
                MapViewSettings mapSettings = new MapViewSettings(reportNode.get("MapView"));
                // Kept only when a location column is named; otherwise mapView stays null.
                if(!RFormUtil.isEmpty(mapSettings.getLocationColumn())) {
                    mapView = mapSettings;
                }
            }
        }

        if(reportNode.has("LaunchAction")) {
            JsonNode actNode = reportNode.get("LaunchAction");
            if(!actNode.isNull() && actNode.isObject()) {
                LaunchActionSettings actionSettings = new LaunchActionSettings(reportNode.get("LaunchAction"));
                // Kept only when the action runs on insert or update and names at least one
                // column; any other setting leaves launchAction null.
                if((actionSettings.isExecuteOnInsert() || actionSettings.isExecuteOnUpdate()) && actionSettings.getColumns() != null && actionSettings.getColumns().isEmpty() == false) {
                    launchAction = actionSettings;
                }
            }
        }

        if(reportNode.has("MobileLayout")) {
            mobileLayout = JsonHelper.getBoolean(reportNode, "MobileLayout");
        }

        // Options are appended in description order with no check for duplicates.
        if(reportNode.has("ReportOptions")) {
            JsonNode reportOptionsArray = reportNode.get("ReportOptions");
            if(!reportOptionsArray.isNull() && reportOptionsArray.isArray()) {
                for (JsonNode optionNode : reportOptionsArray) {
                    ReportOption option = ReportOption.fromJson(optionNode);
                    reportOptions.add(option);
                }
            }
        }
    }

    public boolean isAllowAdd() {
        return allowAdd;
    }

    public boolean isAllowBrowse() {
        return allowBrowse;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public boolean isAllowOCR() {
        return allowOCR;
    }

    public boolean isAllowPost() { return allowPost; }

    public boolean isAllowPrint() {
        return allowPrint;
    }

    public boolean isCalendarEnquiry() {
        return isCalendarEnquiry;
    }

    public boolean isChart() {
        return isChart;
    }

    public boolean isDisableDiscardChangesWarning() {
        return disableDiscardChangesWarning;
    }

    public boolean isEnquiry() {
        return isEnquiry;
    }

    public boolean isExcelReport() {
        return isExcelReport;
    }

    public boolean isForm() {
        return isForm;
    }

    public boolean isHidePrimaryKey() {
        return hidePrimaryKey;
    }

    public boolean isHideToolbarIcons() {
        return hideToolbarIcons;
    }

    public boolean isMapEnquiry() {
        return isMapEnquiry;
    }

    public boolean isMobileLayout() {
        return mobileLayout;
    }

    public boolean isPdfReport() {
        return isPdfReport;
    }

    public boolean isPrintOnceOnly() {
        return printOnceOnly;
    }

    public boolean isRTagControl() {
        return rTagControl;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isValidateBeforeDelete() {
        return validateBeforeDelete;
    }

    public boolean isValidateBeforeInsert() {
        return validateBeforeInsert;
    }

    public boolean isValidateBeforePost() {
        return validateBeforePost;
    }

    public boolean isValidateBeforeUpdate() {
        return validateBeforeUpdate;
    }

    /**
     * Setters store values as given and derive nothing; unlike init, changing an allow flag here
     * does not recompute readOnly.
     */
    public void setAllowAdd(boolean allowAdd) {
        this.allowAdd = allowAdd;
    }

    public void setAllowBrowse(boolean allowBrowse) {
        this.allowBrowse = allowBrowse;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public void setAllowOCR(boolean allowOCR) {
        this.allowOCR = allowOCR;
    }

    public void setAllowPost(boolean allowPost) {
        this.allowPost = allowPost;
    }

    public void setAllowPrint(boolean allowPrint) {
        this.allowPrint = allowPrint;
    }

    public void setAutoRefreshDashboard(int autoRefreshDashboard) {
        this.autoRefreshDashboard = autoRefreshDashboard;
    }

    public void setBands(LinkedHashMap<String, Band> bands) {
        this.bands = bands;
    }

    public void setCalendarView(CalendarViewSettings calendarView) {
        this.calendarView = calendarView;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
    }

    public void setFontName(String fontName) { this.fontName = fontName; }

    public void setHideToolbarIcons(boolean hideToolbarIcons) {
        this.hideToolbarIcons = hideToolbarIcons;
    }

    public void setLanguages(LinkedHashMap<String, Language> languages) {
        this.languages = languages;
    }

    public void setLaunchAction(LaunchActionSettings launchAction) {
        this.launchAction = launchAction;
    }

    public void setMapView(MapViewSettings mapView) {
        this.mapView = mapView;
    }

    public void setMaxAudioFileSize(int maxAudioFileSize) {
        this.maxAudioFileSize = maxAudioFileSize;
    }

    public void setMaxBinaryFileSize(int maxBinaryFileSize) {
        this.maxBinaryFileSize = maxBinaryFileSize;
    }

    public void setMaxImageFileSize(int maxImageFileSize) {
        this.maxImageFileSize = maxImageFileSize;
    }

    public void setMaxVideoFileSize(int maxVideoFileSize) {
        this.maxVideoFileSize = maxVideoFileSize;
    }

    public void setMobileLayout(boolean mobileLayout) {
        this.mobileLayout = mobileLayout;
    }

    public void setPrimaryKeys(ArrayList<String> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    public void setPrintOnceOnly(boolean printOnceOnly) {
        this.printOnceOnly = printOnceOnly;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public void setRTagControl(boolean rTagControl) {
        this.rTagControl = rTagControl;
    }

    public void setRTagMajorMinorColumn(String rTagMajorMinorColumn) {
        this.rTagMajorMinorColumn = rTagMajorMinorColumn;
    }

    /**
     * Sets the flag alone; the allow flags are left as they are.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public void setReportOptions(ArrayList<ReportOption> reportOptions) {
        this.reportOptions = reportOptions;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public void setValidateBeforeDelete(boolean validateBeforeDelete) {
        this.validateBeforeDelete = validateBeforeDelete;
    }

    public void setValidateBeforeInsert(boolean validateBeforeInsert) {
        this.validateBeforeInsert = validateBeforeInsert;
    }

    public void setValidateBeforePost(boolean validateBeforePost) {
        this.validateBeforePost = validateBeforePost;
    }

    public void setValidateBeforeUpdate(boolean validateBeforeUpdate) {
        this.validateBeforeUpdate = validateBeforeUpdate;
    }

    public void setValidations(ArrayList<Feature> validations) {
        this.validations = validations;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole report travels as one JSON string from toJson, matching the single readString
        // in CREATOR.createFromParcel.
        String reportString = toJson(this);
        out.writeString(reportString);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, only a string, so no content flags are reported.
        return 0;
    }
}
