package com.solledex.reportnow.beans;

import java.util.ArrayList;

/**
 * Table data made of a header (column names and keys) and value rows.
 */
public class ReportTableData {
	/**
	 * Public fields with no defaults: arrays and the list stay null until assigned.
	 */
	public String[] colNames, colKeys;
	public ArrayList<String[]> value;
}
