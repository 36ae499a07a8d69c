/*
 * Realm-stored entity holding a logo's bytes for a named field, a link to its ReportEntity and a
 * sync error count. Each public getter and setter goes through a realmGet$ or realmSet$ method. On
 * a plain instance these read or write the field here, and a RealmObjectProxy subclass overrides
 * them to use the stored object. setFieldValues fills the name, bytes and error count from a
 * loosely typed map, while the report link and objectId are set only by their own setters.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_solledex_rForm_realm_FormLogoEntityRealmProxyInterface;

import java.util.Hashtable;

public class FormLogoEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_FormLogoEntityRealmProxyInterface
{
	private String objectId;
	
	private String fieldName;
	private byte[] logoData;
	
	private ReportEntity report;
	private int syncError;
	
	public FormLogoEntity()
	{
		// Only a proxy instance needs its Realm context injected; a plain instance created with
		// new skips this step.
		if(this instanceof RealmObjectProxy)
		{
			((RealmObjectProxy)this).realm$injectObjectContext();
		}
	}
	public String getFieldName()
	{
		return realmGet$fieldName();
	}
	public byte[] getLogoData()
	{
		return realmGet$logoData();
	}
	public ReportEntity getReport()
	{
		return realmGet$report();
	}
	public int getSyncError()
	{
		return realmGet$syncError();
	}
	public void setFieldName(String fieldName)
	{
		realmSet$fieldName(fieldName);
	}
	
	/**
	 * Keys match case-insensitively, and each value must have the exact expected type or it is
	 * ignored without error; unknown keys are ignored too. Example: {"LOGODATA": bytes,
	 * "syncError": "3"} sets the logo but leaves syncError unchanged, because "3" is a String, not
	 * an Integer.
	 */
	@Override
	public void setFieldValues(Hashtable<String, Object> values)
	{
		for(String key : values.keySet())
		{
			Object value = values.get(key);
			
			if(key.equalsIgnoreCase("fieldName"))
			{
				if(value instanceof String)
				{
					setFieldName((String)value);
				}
			}
			else if(key.equalsIgnoreCase("logoData"))
			{
				if(value instanceof byte[])
				{
					setLogoData((byte[])value);
				}
			}
			else if(key.equalsIgnoreCase("syncError"))
			{
				if(value instanceof Integer)
				{
					setSyncError(((Integer)value).intValue());
				}
			}
		}
	}
	
	public void setLogoData(byte[] logoData)
	{
		realmSet$logoData(logoData);
	}
	public void setReport(ReportEntity report)
	{
		realmSet$report(report);
	}
	public void setSyncError(int syncError)
	{
		realmSet$syncError(syncError);
	}
	
	@Override
	public void onBeforeDelete()
	{
		
	}
	
	@Override
	public void onBeforeSave()
	{
		
	}
	
	@Override
	public String realmGet$fieldName()
	{
		return fieldName;
	}
	
	@Override
	public byte[] realmGet$logoData()
	{
		return logoData;
	}
	
	@Override
	public String realmGet$objectId()
	{
		return objectId;
	}
	
	@Override
	public ReportEntity realmGet$report()
	{
		return report;
	}
	
	@Override
	public int realmGet$syncError()
	{
		return syncError;
	}
	
	public void realmSet$fieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}
	
	public void realmSet$logoData(byte[] logoData)
	{
		this.logoData = logoData;
	}
	
	public void realmSet$objectId(String objectId)
	{
		this.objectId = objectId;
	}
	
	public void realmSet$report(ReportEntity report)
	{
		this.report = report;
	}
	
	public void realmSet$syncError(int syncError)
	{
		this.syncError = syncError;
	}
}
