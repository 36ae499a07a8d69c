/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_FormRecordEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.FormRecordEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

import java.util.Date;

public interface com_solledex_rForm_realm_FormRecordEntityRealmProxyInterface {
    public Integer realmGet$action();

    public void realmSet$action(Integer value);

    public Date realmGet$date();

    public void realmSet$date(Date value);

    public RealmList<com.solledex.rForm.realm.FormRecordEntity> realmGet$details();

    public void realmSet$details(RealmList<com.solledex.rForm.realm.FormRecordEntity> value);

    public RealmList<com.solledex.rForm.realm.FormRecordFieldEntity> realmGet$fields();

    public void realmSet$fields(RealmList<com.solledex.rForm.realm.FormRecordFieldEntity> value);

    public com.solledex.rForm.realm.FormRecordEntity realmGet$parentRecord();

    public void realmSet$parentRecord(com.solledex.rForm.realm.FormRecordEntity value);

    public String realmGet$recordId();

    public void realmSet$recordId(String value);

    public com.solledex.rForm.realm.ReportEntity realmGet$report();

    public void realmSet$report(com.solledex.rForm.realm.ReportEntity value);
}
