/*
 * Groups company contact details, application version fields and audit fields as public mutable
 * Strings defaulting to empty, plus a passcode flag defaulting to false. It has no behaviour.
 */
package com.solledex.reportnow.beans;

public class SysGen {

	public String companyId="";
	public String companyName="";
	public String address="";
	public String telephoneNo="";
	public String faxNo="";
	public boolean isPasscodeRequested=false;	
	public String applicationInternetLink = "";
	public String validApplicationVersion = "";	
	public String latestApplicationVersion = "";
	public String createBy="";
	public String createDate="";
	public String lastUpdateBy="";
	public String lastUpdateDate="";	
	
}
