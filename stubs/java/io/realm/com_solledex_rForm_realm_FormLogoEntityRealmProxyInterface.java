/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_FormLogoEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.FormLogoEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

public interface com_solledex_rForm_realm_FormLogoEntityRealmProxyInterface {
    public String realmGet$fieldName();

    public void realmSet$fieldName(String value);

    public byte[] realmGet$logoData();

    public void realmSet$logoData(byte[] value);

    public String realmGet$objectId();

    public void realmSet$objectId(String value);

    public com.solledex.rForm.realm.ReportEntity realmGet$report();

    public void realmSet$report(com.solledex.rForm.realm.ReportEntity value);

    public int realmGet$syncError();

    public void realmSet$syncError(int value);
}
