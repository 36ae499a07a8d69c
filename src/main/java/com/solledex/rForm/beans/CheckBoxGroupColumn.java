/*
 * Column variant listing the options of a check-box group, typed as CheckBoxGroup, with the
 * options filled from a JSON Values array.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import java.util.ArrayList;

public class CheckBoxGroupColumn extends Column
{
    private ArrayList<String> values;

    public ArrayList<String> getValues() {
        return values;
    }

    @Override
    protected void init() {
        super.init();

        // values starts as an empty list, which init(JsonNode) appends to.
        this.values = new ArrayList<String>();
        this.setType(ColumnType.CheckBoxGroup);
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    @Override
    protected void init(JsonNode jNode) {
        super.init(jNode);

        // Entries are appended, so items already in the list stay. Empty strings are dropped, and
        // a missing, null or non-array Values leaves the list unchanged.
        if(jNode.has("Values")){
            JsonNode vNode = jNode.get("Values");
            if(!vNode.isNull() && vNode.isArray()){
                for(JsonNode tCol : vNode){
                    String tVal = tCol.asText();
                    if(!RFormUtil.isEmpty(tVal)){
                        values.add(tVal);
                    }
                }
            }
        }
    }
}
