/*
 * Holds a report's content under its report ID, either as text or as image bytes; the constructors
 * store values as given, while the setters replace null.
 */
package com.solledex.reportnow.beans;

/**
 * This Bean is used to save Report content.
 *
 */
public class ReportContent {
	private String reportID;
	private String content;
	private byte[] ImgCotent;
	
	/**
	 * Leaves all three fields null until the setters are used.
	 */
	public ReportContent() {
	}
	
	public ReportContent(String reportID, String content) {
		super();
		this.reportID = reportID;
		this.content = content;
	}
	public ReportContent(String reportID, byte[] imgContent) {
		super();
		this.reportID = reportID;
		ImgCotent = imgContent;
	}
	public String getContent() {
		return content;
	}
	public byte[] getImgContent() {
		return ImgCotent;
	}
	public String getReportID() {
		return reportID;
	}
	
	
	public void setContent(String content) {
		if(content == null){
			this.content = "";
		}else{
			this.content = content;
		}
	}
	
	public void setImgContent(byte[] imgContent) {
		if(imgContent == null){
			// A null image becomes a one-byte array holding zero, not an empty array.
			ImgCotent = new byte[]{0};
		}else{
			ImgCotent = imgContent;
		}
	}
	public void setReportID(String reportID) {
		if(reportID == null){
			this.reportID = "";
		}else{
			this.reportID = reportID;
		}
	}
}
