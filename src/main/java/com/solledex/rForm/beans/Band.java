/*
 * Describes one band of a report: its name, position, sub-detail settings and an ordered map of
 * columns keyed by column key. A Band is built either from a JSON node through fromJson and init,
 * which parse the columns and sort them by index, or by Jackson data binding. The Parcelable
 * methods use the data-binding path after writing the whole band as one JSON string. init never
 * sets report or subDetailReport.
 */
package com.solledex.rForm.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Band implements Parcelable
{
    private boolean isChildBand;
    private boolean isSubDetailBand;
    private String subDetailReportCode;
    private ArrayList<String> subDetailKeys;
    private int index;
    /**
     * The managed side of the band-column link for Jackson; iteration order is the order columns
     * were put in.
     */
    @JsonManagedReference
    private LinkedHashMap<String,Column> columns;
    private String name;
    /**
     * As the back-reference side, this is left out when Jackson writes a Band, so toJson output
     * does not carry the report.
     */
    @JsonBackReference
    transient private Report report;
    transient private Report subDetailReport;

    /**
     * Delegates to fromJson(JsonNode) only when the text parses to a JSON object; a literal null,
     * an array or a scalar gives null. Any exception is logged and also gives null.
     */
    public static Band fromJson(String json) {
        Band band = null;
        try {
            JsonNode jNode = JsonHelper.getMapper().readTree(json);
            if(!jNode.isNull() && jNode.isObject()){
                band = fromJson(jNode);
            }
        } catch (Exception e) {
            RFormUtil.logException("Band.fromJson", e);
        }

        return band;
    }

    /**
     * Uses the shared mapper, so the Jackson annotations on this class shape the output; returns
     * null after logging if writing fails.
     */
    public static String toJson(Band what) {
        String res = null;
        try {
            res = JsonHelper.getMapper().writeValueAsString(what);
        } catch (Exception e) {
            RFormUtil.logException("Band.toJson", e);
        }

        return res;
    }

    /**
     * index -1 marks a band with no assigned position. columns starts empty, so init can put into
     * it without a null check.
     */
    public Band(){
        this.index = -1;
        this.name = "";
        this.isChildBand = false;
        this.isSubDetailBand = false;
        this.columns = new LinkedHashMap<String, Column>();
    }

    /**
     * The key is upper-cased before lookup, so an entry matches only if it is stored under its
     * upper-case form. A null key throws only when the map is non-empty, because the null and size
     * checks run first.
     */
    public Column getColumn(String key)
    {

        if(columns != null && columns.size() > 0 && columns.containsKey(key.toUpperCase())) {
            return  columns.get(key.toUpperCase());
        }

        return null;
    }

    public LinkedHashMap<String, Column> getColumns() {
        return columns;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Report getReport() {
        return report;
    }

    public ArrayList<String> getSubDetailKeys() {return subDetailKeys; }

    public Report getSubDetailReport() {
        return subDetailReport;
    }

    public String getSubDetailReportCode() {
        return subDetailReportCode;
    }

    /**
     * Columns are put into the existing map rather than a new one, so keys already present are
     * overwritten and others are kept.
     */
    protected void init(JsonNode jNode) {
        this.index = JsonHelper.getInt(jNode, "Index");
        this.name = JsonHelper.getText(jNode, "Name");
        this.isChildBand = JsonHelper.getBoolean(jNode, "IsChildBand");
        this.isSubDetailBand = JsonHelper.getBoolean(jNode, "IsSubDetailBand");
        this.subDetailReportCode = JsonHelper.getText(jNode, "SubDetailReportCode");

        if(jNode.has("Columns")){
            JsonNode cNode = jNode.get("Columns");
            if(!cNode.isNull()){
                // columns are collected by index first, then added in that order
                if(cNode.isArray()){
                    // A column with a negative index gets the current count as its index. Example:
                    // after columns with explicit indexes 0 and 2 are stored, an unindexed column
                    // gets 2, and the later one replaces the earlier in the TreeMap.
                    TreeMap<Integer, Column> tColumns = new TreeMap<Integer, Column>();
                    for(JsonNode cCol : cNode){
                        Column column = Column.fromJson(cCol);
                        // Columns that fail to parse or have an empty key are skipped and do not
                        // advance the count used for missing indexes.
                        if(column != null && !RFormUtil.isEmpty(column.getKey())){
                            if(column.getIndex() < 0)
                                column.setIndex(tColumns.size());
                            column.setBand(this);
                            tColumns.put(column.getIndex(), column);
                        }
                    }
                    // Walking the TreeMap puts columns in ascending index order, so the map's
                    // order follows index rather than JSON order. If two columns share a key, the
                    // later value wins but keeps the first one's position.
                    for (Map.Entry<Integer, Column> kvp : tColumns.entrySet()) {
                        Column tCol = kvp.getValue();
                        columns.put(tCol.getKey(), tCol);
                    }
                } // if(cNode.isArray())
                else
                if(cNode.isObject()){
                    TreeMap<Integer, Column> tColumns = new TreeMap<Integer, Column>();
                    Iterator<Map.Entry<String,JsonNode>> cElements = cNode.fields();
                    while(cElements.hasNext()) {
                        JsonNode cCol = cElements.next().getValue();
                        Column column = Column.fromJson(cCol);
                        if(column != null && !RFormUtil.isEmpty(column.getKey())){
                            if(column.getIndex() < 0)
                                column.setIndex(tColumns.size());
                            column.setBand(this);
                            tColumns.put(column.getIndex(), column);
                        }
                    }
                    for (Map.Entry<Integer, Column> kvp : tColumns.entrySet()) {
                        Column tCol = kvp.getValue();
                        columns.put(tCol.getKey(), tCol);
                    }
                } // if(cNode.isObject())
            } // if(!cNode.isNull())
        } // if(jNode.has("Columns"))

        // subDetailKeys stays as it was (null by default) unless a SubDetailKeys array is present;
        // empty strings are dropped.
        if(jNode.has("SubDetailKeys")){
            JsonNode sNode = jNode.get("SubDetailKeys");
            if(!sNode.isNull() && sNode.isArray()){
                subDetailKeys = new ArrayList<String>();
                for(JsonNode sCol : sNode){
                    String tVal = sCol.asText();
                    if(!RFormUtil.isEmpty(tVal)) {
                        subDetailKeys.add(tVal);
                    }
                }
            }
        }
    }

    public boolean isChildBand() {
        return isChildBand;
    }

    public boolean isSubDetailBand() {
        return isSubDetailBand;
    }

    public void setChildBand(boolean isChildBand) {
        this.isChildBand = isChildBand;
    }

    public void setColumns(LinkedHashMap<String, Column> columns) {
        this.columns = columns;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public void setSubDetailBand(boolean subDetailBand) {
        isSubDetailBand = subDetailBand;
    }

    public void setSubDetailKeys(ArrayList<String> subDetailKeys) {
        this.subDetailKeys = subDetailKeys;
    }

    public void setSubDetailReport(Report subDetailReport) {
        this.subDetailReport = subDetailReport;
    }

    public void setSubDetailReportCode(String subDetailReportCode) {
        this.subDetailReportCode = subDetailReportCode;
    }

    @Override
    public String toString(){
        return name;
    }

    /**
     * No null or type check on the node here; only the string overload checks that it is an
     * object.
     */
    public static Band fromJson(JsonNode jNode) {
        Band ret = new Band();
        ret.init(jNode);
        return ret;
    }

    // Parcelable

    public static final Parcelable.Creator<Band> CREATOR = new Parcelable.Creator<Band>(){

        // Reads the JSON written by writeToParcel and binds it with Jackson rather than init; any
        // failure is logged and gives null.
        @Override
        public Band createFromParcel(Parcel in) {
            Band ret = null;
            try {
                String tJson = in.readString();
                ret = JsonHelper.getMapper().readValue(tJson, Band.class);
            } catch (Exception e) {
                RFormUtil.logException("Band.Parcelable.Creator<Band>", e);
            }

            return ret;
        }

        @Override
        public Band[] newArray(int size) {
            return new Band[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * If toJson fails, a null string is written; reading it back throws inside the try, so
     * createFromParcel returns null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags){
        String tJson = Band.toJson(this);
        dest.writeString(tJson);
    }
}
