/*
 * Column type for a selection box that records whether it is vertical, whether it is multi-select,
 * and its list of choices. init() resets these and sets the column type. init(node) then reads the
 * base column JSON, followed by IsVertical, IsMultiSelect and a Values array.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;

public class SelectionBoxColumn extends Column
{
	private boolean isMultiSelect;
	private boolean isVertical;
	private ArrayList<String> values;
	
	public ArrayList<String> getValues()
	{
		return values;
	}
	
	@Override
	protected void init()
	{
		super.init();
		isVertical = false;
		
		isMultiSelect = false;
		values = new ArrayList<String>();
		
		setType(ColumnType.SelectionBox);
	}
	
	public boolean isMultiSelect()
	{
		return isMultiSelect;
	}
	public boolean isVertical() { return isVertical; }
	
	public void setMultiSelect(boolean isMultiSelect)
	{
		this.isMultiSelect = isMultiSelect;
	}
	public void setValues(ArrayList<String> values)
	{
		this.values = values;
	}
	
	public void setVertical(boolean isVertical) { this.isVertical = isVertical; }
	
	@Override
	protected void init(JsonNode node)
	{
		super.init(node);
		isVertical = JsonHelper.getBoolean(node, "IsVertical");
		isMultiSelect = JsonHelper.getBoolean(node, "IsMultiSelect");
		// Entries are appended to the existing list, and any entry that RFormUtil.isEmpty rejects
		// is dropped; a missing, null or non-array Values leaves the list unchanged.
		if(node.has("Values"))
		{
			JsonNode listNode = node.get("Values");
			if(!listNode.isNull() && listNode.isArray())
			{
				for(JsonNode item : listNode)
				{
					String itemValue = item.asText();
					if(!RFormUtil.isEmpty(itemValue)) values.add(itemValue);
				}
			}
		}
	}
}
