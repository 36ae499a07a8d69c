/*
 * Represents one row of the report lists as a flat Parcelable, with field groups for five list
 * kinds chosen by listCategory: 1000 category, 1001 favorite, 1002 article, 1003 schedule and 1004
 * message. Rows are built from a ReportEntity by fromEntity, or from a server JSON node by
 * fromJson(JsonNode, int), which copies only the fields of the given kind. To pass through a
 * Parcel, the whole object becomes one JSON string written with the shared Jackson mapper and is
 * read back with that mapper. Several setters also raise isUpdate when they replace a non-empty
 * value with a different one.
 */
package com.solledex.reportnow.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.util.RFormUtil;

import app.files.DensityUtil;
import app.files.JsonHelper;

import java.util.ArrayList;

public class RnElement implements Parcelable{
	/**
	 * Selects which field group is meaningful; it stays 0 unless set, for example when fromEntity
	 * gets null.
	 */
	private int listCategory;
	//category
	private String reportCode = "";
	private String reportDesp = "";
	private String reportOption = "";
	private String reportType = "";
	private String category = "";
	//favorite
	private String favorCode = "";
	private String favorDesp = "";
	//artical
	private String articalCode = "";
	private String articalDesp = "";
	private String fileName = "";
	private int fileSize = 0;
	//schedule
	private String scheduleCode = "";
	private String scheduleDesp = "";
	private String scheduleOption = "";
	//message
	private String msgId = "";
	private String msgSubject = "";
	private String recipients = "";
	private String sender = "";
	private String status = "";
	//common
	private String userID = "";
	private String createBy = "";
	private String createDate = "";
	private String lastUpdateBy = "";
	private String lastUpdateDate = "";
	/**
	 * Raised by the tracking setters and cleared only through setUpdate; none of the tracking
	 * setters resets it.
	 */
	private boolean isUpdate = false;
	private boolean isInvisible = false;

	public RnElement() {

	}
	
	/**
	 * Always returns a new object; a null entity yields one with every string empty and
	 * listCategory 0. A non-null entity becomes a category row (1000), and both of its dates are
	 * reformatted through RFormUtil.formatDate rather than copied.
	 */
	public static RnElement fromEntity(ReportEntity item) {
		RnElement obj = new RnElement();
		if (item != null) {
			obj.setListCategory(1000);
			obj.setReportCode(item.getReportCode());
			obj.setReportDesp(item.getReportDescription());
			obj.setCategory(item.getCategory());
			obj.setReportType(item.getReportType());
			obj.setUserID(item.getUserId());
			obj.setCreateBy(item.getCreateBy());
			obj.setCreateDate(RFormUtil.formatDate(item.getCreateDate(), true, true, true));
			obj.setLastUpdateBy(item.getLastUpdateBy());
			obj.setLastUpdateDate(RFormUtil.formatDate(item.getLastUpdateDate(), true, true, true));
			obj.setInvisible(item.isInvisible());
		}
		return obj;
	}

	/**
	 * Returns null, after logging, when parsing fails, so callers must check the result. Jackson
	 * fills the object through its setters, so the isUpdate-tracking setters also run here.
	 */
	public static RnElement fromJson(String rn) {
		RnElement obj = null;
		try {
			obj = JsonHelper.getMapper().readValue(rn, RnElement.class);
		} catch (Exception ex) {
			RFormUtil.logException("RnElement.fromJson", ex);
		}
		return obj;
	}

	/**
	 * Returns null, after logging, if the mapper cannot write the object; writeToParcel passes
	 * that result on unchanged.
	 */
	public static String toJson(RnElement obj) {
		String rn = null;
		try {
			rn = JsonHelper.getMapper().writeValueAsString(obj);
		} catch (Exception ex) {
			RFormUtil.logException("RnElement.toJson", ex);
		}
		return rn;
	}

	public String getArticalCode() {
		return articalCode;
	}

	public String getArticalDesp() {
		return articalDesp;
	}

	public String getCategory() {
		return category;
	}

