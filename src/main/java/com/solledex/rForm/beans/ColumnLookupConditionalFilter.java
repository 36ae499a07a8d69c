/*
 * Holds one condition for a conditional column lookup: the column to filter on, the comparison
 * operator and the column that supplies the compared value. Fields are filled either by Jackson
 * setters or from a definition node. ColumnLookup discards any instance where one of the three
 * comes back empty.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class ColumnLookupConditionalFilter {

    private String filterColumnName = "";
    private String filterOperator = "=";
    private String valueColumnName = "";

    @JsonCreator
    public ColumnLookupConditionalFilter() {
    }

    public String getFilterColumnName() { return this.filterColumnName; }
    public String getFilterOperator() { return this.filterOperator; }
    public String getValueColumnName() { return this.valueColumnName; }

    public void setFilterColumnName(String filterColumnName) { this.filterColumnName = filterColumnName; }
    public void setFilterOperator(String filterOperator) { this.filterOperator = filterOperator; }
    public void setValueColumnName(String valueColumnName) { this.valueColumnName = valueColumnName; }

    /**
     * Every field is overwritten by what JsonHelper reads, including the "=" operator set by the
     * field initialiser.
     */
    public ColumnLookupConditionalFilter(JsonNode node) {
        this();
        filterColumnName = JsonHelper.getText(node, "FilterColumnName");
        filterOperator = JsonHelper.getText(node, "Operator");
        valueColumnName = JsonHelper.getText(node, "ValueColumnName");
    }
}
