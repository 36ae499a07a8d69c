/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_ReportEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.ReportEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

import java.util.Date;

public interface com_solledex_rForm_realm_ReportEntityRealmProxyInterface {
    public String realmGet$beanJson();

    public void realmSet$beanJson(String value);

    public Date realmGet$beanLastAutoSyncDate();

    public void realmSet$beanLastAutoSyncDate(Date value);

    public Date realmGet$beanLastSyncDate();

    public void realmSet$beanLastSyncDate(Date value);

    public String realmGet$category();

    public void realmSet$category(String value);

    public String realmGet$createBy();

    public void realmSet$createBy(String value);

    public Date realmGet$createDate();

    public void realmSet$createDate(Date value);

    public RealmList<com.solledex.rForm.realm.FormLogoEntity> realmGet$formLogos();

    public void realmSet$formLogos(RealmList<com.solledex.rForm.realm.FormLogoEntity> value);

    public RealmList<com.solledex.rForm.realm.FormRecordEntity> realmGet$formRecords();

    public void realmSet$formRecords(RealmList<com.solledex.rForm.realm.FormRecordEntity> value);

    public boolean realmGet$isInvisible();

    public void realmSet$isInvisible(boolean value);

    public boolean realmGet$isSubDetailForm();

    public void realmSet$isSubDetailForm(boolean value);

    public String realmGet$lastUpdateBy();

    public void realmSet$lastUpdateBy(String value);

    public Date realmGet$lastUpdateDate();

    public void realmSet$lastUpdateDate(Date value);

    public Date realmGet$lastViewDate();

    public void realmSet$lastViewDate(Date value);

    public RealmList<com.solledex.rForm.realm.LookupEntity> realmGet$lookups();

    public void realmSet$lookups(RealmList<com.solledex.rForm.realm.LookupEntity> value);

    public String realmGet$objectId();

    public void realmSet$objectId(String value);

    public com.solledex.rForm.realm.ProfileEntity realmGet$profile();

    public void realmSet$profile(com.solledex.rForm.realm.ProfileEntity value);

    public String realmGet$reportCode();

    public void realmSet$reportCode(String value);

    public String realmGet$reportDescription();

    public void realmSet$reportDescription(String value);

    public String realmGet$reportType();

    public void realmSet$reportType(String value);

    public int realmGet$syncError();

    public void realmSet$syncError(int value);

    public String realmGet$userId();

    public void realmSet$userId(String value);

    public int realmGet$viewCount();

    public void realmSet$viewCount(int value);
}
