/*
 * Holds a report's code, type and subtype as strings that are never null: each starts empty, and
 * both the constructor and the setters skip null arguments.
 */
package com.solledex.reportnow.beans;

/**
 * This ReportTypeElem bean holds a report's code, type and subtype.
 */
public class ReportTypeElem {
	private String reportCode = "";
	private String reportType = "";
	private String reportSubtype = "";
	
	public ReportTypeElem() {
		
	}
	
	public ReportTypeElem(String reportCode,String reportType, String reportSubtype) {
		if(reportCode != null){ this.reportCode = reportCode;}
		if(reportType != null){ this.reportType = reportType;}
		if(reportSubtype != null){ this.reportSubtype = reportSubtype;}
	}

	public String getReportCode() {
		return reportCode;
	}
	public String getReportSubtype() {
		return reportSubtype;
	}
	public String getReportType() {
		return reportType;
	}
		
	/**
	 * Passing null keeps the previous value instead of clearing it, so a field can only be cleared
	 * by passing an empty string.
	 */
	public void setReportCode(String reportCode) {
		if(reportCode != null){
		this.reportCode = reportCode;
		}
		}
	
	public void setReportSubtype(String reportSubtype) {
		if(reportSubtype != null){
		this.reportSubtype = reportSubtype;
		}
		}
	
	public void setReportType(String reportType) {
		if(reportType != null){
		this.reportType = reportType;
		}
		}	
}
