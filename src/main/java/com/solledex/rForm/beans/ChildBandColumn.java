/*
 * Column variant that points at a sub-band by name. It is typed as ChildBand and marked as a child
 * band by default, and only SubBandName is read from JSON.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class ChildBandColumn extends Column
{
    private boolean isChildBand;
    private boolean isSubDetailBand;
    private String subBandName;

    public String getSubBandName() {
        return subBandName;
    }

    /**
     * isChildBand defaults to true and isSubDetailBand to false. init(JsonNode) reads neither, so
     * only the setters change them.
     */
    @Override
    protected void init() {
        super.init();

        this.subBandName = "";
        this.isChildBand = true;
        this.isSubDetailBand = false;
        this.setType(ColumnType.ChildBand);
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

    public void setSubBandName(String subBandName) {
        this.subBandName = subBandName;
    }

    public void setSubDetailBand(boolean isSubDetailBand) {
        this.isSubDetailBand = isSubDetailBand;
    }

    @Override
    protected void init(JsonNode jNode) {
        super.init(jNode);

        this.subBandName = JsonHelper.getText(jNode, "SubBandName");
    }
}
