/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_ProfileEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.ProfileEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

public interface com_solledex_rForm_realm_ProfileEntityRealmProxyInterface {
    public RealmList<com.solledex.rForm.realm.ReportEntity> realmGet$cachedReports();

    public void realmSet$cachedReports(RealmList<com.solledex.rForm.realm.ReportEntity> value);

    public boolean realmGet$isSelected();

    public void realmSet$isSelected(boolean value);

    public String realmGet$profileDescription();

    public void realmSet$profileDescription(String value);

    public int realmGet$rTagCode();

    public void realmSet$rTagCode(int value);

    public String realmGet$serverUrl();

    public void realmSet$serverUrl(String value);

    public String realmGet$sysGenJson();

    public void realmSet$sysGenJson(String value);
}
