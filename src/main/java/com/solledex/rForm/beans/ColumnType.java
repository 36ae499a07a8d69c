/*
 * Lists every kind of column a form definition can declare, each paired with the integer code used
 * in definitions. Jackson reads and writes that code through the JsonProperty names. fromInt and
 * getValue convert between constant and code in plain Java. The codes are not contiguous: numbers
 * such as 39, 49 or 57 belong to no constant.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ColumnType {
    // A calculated column whose script result is drawn as an image. No definition code for it is
    // known, so it takes a value the definitions never carry.
    @JsonProperty("-1") CalculatedImage(-1),
    /**
     * FormRecordField.isEditable rejects this type, together with the label, drawing, grid, band,
     * button and dashboard types.
     */
    @JsonProperty("0") Unknown(0),
    @JsonProperty("10") Label(10),
    @JsonProperty("11") GroupLabel(11),
    @JsonProperty("12") Total(12),
    @JsonProperty("20") Data(20),
    @JsonProperty("21") Text(21),
    @JsonProperty("22") Numeric(22),
    @JsonProperty("23") TelNo(23),
    @JsonProperty("24") Email(24),
    @JsonProperty("25") URL(25),
    @JsonProperty("26") DateTime(26),
    @JsonProperty("27") ComboBox(27),
    @JsonProperty("28") CheckBox(28),
    @JsonProperty("29") CheckBoxGroup(29),
    @JsonProperty("30") CalculatedData(30),
    @JsonProperty("31") CalculatedLabel(31),
    @JsonProperty("32") Date(32),
    @JsonProperty("33") Time(33),
    @JsonProperty("34") ProcedureData(34),
    @JsonProperty("35") Integer(35),
    @JsonProperty("36") Float(36),
    @JsonProperty("37") SelectionBox(37),
    @JsonProperty("38") NumPad(38),
    @JsonProperty("40") ImageData(40),
    @JsonProperty("41") ImagePath(41),
    @JsonProperty("42") ImageFile(42),
    @JsonProperty("43") Signature(43),
    @JsonProperty("44") QRCode(44),
    @JsonProperty("45") QRCodeLabel(45),
    @JsonProperty("46") QRCodeData(46),
    @JsonProperty("47") QRCodeImage(47),
    @JsonProperty("48") RFormLogo(48),
    @JsonProperty("50") DrawBox(50),
    @JsonProperty("51") DrawHorizontalLine(51),
    @JsonProperty("52") DrawVerticalLine(52),
    @JsonProperty("53") DrawTopBottom(53),
    @JsonProperty("54") DrawLeftRight(54),
    @JsonProperty("55") SignatureFile(55),
    @JsonProperty("56") SignaturePath(56),
    @JsonProperty("60") AudioData(60),
    @JsonProperty("61") AudioPath(61),
    @JsonProperty("62") AudioFile(62),
    @JsonProperty("63") VideoData(63),
    @JsonProperty("64") VideoPath(64),
    @JsonProperty("65") VideoFile(65),
    @JsonProperty("70") BinaryData(70),
    @JsonProperty("71") BinaryPath(71),
    @JsonProperty("72") BinaryFile(72),
    @JsonProperty("80") Location(80),
    @JsonProperty("90") Grid(90),
    @JsonProperty("100") SysUserID(100),
    @JsonProperty("101") SysDateTime(101),
    @JsonProperty("102") SysLastUserID(102),
    @JsonProperty("103") SysLastDateTime(103),
    @JsonProperty("104") SysAutoNumber(104),
    @JsonProperty("105") SysUserEmail(105),
    @JsonProperty("110") ChildBand(110),
    @JsonProperty("111") SubDetailBand(111),
    @JsonProperty("120") ButtonSave(120),
    @JsonProperty("121") ButtonNew(121),
    @JsonProperty("122") ButtonPost(122),
    @JsonProperty("130") Dashboard(130),
    @JsonProperty("140") Button(140);

    /**
     * Set by the constructor and equal to the number in the JsonProperty name. The two must change
     * together, or JSON and fromInt will disagree about a constant.
     */
    private int _value;

    ColumnType(int value) {
        this._value = value;
    }

    /**
     * Scans all constants in declaration order. It returns null rather than throwing when no
     * constant has the code, so fromInt(39) or fromInt(-2) gives null and callers must handle a
     * missing type.
     */
    public static ColumnType fromInt(int value) {
        for (ColumnType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * Gives the same number Jackson writes, for example 27 for ComboBox.
     */
    public int getValue() {
        return this._value;
    }
}
