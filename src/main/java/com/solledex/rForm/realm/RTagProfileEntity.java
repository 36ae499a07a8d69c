/*
 * Holds a tag profile as a storable object: a server URL, a bleName string, major and minor
 * numbers and maxRssi/minRssi integers, each stored as given. Every public getter and setter
 * forwards to the matching realmGet$ or realmSet$ method, which on a plain instance reads or
 * writes the field. A proxy subclass can therefore redirect storage by overriding those alone.
 * setFieldValues fills the six scalar fields from a name-to-value table, and objectId is reached
 * only through its realm accessors.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_solledex_rForm_realm_RTagProfileEntityRealmProxyInterface;

import java.util.Hashtable;

public class RTagProfileEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_RTagProfileEntityRealmProxyInterface {

	/**
	 * No public getter or setter and not handled by setFieldValues, so it stays null unless
	 * realmSet$objectId is called.
	 */
	private String objectId;
    
	private String serverUrl;
	
	private int major;
	
	private int minor;
	
	private String bleName;
	
	/**
	 * Nothing here checks minRssi against maxRssi; the setters and setFieldValues store each value
	 * exactly as passed.
	 */
	private int maxRssi;
	
	private int minRssi;
	
	
	/**
	 * Runs on every construction; for a plain instance that is not a RealmObjectProxy it does nothing.
	 */
	public RTagProfileEntity() {
		// let a Realm proxy subclass set up its state
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}
	
	
	public String getBleName() {
		return realmGet$bleName();
	}

	public int getMajor() {
		return realmGet$major();
	}
	public int getMaxRssi() {
		return realmGet$maxRssi();
	}
	public int getMinRssi() {
		return realmGet$minRssi();
	}
	public int getMinor() {
		return realmGet$minor();
	}
	public String getServerUrl() {
		return realmGet$serverUrl();
	}
	public void setBleName(String bleName) {
        realmSet$bleName(bleName);
	}

	/**
	 * Keys are matched ignoring case, and each value is copied only when it is the expected type,
	 * with an Integer unboxed for the int setters. A table with "MAJOR" set to 3 and "minor" set
	 * to 4L sets major to 3 and skips minor, because 4L is a Long. Hashtable allows no null
	 * values, so the unboxing here cannot meet null.
	 */
	@Override
	public void setFieldValues(Hashtable<String, Object> fields) {
		for(final String key: fields.keySet())
		{
			Object obj = fields.get(key);
			if (key.equalsIgnoreCase("serverUrl")){
				if (obj instanceof String)
					setServerUrl((String)obj);
			}else if (key.equalsIgnoreCase("major")){
				if (obj instanceof Integer)
					setMajor((Integer) obj);
			}else if (key.equalsIgnoreCase("minor")){
				if (obj instanceof Integer)
					setMinor((Integer) obj);
			}else if (key.equalsIgnoreCase("bleName")){
				if (obj instanceof String)
					setBleName((String)obj);
			}else if (key.equalsIgnoreCase("maxRssi")){
				if (obj instanceof Integer)
					setMaxRssi((Integer) obj);
			}else if (key.equalsIgnoreCase("minRssi")){
				if (obj instanceof Integer)
					setMinRssi((Integer) obj);
			}
		}
	}
	
	public void setMajor(int major) {
		realmSet$major(major);
	}
	public void setMaxRssi(int maxRssi) {
		realmSet$maxRssi(maxRssi);
	}
	public void setMinRssi(int minRssi) {
		realmSet$minRssi(minRssi);
	}
	public void setMinor(int minor) {
		realmSet$minor(minor);
	}
	public void setServerUrl(String serverUrl) {
		realmSet$serverUrl(serverUrl);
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
    public String realmGet$bleName() {
        return bleName;
    }

    @Override
    public int realmGet$major() {
        return major;
    }

    @Override
    public int realmGet$maxRssi() {
        return maxRssi;
    }

    @Override
    public int realmGet$minRssi() {
        return minRssi;
    }

    @Override
    public int realmGet$minor() {
        return minor;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$serverUrl() {
        return serverUrl;
    }

    public void realmSet$bleName(String bleName) {
        this.bleName = bleName;
    }

    public void realmSet$major(int major) {
        this.major = major;
    }

    public void realmSet$maxRssi(int maxRssi) {
        this.maxRssi = maxRssi;
    }

    public void realmSet$minRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    public void realmSet$minor(int minor) {
        this.minor = minor;
    }

    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    public void realmSet$serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
