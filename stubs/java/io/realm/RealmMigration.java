/*
 * Stand-in for Realm Java's io.realm.RealmMigration, in-memory, for this project. The in-memory
 * store always starts empty at the configured schema version, so a migration never runs.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
