/*
 * Stand-in for Realm Java's io.realm.RealmResults, in-memory, for this project. Holds the objects
 * that matched when the query ran; an object deleted later drops out, as from Realm's live results,
 * while a for-each runs over the objects held when it starts (Realm's snapshot iterator).
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    /** The held objects that are still stored. */
    private List<E> live() {
        items.removeIf(item -> item instanceof RealmObject && !((RealmObject) item).isValid());
        return items;
    }

    @Override
    public E get(int location) {
        return live().get(location);
    }

    @Override
    public int size() {
        return live().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(live()).iterator();
    }

    public E first() {
        if (live().isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    /** Query over these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Sorts by a field (dotted link paths allowed); null sorts first in ascending order. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // The field name is not checked up front, so sorting empty results by a misspelt name does
        // not throw, while Realm throws IllegalArgumentException.
        Comparator<E> order = (a, b) -> compare(RealmQuery.value(a, fieldName), RealmQuery.value(b, fieldName));
        List<E> sorted = new ArrayList<>(live());
        sorted.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(sorted);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
