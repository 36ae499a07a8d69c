/*
 * Stand-in for Realm Java's io.realm.RealmSchema, in-memory, for this project. Used by the
 * migration only, which never runs in memory.
 */
package io.realm;

public abstract class RealmSchema {
    public abstract boolean contains(String className);

    public abstract RealmObjectSchema get(String className);

    public abstract void remove(String className);

    public abstract RealmObjectSchema create(String className);
}
