/*
 * Column variant for buttons that adds image-button and borderless flags, both read from JSON
 * after the base fields; it always reports itself as read-only.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class ButtonColumn extends Column
{

    @JsonProperty("isImageButton")
    private boolean isImageButton;
    private boolean withoutBorder;

    /**
     * Both flags start false and are overwritten by JsonHelper.getBoolean results when
     * init(JsonNode) runs.
     */
    @Override
    protected void init() {
        super.init();
        this.isImageButton = false;
        this.withoutBorder = false;
    }

    public boolean isImageButton() {
        return isImageButton;
    }

    public boolean isWithoutBorder() {
        return withoutBorder;
    }

    public void setIsImageButton(boolean isImageButton) {
        this.isImageButton = isImageButton;
    }

    public void setIsWithoutBorder(boolean isWithoutBorder) {
        this.withoutBorder = isWithoutBorder;
    }

    @Override
    protected void init(JsonNode jNode) {

        super.init(jNode);
        this.isImageButton = JsonHelper.getBoolean(jNode, "IsImageButton");
        this.withoutBorder = JsonHelper.getBoolean(jNode, "WithoutBorder");
    }

    /**
     * Returns true unconditionally, so no JSON value or setter can make a button column report
     * anything but read-only.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
