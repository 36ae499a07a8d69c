/*
 * Stand-in for Realm Java's io.realm.RealmModel, in-memory, for this project (Realm Java's AAR
 * carries only Android native code, so it cannot run here).
 */
package io.realm;

/** Marker for classes that can be stored. The entities reach it through {@link RealmObject}. */
public interface RealmModel {
}
