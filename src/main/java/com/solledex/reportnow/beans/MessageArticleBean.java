/*
 * Holds one message article's code, name and report type with its content, kept either as text or
 * as raw bytes depending on which constructor built it. The setters replace null with an empty
 * string or an empty byte array, but the constructors store their arguments as given.
 */
package com.solledex.reportnow.beans;

/**
 * Bean used to save article code and report type for one message.
 */
public class MessageArticleBean {	
	private String articleCode;
	private String articleName;
	private String reportType;
	private String article;
	private byte[] bytes;
	
	/**
	 * Fills the byte content only; article stays null until setArticle is called.
	 */
	public MessageArticleBean(String articleCode, String articleName, String reportType, byte[] bytes) {
		super();
		this.articleCode = articleCode;
		this.articleName = articleName;
		this.reportType = reportType;
		this.bytes = bytes;
	}
	
	/**
	 * Fills the text content only; the byte content stays null, so getIMGArticle returns null for
	 * beans built here.
	 */
	public MessageArticleBean(String articleCode, String articleName, String reportType, String article) {
		super();
		this.articleCode = articleCode;
		this.articleName = articleName;
		this.reportType = reportType;
		this.article = article;
	}
	
	public String getArticle() {
		return article;
	}
	
	public String getArticleCode() {
		return articleCode;
	}
	public String getArticleName() {
		return articleName;
	}
	
	public byte[] getIMGArticle() {
		return bytes;
	}
	
	public String getReportType() {
		return reportType;
	}
	
	public void setArticle(String article) {
		this.article = article == null ? "" : article;
	}
	
	public void setArticleCode(String articleCode) {
		this.articleCode = articleCode == null ? "" : articleCode;
	}
	
	public void setArticleName(String articleName) {
		this.articleName = articleName == null ? "" : articleName;
	}	
	
	public void setIMGArticle(byte[] imgArticle) {
		// Encoding an empty string gives a zero-length array, so null becomes no bytes rather than
		// null.
		this.bytes = imgArticle == null ? new String().getBytes() : imgArticle;
	}
	
	public void setReportType(String reportType) {
		this.reportType = reportType == null ? "" : reportType;
	}

}
