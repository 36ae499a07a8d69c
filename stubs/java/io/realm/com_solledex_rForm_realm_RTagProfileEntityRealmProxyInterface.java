/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_RTagProfileEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.RTagProfileEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

public interface com_solledex_rForm_realm_RTagProfileEntityRealmProxyInterface {
    public String realmGet$bleName();

    public void realmSet$bleName(String value);

    public int realmGet$major();

    public void realmSet$major(int value);

    public int realmGet$maxRssi();

    public void realmSet$maxRssi(int value);

    public int realmGet$minRssi();

    public void realmSet$minRssi(int value);

    public int realmGet$minor();

    public void realmSet$minor(int value);

    public String realmGet$objectId();

    public void realmSet$objectId(String value);

    public String realmGet$serverUrl();

    public void realmSet$serverUrl(String value);
}
