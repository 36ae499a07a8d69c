/*
 * Lists four report kinds with codes 0 to 3; Jackson reads and writes each one as its code in
 * quotes, and fromInt returns the matching constant or null.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ReportType
{
	@JsonProperty("0") Report(0),
	@JsonProperty("1") EntryForm(1),
	@JsonProperty("2") Enquiry(2),
	@JsonProperty("3") Chart(3);
	
	private int _value;

	private ReportType(int value)
	{
		this._value = value;
	}
	
	public static ReportType fromInt(int value)
	{
		for(ReportType item : values())
		{
			if(item.getValue() == value)
			{
				return(item);
			}
		}
		return(null);
	}
	
	public int getValue() { return _value; }
}
