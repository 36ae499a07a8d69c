/*
 * Holds one enable condition for a column: the name of a source column and the non-empty values
 * read for it from JSON.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColumnEnableConditon {
    @JsonCreator()
    public ColumnEnableConditon() {
        this.sourceColumnName = "";
        // The list starts empty rather than null, so the JSON constructor can append to it
        // directly.
        this.values = new ArrayList<>();
    }

    private String sourceColumnName;
    private List<String> values;

    public String getSourceColumnName() {
        return this.sourceColumnName;
    }

    public List<String> getValues() {
        return this.values;
    }

    public void setSourceColumnName(String sourceColumnName) {
        this.sourceColumnName = sourceColumnName;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public ColumnEnableConditon(JsonNode node) {
        this();

        sourceColumnName = JsonHelper.getText(node, "SourceColumnName");

        if (node.has("Values")) {
            JsonNode valuesNode = node.get("Values");

            if (!valuesNode.isNull() && valuesNode.isArray()) {

                for (Iterator<JsonNode> iterator = valuesNode.iterator(); iterator.hasNext(); ) {
                    JsonNode jsonNode = iterator.next();
                    // Each element is read as text and blank results are skipped. An array of only
                    // empty strings therefore yields an empty list, which Column then discards.
                    String conditionValue = jsonNode.asText();
                    if (!RFormUtil.isEmpty(conditionValue))
                        values.add(conditionValue);
                }
            }
        }
    }
}
