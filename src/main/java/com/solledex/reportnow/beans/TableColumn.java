/*
 * Plain holder for one column's field name, field type and attribute name, set through the
 * three-argument constructor or the setters. The no-arg constructor leaves all three null.
 */
package com.solledex.reportnow.beans;

public class TableColumn {
	private String fieldName;
	private String fieldType;
	private String attributeName;
	
	public TableColumn() {
		

	}
	
	public TableColumn(String fieldName, String fieldType,
			String attributeName) {
		super();
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	
	
}
