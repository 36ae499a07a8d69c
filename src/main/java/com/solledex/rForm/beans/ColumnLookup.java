/*
 * Describes how a form column looks up data: an option ID, two flags, column-to-column references,
 * nested sub-detail lookups and conditional filters. It is built either by Jackson through the
 * empty constructor or by hand from a JsonNode, and the node constructor drops incomplete entries
 * as it reads them. To cross Android component boundaries it is parcelled as a single JSON string.
 * writeToParcel serialises through toJson and CREATOR parses that same string back, so both sides
 * depend on the shared JsonHelper mapper agreeing on the format.
 */
package com.solledex.rForm.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;

public class ColumnLookup implements Parcelable {

    public static final Creator<ColumnLookup> CREATOR = new Creator<ColumnLookup>() {
        @Override
        public ColumnLookup createFromParcel(Parcel in) {
            // Stays null if reading or parsing fails. The error is only logged, so a caller
            // unparcelling this object must allow for null.
            ColumnLookup columnLookup = null;
            try {
                String json = in.readString();
                columnLookup = JsonHelper.getMapper().readValue(json, ColumnLookup.class);
            }catch (Exception ex) {
                RFormUtil.logException("Report.Parcelable.Creator<ColumnLookup>", ex);
            }
            return columnLookup;
        }

        @Override
        public ColumnLookup[] newArray(int size) {
            return new ColumnLookup[size];
        }
    };

    /**
     * 0 means no option is set. The node constructor treats a non-positive ID in a sub-detail
     * lookup as unusable.
     */
    private int optionID = 0;
    private boolean isConditionalLookup = false;
    private boolean isSubDetailLookupReference;
    /**
     * These three lists stay null until they are set or the matching key holds a JSON array. An
     * array whose entries are all rejected yields an empty list instead.
     */
    private ArrayList<ColumnLookupReference> lookupReferences;
    private ArrayList<ColumnLookup> subDetailLookups;
    private ArrayList<ColumnLookupConditionalFilter> conditionalFilters;

    @JsonCreator
    public ColumnLookup() {
    }

    public static String toJson(ColumnLookup columnLookup) {
        // Null is returned when the mapper throws, after logging. writeToParcel then writes that
        // null string.
        String json = null;
        try {
            json = JsonHelper.getMapper().writeValueAsString(columnLookup);
        } catch (Exception ex) {
            RFormUtil.logException("ColumnLookup.toJson", ex);
        }
        return json;
    }

    public ArrayList<ColumnLookupConditionalFilter> getConditionalFilters() {
        return conditionalFilters;
    }

    public ArrayList<ColumnLookupReference> getLookupReferences() {
        return lookupReferences;
    }

    public int getOptionID() {
        return optionID;
    }

    public ArrayList<ColumnLookup> getSubDetailLookups() {
        return subDetailLookups;
    }

    public boolean isConditionalLookup() {
        return isConditionalLookup;
    }

    public boolean isSubDetailLookupReference() {
        return isSubDetailLookupReference;
    }

    public void setConditionalFilters(ArrayList<ColumnLookupConditionalFilter> conditionalFilters) {
        this.conditionalFilters = conditionalFilters;
    }

    public void setConditionalLookup(boolean conditionalLookup) {
        isConditionalLookup = conditionalLookup;
    }

    public void setLookupReferences(ArrayList<ColumnLookupReference> lookupReferences) {
        this.lookupReferences = lookupReferences;
    }

    public void setOptionID(int optionID) {
        this.optionID = optionID;
    }

    public void setSubDetailLookupReference(boolean subDetailLookupReference) {
        isSubDetailLookupReference = subDetailLookupReference;
    }

    public void setSubDetailLookups(ArrayList<ColumnLookup> subDetailLookups) {
        this.subDetailLookups = subDetailLookups;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The whole object goes into one string, so the Parcel holds nothing else from this object
        // and CREATOR must read exactly one string.
        parcel.writeString(ColumnLookup.toJson(this));
    }

    /**
     * Reads the object from a definition node using capitalised keys. Each list is built only from
     * entries that pass a completeness check, so consumers never see a reference with a missing
     * column name.
     */
    public ColumnLookup(JsonNode node) {
        this();
        JsonNode arrayNode;
        this.optionID = JsonHelper.getInt(node, "OptionID");
        this.isConditionalLookup = JsonHelper.getBoolean(node, "IsConditionalLookup");
        this.isSubDetailLookupReference = JsonHelper.getBoolean(node, "IsSubDetailLookupReference");
        if (node.has("LookupReferences")) {
            arrayNode = node.get("LookupReferences");
            if (arrayNode != null && !arrayNode.isNull() && arrayNode.isArray()) {
                lookupReferences = new ArrayList<>();
                for (JsonNode childNode : arrayNode) {
                    ColumnLookupReference lookupReference = new ColumnLookupReference(childNode);
                    // A reference needs both source and target column names. The target band name
                    // is optional and is not checked.
                    if (RFormUtil.isEmpty(lookupReference.getSourceColumnName()) || RFormUtil.isEmpty(lookupReference.getTargetColumnName())) {
                        continue;
                    }
                    lookupReferences.add(lookupReference);
                }
            }
        }
        if (node.has("SubDetailLookups")) {
            arrayNode = node.get("SubDetailLookups");
            if (!arrayNode.isNull() && arrayNode.isArray()) {
                subDetailLookups = new ArrayList<>();
                for (JsonNode childNode : arrayNode) {
                    // Nested entries are parsed with this same constructor, so their own
                    // references and filters are already filtered before the check below.
                    ColumnLookup subDetailLookup = new ColumnLookup(childNode);
                    // A sub-detail lookup is kept only if it has a positive option ID and at least
                    // one surviving reference. For example, OptionID 0 is skipped, and so is a
                    // LookupReferences array whose items all lack a target name.
                    if (subDetailLookup.getOptionID() <= 0 || subDetailLookup.getLookupReferences() == null || subDetailLookup.getLookupReferences().isEmpty()) {
                        continue;
                    }
                    subDetailLookups.add(subDetailLookup);
                }
            }
        }
        if (node.has("ConditionalFilters")) {
            arrayNode = node.get("ConditionalFilters");
            if (arrayNode != null && !arrayNode.isNull() && arrayNode.isArray()) {
                conditionalFilters = new ArrayList<>();
                for (JsonNode childNode : arrayNode) {
                    ColumnLookupConditionalFilter conditionalFilter = new ColumnLookupConditionalFilter(childNode);
                    // All three parts of a filter must be present. The value read from the node
                    // replaces the "=" field default, so a filter is kept only when the node
                    // itself yields a non-empty operator.
                    if (RFormUtil.isEmpty(conditionalFilter.getFilterColumnName()) || RFormUtil.isEmpty(conditionalFilter.getFilterOperator()) || RFormUtil.isEmpty(conditionalFilter.getValueColumnName())) {
                        continue;
                    }
                    conditionalFilters.add(conditionalFilter);
                }
            }
        }
    }
}
