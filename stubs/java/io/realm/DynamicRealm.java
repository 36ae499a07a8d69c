/*
 * Stand-in for Realm Java's io.realm.DynamicRealm, in-memory, for this project. Only a migration
 * receives one, and a migration never runs in memory, so nothing creates an instance.
 */
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
