/*
 * Realm-stored geographic lookup entry: latitude and longitude as text, an address, a language, a
 * map type code, an inside-China flag and an expiry date. It links to no other entity, and its
 * BaseEntity hooks, including setFieldValues, do nothing, so it is filled only through its
 * setters. Each getter and setter routes through a realmGet$ or realmSet$ method. On a plain
 * instance these use the field here, and a Realm proxy overrides them to use the stored object.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_solledex_rForm_realm_GeoInfoEntityRealmProxyInterface;

import java.util.Date;
import java.util.Hashtable;

public class GeoInfoEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_GeoInfoEntityRealmProxyInterface
{
	private String objectId;
	
	/**
	 * mapType and isInsideChina are boxed, so either may be null and must be checked before
	 * unboxing.
	 */
	private Integer mapType;
	/**
	 * Coordinates are stored as strings, so no number format or range is checked here; callers
	 * parse them and must handle null or text that is not a number.
	 */
	private String latitude;
	private String longitude;
	private String address;
	private String language;
	private Boolean isInsideChina;
	/**
	 * Nothing in this class compares expireDate with the current time; the date is only stored and
	 * returned.
	 */
	private Date expireDate;
	
	public GeoInfoEntity()
	{
		// A proxy instance gets its Realm context injected here; an instance made with new is left
		// as a plain object.
		if(this instanceof RealmObjectProxy)
		{
			((RealmObjectProxy)this).realm$injectObjectContext();
		}
	}
	
	public String getAddress()
	{
		return realmGet$address();
	}
	public Date getExpireDate()
	{
		return realmGet$expireDate();
	}
	public Boolean getInsideChina()
	{
		return realmGet$isInsideChina();
	}
	public String getLanguage()
	{
		return realmGet$language();
	}
	public String getLatitude()
	{
		return realmGet$latitude();
	}
	public String getLongitude()
	{
		return realmGet$longitude();
	}
	public Integer getMapType()
	{
		return realmGet$mapType();
	}
	
	public void setAddress(String address)
	{
		realmSet$address(address);
	}
	public void setExpireDate(Date expireDate)
	{
		realmSet$expireDate(expireDate);
	}
	
	@Override
	public void setFieldValues(Hashtable<String, Object> values)
	{
		
	}
	public void setInsideChina(Boolean insideChina)
	{
		realmSet$isInsideChina(insideChina);
	}
	public void setLanguage(String language)
	{
		realmSet$language(language);
	}
	public void setLatitude(String latitude)
	{
		realmSet$latitude(latitude);
	}
	public void setLongitude(String longitude)
	{
		realmSet$longitude(longitude);
	}
	public void setMapType(Integer mapType)
	{
		realmSet$mapType(mapType);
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
	public String realmGet$address()
	{
		return address;
	}
	
	@Override
	public Date realmGet$expireDate()
	{
		return expireDate;
	}
	
	@Override
	public Boolean realmGet$isInsideChina()
	{
		return isInsideChina;
	}
	
	@Override
	public String realmGet$language()
	{
		return language;
	}
	
	@Override
	public String realmGet$latitude()
	{
		return latitude;
	}
	
	@Override
	public String realmGet$longitude()
	{
		return longitude;
	}
	
	@Override
	public Integer realmGet$mapType()
	{
		return mapType;
	}
	
	@Override
	public String realmGet$objectId()
	{
		return objectId;
	}
	
	public void realmSet$address(String address)
	{
		this.address = address;
	}
	
	public void realmSet$expireDate(Date expireDate)
	{
		this.expireDate = expireDate;
	}
	
	public void realmSet$isInsideChina(Boolean isInsideChina)
	{
		this.isInsideChina = isInsideChina;
	}
	
	public void realmSet$language(String language)
	{
		this.language = language;
	}
	
	public void realmSet$latitude(String latitude)
	{
		this.latitude = latitude;
	}
	
	public void realmSet$longitude(String longitude)
	{
		this.longitude = longitude;
	}
	
	public void realmSet$mapType(Integer mapType)
	{
		this.mapType = mapType;
	}
	
	public void realmSet$objectId(String objectId)
	{
		this.objectId = objectId;
	}
}
