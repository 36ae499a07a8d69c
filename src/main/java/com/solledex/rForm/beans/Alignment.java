/*
 * Maps three text alignments to the integer codes 0, 1 and 2, and the JsonProperty annotations
 * make those same codes the JSON names.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Alignment {
    @JsonProperty("0")
    Left(0),
    @JsonProperty("1")
    Center(1),
    @JsonProperty("2")
    Right(2);

    /**
     * Linear search over the constants; any code outside 0 to 2 returns null rather than throwing.
     */
    public static Alignment fromInt(int what)
    {
        for (Alignment e : values()) {
            if (e.getValue() == what) return e;
        }
        return null;
    }

    public int getValue() {
        return _value;
    }

    private int _value;

    private Alignment(int value) {
        _value = value;
    }
}
