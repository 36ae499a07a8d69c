/*
 * Holds one report schedule as plain fields, fills them from a JSON array of
 * OptionName/OptionValue pairs, and carries them across Android components as a Parcelable.
 * fromJson starts from a bean with default values and overwrites only the fields whose option
 * names it recognises; reportCode, reportDes, scheduleDes and the enabled flag are left to the
 * setters. writeToParcel and CREATOR.createFromParcel handle the same fields in the same fixed
 * order, and that shared order is the only link between the two sides.
 */
package com.solledex.reportnow.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import app.files.JsonHelper;

public class ScheduleBean implements Parcelable {

	/**
	 * Starts true, so a bean from fromJson or the no-arg constructor is enabled unless
	 * setEnabled(false) is called.
	 */
	private boolean isEnabled=true;
	private int SCHEDULE_FREQUENCY; 
	private int DS_DAYS; 
	private int WS_WEEKS; 
	private String WS_WEEKDAYS;	
	private int MS_METHOD;
	private int MS0_DAY;
	private int MS0_MONTHS;
	private int MS1_PREFIX;
	private int MS1_DAYNAME;
	private int MS1_MONTHS;		
	/**
	 * Explicit defaults that stay in place when fromJson sees no matching option: DF_METHOD 0,
	 * DF0_TIME and DF1_STARTING_AT 00:00:00, DF1_ENDING_AT 23:59:59. All other fields keep Java
	 * defaults, 0 for ints and null for Strings.
	 */
	private int DF_METHOD=0;	
	private String DF0_TIME="00:00:00";
	private int DF1_INTERVAL;
	private int DF1_UNIT;
	private String DF1_STARTING_AT="00:00:00";
	private String DF1_ENDING_AT="23:59:59";
	private String reportCode;
	private String reportDes;
	private String scheduleDes;
	
	public ScheduleBean() 
			 {
		super();
	
	}
	
