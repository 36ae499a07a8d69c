/*
 * Stand-in for Realm Java's io.realm.Sort, in-memory, for this project.
 */
package io.realm;

/** Sort order for {@link RealmResults#sort(String, Sort)}. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
