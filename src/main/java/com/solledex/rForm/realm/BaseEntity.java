package com.solledex.rForm.realm;

import java.util.Hashtable;

/**
 * Contract for stored entities: hooks run before delete and save, plus bulk assignment of field
 * values by name.
 */
public interface BaseEntity
{
	public void onBeforeDelete();
	
	public void onBeforeSave();
	
	/**
	 * Set the database field => value mappings.
	 * 
	 * @param values field name to value mappings
	 */
	public void setFieldValues(Hashtable<String, Object> values);
}
