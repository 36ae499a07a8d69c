/*
 * Holds one selectable report option parsed from a JSON object: an id, key and display name, plus
 * five flags saying which criteria operators are enabled and which operator is the default.
 * fromJson builds an instance and fills it through init. init always reads the three identity
 * fields but touches the operator settings only when their keys are present, so absent keys keep
 * the field defaults of all operators enabled and "ALL". Setters let callers change any value
 * after parsing.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

/**
 * This class represents a report option
 * 
 * Sample JSON:
 * 
 * "ReportOptions": [
    {
      "OptionId": 1,
      "OptionKey": "NONE",
      "OptionName": "NONE"
    },
    {
      "OptionId": 10,
      "OptionKey": "ANZ",
      "OptionName": "ANZ"
    },
    {
      "OptionId": 11,
      "OptionKey": "APAC",
      "OptionName": "APAC"
    } ]
 */
public class ReportOption
{
	private int optionId = 0;
	private String optionKey = "";
	private String optionName = "";
	
	// criteria operator settings
	private boolean optionAllEnabled = true;
	private boolean optionInEnabled = true;
	private boolean optionNotEnabled = true;
	private boolean optionIncEnabled = true;
	private boolean optionExcEnabled = true;
	private String defaultOperator = "ALL";
	
	/**
	 * Creates a fresh instance so the field defaults are in place before init overwrites them from
	 * node.
	 */
	public static ReportOption fromJson(JsonNode node)
	{
		ReportOption option = new ReportOption();
		option.init(node);
		return option;
	}
	
	public String getDefaultOperator()
	{
		return defaultOperator;
	}
	
	public int getOptionId()
	{
		return optionId;
	}
	
	public String getOptionKey()
	{
		return optionKey;
	}
	
	public String getOptionName()
	{
		return optionName;
	}
	
	/**
	 * The identity fields are always assigned whatever JsonHelper returns, even when the key is
	 * missing, while each operator setting is guarded by node.has. Example: {"OptionId": 11,
	 * "OptionKey": "APAC", "OptionName": "APAC", "OperatorNotEnabled": false} leaves
	 * defaultOperator "ALL" and four flags true, with only optionNotEnabled false.
	 */
	protected void init(JsonNode node)
	{
		optionId = JsonHelper.getInt(node, "OptionId");
		optionKey = JsonHelper.getText(node, "OptionKey");
		optionName = JsonHelper.getText(node, "OptionName");
		
		if(node.has("DefaultOperator")) defaultOperator = JsonHelper.getText(node, "DefaultOperator");
		if(node.has("OperatorAllEnabled")) optionAllEnabled = JsonHelper.getBoolean(node, "OperatorAllEnabled");
		if(node.has("OperatorInEnabled")) optionInEnabled = JsonHelper.getBoolean(node, "OperatorInEnabled");
		if(node.has("OperatorNotEnabled")) optionNotEnabled = JsonHelper.getBoolean(node, "OperatorNotEnabled");
		if(node.has("OperatorIncEnabled")) optionIncEnabled = JsonHelper.getBoolean(node, "OperatorIncEnabled");
		if(node.has("OperatorExcEnabled")) optionExcEnabled = JsonHelper.getBoolean(node, "OperatorExcEnabled");
	}
	
	public boolean isOptionAllEnabled()
	{
		return optionAllEnabled;
	}
	public boolean isOptionExcEnabled()
	{
		return optionExcEnabled;
	}
	public boolean isOptionInEnabled()
	{
		return optionInEnabled;
	}
	public boolean isOptionIncEnabled()
	{
		return optionIncEnabled;
	}
	public boolean isOptionNotEnabled()
	{
		return optionNotEnabled;
	}
	public void setDefaultOperator(String defaultOperator)
	{
		this.defaultOperator = defaultOperator;
	}
	public void setOptionAllEnabled(boolean optionAllEnabled)
	{
		this.optionAllEnabled = optionAllEnabled;
	}
	public void setOptionExcEnabled(boolean optionExcEnabled)
	{
		this.optionExcEnabled = optionExcEnabled;
	}
	public void setOptionId(int optionId)
	{
		this.optionId = optionId;
	}
	public void setOptionInEnabled(boolean optionInEnabled)
	{
		this.optionInEnabled = optionInEnabled;
	}
	public void setOptionIncEnabled(boolean optionIncEnabled)
	{
		this.optionIncEnabled = optionIncEnabled;
	}
	public void setOptionKey(String optionKey)
	{
		this.optionKey = optionKey;
	}
	public void setOptionName(String optionName)
	{
		this.optionName = optionName;
	}
	public void setOptionNotEnabled(boolean optionNotEnabled)
	{
		this.optionNotEnabled = optionNotEnabled;
	}

}
