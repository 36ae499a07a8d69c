/*
 * Stand-in for Realm Java's io.realm.RealmObjectSchema, in-memory, for this project. Used by the
 * migration only, which never runs in memory.
 */
package io.realm;

public abstract class RealmObjectSchema {

    /** Applied to every object of the class by {@link #transform(Function)}. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public abstract boolean hasField(String fieldName);

    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType);

    public abstract RealmObjectSchema addPrimaryKey(String fieldName);

    public abstract RealmObjectSchema addIndex(String fieldName);

    public abstract RealmObjectSchema setRequired(String fieldName, boolean required);

    public abstract RealmObjectSchema transform(Function function);
}
