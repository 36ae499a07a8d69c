/*
 * Holds a column's colour settings, a default colour plus conditional colours, read from a JSON
 * node; conditional entries that lack a colour or a condition are dropped while reading.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ColumnColor {
    /**
     * The strings start empty while conditions starts null, so callers must handle a null list.
     */
    @JsonCreator()
    public ColumnColor() {
        this.defaultColor = "";
        this.section = "";
        this.sourceColumnName = "";
    }

    /**
     * Null when the node had no "Conditions" array; empty when every entry lacked a colour or a
     * condition.
     */
    private ArrayList<ColumnConditionalColor> conditions;
    private String defaultColor;
    private String section;
    private String sourceColumnName;

    public ArrayList<ColumnConditionalColor> getConditions() {
        return this.conditions;
    }

    public String getDefaultColor() {
        return this.defaultColor;
    }

    public String getSection() {
        return this.section;
    }

    public String getSourceColumnName() {
        return this.sourceColumnName;
    }

    public void setConditions(ArrayList<ColumnConditionalColor> conditions) {
        this.conditions = conditions;
    }

    public void setDefaultColor(String defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSourceColumnName(String sourceColumnName) {
        this.sourceColumnName = sourceColumnName;
    }

    public ColumnColor(JsonNode node) {

        this();

        defaultColor = JsonHelper.getText(node, "DefaultColor");
        section = JsonHelper.getText(node, "Section");
        sourceColumnName = JsonHelper.getText(node, "SourceColumn");

        if (node.has("Conditions")) {
            JsonNode conditionsNode = node.get("Conditions");

            if (!conditionsNode.isNull() && conditionsNode.isArray()) {
                conditions = new ArrayList<>();

                for (Iterator<JsonNode> iterator = conditionsNode.iterator(); iterator.hasNext(); ) {
                    JsonNode jsonNode = iterator.next();
                    ColumnConditionalColor pConditionalColor = new ColumnConditionalColor(jsonNode);
                    // An entry is kept only when both its colour and its condition are non-empty.
                    // For example, an entry with a colour but a blank condition is skipped.
                    if (!RFormUtil.isEmpty(pConditionalColor.getColor()) && !RFormUtil.isEmpty(pConditionalColor.getCondition()))
                        conditions.add(pConditionalColor);
                }

            }
        }
    }
}
