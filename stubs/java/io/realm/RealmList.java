/*
 * Stand-in for Realm Java's io.realm.RealmList, in-memory, for this project. A plain list of
 * stored objects; the store removes a deleted object from every list that holds it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class RealmList<E> extends AbstractList<E> {

    private final ArrayList<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public E set(int location, E object) {
        checkNotNull(object);
        return items.set(location, object);
    }

    @Override
    public void add(int location, E object) {
        checkNotNull(object);
        items.add(location, object);
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Walks by index and re-reads the size at each step, like a live Realm list: when an object
     * is deleted from the store during the walk, the list shrinks and the walk goes on without a
     * ConcurrentModificationException (the element that moved into the deleted slot is skipped).
     */
    @Override
    public Iterator<E> iterator() {
        // Iterator.remove is not overridden, so it throws UnsupportedOperationException, unlike
        // Realm's list iterator, which removes the current element.
        return new Iterator<E>() {
            private int cursor;

            @Override
            public boolean hasNext() {
                return cursor < items.size();
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return items.get(cursor++);
            }
        };
    }

    /** Query over the objects currently in the list. */
    public RealmQuery<E> where() {
        // This works on any list here, while Realm allows where() only on a managed RealmList.
        return new RealmQuery<>(this);
    }

    /** Used by the store when an object is deleted. */
    void removeReferencesTo(Object object) {
        items.removeIf(item -> item == object);
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
    }
}