	public String getCreateBy() {
		return createBy;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getFavorCode() {
		return favorCode;
	}

	public String getFavorDesp() {
		return favorDesp;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getLastUpdateBy() {
		return lastUpdateBy;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	public int getListCategory() {
		return listCategory;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getMsgSubject() {
		return msgSubject;
	}

	public String getRecipients() {
		return recipients;
	}

	public String getReportCode() {
		return reportCode;
	}

	public String getReportDesp() {
		return reportDesp;
	}

	public String getReportOption() {
		return reportOption;
	}

	public String getReportType() {
		return reportType;
	}

	public String getScheduleCode() {
		return scheduleCode;
	}

	public String getScheduleDesp() {
		return scheduleDesp;
	}

	public String getScheduleOption() {
		return scheduleOption;
	}

	public String getSender() {
		return sender;
	}

	public String getStatus() {
		return status;
	}

	public String getUserID() {
		return userID;
	}

	public boolean isInvisible() {
		return isInvisible;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setArticalCode(String articalCode) {
		this.articalCode = articalCode;
	}

	public void setArticalDesp(String articalDesp) {
		this.articalDesp = articalDesp;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setFavorCode(String favorCode) {
		this.favorCode = favorCode;
	}

	public void setFavorDesp(String favorDesp) {
		// Only a change away from a value that RFormUtil.isEmpty does not report as empty is
		// flagged. For example, setting "A" then "B" raises isUpdate, while "A" then "A" does not;
		// null over "A" also flags, since equals(null) is false.
		if (!RFormUtil.isEmpty(this.favorDesp)) {
			if (!this.favorDesp.equals(favorDesp)) {
				isUpdate = true;
			}
		}
		this.favorDesp = favorDesp;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setInvisible(boolean isInvisible) {
		this.isInvisible = isInvisible;
	}

	public void setLastUpdateBy(String lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public void setListCategory(int listCategory) {
		this.listCategory = listCategory;
	}
	
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setMsgSubject(String msgSubject) {
		this.msgSubject = msgSubject;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	public void setReportDesp(String reportDesp) {
		this.reportDesp = reportDesp;
	}

	public void setReportOption(String reportOption) {
		// Uses the same change tracking as setFavorDesp; fromJson stores the serialized report
		// options through here.
		if (!RFormUtil.isEmpty(this.reportOption)) {
			if (!this.reportOption.equals(reportOption)) {
				isUpdate = true;
			}
		}
		this.reportOption = reportOption;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public void setScheduleCode(String scheduleCode) {
		this.scheduleCode = scheduleCode;
	}

	public void setScheduleDesp(String scheduleDesp) {
		if (!RFormUtil.isEmpty(this.scheduleDesp)) {
			if (!this.scheduleDesp.equals(scheduleDesp)) {
				isUpdate = true;
			}
		}
		this.scheduleDesp = scheduleDesp;
	}

	public void setScheduleOption(String scheduleOption) {
		if (!RFormUtil.isEmpty(this.scheduleOption)) {
			if (!this.scheduleOption.equals(scheduleOption)) {
				isUpdate = true;
			}
		}
		this.scheduleOption = scheduleOption;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setStatus(String status) {
		// fromJson fills this from FileStatus or Status depending on the kind, so article,
		// schedule and message rows all get the same change tracking.
		if (!RFormUtil.isEmpty(this.status)) {
			if (!this.status.equals(status)) {
				isUpdate = true;
			}
		}
		this.status = status;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * No file descriptors are written, so the contents flags are 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Everything travels as one JSON string, so the parcel holds exactly what toJson produced,
		// or null if it failed.
		parcel.writeString(RnElement.toJson(this));
	}

	public static final Parcelable.Creator<RnElement> CREATOR = new Creator<RnElement>() {

		@Override
		public RnElement createFromParcel(Parcel parcel) {
			RnElement rn = null;
			try {
				// fromJson already logs and returns null when parsing fails; this catch covers
				// exceptions from reading the parcel itself, which also yield null.
				rn = RnElement.fromJson(parcel.readString());
			} catch (Exception ex) {
				RFormUtil.logException("RnElement.Parcelable.Creator<RnElement>", ex);
			}
			return rn;
		}

		@Override
		public RnElement[] newArray(int size) {
			return new RnElement[size];
		}

	};

	/**
	 * Always returns a non-null object; a null or JSON-null node gives an empty one with
	 * listCategory 0. Common fields are read for every kind and then the kind-specific keys, so an
	 * unknown listCategory keeps only the common ones. The same "Description" key lands in a
	 * different field for each kind.
	 */
	public static RnElement fromJson(JsonNode nodes, int listCategory) {
		RnElement obj = new RnElement();
		if (nodes != null && !nodes.isNull()) {
			obj.setListCategory(listCategory);
			obj.setUserID(JsonHelper.getText(nodes, "UserId"));
			obj.setCreateBy(JsonHelper.getText(nodes, "CreateBy"));
			obj.setCreateDate(JsonHelper.getText(nodes, "CreateDate"));
			// The FileExtension key, not a type name, fills reportType.
			obj.setReportType(JsonHelper.getText(nodes, "FileExtension"));
			obj.setInvisible(JsonHelper.getBoolean(nodes, "Invisible"));
			if (listCategory == 1000) {// category
				obj.setReportCode(JsonHelper.getText(nodes, "ReportCode"));
				obj.setReportDesp(JsonHelper.getText(nodes, "Description"));
				obj.setCategory(JsonHelper.getText(nodes, "Category"));
				obj.setLastUpdateBy(JsonHelper.getText(nodes, "LastUpdateBy"));
				obj.setLastUpdateDate(JsonHelper.getText(nodes, "LastUpdateDate"));
			} else if (listCategory == 1001) {// favorite
				obj.setFavorCode(JsonHelper.getText(nodes, "FavoriteCode"));
				obj.setFavorDesp(JsonHelper.getText(nodes, "Description"));
				obj.setReportCode(JsonHelper.getText(nodes, "ReportCode"));
				obj.setCategory(JsonHelper.getText(nodes, "Category"));
			} else if (listCategory == 1002) {// article
				obj.setArticalCode(JsonHelper.getText(nodes, "ArticleCode"));
				obj.setArticalDesp(JsonHelper.getText(nodes, "Description"));
				obj.setStatus(JsonHelper.getText(nodes, "FileStatus"));
				obj.setFileName(JsonHelper.getText(nodes, "FileName"));
				obj.setFileSize(JsonHelper.getInt(nodes, "FileSize"));
				obj.setReportCode(JsonHelper.getText(nodes, "ReportCode"));
				obj.setCategory(JsonHelper.getText(nodes, "Category"));
			} else if (listCategory == 1003) {// Schdule
				obj.setScheduleCode(JsonHelper.getText(nodes, "ScheduleCode"));
				obj.setScheduleDesp(JsonHelper.getText(nodes, "Description"));
				obj.setStatus(JsonHelper.getText(nodes, "Status"));
				obj.setReportCode(JsonHelper.getText(nodes, "ReportCode"));
				obj.setReportDesp(JsonHelper.getText(nodes, "ReportDescription"));
				obj.setLastUpdateBy(JsonHelper.getText(nodes, "LastUpdateBy"));
				obj.setLastUpdateDate(JsonHelper.getText(nodes, "LastUpdateDate"));
				// Schedule options count only when "Options" is an object wrapping an array under
				// "$values"; the array becomes a ScheduleBean and is stored as XML from
				// ScheduleParser, otherwise scheduleOption stays empty.
				JsonNode options = nodes.get("Options");
				if (options != null && !options.isNull() && options.isObject() && options.has("$values")
						&& options.get("$values").isArray()) {
					ScheduleBean bean = ScheduleBean.fromJson(options.get("$values"));
					String xml = new ScheduleParser().getScheduleXml(bean);
					obj.setScheduleOption(xml);
				}
			} else if (listCategory == 1004) {// Message
				obj.setMsgId(JsonHelper.getText(nodes, "MessageId"));
				obj.setMsgSubject(JsonHelper.getText(nodes, "Subject"));
				obj.setReportCode(JsonHelper.getText(nodes, "ReportCode"));
				obj.setStatus(JsonHelper.getText(nodes, "FileStatus"));
				obj.setRecipients(JsonHelper.getText(nodes, "Recipients"));
				obj.setSender(JsonHelper.getText(nodes, "Sender"));
				obj.setScheduleCode(JsonHelper.getText(nodes, "ScheduleCode"));
				obj.setScheduleDesp(JsonHelper.getText(nodes, "ScheduleDescription"));
				obj.setArticalCode(JsonHelper.getText(nodes, "ArticleCode"));
			}

			// Favorite, schedule and message rows may also carry report options; category and
			// article rows never read them.
			if (listCategory == 1001 || listCategory == 1003
					|| listCategory == 1004) {
				JsonNode options = nodes.get("ReportOptions");
				// For example, {"ReportOptions":{"$values":[a,b]}} gives a two-item list that
				// DensityUtil.serialize turns into the reportOption string. An empty array still
				// serializes an empty list, while a missing or malformed node leaves reportOption
				// at its initial value.
				if (options != null && !options.isNull() && options.isObject() && options.has("$values")
						&& options.get("$values").isArray()) {
					ArrayList<ReportOptionsBean> list = new ArrayList<ReportOptionsBean>();
					for (JsonNode item : options.get("$values")) {
						list.add(ReportOptionsBean.fromJson(item));
					}
					String xml = DensityUtil.serialize(list);
					obj.setReportOption(xml);
				}
			}
		}
		return obj;
	}
}
