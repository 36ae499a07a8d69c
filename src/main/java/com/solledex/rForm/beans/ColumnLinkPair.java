/*
 * Holds one source-to-target mapping for a column link; the target is given by a column name or by
 * an option id.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class ColumnLinkPair {
    /**
     * Defaults are empty names and option id 0, and ColumnLink treats 0 as no option target.
     */
    @JsonCreator()
    public ColumnLinkPair() {
        this.sourceColumnName = "";
        this.targetColumnName = "";
        this.targetOptionId = 0;
    }

    private String sourceColumnName;
    private String targetColumnName;
    private int targetOptionId;

    public String getSourceColumnName() {
        return this.sourceColumnName;
    }

    public String getTargetColumnName() {
        return this.targetColumnName;
    }

    public int getTargetOptionId() {
        return this.targetOptionId;
    }

    public void setSourceColumnName(String sourceColumnName) {
        this.sourceColumnName = sourceColumnName;
    }

    public void setTargetColumnName(String targetColumnName) {
        this.targetColumnName = targetColumnName;
    }

    public void setTargetOptionId(int targetOptionId) {
        this.targetOptionId = targetOptionId;
    }

    /**
     * Reads the three values straight from the node without checking them; ColumnLink decides
     * whether the pair is usable.
     */
    public ColumnLinkPair(JsonNode node) {
        this();

        sourceColumnName = JsonHelper.getText(node, "SourceColumnName");
        targetColumnName = JsonHelper.getText(node, "TargetColumnName");
        targetOptionId = JsonHelper.getInt(node, "TargetOptionId");

    }
}
