/*
 * Holds one message action: its code, its description and an enabled flag stored as text.
 */
package com.solledex.reportnow.beans;

/**
 * Holds a message action code, its description and whether it is enabled.
 */
public class MessageOptions {
	private String actionCode = "";
	private String description = "";
	/**
	 * Defaults to "0"; setEnabled stores any string, with no check that it is a flag value.
	 */
	private String enabled = "0";
	
	public String getActionCode() {
		return actionCode;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getEnabled() {
		return enabled;
	}
	
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
		
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
}
