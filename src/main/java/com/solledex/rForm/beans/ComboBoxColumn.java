/*
 * Defines a column whose allowed entries are a fixed list of strings. FormRecordField.setValue
 * accepts a changed non-empty value for it only if that value matches one entry, ignoring case.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import java.util.ArrayList;

public class ComboBoxColumn extends Column {

    private ArrayList<String> values;

    public ArrayList<String> getValues() { return values; }

    @Override
    protected void init(){
        super.init();
        // init(JsonNode) appends to this list, so init() must have run on the instance first. A
        // column with no Values key keeps an empty list.
        values = new ArrayList<>();
        setType(ColumnType.ComboBox);
    }

    public void setValues(ArrayList<String> values) { this.values = values; }

    @Override
    protected void init(JsonNode node) {
        super.init(node);
        if (node.has("Values")) {
            JsonNode arrayNode = node.get("Values");
            if (!arrayNode.isNull() && arrayNode.isArray()) {
                for (JsonNode childNode : arrayNode) {
                    // Non-text array items are converted by asText, and empty results are skipped.
                    String item = childNode.asText();
                    if (!RFormUtil.isEmpty(item)) {
                        values.add(item);
                    }
                }
            }
        }
    }
}
