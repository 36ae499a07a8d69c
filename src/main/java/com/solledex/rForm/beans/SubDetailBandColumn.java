/*
 * Describes a band column that embeds another report's detail rows: the linked report code, the
 * key names, edit and border switches, and header font and background colors. init() clears the
 * code and keys and flags the column as a sub-detail band rather than a child band. init(node)
 * reads the base band JSON and then these settings.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;

public class SubDetailBandColumn extends ChildBandColumn
{
	private boolean directEdit;
	private boolean hideEditButton;
	private boolean withoutBorder;
	private ArrayList<String> subDetailKeys;
	private String subDetailReportCode;
	
	/**
	 * Both colors stay 0 unless their JSON text parses, so callers see 0 for a missing or
	 * unparsable value.
	 */
	private int headerBackgroundColor = 0;
	private int headerFontColor = 0;
	
	public int getHeaderBackgroundColor()
	{
		return headerBackgroundColor;
	}
	
	public int getHeaderFontColor()
	{
		return headerFontColor;
	}
	
	public ArrayList<String> getSubDetailKeys()
	{
		return subDetailKeys;
	}
	
	public String getSubDetailReportCode()
	{
		return this.subDetailReportCode;
	}
	
	@Override
	protected void init()
	{
		super.init();
		subDetailReportCode = "";
		subDetailKeys = new ArrayList<String>();
		setChildBand(false);
		setSubDetailBand(true);
		setType(ColumnType.SubDetailBand);
	}
	
	public boolean isDirectEdit()
	{
		return directEdit;
	}
	public boolean isHideEditButton() { return hideEditButton; }
	
	public boolean isWithoutBorder() { return withoutBorder; }
	public void setDirectEdit(boolean directEdit)
	{
		this.directEdit = directEdit;
	}
	public void setHideEditButton(boolean hideEditButton) { this.hideEditButton = hideEditButton; }
	
	public void setSubDetailKeys(ArrayList<String> subDetailKeys)
	{
		this.subDetailKeys = subDetailKeys;
	}
	
	public void setSubDetailReportCode(String subDetailReportCode)
	{
		this.subDetailReportCode = subDetailReportCode;
	}
	@Override
	protected void init(JsonNode node)
	{
		super.init(node);
		this.subDetailReportCode = JsonHelper.getText(node, "SubDetailReportCode");
		
		directEdit = JsonHelper.getBoolean(node, "DirectEdit");
		withoutBorder = JsonHelper.getBoolean(node, "WithoutBorder");
		hideEditButton = JsonHelper.getBoolean(node, "HideEditButton");
		
		// A parse failure is logged and swallowed, leaving the color at its previous value, so one
		// bad color does not stop the rest of the column from loading.
		if(JsonHelper.getText(node, "HeaderFontColor") != null)
		{
			try
			{
				headerFontColor = RFormUtil.parseHexColor(JsonHelper.getText(node, "HeaderFontColor"));
			}
			catch(Exception e)
			{
				RFormUtil.logException("SubDetailBandColumn.init", e);
			}
		}
		
		if(JsonHelper.getText(node, "HeaderColor") != null)
		{
			try
			{
				headerBackgroundColor = RFormUtil.parseHexColor(JsonHelper.getText(node, "HeaderColor"));
			}
			catch(Exception e)
			{
				RFormUtil.logException("SubDetailBandColumn.init", e);
			}
		}
		
		// Unlike the selection box values, this list is replaced rather than appended to, and only
		// when SubDetailKeys is an array; entries that RFormUtil.isEmpty rejects are skipped.
		if(node.has("SubDetailKeys"))
		{
			JsonNode listNode = node.get("SubDetailKeys");
			if(!listNode.isNull() && listNode.isArray())
			{
				subDetailKeys = new ArrayList<String>();
				for(JsonNode item : listNode)
				{
					String itemValue = item.asText();
					if(!RFormUtil.isEmpty(itemValue)) subDetailKeys.add(itemValue);
				}
			}
		}
	}
}
