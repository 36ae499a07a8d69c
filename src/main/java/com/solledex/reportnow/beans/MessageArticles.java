/*
 * Plain holder linking one message ID to an article code, with a description and creation and
 * last-update details, all kept as strings.
 */
package com.solledex.reportnow.beans;

/**
 * This bean is used to save ArticleCode of one message
 *
 */
public class MessageArticles {
	/**
	 * Every field starts as an empty string, but the setters store whatever they get, so passing
	 * null leaves null behind.
	 */
	private String messageID = "";
	private String articleCode = "";
	private String description = "";
	private String craeteBy = "";
	private String craeteDate = "";
	private String lastUpdateDate = "";
	
	public String getArticleCode() {
		return articleCode;
	}
	public String getCraeteBy() {
		return craeteBy;
	}
	public String getCraeteDate() {
		return craeteDate;
	}
	public String getDescription() {
		return description;
	}
	public String getLastUpdateDate() {
		return lastUpdateDate;
	}
	public String getMessageID() {
		return messageID;
	}
	
	public void setArticleCode(String articleCode) {
		this.articleCode = articleCode;
	}
	public void setCraeteBy(String craeteBy) {
		this.craeteBy = craeteBy;
	}
	/**
	 * Dates stay unparsed text; no format is checked here.
	 */
	public void setCraeteDate(String craeteDate) {
		this.craeteDate = craeteDate;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
}