	/**
	 * Returns a new bean for any input; null, JSON null or a non-array node give the defaults
	 * unchanged. For an array, each element's OptionName is compared case-insensitively with the
	 * field names, so "ds_days" sets DS_DAYS. WS_WEEKDAYS, DF0_TIME and the DF1 start and end
	 * times take OptionValue through getText, and every other field through getInt. Unknown names
	 * are skipped, and a repeated name lets the last element win: SCHEDULE_FREQUENCY entries of 1
	 * then 3 leave 3.
	 */
	public static ScheduleBean fromJson(JsonNode aJsonNode) {
		ScheduleBean aScheduleBean = new ScheduleBean();
		if (aJsonNode == null || aJsonNode.isNull()) {
			return aScheduleBean;
		}
		else if (aJsonNode.isArray()) { //Input is an array of JSON nodes
			Iterator<JsonNode> scheduleElements = aJsonNode.iterator();
			while (scheduleElements.hasNext()) {
				JsonNode aChildJsonNode = scheduleElements.next();
				String scheduleElement = JsonHelper.getText(aChildJsonNode, "OptionName");
				// The chain stops at the first name that matches; no branch sets isEnabled,
				// reportCode, reportDes or scheduleDes.
				if (scheduleElement.equalsIgnoreCase("SCHEDULE_FREQUENCY"))
					aScheduleBean.setSCHEDULE_FREQUENCY(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DS_DAYS"))
					aScheduleBean.setDS_DAYS(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("WS_WEEKS"))
					aScheduleBean.setWS_WEEKS(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("WS_WEEKDAYS"))
					aScheduleBean.setWS_WEEKDAYS(JsonHelper.getText(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("MS_METHOD"))
					aScheduleBean.setMS_METHOD(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("MS0_DAY"))
					aScheduleBean.setMS0_DAY(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("MS0_MONTHS"))
					aScheduleBean.setMS0_MONTHS(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("MS1_PREFIX"))
					aScheduleBean.setMS1_PREFIX(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("MS1_DAYNAME"))
					aScheduleBean.setMS1_DAYNAME(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("MS1_MONTHS"))
					aScheduleBean.setMS1_MONTHS(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DF_METHOD"))
					aScheduleBean.setDF_METHOD(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DF0_TIME"))
					aScheduleBean.setDF0_TIME(JsonHelper.getText(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DF1_INTERVAL"))
					aScheduleBean.setDF1_INTERVAL(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DF1_UNIT"))
					aScheduleBean.setDF1_UNIT(JsonHelper.getInt(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DF1_STARTING_AT"))
					aScheduleBean.setDF1_STARTING_AT(JsonHelper.getText(aChildJsonNode, "OptionValue"));
				else if (scheduleElement.equalsIgnoreCase("DF1_ENDING_AT"))
					aScheduleBean.setDF1_ENDING_AT(JsonHelper.getText(aChildJsonNode, "OptionValue"));
			} //end of while
		} //end of is Array else
		// Non-null, non-array nodes also reach this point untouched, so their result looks the
		// same as the result of an empty array.
		return aScheduleBean;
	}
	
	public String getDF0_TIME() {
		return DF0_TIME;
	}

	public String getDF1_ENDING_AT() {
		return DF1_ENDING_AT;
	}

	public int getDF1_INTERVAL() {
		return DF1_INTERVAL;
	}

	public String getDF1_STARTING_AT() {
		return DF1_STARTING_AT;
	}

	public int getDF1_UNIT() {
		return DF1_UNIT;
	}

	public int getDF_METHOD() {
		return DF_METHOD;
	}

	public int getDS_DAYS() {
		return DS_DAYS;
	}

	public int getMS0_DAY() {
		return MS0_DAY;
	}

	public int getMS0_MONTHS() {
		return MS0_MONTHS;
	}

	public int getMS1_DAYNAME() {
		return MS1_DAYNAME;
	}

	public int getMS1_MONTHS() {
		return MS1_MONTHS;
	}

	public int getMS1_PREFIX() {
		return MS1_PREFIX;
	}

	public int getMS_METHOD() {
		return MS_METHOD;
	}

	public String getReportCode() {
		return reportCode;
	}

	public String getReportDes() {
		return reportDes;
	}

	public int getSCHEDULE_FREQUENCY() {
		return SCHEDULE_FREQUENCY;
	}

	public String getScheduleDes() {
		return scheduleDes;
	}

	public String getWS_WEEKDAYS() {
		return WS_WEEKDAYS;
	}

	public int getWS_WEEKS() {
		return WS_WEEKS;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setDF0_TIME(String dF0_TIME) {
		DF0_TIME = dF0_TIME;
	}

	public void setDF1_ENDING_AT(String dF1_ENDING_AT) {
		DF1_ENDING_AT = dF1_ENDING_AT;
	}

	public void setDF1_INTERVAL(int dF1_INTERVAL) {
		DF1_INTERVAL = dF1_INTERVAL;
	}

	public void setDF1_STARTING_AT(String dF1_STARTING_AT) {
		DF1_STARTING_AT = dF1_STARTING_AT;
	}

	public void setDF1_UNIT(int dF1_UNIT) {
		DF1_UNIT = dF1_UNIT;
	}

	public void setDF_METHOD(int dF_METHOD) {
		DF_METHOD = dF_METHOD;
	}

	public void setDS_DAYS(int dS_DAYS) {
		DS_DAYS = dS_DAYS;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setMS0_DAY(int mS0_DAY) {
		MS0_DAY = mS0_DAY;
	}

	public void setMS0_MONTHS(int mS0_MONTHS) {
		MS0_MONTHS = mS0_MONTHS;
	}

	public void setMS1_DAYNAME(int mS1_DAYNAME) {
		MS1_DAYNAME = mS1_DAYNAME;
	}

	public void setMS1_MONTHS(int mS1_MONTHS) {
		MS1_MONTHS = mS1_MONTHS;
	}

	public void setMS1_PREFIX(int mS1_PREFIX) {
		MS1_PREFIX = mS1_PREFIX;
	}

	public void setMS_METHOD(int mS_METHOD) {
		MS_METHOD = mS_METHOD;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	public void setReportDes(String reportDes) {
		this.reportDes = reportDes;
	}

	public void setSCHEDULE_FREQUENCY(int sCHEDULE_FREQUENCY) {
		SCHEDULE_FREQUENCY = sCHEDULE_FREQUENCY;
	}

	public void setScheduleDes(String scheduleDes) {
		this.scheduleDes = scheduleDes;
	}

	public void setWS_WEEKDAYS(String wS_WEEKDAYS) {
		WS_WEEKDAYS = wS_WEEKDAYS;
	}

	public void setWS_WEEKS(int wS_WEEKS) {
		WS_WEEKS = wS_WEEKS;
	}
	
	/**
	 * Rebuilds a bean by reading fields in exactly the order writeToParcel wrote them. Adding,
	 * removing or reordering a field on one side without the other shifts every later read and
	 * yields wrong values.
	 */
	public static final Parcelable.Creator<ScheduleBean> CREATOR = new Creator<ScheduleBean>() {

		@Override
		public ScheduleBean createFromParcel(Parcel source) {
			ScheduleBean scheduleBean = new ScheduleBean();
			
			// isEnabled travels as the text "true" or "false"; Boolean.parseBoolean turns any
			// other text, including null, into false.
			scheduleBean.isEnabled=Boolean.parseBoolean(source.readString());
			scheduleBean.SCHEDULE_FREQUENCY=source.readInt();
			scheduleBean.DS_DAYS=source.readInt();
			scheduleBean.WS_WEEKS=source.readInt();
			scheduleBean.WS_WEEKDAYS=source.readString();	
			scheduleBean.MS_METHOD=source.readInt();
			scheduleBean.MS0_DAY=source.readInt();
			scheduleBean.MS0_MONTHS=source.readInt();
			scheduleBean.MS1_PREFIX=source.readInt();
			scheduleBean.MS1_DAYNAME=source.readInt();
			scheduleBean.MS1_MONTHS=source.readInt();		
			scheduleBean.DF_METHOD=source.readInt();	
			scheduleBean.DF0_TIME=source.readString();
			scheduleBean.DF1_INTERVAL=source.readInt();
			scheduleBean.DF1_UNIT=source.readInt();
			scheduleBean.DF1_STARTING_AT=source.readString();
			scheduleBean.DF1_ENDING_AT=source.readString();
			scheduleBean.reportCode=source.readString();
			scheduleBean.reportDes=source.readString();
			scheduleBean.scheduleDes=source.readString();
			return scheduleBean;
		}

		@Override
		public ScheduleBean[] newArray(int size) {
			// Returns an array of the requested size with every slot null, as Parcelable.Creator
			// expects.
			return new ScheduleBean[size];
		}
	};

	/**
	 * 0 because the bean holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel layout that createFromParcel reads back.
		// Parcel.writeString and readString also carry null Strings through.
		dest.writeString(String.valueOf(isEnabled));
		dest.writeInt(SCHEDULE_FREQUENCY);
		dest.writeInt(DS_DAYS);
		dest.writeInt(WS_WEEKS);
		dest.writeString(WS_WEEKDAYS);
		dest.writeInt(MS_METHOD);
		dest.writeInt(MS0_DAY);
		dest.writeInt(MS0_MONTHS);
		dest.writeInt(MS1_PREFIX);
		dest.writeInt(MS1_DAYNAME);
		dest.writeInt(MS1_MONTHS);
		dest.writeInt(DF_METHOD);
		dest.writeString(DF0_TIME);
		dest.writeInt(DF1_INTERVAL);
		dest.writeInt(DF1_UNIT);
		dest.writeString(DF1_STARTING_AT);
		dest.writeString(DF1_ENDING_AT);
		dest.writeString(reportCode);
		dest.writeString(reportDes);
		dest.writeString(scheduleDes);
	}

}
