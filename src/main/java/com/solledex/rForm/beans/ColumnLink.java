/*
 * Describes a link from a column to another report: the report code, type, title, an options flag,
 * and the pairs of columns that connect the two, all read from a JSON node. While reading, it
 * drops pairs that have no source, and pairs that have neither a target column nor a positive
 * option id.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ColumnLink {
    /**
     * Defaults differ by field: the code starts empty, but title, type and linkedColumns start
     * null, so callers must check those for null.
     */
    @JsonCreator()
    public ColumnLink() {
        this.linkedColumns = null;
        this.linkedReportCode = "";
        this.linkedReportOptions = false;
        this.linkedReportTitle = null;
        this.linkedReportType = null;
    }

    private ArrayList<ColumnLinkPair> linkedColumns;
    private String linkedReportCode;
    private boolean linkedReportOptions;
    private String linkedReportTitle;
    private ReportType linkedReportType;

    public ArrayList<ColumnLinkPair> getLinkedColumns() {
        return this.linkedColumns;
    }

    public String getLinkedReportCode() {
        return this.linkedReportCode;
    }

    public boolean getLinkedReportOptions() {
        return this.linkedReportOptions;
    }

    public String getLinkedReportTitle() {
        return this.linkedReportTitle;
    }

    public ReportType getLinkedReportType() {
        return this.linkedReportType;
    }

    public void setLinkedColumns(ArrayList<ColumnLinkPair> linkedColumns) {
        this.linkedColumns = linkedColumns;
    }

    public void setLinkedReportCode(String linkedReportCode) {
        this.linkedReportCode = linkedReportCode;
    }

    public void setLinkedReportOptions(boolean linkedReportOptions) {
        this.linkedReportOptions = linkedReportOptions;
    }

    public void setLinkedReportTitle(String linkedReportTitle) {
        this.linkedReportTitle = linkedReportTitle;
    }

    public void setLinkedReportType(ReportType reportType) {
        this.linkedReportType = reportType;
    }

    public ColumnLink(JsonNode node) {
        this();

        linkedReportCode = JsonHelper.getText(node, "LinkedReportCode");
        // Converted from the node's integer by ReportType.fromInt.
        linkedReportType = ReportType.fromInt(JsonHelper.getInt(node, "LinkedReportType"));
        linkedReportOptions = JsonHelper.getBoolean(node, "LinkedReportOptions");
        linkedReportTitle = JsonHelper.getText(node, "LinkedReportTitle");

        if (node.has("LinkedColumns")) {
            JsonNode linkedColumnsNode = node.get("LinkedColumns");

            if (!linkedColumnsNode.isNull() && linkedColumnsNode.isArray()) {
                // The list exists only when "LinkedColumns" is an array. It is null when the key
                // is missing and may be empty after filtering.
                linkedColumns = new ArrayList<>();

                for (Iterator<JsonNode> iterator = linkedColumnsNode.iterator(); iterator.hasNext(); ) {
                    JsonNode jsonNode = iterator.next();

                    ColumnLinkPair pColumnLinkPair = new ColumnLinkPair(jsonNode);
                    // A pair needs a source name and at least one target. Example: source "A" with
                    // option id 3 and no target name is kept, while source "A" with option id 0
                    // and an empty target is dropped.
                    if (!RFormUtil.isEmpty(pColumnLinkPair.getSourceColumnName()) &&
                            (pColumnLinkPair.getTargetOptionId() > 0 || !RFormUtil.isEmpty(pColumnLinkPair.getTargetColumnName()))) {
                        linkedColumns.add(pColumnLinkPair);
                    }

                }

            }
        }

    }
}
