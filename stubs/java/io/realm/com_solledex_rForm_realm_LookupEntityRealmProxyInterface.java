/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_LookupEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.LookupEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

import java.util.Date;

public interface com_solledex_rForm_realm_LookupEntityRealmProxyInterface {
    public String realmGet$dataSetJson();

    public void realmSet$dataSetJson(String value);

    public Date realmGet$dataSetLastAutoSyncDate();

    public void realmSet$dataSetLastAutoSyncDate(Date value);

    public Date realmGet$dataSetLastSyncDate();

    public void realmSet$dataSetLastSyncDate(Date value);

    public String realmGet$objectId();

    public void realmSet$objectId(String value);

    public Integer realmGet$optionId();

    public void realmSet$optionId(Integer value);

    public com.solledex.rForm.realm.ReportEntity realmGet$report();

    public void realmSet$report(com.solledex.rForm.realm.ReportEntity value);

    public int realmGet$syncError();

    public void realmSet$syncError(int value);
}
