/*
 * Stand-in for Realm Java's io.realm.DynamicRealmObject, in-memory, for this project. Used by the
 * migration only, which never runs in memory.
 */
package io.realm;

public abstract class DynamicRealmObject {
    public abstract String getString(String fieldName);

    public abstract void setBoolean(String fieldName, boolean value);
}
