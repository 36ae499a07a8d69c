/*
 * Lists the record operations a form can offer, with the integer codes that Jackson reads and
 * writes. fromInt returns null for any code outside 0 to 4.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Feature {
    @JsonProperty("0") Browse(0),
    @JsonProperty("1") Add(1),
    @JsonProperty("2") Delete(2),
    @JsonProperty("3") Edit(3),
    @JsonProperty("4") Print(4);

    private int _value;

    Feature(int value) {
        this._value = value;
    }

    public static Feature fromInt(int value) {
        for (Feature feature : values()) {
            if (feature.getValue() == value) {
                return feature;
            }
        }
        return null;
    }

    public int getValue() {
        return this._value;
    }
}
