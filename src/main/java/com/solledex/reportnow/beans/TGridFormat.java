/*
 * Enum-like class with two fixed instances, gfCDS and gfNet, each wrapping the text of its own
 * name. fromValue and fromString map that text back to the shared instance and throw
 * IllegalArgumentException for anything else. Equality and hashing depend only on the wrapped
 * text.
 */
package com.solledex.reportnow.beans;

public class TGridFormat {
    private String value;
    protected TGridFormat(String value) {
        this.value = value;
    }
    public static final String _gfCDSString = "gfCDS";
    public static final String _gfNetString = "gfNet";

    public static final java.lang.String _gfCDS = new java.lang.String(_gfCDSString);
    public static final java.lang.String _gfNet = new java.lang.String(_gfNetString);

    public static final TGridFormat gfCDS = new TGridFormat(_gfCDS);
    public static final TGridFormat gfNet = new TGridFormat(_gfNet);

    public String getValue() { return value;}
    /**
     * A null argument gives IllegalArgumentException here, because equals(null) is false for both
     * constants.
     */
    public static TGridFormat fromValue(java.lang.String value)throws IllegalArgumentException {
        TGridFormat enumeration = gfCDS.value.equals(value) ? gfCDS :
                                     gfNet.value.equals(value) ? gfNet :
          null;
        if (enumeration!=null) 
            return enumeration;
        else throw new IllegalArgumentException();
    }

    /**
     * Unlike fromValue, this calls equals on the argument, so a null value raises
     * NullPointerException.
     */
    public static TGridFormat fromString(String value) throws IllegalArgumentException {
        if (value.equals(_gfCDSString)) return gfCDS;
        else if (value.equals(_gfNetString)) return gfNet;
        throw new IllegalArgumentException();
    }
    /**
     * Swaps a deserialized copy for the matching constant, so == comparisons against gfCDS and
     * gfNet keep working.
     */
    private Object readResolve() {
        return fromValue(getValue());
    }
    public boolean equals(Object obj) {return (obj instanceof TGridFormat) && ((TGridFormat)obj).value.equals(this.value);}
    public int hashCode() {return value.hashCode();}
    public String toString() { return value;}
}
