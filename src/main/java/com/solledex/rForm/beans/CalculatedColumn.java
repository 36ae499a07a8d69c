package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class CalculatedColumn extends Column
{
    private String formula;

    public String getFormula() {
        return formula;
    }

    @Override
    protected void init() {
        super.init();
        formula = "";
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    protected void init(JsonNode jNode) {

        super.init(jNode);
        this.formula = JsonHelper.getText(jNode, "Formula");
    }

    @Override
    public boolean isCalculatedColumn() {
        return true;
    }
}
