/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_FormRecordFieldEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.FormRecordFieldEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

public interface com_solledex_rForm_realm_FormRecordFieldEntityRealmProxyInterface {
    public byte[] realmGet$fieldBinaryData();

    public void realmSet$fieldBinaryData(byte[] value);

    public String realmGet$fieldBinaryFileName();

    public void realmSet$fieldBinaryFileName(String value);

    public String realmGet$fieldBinaryFilePath();

    public void realmSet$fieldBinaryFilePath(String value);

    public String realmGet$fieldName();

    public void realmSet$fieldName(String value);

    public Integer realmGet$fieldType();

    public void realmSet$fieldType(Integer value);

    public String realmGet$fieldValue();

    public void realmSet$fieldValue(String value);

    public Boolean realmGet$isBinaryField();

    public void realmSet$isBinaryField(Boolean value);

    public Boolean realmGet$isChanged();

    public void realmSet$isChanged(Boolean value);

    public Boolean realmGet$isPrimaryKey();

    public void realmSet$isPrimaryKey(Boolean value);

    public String realmGet$objectId();

    public void realmSet$objectId(String value);

    public com.solledex.rForm.realm.FormRecordEntity realmGet$record();

    public void realmSet$record(com.solledex.rForm.realm.FormRecordEntity value);
}
