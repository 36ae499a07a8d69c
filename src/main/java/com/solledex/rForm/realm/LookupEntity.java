/*
 * Holds one lookup data set as a storable object: a string payload, two sync dates, a sync-error
 * count and a link to a ReportEntity. Each public getter and setter forwards to a realmGet$ or
 * realmSet$ method, which on a plain instance just reads or writes the field. A subclass that
 * implements the proxy interface can therefore take over storage by overriding only those
 * accessors. setFieldValues fills the scalar fields from a name-to-value table, while the id and
 * the report link are set only through their own methods.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_solledex_rForm_realm_LookupEntityRealmProxyInterface;

import java.util.Date;
import java.util.Hashtable;

public class LookupEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_LookupEntityRealmProxyInterface {

	/**
	 * Reached only through realmGet$objectId and realmSet$objectId; there is no public getter or
	 * setter and setFieldValues never writes it.
	 */
	private String objectId;

	/**
	 * Boxed, so unlike syncError it can be null: a new instance has null here but 0 in syncError,
	 * and setOptionId accepts null.
	 */
	private Integer optionId;
	
	private String dataSetJson;
	private Date dataSetLastAutoSyncDate;
	private Date dataSetLastSyncDate;
	private int syncError;
    
	/**
	 * One side of a link; setting it does not add this lookup to the report's lookups list, so
	 * both sides must be set separately.
	 */
	private ReportEntity report;

    /**
     * Runs on every construction; for a plain instance that is not a RealmObjectProxy it does nothing.
     */
    public LookupEntity() {
        // let a Realm proxy subclass set up its state
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

	public String getDataSetJson() {
		return realmGet$dataSetJson();
	}
	public Date getDataSetLastAutoSyncDate() {
		return realmGet$dataSetLastAutoSyncDate();
	}
	public Date getDataSetLastSyncDate() {
		return realmGet$dataSetLastSyncDate();
	}
	public Integer getOptionId() {
		return realmGet$optionId();
	}
	public ReportEntity getReport() {
		return realmGet$report();
	}

	public int getSyncError() {
		return realmGet$syncError();
	}

	public void setDataSetJson(String dataSetJson) {
		realmSet$dataSetJson(dataSetJson);
	}
	public void setDataSetLastAutoSyncDate(Date dataSetLastAutoSyncDate) {
		realmSet$dataSetLastAutoSyncDate(dataSetLastAutoSyncDate);
	}
	public void setDataSetLastSyncDate(Date dataSetLastSyncDate) {
		realmSet$dataSetLastSyncDate(dataSetLastSyncDate);
	}
	/**
	 * Compares each key with the field names ignoring case and copies the value only if its
	 * runtime type fits, so unknown keys and mistyped values are skipped silently. A table with
	 * "OPTIONID" set to 7 and "syncError" set to "3" sets optionId to 7 and leaves syncError
	 * alone, since "3" is a String; a Long 7 would also be skipped. Hashtable holds no null
	 * values, so nothing can be cleared this way.
	 */
	@Override
	public void setFieldValues(Hashtable<String, Object> fields) {
		for (final String key : fields.keySet()) {
			Object obj = fields.get(key);
			if (key.equalsIgnoreCase("optionId")){
				if (obj instanceof Integer)
					setOptionId((Integer)obj);
			}else if (key.equalsIgnoreCase("dataSetJson")){
				if (obj instanceof String)
					setDataSetJson((String)obj);
			}else if (key.equalsIgnoreCase("dataSetLastAutoSyncDate")){
				if (obj instanceof Date)
					setDataSetLastAutoSyncDate((Date)obj);
			}else if (key.equalsIgnoreCase("dataSetLastSyncDate")){
				if (obj instanceof Date)
					setDataSetLastSyncDate((Date)obj);
			}else if (key.equalsIgnoreCase("syncError")){
				if (obj instanceof Integer)
					setSyncError((Integer)obj);
			}
		}
	}
	
	public void setOptionId(Integer optionId) {
		realmSet$optionId(optionId);
	}
	
	public void setSyncError(int syncError) {
		realmSet$syncError(syncError);
	}
	public void setReport(ReportEntity report) {
		realmSet$report(report);
	}

	/**
	 * Both hooks are empty, so saving or deleting this entity through BaseEntity runs no extra
	 * work.
	 */
	@Override
	public void onBeforeSave() {
		
	}
	@Override
	public void onBeforeDelete() {
		
	}

    @Override
    public String realmGet$dataSetJson() {
        return dataSetJson;
    }

    @Override
    public Date realmGet$dataSetLastAutoSyncDate() {
        return dataSetLastAutoSyncDate;
    }

    @Override
    public Date realmGet$dataSetLastSyncDate() {
        return dataSetLastSyncDate;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public Integer realmGet$optionId() {
        return optionId;
    }

    @Override
    public ReportEntity realmGet$report() {
        return report;
    }

    @Override
    public int realmGet$syncError() {
        return syncError;
    }

    public void realmSet$dataSetJson(String dataSetJson) {
        this.dataSetJson = dataSetJson;
    }

    public void realmSet$dataSetLastAutoSyncDate(Date dataSetLastAutoSyncDate) {
        this.dataSetLastAutoSyncDate = dataSetLastAutoSyncDate;
    }

    public void realmSet$dataSetLastSyncDate(Date dataSetLastSyncDate) {
        this.dataSetLastSyncDate = dataSetLastSyncDate;
    }

    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    public void realmSet$optionId(Integer optionId) {
        this.optionId = optionId;
    }

    public void realmSet$report(ReportEntity report) {
        this.report = report;
    }

    public void realmSet$syncError(int syncError) {
        this.syncError = syncError;
    }
}
