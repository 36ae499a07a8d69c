/*
 * Stores a profile as a storable object: a serverUrl string, a description, a string payload, a
 * selected flag, an integer code and a list of cached ReportEntity objects. Public accessors
 * forward to realmGet$ and realmSet$ methods that on a plain instance read or write the fields
 * directly. A proxy subclass can therefore redirect storage by overriding just those methods.
 * setFieldValues copies the five scalar fields from a name-to-value table, and cachedReports is
 * set only through its setter.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmList;
import io.realm.com_solledex_rForm_realm_ProfileEntityRealmProxyInterface;

import java.util.Hashtable;

public class ProfileEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_ProfileEntityRealmProxyInterface {

	private String serverUrl;
	
	private String profileDescription;
	
	private String sysGenJson;
	
	/**
	 * The public accessors are isSelected and setSelected, but setFieldValues looks for the key
	 * "isSelected", matching the field name rather than the setter.
	 */
	private boolean isSelected;
    
	private int rTagCode;

	/**
	 * Runs on every construction; for a plain instance that is not a RealmObjectProxy it does nothing.
	 */
	public ProfileEntity() {
		// let a Realm proxy subclass set up its state
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public String getProfileDescription() {
		return realmGet$profileDescription();
	}

	public int getRTagCode() {
		return realmGet$rTagCode();
	}

	public String getServerUrl() {
		return realmGet$serverUrl();
	}

	public boolean isSelected() {
		return realmGet$isSelected();
	}

	public void setProfileDescription(String profileDescription) {
        realmSet$profileDescription(profileDescription);
	}

	public void setRTagCode(int rTagCode) {
        realmSet$rTagCode(rTagCode);
	}

	public String getSysGenJson() {
		return realmGet$sysGenJson();
	}
	public void setSysGenJson(String sysGenJson) {
		realmSet$sysGenJson(sysGenJson);;
	}
	public void setSelected(boolean isSelected) {
		realmSet$isSelected(isSelected);
	}

	public void setServerUrl(String serverUrl) {
		realmSet$serverUrl(serverUrl);
	}

	/**
	 * Keys are compared ignoring case and a value is copied only when its type fits. A table with
	 * "rtagcode" set to 12 and "isSelected" set to "true" makes rTagCode 12 and leaves isSelected
	 * unchanged, because "true" is a String, not a Boolean. Unlisted keys, including
	 * cachedReports, are ignored.
	 */
	@Override
	public void setFieldValues(Hashtable<String, Object> fields) {
		for (final String key : fields.keySet()) {
			Object obj = fields.get(key);
			if (key.equalsIgnoreCase("serverUrl")){
				if (obj instanceof String)
					setServerUrl((String)obj);
			}else if (key.equalsIgnoreCase("profileDescription")){
				if (obj instanceof String)
					setProfileDescription((String)obj);
			}else if (key.equalsIgnoreCase("sysGenJson")){
				if (obj instanceof String)
					setSysGenJson((String)obj);
			}else if (key.equalsIgnoreCase("isSelected")){
				if (obj instanceof Boolean)
					setSelected((Boolean) obj);
			}else if (key.equalsIgnoreCase("rTagCode")){
				if (obj instanceof Integer)
					setRTagCode((Integer) obj);
			}
		}
	}

	/**
	 * Both hooks are empty, so saving or deleting a profile runs no extra work here.
	 */
	@Override
	public void onBeforeSave() {
		
	}

	@Override
	public void onBeforeDelete() {
		
	}

    /**
     * Passes the raw RealmList from realmGet$cachedReports back as RealmList<ReportEntity> without
     * checking elements. Adding a report to it does not set that report's profile. On a plain
     * instance it is null until setCachedReports is called.
     */
    public RealmList<ReportEntity> getCachedReports() {
        return realmGet$cachedReports();
    }

    public void setCachedReports(RealmList<ReportEntity> cachedReports) {
        realmSet$cachedReports(cachedReports);
    }

    @Override
    public RealmList realmGet$cachedReports() {
        return cachedReports;
    }

    @Override
    public boolean realmGet$isSelected() {
        return isSelected;
    }

    @Override
    public String realmGet$profileDescription() {
        return profileDescription;
    }

    @Override
    public int realmGet$rTagCode() {
        return rTagCode;
    }

    @Override
    public String realmGet$serverUrl() {
        return serverUrl;
    }

    @Override
    public String realmGet$sysGenJson() {
        return sysGenJson;
    }

    public void realmSet$cachedReports(RealmList cachedReports) {
        this.cachedReports = cachedReports;
    }

    public void realmSet$isSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void realmSet$profileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }

    public void realmSet$rTagCode(int rTagCode) {
        this.rTagCode = rTagCode;
    }

    public void realmSet$serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void realmSet$sysGenJson(String sysGenJson) {
        this.sysGenJson = sysGenJson;
    }

    private RealmList<ReportEntity> cachedReports;

}
