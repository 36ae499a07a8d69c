/*
 * Column variant holding a formula and a flag that selects script evaluation, both read from JSON
 * after the base fields; it reports itself as calculated.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class CalculatedColumn extends Column
{
    private String formula;
    private boolean useScript;

    public String getFormula() {
        return formula;
    }

    public boolean getUseScript() {
        return useScript;
    }

    /**
     * Defaults are an empty formula and script off. useScript has no setter, so only
     * init(JsonNode) changes it.
     */
    @Override
    protected void init() {
        super.init();
        formula = "";
        useScript = false;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    protected void init(JsonNode jNode) {

        super.init(jNode);
        this.formula = JsonHelper.getText(jNode, "Formula");
        this.useScript = JsonHelper.getBoolean(jNode, "UseScript");
    }

    @Override
    public boolean isCalculatedColumn() {
        return true;
    }
}
