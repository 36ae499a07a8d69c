/*
 * Plain mutable holder: fromJson and any other caller fill it through the setters, and the getters
 * return whatever was last set.
 */
package com.solledex.reportnow.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

/**
 * One report option (filter) as carried by the option XML (OPTION_ID, OPTION_NAME, DATA_TYPE,
 * DATA_LENGTH, OPERATOR, VALUE1, VALUE2) and by the REST option objects.
 */
public class ReportOptionsBean {
	private int id;
	/**
	 * String fields start empty and the numeric ones at 0, so a bean from the no-argument
	 * constructor holds no nulls until a setter stores one.
	 */
	private String name = "";
	private String type = "";
	private int length;
	private String operator = "";
	private String value1 = "";
	private String value2 = "";

	/**
	 * Left empty so callers can create a bean and then set its fields one by one.
	 */
	public ReportOptionsBean() {
	}

	/**
	 * Builds a bean from one REST option object, whose keys are the XML element names in
	 * PascalCase. Missing keys give 0 or null.
	 */
	public static ReportOptionsBean fromJson(JsonNode node) {
		ReportOptionsBean bean = new ReportOptionsBean();
		// A null or JSON-null node returns the defaults unchanged, e.g. name "" and id 0.
		if (node != null && !node.isNull()) {
			// Every setter runs once a node is present, so a partial node replaces the string
			// defaults for the keys it lacks.
			bean.setId(JsonHelper.getInt(node, "OptionId"));
			bean.setName(JsonHelper.getText(node, "OptionName"));
			bean.setType(JsonHelper.getText(node, "DataType"));
			bean.setLength(JsonHelper.getInt(node, "DataLength"));
			bean.setOperator(JsonHelper.getText(node, "Operator"));
			bean.setValue1(JsonHelper.getText(node, "Value1"));
			bean.setValue2(JsonHelper.getText(node, "Value2"));
		}
		return bean;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue1() {
		return value1;
	}

	public String getValue2() {
		return value2;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
