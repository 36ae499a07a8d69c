/*
 * Stand-in for Realm Java's io.realm.com_solledex_rForm_realm_GeoInfoEntityRealmProxyInterface,
 * the interface Realm's annotation processor generates for com.solledex.rForm.realm.GeoInfoEntity;
 * in-memory, for this project. It lists that entity's realmGet$/realmSet$ accessors.
 */
package io.realm;

import java.util.Date;

public interface com_solledex_rForm_realm_GeoInfoEntityRealmProxyInterface {
    public String realmGet$address();

    public void realmSet$address(String value);

    public Date realmGet$expireDate();

    public void realmSet$expireDate(Date value);

    public Boolean realmGet$isInsideChina();

    public void realmSet$isInsideChina(Boolean value);

    public String realmGet$language();

    public void realmSet$language(String value);

    public String realmGet$latitude();

    public void realmSet$latitude(String value);

    public String realmGet$longitude();

    public void realmSet$longitude(String value);

    public Integer realmGet$mapType();

    public void realmSet$mapType(Integer value);

    public String realmGet$objectId();

    public void realmSet$objectId(String value);
}
