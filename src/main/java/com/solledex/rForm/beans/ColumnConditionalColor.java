/*
 * The no-argument constructor, used by Jackson, starts both fields as empty strings. The JsonNode
 * constructor runs it first and then overwrites both fields with whatever getText returns for the
 * Color and Condition keys.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

/**
 * One rule of a column colour: the colour ("rrggbb") used when the condition holds.
 */
public class ColumnConditionalColor {
    @JsonCreator()
    public ColumnConditionalColor() {
        this.color = "";
        this.condition = "";
    }

    private String color;
    private String condition;

    public String getColor() {
        return this.color;
    }

    public String getCondition() {
        return this.condition;
    }

    public ColumnConditionalColor(JsonNode node) {
        this();

        color = JsonHelper.getText(node, "Color");
        condition = JsonHelper.getText(node, "Condition");
    }
}
