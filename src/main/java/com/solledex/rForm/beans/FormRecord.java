/*
 * Holds one form record: a map from upper-cased field keys to FormRecordField objects, plus detail
 * records grouped by sub-detail band name, each pointing back to its parent. Records are built
 * from stored entities by fromEntity, given defaults by initDefaultValue, and edited through
 * setFieldValue and the insert, update and delete detail methods, which set RecordAction flags and
 * notify the shared event listener. The report definition is resolved lazily through the parent's
 * bands or the offline store, and it decides which fields are primary keys, binary fields or key
 * columns. Parcelling goes through Jackson JSON: on write, details are flattened into a list plus
 * a report-code-to-band map, and on read they are grouped into bands again.
 */
package com.solledex.rForm.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.realm.FormRecordFieldEntity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class FormRecord implements Parcelable, Comparable {
    /**
     * Rebuilds a record from the one or two strings written by writeToParcel, so the reads must
     * stay in the same order as the writes. On any exception the error is logged and the method
     * returns null or a partly linked record.
     */
    public static final Parcelable.Creator<FormRecord> CREATOR = new Parcelable.Creator<FormRecord>() {
        @Override
        public FormRecord createFromParcel(Parcel in) {
            FormRecord rec = null;
            try {
                String jsonStr = in.readString();
                ObjectMapper mapper = JsonHelper.getMapper();

                // Jackson fills mManagedDetails here and, through the back reference, each
                // detail's parent. mDetails stays empty because it is ignored.
                rec = mapper.readValue(jsonStr, FormRecord.class);

                // detail records were written as a flat list plus a report code -> band name map
                if (rec.mManagedDetails != null && !rec.mManagedDetails.isEmpty()) {
                    // This second string exists only when the written record had details, which is
                    // exactly when mManagedDetails comes back non-empty.
                    String str = in.readString();
                    LinkedHashMap<String, String> managedDetailsMap = mapper.readValue(str, new TypeReference<LinkedHashMap<String, String>>() { });
                    if (managedDetailsMap != null && !managedDetailsMap.isEmpty()) {
                        for (FormRecord det : rec.mManagedDetails) {
                            // Details whose report code has no band entry are dropped. The map
                            // holds one band per report code, so all details of one report code
                            // land in the same band.
                            if (!managedDetailsMap.containsKey(det.getReportCode())) {
                                continue;
                            }
                            String bandName = managedDetailsMap.get(det.getReportCode());
                            ConcurrentLinkedQueue<FormRecord> detQueue;
                            if (rec.getDetails().containsKey(bandName)) {
                                detQueue = rec.getDetails().get(bandName);
                            } else {
                                detQueue = new ConcurrentLinkedQueue<FormRecord>();
                                rec.getDetails().put(bandName, detQueue);
                            }
                            detQueue.add(det);
                        }
                    }
                    // Cleared so the flat list does not remain beside the grouped map.
                    rec.mManagedDetails = null;
                }

                // Field back-links are not part of the JSON, so each field is pointed at its
                // record again.
                if (rec.getFields() != null && !rec.getFields().isEmpty()) {
                    for (FormRecordField field : rec.getFields().values()) {
                        field.setRecord(rec);
                    }
                }

                // Sets the parent explicitly on every regrouped detail, whatever the managed
                // reference restored.
                if (rec.getDetails() != null && !rec.getDetails().isEmpty()) {
                    for (ConcurrentLinkedQueue<FormRecord> details : rec.getDetails().values()) {
                        for (FormRecord det : details) {
                            det.setParentRecord(rec);
                        }
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("FormRecord.Parcelable.Creator<FormRecord>", e);
            }
            return rec;
        }

        @Override
        public FormRecord[] newArray(int size) {
            return new FormRecord[size];
        }
    };
    private String mReportCode;
    /**
     * Every new record starts with a random UUID; fromEntity and the copy constructor replace it
     * with the stored or source id.
     */
    private String mRecordId = UUID.randomUUID().toString();
    /**
     * Creation time by default; fromEntity replaces it only when the entity has a date.
     */
    private Date mDate = new Date();
    private boolean mIsOfflined;
    private RecordAction mAction;
    @JsonIgnore
    private boolean mIsNew;
    @JsonIgnore
    private int mIndex;

    private ConcurrentHashMap<String, FormRecordField> mFields = new ConcurrentHashMap<>();

    /**
     * Maps a band name to the detail records of that band. Kept out of JSON; writeToParcel carries
     * it through mManagedDetails instead.
     */
    @JsonIgnore
    private transient ConcurrentHashMap<String, ConcurrentLinkedQueue<FormRecord>> mDetails = new ConcurrentHashMap<String, ConcurrentLinkedQueue<FormRecord>>();

    /**
     * Filled only during a parcel round trip; the managed reference lets Jackson set each detail's
     * mParentRecord on read.
     */
    @JsonManagedReference
    private List<FormRecord> mManagedDetails;

    @JsonIgnore
    private transient FormRecordEventListener mEventListener;

    /**
     * Back side of mManagedDetails: Jackson does not write it and restores it from the managed
     * list on read.
     */
    @JsonBackReference
    private FormRecord mParentRecord;

    /**
     * Cached by getReport; after a parcel round trip it is null and is looked up again on first
     * use.
     */
    @JsonIgnore
    private transient Report mReport;

    @JsonIgnore
    private boolean mIsCopyingFromSubdetail;

    /**
     * Transient and ignored by Jackson, so variables are kept by the copy constructor but lost
     * when parcelling.
     */
    @JsonIgnore
    private transient ConcurrentHashMap<String, FormRecordField> mVariables = new ConcurrentHashMap<>();

    public FormRecord() {
    }

    /**
     * Copies the record with its own field objects and copied detail records, so changes to the
     * copy do not reach the source. The event listener is not copied.
     */
    public FormRecord(FormRecord source) {
        // Reads the report field directly instead of calling getReport, so no lookup is triggered.
        // The parent is shared with the source, not copied.
        this(source.getReportCode(), source.mReport);
        mRecordId = source.getRecordId();
        mDate = source.getDate();
        mIsOfflined = source.isOfflined();
        mAction = source.getAction();
        mIsNew = source.isNew();
        mIndex = source.getIndex();
        mParentRecord = source.getParentRecord();
        mIsCopyingFromSubdetail = source.isIsCopyingFromSubdetail();
        // Field keys are reused as they are, and copyField binds each copy to this record.
        for (FormRecordField field : source.getFields().values()) {
            mFields.put(field.getKey(), copyField(field));
        }
        for (FormRecordField field : source.getVariables().values()) {
            mVariables.put(field.getKey(), copyField(field));
        }
        if (source.getDetails() != null) {
            for (String bandName : source.getDetails().keySet()) {
                ConcurrentLinkedQueue<FormRecord> details = new ConcurrentLinkedQueue<>();
                for (FormRecord det : source.getDetails().get(bandName)) {
                    // The recursion copies the whole detail tree, and each detail copy is
                    // re-parented to this copy instead of the source.
                    FormRecord detCopy = new FormRecord(det);
                    detCopy.setParentRecord(this);
                    details.add(detCopy);
                }
                mDetails.put(bandName, details);
            }
        }
    }

    public FormRecord copy() {
        return new FormRecord(this);
    }

    /**
     * Builds a field bound to this record that carries the source field's ids, values, column and
     * flags.
     */
    private FormRecordField copyField(FormRecordField field) {
        FormRecordField copy = new FormRecordField();
        copy.setFieldId(field.getFieldId());
        copy.setRecordId(field.getRecordId());
        copy.setReportCode(field.getReportCode());
        copy.setKey(field.getKey());
        // values are set before column and record, so they are taken as they are, unformatted
        copy.setDbValue(field.getDbValue());
        copy.setDefaultValue(field.getDefaultValue());
        copy.setValue(field.getValue());
        copy.setColumn(field.getColumn());
        copy.setRecord(this);
        copy.setChanged(field.isChanged());
        copy.setPrimaryKey(field.isPrimaryKey());
        copy.setBinaryField(field.isBinaryField());
        copy.setBinaryFileName(field.getBinaryFileName());
        return copy;
    }

    /**
     * Builds an offlined record from a stored entity, takes its report from the offline store and
     * converts detail entities recursively. The report is set before any field is created, so
     * setFieldValue can mark primary key and binary fields from the report's columns.
     */
    public static FormRecord fromEntity(FormRecordEntity entity) {
        FormRecord rec = new FormRecord(entity.getReport().getReportCode(), null);
        rec.setRecordId(entity.getRecordId());
        if (entity.getDate() != null) rec.setDate(entity.getDate());
        // fromInt returns null for an unknown code, which leaves the action null.
        if (entity.getAction() != null) rec.setAction(FormRecord.RecordAction.fromInt(entity.getAction()));
        rec.setReport(RFormUtil.getOfflineReport(rec.getReportCode()));
        rec.setOfflined(true);

        if (entity.getFields() != null && !entity.getFields().isEmpty()) {
            FormRecordField recField;
            for (FormRecordFieldEntity fieldEntity : entity.getFields()) {
                // setFieldValue upper-cases the name and creates the field when it is missing.
                recField = rec.setFieldValue(fieldEntity.getFieldName(), fieldEntity.getFieldValue());
                if (recField != null) {
                    if (fieldEntity.getPrimaryKey() != null) recField.setPrimaryKey(fieldEntity.getPrimaryKey());
                    if (fieldEntity.getBinaryField() != null) recField.setBinaryField(fieldEntity.getBinaryField());
                    if (fieldEntity.getFieldBinaryFileName() != null) recField.setBinaryFileName(fieldEntity.getFieldBinaryFileName());
                    // A stored binary file path replaces the value just set.
                    if (fieldEntity.getFieldBinaryFilePath() != null) recField.setValue(fieldEntity.getFieldBinaryFilePath());
                    if (fieldEntity.getChanged() != null) recField.setChanged(fieldEntity.getChanged());
                    // The loaded value, after any path override, becomes the field's default.
                    recField.setDefaultValue(recField.getValue());
                }
            }
        }

        if (entity.getDetails() != null && !entity.getDetails().isEmpty()) {
            FormRecord detailRec;
            Band subDetailBand;
            SubDetailBandColumn subDetailBandColumn;
            ConcurrentLinkedQueue<FormRecord> detailRecords;

            // Without this report no detail can be placed, so every detail entity is skipped.
            Report report = RFormUtil.getOfflineReport(rec.getReportCode());
            if (report != null) {
                for (FormRecordEntity fdEntity : entity.getDetails()) {
                    detailRec = fromEntity(fdEntity);
                    if (detailRec == null) {
                        continue;
                    }
                    detailRec.setParentRecord(rec);
                    // A detail goes into the first sub-detail band b for which a SubDetailBand
                    // column, in any band, names both the detail's report code and b's name,
                    // compared ignoring case. A detail that matches no band is converted but not
                    // attached.
                    for (Band b : report.getBands().values()) {
                        if (!b.isSubDetailBand())
                            continue;

                        subDetailBand = null;
                        subDetailBandColumn = null;

                        for (Band b2 : report.getBands().values()) {
                            for (Column c : b2.getColumns().values()) {
                                if (c.getType() == ColumnType.SubDetailBand) {
                                    SubDetailBandColumn sdbc = (SubDetailBandColumn) c;
                                    if (sdbc.getSubDetailReportCode().equalsIgnoreCase(detailRec.getReportCode()) &&
                                            sdbc.getSubBandName().equalsIgnoreCase(b.getName())) {
                                        subDetailBand = b;
                                        subDetailBandColumn = sdbc;
                                        break;
                                    }
                                }
                            }
                        }

                        if (subDetailBand != null && subDetailBandColumn != null) {
                            if (rec.getDetails() == null)
                                rec.setDetails(new ConcurrentHashMap<String, ConcurrentLinkedQueue<FormRecord>>());
                            if (rec.getDetails().containsKey(b.getName()))
                                detailRecords = rec.getDetails().get(b.getName());
                            else {
                                detailRecords = new ConcurrentLinkedQueue<FormRecord>();
                                rec.getDetails().put(b.getName(), detailRecords);
                            }
                            if (detailRecords != null)
                                detailRecords.add(detailRec);
                            // Stops after the first matching band, so each detail is added only
                            // once.
                            break;
                        }
                    }
                }
            }
        }

        return rec;
    }

    /**
     * Neither value is checked; a null report is resolved later by getReport.
     */
    public FormRecord(String reportCode, Report rep) {
        this();
        mReportCode = reportCode;
        mReport = rep;
    }

    /**
     * The key is stored as given, but getField looks keys up upper-cased, so a field added under a
     * lower-case key is not found by getField, and setFieldValue creates a second field for it.
     */
    public void addField(FormRecordField field) {
        if (field != null && field.getKey() != null && field.getKey().length() > 0) {
            mFields.put(field.getKey(), field);
        }
    }

    /**
     * Orders records by record id string. A null own id counts as empty, and a null or
     * non-FormRecord argument is compared as the empty string. With the default random UUID ids,
     * this order has nothing to do with creation time.
     */
    @Override
    public int compareTo(Object o) {
        String str = "";
        String compKey = mRecordId;
        if (compKey == null) compKey = "";
        if (o != null && o instanceof FormRecord) {
            str = ((FormRecord) o).getRecordId();
        }
        return compKey.compareTo(str);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void deleteDetailRecord(String subdetailBandName, FormRecord det, Report report) {
        // Loops over a snapshot array, so removing from the live queue does not disturb the loop.
        // Calling getDetailRecords also creates an empty entry for a missing band.
        FormRecord[] ar = getDetailRecords(subdetailBandName).toArray(new FormRecord[getDetailRecords(subdetailBandName).size()]);
        boolean isFound = false;
        if (ar != null) {
            for (int i = ar.length - 1; i >= 0; i--) {
                FormRecord d = ar[i];
                // Ids are compared ignoring case, and an empty id on either side never matches.
                if (RFormUtil.isEmpty(det.getRecordId()) || RFormUtil.isEmpty(d.getRecordId()) ||
                        !det.getRecordId().equalsIgnoreCase(d.getRecordId()))
                    continue;

                // The action of the passed record det decides the outcome. With Insert the match
                // is removed outright; otherwise it stays in the queue, flagged Delete.
                if (det.getAction() == RecordAction.Insert)
                    getDetailRecords(subdetailBandName).remove(d);
                else
                    d.setAction(RecordAction.Delete);
                if (mEventListener != null) {
                    mEventListener.onDetailRecordChanged(d, RecordAction.Delete);
                }
                // The removed or flagged detail is detached from the listener and from its parent.
                d.setEventListener(null);
                d.setParentRecord(null);
                isFound = true;
                break;
            }

            // Even with no match, the listener is told of a Delete, with the passed record.
            if (!isFound && mEventListener != null) {
                mEventListener.onDetailRecordChanged(det, RecordAction.Delete);
            }

        }
    }

    public RecordAction getAction() {
        return mAction;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Unlike the update and delete methods, this compares ids case-sensitively. Asking for an
     * unknown band creates an empty entry for it through getDetailRecords.
     */
    public FormRecord getDetailRecord(String bandName, String recordId) {
        ConcurrentLinkedQueue<FormRecord> details = getDetailRecords(bandName);
        if (details != null) {
            for (FormRecord det : details) {
                if (!RFormUtil.isEmpty(recordId) && !RFormUtil.isEmpty(det.getRecordId()) && recordId.equals(det.getRecordId())) {
                    return det;
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: a missing band gets a new empty queue stored in mDetails, so a plain
     * lookup can add keys. Throws if mDetails was set to null through setDetails.
     */
    public ConcurrentLinkedQueue<FormRecord> getDetailRecords(String bandName) {
        ConcurrentLinkedQueue<FormRecord> recs;
        if (!mDetails.containsKey(bandName)) {
            recs = new ConcurrentLinkedQueue<FormRecord>();
            mDetails.put(bandName, recs);
        } else
            recs = mDetails.get(bandName);
        return recs;
    }

    @JsonIgnore
    public ConcurrentHashMap<String, ConcurrentLinkedQueue<FormRecord>> getDetails() {
        return mDetails;
    }

    @JsonIgnore
    public FormRecordEventListener getEventListener() {
        return mEventListener;
    }

    public FormRecordField getField(String key) {
        return getField(key, false);
    }

    public String getFieldValue(String key) {
        FormRecordField f = getField(key);
        if (f != null) {
            return f.getValue();
        }
        return null;
    }

    public ConcurrentHashMap<String, FormRecordField> getFields() {
        return mFields;
    }

    /**
     * Values kept with the record that are not fields of its report, keyed by name.
     */
    @JsonIgnore
    public ConcurrentHashMap<String, FormRecordField> getVariables() {
        return mVariables;
    }

    /**
     * The detail records of all sub-detail bands, keyed by record id.
     */
    @JsonIgnore
    public LinkedHashMap<String, FormRecord> getDetailFields() {
        // Details that share an id overwrite each other, and the last one seen is kept. The order
        // follows ConcurrentHashMap iteration, which is unspecified.
        LinkedHashMap<String, FormRecord> result = new LinkedHashMap<>();
        if (mDetails != null) {
            for (ConcurrentLinkedQueue<FormRecord> recs : mDetails.values()) {
                for (FormRecord rec : recs) {
                    result.put(rec.getRecordId(), rec);
                }
            }
        }
        return result;
    }

    @JsonIgnore
    public int getIndex() {
        return mIndex;
    }

    public FormRecord getParentRecord() {
        return mParentRecord;
    }

    public String getRecordId() {
        return mRecordId;
    }

    @JsonIgnore
    public Report getReport() {
        // Resolves the report on first need and caches it. It first tries the subdetail report of
        // the parent's band whose subdetail report code equals this code, then the offline store.
        // Lookup failures are swallowed and leave null. A record with no report code returns only
        // what was set.
        if (mReport == null && !RFormUtil.isEmpty(mReportCode)) {
            if (mParentRecord != null && mParentRecord.getReport() != null) {
                for (Band band : mParentRecord.getReport().getBands().values()) {
                    if (!RFormUtil.isEmpty(band.getSubDetailReportCode()) && band.getSubDetailReportCode().equals(mReportCode)) {
                        if (band.getSubDetailReport() != null) {
                            mReport = band.getSubDetailReport();
                        }
                        // The first band with a matching code ends the search, even if its
                        // subdetail report is null; the offline store is then tried.
                        break;
                    }
                }
            }

            if (mReport == null) {
                try {
                    mReport = RFormUtil.getOfflineReport(mReportCode);
                } catch (Exception e) {
                }
            }
        }

        return mReport;
    }

    public String getReportCode() {
        return mReportCode;
    }

    /**
     * Seeds field values from column defaults, then from a mapping record. A system-field default
     * wins over a plain default. %SYSUSERID% and %SYSUSEREMAIL% come from AppConfig, and
     * %SYSDATETIME% and %SYSLASTDATETIME% become the current time. Any other %...% token, or a
     * value starting with ':', is dropped. Example: a default of "%SYSUSERID%" on column OWNER
     * sets OWNER to the current user id and records that id as the field's default.
     */
    public void initDefaultValue(FormRecord mappingRec) {
        Report rep = getReport();
        if (rep == null) return;

        String v;
        for (Band b : rep.getBands().values()) {
            for (Column c : b.getColumns().values()) {
                if (RFormUtil.isEmpty(c.getDefaultValue()) && RFormUtil.isEmpty(c.getDefaultValueSystemField()))
                    continue;

                try {
                    v = !RFormUtil.isEmpty(c.getDefaultValueSystemField()) ? c.getDefaultValueSystemField() : c.getDefaultValue();
                    // A lone "%" also passes this test and ends in the final else as null.
                    if (v.startsWith("%") && v.endsWith("%")) {
                        if (v.compareToIgnoreCase("%SYSUSERID%") == 0) {
                            v = AppConfig.getInstance().getUserId();
                        } else if (v.compareToIgnoreCase("%SYSDATETIME%") == 0 || v.compareToIgnoreCase("%SYSLASTDATETIME%") == 0) {
                            v = RFormUtil.formatDate(new Date(), true, true, true);
                        } else if (v.compareToIgnoreCase("%SYSUSEREMAIL%") == 0) {
                            v = AppConfig.getInstance().getUserEmail();
                        } else {
                            v = null;
                        }
                    } else if (v.startsWith(":")) {
                        v = null;
                    }

                    if (!RFormUtil.isEmpty(v)) {
                        FormRecordField fv = setFieldValue(c.getKey(), v);
                        if (fv != null) fv.setDefaultValue(v);
                    }
                } catch (Exception e) {
                    RFormUtil.logException("FormRecord.initDefaultValue", e);
                }
            }
        }

        // Runs after the defaults, so mapped values overwrite them. A value is copied only when it
        // is non-empty and its key is a non-binary column in both the mapping record's report and
        // this one. A mapping record without a report copies nothing.
        if (mappingRec != null) {
            for (FormRecordField fv : mappingRec.getFields().values()) {
                if (mappingRec.getReport() == null ||
                        RFormUtil.isEmpty(fv.getValue())) continue;

                try {
                    Column srcColumn = mappingRec.getReport().getColumn(fv.getKey());
                    if (srcColumn != null && !srcColumn.isBinaryColumn()) {
                        Column reportColumn = rep.getColumn(fv.getKey());
                        if (reportColumn != null && !reportColumn.isBinaryColumn()) {
                            setFieldValue(reportColumn.getKey(), fv.getValue()).setDefaultValue(fv.getValue());
                        }
                    }
                } catch (Exception e) {
                    RFormUtil.logException("FormRecord.initDefaultValue", e);
                }
            }
        }
    }

    /**
     * Adds a detail to a band, or merges it into an existing one, when it carries changes or the
     * band is direct-edit. Changed fields of det are copied onto the existing detail with the same
     * id; if there is none, det itself is added and adopted. Header values are then pushed down,
     * and the action becomes Insert unless it is already Update or Delete.
     */
    public void insertDetailRecord(String subdetailBandName, FormRecord det, Report report) {
        ConcurrentLinkedQueue<FormRecord> recs = getDetailRecords(subdetailBandName);
        FormRecord targetDet = null;

        if (recs != null) {
            // true while the detail record carries no changed, non-empty field
            boolean isValid = true;
            if (det.getFields() != null && !det.getFields().isEmpty()) {
                for (FormRecordField fv : det.getFields().values()) {
                    if (fv.isChanged() && !RFormUtil.isEmpty(fv.getValue())) {
                        isValid = false;
                        break;
                    }
                }
            }

            // Checked only when det brings no change: the band's SubDetailBand column, found by
            // exact name in any band of this record's report, decides.
            if (isValid) {
                Report rep = getReport();
                if (rep != null) {
                    Band band = null;
                    SubDetailBandColumn subDetailColumn = null;
                    for (Band subBand : rep.getBands().values()) {
                        for (Column c : subBand.getColumns().values()) {
                            if (c.getType() != ColumnType.SubDetailBand)
                                continue;

                            SubDetailBandColumn sc = (SubDetailBandColumn) c;
                            if (sc.getSubBandName().equals(subdetailBandName)) {
                                band = subBand;
                                subDetailColumn = sc;
                                break;
                            }
                        }
                        if (band != null) break;
                    }

                    // a direct-edit band accepts the record even without changes
                    if (subDetailColumn != null && subDetailColumn.isDirectEdit()) {
                        isValid = false;
                    }
                }
            }

            if (!isValid) {

                // Ids match exactly, case-sensitively. When det itself is added, the loop below
                // sets its changed fields onto themselves.
                for (FormRecord d : recs) {
                    if (!RFormUtil.isEmpty(det.getRecordId()) && !RFormUtil.isEmpty(d.getRecordId()) &&
                            det.getRecordId().equals(d.getRecordId())) {
                        targetDet = d;
                        break;
                    }
                }
                if (targetDet == null) {
                    recs.add(det);
                    targetDet = det;
                }
                // The listener and parent link are set even when nothing changed.
                targetDet.setEventListener(mEventListener);
                targetDet.setParentRecord(this);

                boolean isChanged = false;
                FormRecordField targetField;
                for (FormRecordField field : det.getFields().values()) {
                    if (field.isChanged()) {
                        // setFieldValue creates a missing field, so targetField is not null. It
                        // also pushes primary key values further down to the target's own details.
                        targetField = targetDet.setFieldValue(field.getKey(), field.getValue());
                        targetField.setChanged(true);
                        if (field.isBinaryField()) {
                            targetField.setBinaryField(true);
                            targetField.setBinaryFileName(field.getBinaryFileName());
                        }
                        isChanged = true;
                    }
                }

                if (isChanged) {
                    // With no report passed in, the detail's report is resolved the same way
                    // getReport resolves it for a detail record.
                    if (report == null) {
                        Report rep = getReport();
                        if (rep != null) {
                            for (Band b : rep.getBands().values()) {
                                if (!RFormUtil.isEmpty(b.getSubDetailReportCode()) && b.getSubDetailReportCode().equals(targetDet.getReportCode())) {
                                    if (b.getSubDetailReport() != null) {
                                        report = b.getSubDetailReport();
                                    }
                                    break;
                                }
                            }
                        }

                        if (report == null) {
                            try {
                                report = RFormUtil.getOfflineReport(targetDet.getReportCode());
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (report != null) {
                        // Copies header values down. A non-empty header value goes to the detail
                        // when its key is a column in both reports and either both columns are key
                        // columns or the detail's value is empty. Example: header ORDER_NO "A1", a
                        // key column in both reports, overwrites the detail's ORDER_NO; a non-key
                        // NOTE is copied only if the detail's NOTE is empty.
                        for (FormRecordField fv : getFields().values()) {
                            if (!RFormUtil.isEmpty(fv.getValue())) {
                                Column reportColumn = report.getColumn(fv.getKey());
                                if (reportColumn != null) {
                                    Column srcColumn = getReport().getColumn(fv.getKey());
                                    if (srcColumn != null) {
                                        FormRecordField tfv = targetDet.getField(fv.getKey());
                                        if ((srcColumn.isKeyColumn() && reportColumn.isKeyColumn()) || (tfv == null || RFormUtil.isEmpty(tfv.getValue()))) {
                                            targetDet.setFieldValue(fv.getKey(), fv.getValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A detail already flagged Update or Delete keeps that flag; None, Post, null
                    // and Insert all become Insert.
                    if (targetDet.getAction() != RecordAction.Update && targetDet.getAction() != RecordAction.Delete)
                        targetDet.setAction(RecordAction.Insert);
                }
                // The listener hears Insert whether the detail was newly added or merged.
                if (mEventListener != null) {
                    mEventListener.onDetailRecordChanged(targetDet, RecordAction.Insert);
                }
            }
        }
    }

    /**
     * True when any field of this record, or of any detail at any depth, is flagged changed; the
     * walk stops at the first hit.
     */
    public boolean isChanged() {
        boolean isChg = false;
        if (mFields != null && !mFields.isEmpty()) {
            for (FormRecordField v : mFields.values()) {
                if (v.isChanged()) {
                    isChg = true;
                    break;
                }
            }
        }

        if (!isChg) {
            if (mDetails != null && !mDetails.isEmpty()) {
                for (ConcurrentLinkedQueue<FormRecord> recs : mDetails.values()) {
                    for (FormRecord rec : recs) {
                        if (rec.isChanged()) {
                            isChg = true;
                            break;
                        }
                    }
                    if (isChg) break;
                }
            }
        }
        return isChg;
    }

    /**
     * Walks the same way as isChanged, but asks each field whether the user changed it.
     */
    public boolean isChangedByUser() {
        boolean isChg = false;
        if (mFields != null && !mFields.isEmpty()) {
            for (FormRecordField v : mFields.values()) {
                if (v.isChangedByUser()) {
                    isChg = true;
                    break;
                }
            }
        }

        if (!isChg) {
            if (mDetails != null && !mDetails.isEmpty()) {
                for (ConcurrentLinkedQueue<FormRecord> recs : mDetails.values()) {
                    for (FormRecord rec : recs) {
                        if (rec.isChangedByUser()) {
                            isChg = true;
                            break;
                        }
                    }
                    if (isChg) break;
                }
            }
        }
        return isChg;
    }

    @JsonIgnore
    public boolean isIsCopyingFromSubdetail() {
        return mIsCopyingFromSubdetail;
    }

    @JsonIgnore
    public boolean isNew() {
        return mIsNew;
    }

    public boolean isOfflined() {
        return mIsOfflined;
    }

    /**
     * Unlike getField, this does not upper-case the key. The field's link to the record is cut
     * before the field is removed.
     */
    public void removeField(String key) {
        if (key != null && key.length() > 0) {
            if (mFields.containsKey(key)) {
                mFields.get(key).setRecord(null);
                mFields.remove(key);
            }
        }
    }

    public void setAction(RecordAction value) {
        mAction = value;
    }

    public void setDate(Date value) {
        mDate = value;
    }

    /**
     * getDetailRecords does not check for null, so passing null here makes it throw.
     */
    public void setDetails(ConcurrentHashMap<String, ConcurrentLinkedQueue<FormRecord>> value) {
        mDetails = value;
    }

    /**
     * Sets the listener on this record and, recursively, on every detail already present. Details
     * added later get it from insertDetailRecord or updateDetailRecord.
     */
    public void setEventListener(FormRecordEventListener value) {
        mEventListener = value;
        if (getDetails() != null) {
            for (ConcurrentLinkedQueue<FormRecord> recs : getDetails().values()) {
                for (FormRecord rec : recs) {
                    rec.setEventListener(value);
                }
            }
        }
    }

    /**
     * Creates the field if it is missing and sets its value. For a primary key, the value goes to
     * each detail that already has a primary-key field with the same key, and further down because
     * the call recurses. Details that lack the field are not given one. A null key throws.
     */
    public FormRecordField setFieldValue(String key, String value) {
        FormRecordField field = getField(key, true);
        if (field != null) {
            field.setValue(value == null ? null : value);

            // propagate primary key values to the detail records
            if (field.isPrimaryKey() && getDetails() != null) {
                for (ConcurrentLinkedQueue<FormRecord> recs : getDetails().values()) {
                    for (FormRecord rec : recs) {
                        FormRecordField subDetField = rec.getField(key);
                        if (subDetField != null && subDetField.isPrimaryKey()) {
                            rec.setFieldValue(key, field.getValue());
                        }
                    }
                }
            }
        }
        return field;
    }

    public void setFields(ConcurrentHashMap<String, FormRecordField> value) {
        mFields = value;
    }

    public void setIndex(int value) {
        mIndex = value;
    }

    public void setIsCopyingFromSubdetail(boolean value) {
        mIsCopyingFromSubdetail = value;
    }

    public void setIsNew(boolean value) {
        mIsNew = value;
    }

    public void setOfflined(boolean value) {
        this.mIsOfflined = value;
    }

    public void setParentRecord(FormRecord value) {
        mParentRecord = value;
    }

    public void setRecordId(String value) {
        mRecordId = value;
    }

    public void setReport(Report value) {
        mReport = value;
    }

    public void setReportCode(String value) {
        mReportCode = value;
    }

    /**
     * Returns the JSON form built by RFormUtil, or the default Object text if building it fails.
     */
    @Override
    public String toString() {
        String json;
        try {
            json = RFormUtil.recordToJson(this, false, true, false, true);
        } catch (Exception e) {
            json = super.toString();
        }
        return json;
    }

    /**
     * Copies det's changed fields onto the first detail in the band whose id matches, ignoring
     * case. It marks that detail Update unless it is Insert or Delete, and notifies the listener
     * only when something changed. An unknown id does nothing.
     */
    public void updateDetailRecord(String subdetailBandName, FormRecord det, Report report) {
        ConcurrentLinkedQueue<FormRecord> recs = getDetailRecords(subdetailBandName);
        if (recs != null) {
            for (FormRecord rec : recs) {
                if (!RFormUtil.isEmpty(det.getRecordId()) && !RFormUtil.isEmpty(rec.getRecordId()) &&
                        rec.getRecordId().equalsIgnoreCase(det.getRecordId())) {
                    rec.setEventListener(mEventListener);
                    rec.setParentRecord(this);

                    boolean isChanged = false;
                    FormRecordField targetField;
                    for (FormRecordField field : det.getFields().values()) {
                        if (field.isChanged()) {
                            targetField = rec.setFieldValue(field.getKey(), field.getValue());
                            // targetField is never null, because setFieldValue creates missing
                            // fields.
                            targetField.setChanged(true);
                            if (field.isBinaryField()) {
                                targetField.setBinaryField(true);
                                targetField.setBinaryFileName(field.getBinaryFileName());
                            }
                            isChanged = true;
                        }
                    }

                    if (isChanged) {
                        // A detail that is not yet saved stays Insert, and one marked for deletion
                        // stays Delete.
                        if (rec.getAction() != RecordAction.Insert && rec.getAction() != RecordAction.Delete)
                            rec.setAction(RecordAction.Update);
                        if (mEventListener != null) {
                            mEventListener.onDetailRecordChanged(rec, RecordAction.Update);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            LinkedHashMap<String, String> managedDetailsMap = null;
            if (getDetails() != null && !getDetails().isEmpty()) {
                managedDetailsMap = new LinkedHashMap<>();
                mManagedDetails = new ArrayList<>();
                for (String bandName : getDetails().keySet()) {
                    for (FormRecord det : getDetails().get(bandName)) {
                        if (!managedDetailsMap.containsKey(det.getReportCode())) {
                            managedDetailsMap.put(det.getReportCode(), bandName);
                        }
                        mManagedDetails.add(det);
                    }
                }
            }

            ObjectMapper mapper = JsonHelper.getMapper();
            dest.writeString(mapper.writeValueAsString(this));
            if (managedDetailsMap != null && !managedDetailsMap.isEmpty())
                dest.writeString(mapper.writeValueAsString(managedDetailsMap));
        } catch (Exception e) {
            RFormUtil.logException("FormRecord.writeToParcel", e);
        }
    }

    /**
     * Looks the field up by its upper-cased key. With createFlag, a missing field is created for
     * this record's id and report code and then stored. The report, taken from getReport, marks
     * the field primary key when the key is among the report's primary keys or its column is a key
     * column, and binary when its column is binary. The field keeps the record id it had at
     * creation.
     */
    private FormRecordField getField(String key, boolean createFlag) {
        FormRecordField field = null;
        String fieldKey = key.toUpperCase();
        if (mFields != null && mFields.containsKey(fieldKey)) {
            field = mFields.get(fieldKey);
        } else if (createFlag) {
            if (mFields == null) mFields = new ConcurrentHashMap<>();
            field = new FormRecordField();
            field.setRecordId(mRecordId);
            field.setReportCode(mReportCode);
            field.setKey(fieldKey);
            field.setRecord(this);

            Report rep = getReport();
            if (rep != null) {
                if (rep.getPrimaryKeys() != null && rep.getPrimaryKeys().contains(fieldKey))
                    field.setPrimaryKey(true);

                Column column = rep.getColumn(fieldKey);
                if (column != null) {
                    field.setColumn(column);
                    if (column.isKeyColumn()) field.setPrimaryKey(true);
                    if (column.isBinaryColumn()) field.setBinaryField(true);
                }
            }
            mFields.put(fieldKey, field);
        }
        return field;
    }

    /**
     * Each action is serialized as its number in string form, "0" to "4"; getValue returns the
     * same number as an int.
     */
    public enum RecordAction {
        @JsonProperty("0")
        None(0),
        @JsonProperty("1")
        Insert(1),
        @JsonProperty("2")
        Update(2),
        @JsonProperty("3")
        Delete(3),
        @JsonProperty("4")
        Post(4);

        private int _value;

        RecordAction(int value) {
            _value = value;
        }

        /**
         * Returns null for a number that has no action.
         */
        public static RecordAction fromInt(int value) {
            for (RecordAction action : RecordAction.values()) {
                if (action.getValue() == value) return action;
            }
            return null;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Within this class only onDetailRecordChanged is called, after detail inserts, updates and
     * deletes.
     */
    public static interface FormRecordEventListener {
        void onDetailRecordChanged(FormRecord rec, FormRecord.RecordAction action);

        void onFieldValueChanged(FormRecordField field, String oldValue);
    }
}
