/*
 * Stand-in for Realm Java's io.realm.RealmQuery, in-memory, for this project. Conditions are
 * ANDed. Field names may be dotted link paths such as "report.profile.serverUrl"; when a link on
 * the path is null, the whole path reads as null. String matching is case-sensitive.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final Collection<E> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    /** Query over every stored object of a class. */
    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        this.source = null;
    }

    /** Query over a list or a result set. */
    RealmQuery(Collection<E> source) {
        this.store = null;
        this.clazz = null;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> value == null ? v == null
                : v instanceof Number && ((Number) v).longValue() == value.longValue());
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    /** Matches a non-empty String, byte[] or list. */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v instanceof String ? !((String) v).isEmpty()
                : v instanceof byte[] ? ((byte[]) v).length > 0
                : v instanceof Collection && !((Collection<?>) v).isEmpty());
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return add(fieldName, v -> v instanceof Date && value != null && ((Date) v).before(value));
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : candidates()) {
            if (matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        for (E object : candidates()) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<E> candidates() {
        return source != null ? new ArrayList<>(source) : (List<E>) store.objects(clazz);
    }

    private boolean matches(E object) {
        if (object instanceof RealmObject && !((RealmObject) object).isValid()) {
            return false;
        }
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        // A query over a list or results has a null clazz, so its field names are not checked
        // here, and a misspelt name on an empty source never fails, unlike in Realm.
        if (clazz != null) {
            // Check the whole path up front, as Realm does, so a misspelt name fails even when
            // no object is stored yet.
            Class<?> type = clazz;
            for (String name : fieldName.split("\\.", -1)) {
                type = Realm.Store.field(type, name).getType();
            }
        }
        conditions.add(object -> test.test(value(object, fieldName)));
        return this;
    }

    /** Value of a field or dotted link path; null when a link on the path is null. */
    static Object value(Object object, String path) {
        Object current = object;
        for (String name : path.split("\\.", -1)) {
            if (current == null) {
                return null;
            }
            current = Realm.Store.read(Realm.Store.field(current.getClass(), name), current);
        }
        return current;
    }
}
