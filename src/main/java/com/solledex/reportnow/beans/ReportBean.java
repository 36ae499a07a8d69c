/*
 * Stores one report parameter as caption, name and value, and compares and prints it by name.
 */
package com.solledex.reportnow.beans;

/**
 * This bean is used to store a report parameter (caption, name and value).
 */
public class ReportBean{
		
	private String Caption;
	private String name;
	private String value;
	
	/**
	 * Two ReportBeans are equal when their trimmed names match ignoring case, so " Date" and
	 * "date" are equal; any other object falls back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if( o instanceof ReportBean){
			return getName().equalsIgnoreCase(((ReportBean)o).getName());
		}else{
		return super.equals(o);
		}
	}
	
	public String getCaption() {
	return Caption;
}
	public String getName() {
		return name.trim();
	}

	public String getValue() {
		return value;
	}

	public void setCaption(String caption) {
		Caption = caption;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {		
			return getName();
	}
}
