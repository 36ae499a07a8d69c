/*
 * Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, in-memory, for this project.
 * The in-memory store keeps the entities' own instances, so no object implements it; the
 * entities' constructors test for it and then skip the hook.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
