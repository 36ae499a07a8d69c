/*
 * Realm-stored value of one named field within a FormRecordEntity. It holds a text value, binary
 * bytes with a file name and path, a type code, and flags named isBinaryField, isPrimaryKey and
 * isChanged. Public getters and setters route through realmGet$ and realmSet$ methods, which a
 * Realm proxy overrides to read and write the stored object. The record link points back to the
 * owning record. The three BaseEntity hooks do nothing, so deleting a field removes nothing else
 * and setFieldValues ignores its map.
 */
package com.solledex.rForm.realm;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_solledex_rForm_realm_FormRecordFieldEntityRealmProxyInterface;

import java.util.Hashtable;

/**
 * Represents a field within a record.
 */
public class FormRecordFieldEntity extends RealmObject implements BaseEntity, com_solledex_rForm_realm_FormRecordFieldEntityRealmProxyInterface
{
	/**
	 * objectId has only the realmGet$ and realmSet$ accessors, with no plain getter or setter.
	 */
	private String objectId;
	
	private String fieldName;
	/**
	 * fieldType and the three flags are boxed types, so each can be null; a caller writing if
	 * (field.getChanged()) throws NullPointerException when isChanged was never set.
	 */
	private Integer fieldType;
	private String fieldValue;
	private byte[] fieldBinaryData;
	private String fieldBinaryFileName;
	private String fieldBinaryFilePath;
	private Boolean isBinaryField;
	private Boolean isPrimaryKey;
	private Boolean isChanged;
	
	/**
	 * Back link to the owning record; it is set separately from that record's fields list, and
	 * nothing here keeps the two in step.
	 */
	private FormRecordEntity record;
	
	public FormRecordFieldEntity()
	{
		if(this instanceof RealmObjectProxy)
		{
			((RealmObjectProxy)this).realm$injectObjectContext();
		}
	}
	
	/**
	 * The flag getters drop the "is" prefix: getBinaryField, getChanged and getPrimaryKey read
	 * isBinaryField, isChanged and isPrimaryKey.
	 */
	public Boolean getBinaryField()
	{
		return realmGet$isBinaryField();
	}

	public Boolean getChanged()
	{
		return realmGet$isChanged();
	}

	/**
	 * On a plain instance this returns the stored array itself, so changes made to it by the
	 * caller show in this entity.
	 */
	public byte[] getFieldBinaryData()
	{
		return realmGet$fieldBinaryData();
	}
	public String getFieldBinaryFileName()
	{
		return realmGet$fieldBinaryFileName();
	}
	public String getFieldBinaryFilePath()
	{
		return realmGet$fieldBinaryFilePath();
	}
	public String getFieldName()
	{
		return realmGet$fieldName();
	}
	public Integer getFieldType()
	{
		return realmGet$fieldType();
	}
	public String getFieldValue()
	{
		return realmGet$fieldValue();
	}
	public Boolean getPrimaryKey()
	{
		return realmGet$isPrimaryKey();
	}
	
	public FormRecordEntity getRecord()
	{
		return realmGet$record();
	}
	public void setBinaryField(Boolean binaryField)
	{
		realmSet$isBinaryField(binaryField);
	}
	public void setChanged(Boolean changed)
	{
		realmSet$isChanged(changed);
	}
	public void setFieldBinaryData(byte[] fieldBinaryData)
	{
		realmSet$fieldBinaryData(fieldBinaryData);
	}
	public void setFieldBinaryFileName(String fieldBinaryFileName)
	{
		realmSet$fieldBinaryFileName(fieldBinaryFileName);
	}
	public void setFieldBinaryFilePath(String fieldBinaryFilePath)
	{
		realmSet$fieldBinaryFilePath(fieldBinaryFilePath);
	}
	
	public void setFieldName(String fieldName)
	{
		realmSet$fieldName(fieldName);
	}
	public void setFieldType(Integer fieldType)
	{
		realmSet$fieldType(fieldType);
	}
	public void setFieldValue(String fieldValue)
	{
		realmSet$fieldValue(fieldValue);
	}
	public void setPrimaryKey(Boolean primaryKey)
	{
		realmSet$isPrimaryKey(primaryKey);
	}
	public void setRecord(FormRecordEntity record)
	{
		realmSet$record(record);
	}
	
	/**
	 * Ignores the map, so none of these fields can be filled through BaseEntity.setFieldValues.
	 */
	@Override
	public void setFieldValues(Hashtable<String, Object> values)
	{
		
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
	public byte[] realmGet$fieldBinaryData()
	{
		return fieldBinaryData;
	}
	
	@Override
	public String realmGet$fieldBinaryFileName()
	{
		return fieldBinaryFileName;
	}
	
	@Override
	public String realmGet$fieldBinaryFilePath()
	{
		return fieldBinaryFilePath;
	}
	
	@Override
	public String realmGet$fieldName()
	{
		return fieldName;
	}
	
	@Override
	public Integer realmGet$fieldType()
	{
		return fieldType;
	}
	
	@Override
	public String realmGet$fieldValue()
	{
		return fieldValue;
	}
	
	@Override
	public Boolean realmGet$isBinaryField()
	{
		return isBinaryField;
	}
	
	@Override
	public Boolean realmGet$isChanged()
	{
		return isChanged;
	}
	
	@Override
	public Boolean realmGet$isPrimaryKey()
	{
		return isPrimaryKey;
	}
	
	@Override
	public String realmGet$objectId()
	{
		return objectId;
	}
	
	@Override
	public FormRecordEntity realmGet$record()
	{
		return record;
	}
	
	public void realmSet$fieldBinaryData(byte[] fieldBinaryData)
	{
		this.fieldBinaryData = fieldBinaryData;
	}
	
	public void realmSet$fieldBinaryFileName(String fieldBinaryFileName)
	{
		this.fieldBinaryFileName = fieldBinaryFileName;
	}
	
	public void realmSet$fieldBinaryFilePath(String fieldBinaryFilePath)
	{
		this.fieldBinaryFilePath = fieldBinaryFilePath;
	}
	
	public void realmSet$fieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}
	
	public void realmSet$fieldType(Integer fieldType)
	{
		this.fieldType = fieldType;
	}
	
	public void realmSet$fieldValue(String fieldValue)
	{
		this.fieldValue = fieldValue;
	}
	
	public void realmSet$isBinaryField(Boolean isBinaryField)
	{
		this.isBinaryField = isBinaryField;
	}
	
	public void realmSet$isChanged(Boolean isChanged)
	{
		this.isChanged = isChanged;
	}
	
	public void realmSet$isPrimaryKey(Boolean isPrimaryKey)
	{
		this.isPrimaryKey = isPrimaryKey;
	}
	
	public void realmSet$objectId(String objectId)
	{
		this.objectId = objectId;
	}
	
	public void realmSet$record(FormRecordEntity record)
	{
		this.record = record;
	}
}
