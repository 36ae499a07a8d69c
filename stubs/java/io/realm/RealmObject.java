/*
 * Stand-in for Realm Java's io.realm.RealmObject, in-memory, for this project. An object is
 * managed once the in-memory store holds it, and invalid once it has been deleted from the store.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** The store holding this object; null while the object is unmanaged. */
    transient Realm.Store realmStore;
    /** Set when the object is deleted from its store. */
    transient boolean realmDeleted;

    /** False only for an object that was deleted from the store; unmanaged objects are valid. */
    public final boolean isValid() {
        return !realmDeleted;
    }

    /** True for objects the store holds or held (createObject, copies made by the store). */
    public final boolean isManaged() {
        return realmStore != null;
    }

    /**
     * Removes the object from the store, from every RealmList of a stored object, and clears every
     * stored link to it. Needs a write transaction.
     */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realmDeleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realmStore.delete(this);
    }
}
