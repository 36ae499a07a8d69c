/*
 * Carries a message ID, an action note and an attachments string for one message.
 */
package com.solledex.reportnow.beans;

/**
 * Bean used to save message parameters 
 *
 */
public class MessageParameterBean {
	private String MsgID;
	private String actionNote;
	private String MsgArticles;
	
	/**
	 * Stores its arguments unchanged, so nulls survive here even though the setters map null to an
	 * empty string.
	 */
	public MessageParameterBean(String msgID, String actionNote,
			String attachments) {
		super();
		MsgID = msgID;
		this.actionNote = actionNote;
		MsgArticles = attachments;
	}
	
	public String getActionNote() {
		return actionNote;
	}
	/**
	 * Attachments are read from and written to the MsgArticles field.
	 */
	public String getAttachments() {
		return MsgArticles;
	}
	public String getMsgID() {
		return MsgID;
	}
	public void setActionNote(String actionNote) {
		this.actionNote = actionNote == null ? "" : actionNote;
	}
	public void setAttachments(String attachments) {
		this.MsgArticles= attachments == null ? "" : attachments;
	}
	public void setMsgID(String msgID) {
		MsgID = msgID == null ? "" : msgID;
	}
}
