/*
 * Realm-stored data record of a report, with an id, a date, an action code, its field values,
 * child detail records and a link to a parent record. Accessors go through realmGet$ and realmSet$
 * methods so that a Realm proxy can serve the stored values. onBeforeDelete removes the whole tree
 * of detail records beneath this record and leaves the record itself for the caller to delete.
 * setFieldValues and onBeforeSave do nothing here.
 */
package com.solledex.rForm.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_solledex_rForm_realm_FormRecordEntityRealmProxyInterface;

import java.util.Date;
import java.util.Hashtable;

/**
 * Represents the data record of a report.
 */
public class FormRecordEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_FormRecordEntityRealmProxyInterface
{
	private String recordId;
	private Date date;
	/**
	 * Boxed Integer, so the action may be null and callers that unbox it must check first.
	 */
	private Integer action;
	
	private ReportEntity report;
	private RealmList<FormRecordFieldEntity> fields;
	/**
	 * details and parentRecord are set independently; nothing here keeps a detail's parentRecord
	 * in step with its place in this list.
	 */
	private RealmList<FormRecordEntity> details;
	private FormRecordEntity parentRecord;
	
	public FormRecordEntity()
	{
		if(this instanceof RealmObjectProxy)
		{
			((RealmObjectProxy)this).realm$injectObjectContext();
		}
	}
	
	public Integer getAction()
	{
		return realmGet$action();
	}
	public Date getDate()
	{
		return realmGet$date();
	}
	public RealmList<FormRecordEntity> getDetails()
	{
		return realmGet$details();
	}
	public RealmList<FormRecordFieldEntity> getFields()
	{
		return realmGet$fields();
	}
	public FormRecordEntity getParentRecord()
	{
		return realmGet$parentRecord();
	}
	public String getRecordId()
	{
		return realmGet$recordId();
	}
	public ReportEntity getReport()
	{
		return realmGet$report();
	}
	public void setAction(Integer action)
	{
		realmSet$action(action);
	}
	public void setDate(Date date)
	{
		realmSet$date(date);
	}
	public void setDetails(RealmList<FormRecordEntity> details)
	{
		realmSet$details(details);
	}
	public void setFields(RealmList<FormRecordFieldEntity> fields)
	{
		realmSet$fields(fields);
	}
	public void setParentRecord(FormRecordEntity parentRecord)
	{
		realmSet$parentRecord(parentRecord);
	}
	public void setRecordId(String recordId)
	{
		realmSet$recordId(recordId);
	}
	public void setReport(ReportEntity report)
	{
		realmSet$report(report);
	}
	
	@Override
	public void setFieldValues(Hashtable<String, Object> values)
	{
		
	}
	
	@Override
	public void onBeforeDelete()
	{
		RealmList<FormRecordEntity> details = getDetails();
		if(details != null)
		{
			// Counts down because deleting a managed object also removes it from any RealmList
			// holding it, which would shift later indices under an ascending loop. Each detail
			// clears its own details before it is deleted. A record with two details, each holding
			// one detail, therefore deletes four objects, inner ones first. Like any
			// deleteFromRealm call, this must run inside a Realm write transaction.
			for(int i = details.size() - 1; i >= 0; i--)
			{
				FormRecordEntity detail = details.get(i);
				detail.onBeforeDelete();
				detail.deleteFromRealm();
			}
		}
	}
	
	@Override
	public void onBeforeSave()
	{
		
	}
	
	@Override
	public Integer realmGet$action()
	{
		return action;
	}
	
	@Override
	public Date realmGet$date()
	{
		return date;
	}
	
	@Override
	public RealmList realmGet$details()
	{
		return details;
	}
	
	@Override
	public RealmList realmGet$fields()
	{
		return fields;
	}
	
	@Override
	public FormRecordEntity realmGet$parentRecord()
	{
		return parentRecord;
	}
	
	@Override
	public String realmGet$recordId()
	{
		return recordId;
	}
	
	@Override
	public ReportEntity realmGet$report()
	{
		return report;
	}
	
	public void realmSet$action(Integer action)
	{
		this.action = action;
	}
	
	public void realmSet$date(Date date)
	{
		this.date = date;
	}
	
	public void realmSet$details(RealmList details)
	{
		this.details = details;
	}
	
	public void realmSet$fields(RealmList fields)
	{
		this.fields = fields;
	}
	
	public void realmSet$parentRecord(FormRecordEntity parentRecord)
	{
		this.parentRecord = parentRecord;
	}
	
	public void realmSet$recordId(String recordId)
	{
		this.recordId = recordId;
	}
	
	public void realmSet$report(ReportEntity report)
	{
		this.report = report;
	}
}
