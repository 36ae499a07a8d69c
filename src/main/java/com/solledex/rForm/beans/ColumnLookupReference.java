/*
 * Maps one source column onto a target column, optionally within a named target band, as part of a
 * column lookup. It is filled by Jackson or from a definition node. ColumnLookup keeps it only
 * when both column names are non-empty.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class ColumnLookupReference {

    private String sourceColumnName = "";
    private String targetColumnName = "";
    /**
     * Unlike the two column names this has no default and may stay null. Nothing here requires it.
     */
    private String targetBandName;

    @JsonCreator
    public ColumnLookupReference() {
    }

    public String getSourceColumnName() { return this.sourceColumnName; }
    public String getTargetBandName() { return this.targetBandName; }
    public String getTargetColumnName() { return this.targetColumnName; }

    public void setSourceColumnName(String sourceColumnName) { this.sourceColumnName = sourceColumnName; }
    public void setTargetBandName(String targetBandName) { this.targetBandName = targetBandName; }
    public void setTargetColumnName(String targetColumnName) { this.targetColumnName = targetColumnName; }

    /**
     * Reads all three names from the node, replacing the empty-string defaults.
     */
    public ColumnLookupReference(JsonNode node) {
        this();
        this.sourceColumnName = JsonHelper.getText(node, "SourceColumnName");
        this.targetColumnName = JsonHelper.getText(node, "TargetColumnName");
        this.targetBandName = JsonHelper.getText(node, "TargetBandName");
    }
}
