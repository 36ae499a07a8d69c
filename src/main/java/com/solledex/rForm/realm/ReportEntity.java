/*
 * Stores one report as a storable object. It holds type, code, description and category strings,
 * creator and updater names with their dates, a view count with a last view date, and a string
 * payload with two sync dates and a sync-error count. It also has two flags, a link to a
 * ProfileEntity and lists of FormLogoEntity, FormRecordEntity and LookupEntity objects. Public
 * getters and setters forward to realmGet$ and realmSet$ methods that on a plain instance read or
 * write the field, so a proxy subclass can move storage by overriding only those. setFieldValues
 * copies the scalar fields from a table, and the profile, the three lists and objectId are set
 * only through their own methods.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.com_solledex_rForm_realm_ReportEntityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmList;

import java.util.Date;
import java.util.Hashtable;

public class ReportEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_ReportEntityRealmProxyInterface{

	/**
	 * Only realmGet$objectId and realmSet$objectId touch it, and setFieldValues skips it, so a new
	 * report has a null id until realmSet$objectId is called.
	 */
	private String objectId;
	private String reportType;
	private String reportCode;
	private String reportDescription;
	
	private String category;
	private String createBy;

	private Date createDate;

	private String userId;

	/**
	 * Starts at 0, and no method here increments it; to count a view the value has to be read,
	 * raised and written back with setViewCount.
	 */
	private int viewCount;
	private Date lastViewDate;

	private String lastUpdateBy;

	private Date lastUpdateDate;
	
	/**
	 * Stored as a plain string; nothing in this class parses or checks its content.
	 */
	private String beanJson;
	private Date beanLastAutoSyncDate;
	private Date beanLastSyncDate;
	/**
	 * Starts at 0 and changes only through setSyncError, or through setFieldValues given an
	 * Integer.
	 */
	private int syncError;


	/**
	 * The fields start with "is" while the public accessors drop it (setInvisible, isInvisible),
	 * yet setFieldValues matches the field names "isInvisible" and "isSubDetailForm".
	 */
	private boolean isInvisible;
	private boolean isSubDetailForm;
	


	/**
	 * Runs on every construction; for a plain instance that is not a RealmObjectProxy it does nothing.
	 */
	public ReportEntity() {
		// let a Realm proxy subclass set up its state
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public void setReportCode(String reportCode) {
		realmSet$reportCode(reportCode);
	}
	public void setReportDescription(String reportDescription) {
		realmSet$reportDescription(reportDescription);
	}

	public String getReportType() {
		return realmGet$reportType();
	}
	public String getReportCode() {
		return realmGet$reportCode();
	}
	public String getReportDescription() {
		return realmGet$reportDescription();
	}
	public void setCategory(String category) {
		realmSet$category(category);
	}

	public String getBeanJson() {
		return realmGet$beanJson();
	}
	public Date getBeanLastAutoSyncDate() {
		return realmGet$beanLastAutoSyncDate();
	}
	public Date getBeanLastSyncDate() {
		return realmGet$beanLastSyncDate();
	}
	
	public void setCreateBy(String createBy) {
		realmSet$createBy(createBy);
	}

	public void setCreateDate(Date createDate) {
		realmSet$createDate(createDate);
	}

	public void setLastUpdateBy(String lastUpdateBy) {
		realmSet$lastUpdateBy(lastUpdateBy);
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		realmSet$lastUpdateDate(lastUpdateDate);
	}

	public void setInvisible(boolean isInvisible) {
		realmSet$isInvisible(isInvisible);
	}

	public void setLastViewDate(Date lastViewDate) {
		realmSet$lastViewDate(lastViewDate);
	}
	
	public void setReportType(String reportType) {
		realmSet$reportType(reportType);
	}
	public void setSubDetailForm(boolean isSubDetailForm) {
		realmSet$isSubDetailForm(isSubDetailForm);
	}
	public void setSyncError(int syncError) {
		realmSet$syncError(syncError);
	}
	public void setUserId(String userId) {
		realmSet$userId(userId);
	}
	public void setViewCount(int viewCount) {
		realmSet$viewCount(viewCount);
	}

	public String getCategory() {
		return realmGet$category();
	}
	public void setBeanJson(String beanJson) {
		realmSet$beanJson(beanJson);
	}
	public void setBeanLastAutoSyncDate(Date beanLastAutoSyncDate) {
		realmSet$beanLastAutoSyncDate(beanLastAutoSyncDate);
	}
	public void setBeanLastSyncDate(Date beanLastSyncDate) {
		realmSet$beanLastSyncDate(beanLastSyncDate);
	}
	public String getCreateBy() {
		return realmGet$createBy();
	}

	public Date getCreateDate() {
		return realmGet$createDate();
	}

	public String getLastUpdateBy() {
		return realmGet$lastUpdateBy();
	}

	public Date getLastUpdateDate() {
		return realmGet$lastUpdateDate();
	}

	public Date getLastViewDate() {
		return realmGet$lastViewDate();
	}

	public int getSyncError() {
		return realmGet$syncError();
	}

	public String getUserId() {
		return realmGet$userId();
	}

	public int getViewCount() {
		return realmGet$viewCount();
	}

	public boolean isInvisible() {
		return realmGet$isInvisible();
	}

	public boolean isSubDetailForm() {
		return realmGet$isSubDetailForm();
	}

	/**
	 * Walks every key, compares it ignoring case with the seventeen listed names and copies the
	 * value only when its runtime type matches, so unknown keys and mistyped values are dropped
	 * silently. A table with "VIEWCOUNT" set to 5 and "createDate" set to the text "today" sets
	 * viewCount to 5 and leaves createDate as it was. Hashtable holds no nulls, so fields cannot
	 * be cleared this way. Two keys that differ only in case reach the same field, and the one
	 * iterated last wins, in an order Hashtable does not fix.
	 */
	@Override
	public void setFieldValues(Hashtable<String, Object> fields) {
		for (final String key : fields.keySet()) {
			Object obj = fields.get(key);
			if (key.equalsIgnoreCase("reportCode")){
				if (obj instanceof String)
					setReportCode((String)obj);
			}else if (key.equalsIgnoreCase("reportDescription")){
				if (obj instanceof String)
					setReportDescription((String)obj);
			}else if (key.equalsIgnoreCase("category")){
				if (obj instanceof String)
					setCategory((String)obj);
			}else if (key.equalsIgnoreCase("createBy")){
				if (obj instanceof String)
					setCreateBy((String)obj);
			}else if (key.equalsIgnoreCase("createDate")){
				// Only a java.util.Date is accepted; a date given as text or as a number of
				// milliseconds is skipped.
				if (obj instanceof Date)
					setCreateDate((Date)obj);
			}else if (key.equalsIgnoreCase("lastUpdateBy")){
				if (obj instanceof String)
					setLastUpdateBy((String)obj);
			}else if (key.equalsIgnoreCase("lastUpdateDate")){
				if (obj instanceof Date)
					setLastUpdateDate((Date)obj);
			}else if (key.equalsIgnoreCase("reportType")){
				if (obj instanceof String)
					setReportType((String)obj);
			}else if (key.equalsIgnoreCase("userId")){
				if (obj instanceof String)
					setUserId((String)obj);
			}else if (key.equalsIgnoreCase("beanJson")){
				if (obj instanceof String)
					setBeanJson((String)obj);
			}else if (key.equalsIgnoreCase("beanLastAutoSyncDate")){
				if (obj instanceof Date)
					setBeanLastAutoSyncDate((Date)obj);
			}else if (key.equalsIgnoreCase("beanLastSyncDate")){
				if (obj instanceof Date)
					setBeanLastSyncDate((Date)obj);
			}else if (key.equalsIgnoreCase("isInvisible")){
				if (obj instanceof Boolean)
					setInvisible((Boolean)obj);
			}else if (key.equalsIgnoreCase("isSubDetailForm")){
				if (obj instanceof Boolean)
					setSubDetailForm((Boolean)obj);
			}else if (key.equalsIgnoreCase("syncError")){
				// The Integer is unboxed into the int setter; obj cannot be null because Hashtable
				// rejects null values.
				if (obj instanceof Integer)
					setSyncError((Integer)obj);
			}else if (key.equalsIgnoreCase("viewCount")){
				if (obj instanceof Integer)
					setViewCount((Integer)obj);
			}else if (key.equalsIgnoreCase("lastViewDate")){
				if (obj instanceof Date)
					setLastViewDate((Date)obj);
			}
		}
	}
	
	/**
	 * Both hooks are empty, so saving or deleting a report runs no extra work here.
	 */
	@Override
	public void onBeforeSave() {
		
	}
	
	@Override
	public void onBeforeDelete() {
		
	}

    @Override
    public String realmGet$beanJson() {
        return beanJson;
    }

    @Override
    public Date realmGet$beanLastAutoSyncDate() {
        return beanLastAutoSyncDate;
    }

    @Override
    public Date realmGet$beanLastSyncDate() {
        return beanLastSyncDate;
    }

    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$createBy() {
        return createBy;
    }

    @Override
    public Date realmGet$createDate() {
        return createDate;
    }

    @Override
    public RealmList realmGet$formLogos() {
        return formLogos;
    }

    @Override
    public RealmList realmGet$formRecords() {
        return formRecords;
    }

    @Override
    public boolean realmGet$isInvisible() {
        return isInvisible;
    }

    @Override
    public boolean realmGet$isSubDetailForm() {
        return isSubDetailForm;
    }

    @Override
    public String realmGet$lastUpdateBy() {
        return lastUpdateBy;
    }

    @Override
    public Date realmGet$lastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public Date realmGet$lastViewDate() {
        return lastViewDate;
    }

    @Override
    public RealmList realmGet$lookups() {
        return lookups;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public ProfileEntity realmGet$profile() {
        return profile;
    }

    @Override
    public String realmGet$reportCode() {
        return reportCode;
    }

    @Override
    public String realmGet$reportDescription() {
        return reportDescription;
    }

    @Override
    public String realmGet$reportType() {
        return reportType;
    }

    @Override
    public int realmGet$syncError() {
        return syncError;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public int realmGet$viewCount() {
        return viewCount;
    }

    public void realmSet$beanJson(String beanJson) {
        this.beanJson = beanJson;
    }

    public void realmSet$beanLastAutoSyncDate(Date beanLastAutoSyncDate) {
        this.beanLastAutoSyncDate = beanLastAutoSyncDate;
    }

    public void realmSet$beanLastSyncDate(Date beanLastSyncDate) {
        this.beanLastSyncDate = beanLastSyncDate;
    }

    public void realmSet$category(String category) {
        this.category = category;
    }

    public void realmSet$createBy(String createBy) {
        this.createBy = createBy;
    }

    public void realmSet$createDate(Date createDate) {
        this.createDate = createDate;
    }

    public void realmSet$formLogos(RealmList formLogos) {
        this.formLogos = formLogos;
    }

    public void realmSet$formRecords(RealmList formRecords) {
        this.formRecords = formRecords;
    }

    public void realmSet$isInvisible(boolean isInvisible) {
        this.isInvisible = isInvisible;
    }

    public void realmSet$isSubDetailForm(boolean isSubDetailForm) {
        this.isSubDetailForm = isSubDetailForm;
    }

    public void realmSet$lastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public void realmSet$lastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public void realmSet$lastViewDate(Date lastViewDate) {
        this.lastViewDate = lastViewDate;
    }

    public void realmSet$lookups(RealmList lookups) {
        this.lookups = lookups;
    }

    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    public void realmSet$profile(ProfileEntity profile) {
        this.profile = profile;
    }

    public void realmSet$reportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public void realmSet$reportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    public void realmSet$reportType(String reportType) {
        this.reportType = reportType;
    }

    public void realmSet$syncError(int syncError) {
        this.syncError = syncError;
    }

    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    public void realmSet$viewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Returns the raw RealmList from realmGet$formLogos as RealmList<FormLogoEntity>, with no
     * element check here; an element of another type fails only when it is read as a
     * FormLogoEntity.
     */
    public RealmList<FormLogoEntity> getFormLogos() {
        return realmGet$formLogos();
    }

    /**
     * Replaces the whole list reference; null is accepted, after which getFormLogos returns null
     * on a plain instance.
     */
    public void setFormLogos(RealmList<FormLogoEntity> formLogos) {
        realmSet$formLogos(formLogos);
    }

    private RealmList<FormLogoEntity> formLogos;

    /**
     * Same raw-to-typed return as getFormLogos; on a plain instance it is null until
     * setFormRecords is called.
     */
    public RealmList<FormRecordEntity> getFormRecords() {
        return realmGet$formRecords();
    }

    public void setFormRecords(RealmList<FormRecordEntity> formRecords) {
        realmSet$formRecords(formRecords);
    }

    private RealmList<FormRecordEntity> formRecords;

    public ProfileEntity getProfile() {
        return realmGet$profile();
    }

    /**
     * Sets only this side of the link; nothing in this class adds the report to the profile's
     * cachedReports.
     */
    public void setProfile(ProfileEntity profile) {
        realmSet$profile(profile);
    }

    private ProfileEntity profile;

    public RealmList<LookupEntity> getLookups() {
        return realmGet$lookups();
    }

    /**
     * Replaces the list reference without setting each LookupEntity's report back to this report.
     */
    public void setLookups(RealmList<LookupEntity> lookups) {
        realmSet$lookups(lookups);
    }

    private RealmList<LookupEntity> lookups;

}
