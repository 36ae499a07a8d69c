/*
 * Stand-in for Realm Java's io.realm.Realm, in-memory, for this project (Realm Java's AAR carries
 * only Android native code, so it cannot run here). One store per configuration name is shared by
 * every Realm instance and thread of the process; nothing is written to disk.
 *
 * Differences from Realm Java: stored objects are the entities' own instances (no proxies), so a
 * setter call writes straight into the store, also outside a transaction; queries return
 * snapshots; and a transaction that throws is not rolled back (writes made before the exception
 * stay).
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    /** Work run inside a write transaction by {@link #executeTransaction(Transaction)}. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration) {
        synchronized (STORES) {
            // Stores are keyed by the configuration's name alone and shared across the process;
            // Realm Java identifies a Realm by its file path.
            store = STORES.computeIfAbsent(configuration.name(), name -> new Store());
        }
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Every call builds a new instance here, and close() marks only that one closed; Realm
        // Java hands out a reference-counted instance cached per thread and configuration.
        return new Realm(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Creates and stores a new object with the given primary key. Throws IllegalArgumentException
     * when an object of that class with an equal key is already stored.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.create(clazz, primaryKeyValue);
    }

    /** As {@link #copyToRealmOrUpdate(RealmModel)}, without returning the stored object. */
    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    /**
     * Returns a stored object unchanged. For an unmanaged object, copies its fields (and, in
     * turn, the unmanaged objects it links to) onto the stored object with the same primary key,
     * or onto a new stored object; the object passed in stays unmanaged.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        // A RealmModel that does not extend RealmObject is refused here with the null-object
        // message; Realm Java also accepts classes that only implement RealmModel.
        if (!(object instanceof RealmObject)) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) store.copyOrUpdate((RealmObject) object, new IdentityHashMap<>());
    }

    public boolean isEmpty() {
        checkOpen();
        return store.isEmpty();
    }

    /** True while this thread runs a write transaction on this store. */
    public boolean isInTransaction() {
        checkOpen();
        return store.writeLock.isHeldByCurrentThread();
    }

    /** Runs the transaction holding the store's write lock; one writer at a time per store. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        try {
            transaction.execute(this);
        } finally {
            store.writeLock.unlock();
        }
    }

    /** The store lives in memory only, so there is no file to copy. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        checkOpen();
        throw new UnsupportedOperationException("The in-memory Realm has no file to copy to " + destination);
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * Only closing is checked; Realm Java also throws IllegalStateException when an instance is
     * used on a thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** The objects of one configuration name, shared by all Realm instances and threads. */
    static final class Store {

        /**
         * Realm's annotation processor takes each class's key from @PrimaryKey. This project's
         * entities carry no such annotation, so their keys (those RealmUtil.createObject passes)
         * are listed here.
         */
        private static final Map<String, String> PRIMARY_KEYS = new HashMap<>();

        static {
            PRIMARY_KEYS.put("com.solledex.rForm.realm.FormRecordEntity", "recordId");
            PRIMARY_KEYS.put("com.solledex.rForm.realm.ProfileEntity", "serverUrl");
            for (String name : new String[] {"FormLogoEntity", "FormRecordFieldEntity", "GeoInfoEntity",
                    "LookupEntity", "RTagProfileEntity", "ReportEntity"}) {
                PRIMARY_KEYS.put("com.solledex.rForm.realm." + name, "objectId");
            }
        }

        private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

        final ReentrantLock writeLock = new ReentrantLock();
        private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();

        synchronized List<RealmObject> objects(Class<?> clazz) {
            return new ArrayList<>(table(clazz));
        }

        synchronized boolean isEmpty() {
            for (List<RealmObject> table : tables.values()) {
                if (!table.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        synchronized <E extends RealmModel> E create(Class<E> clazz, Object primaryKeyValue) {
            checkInTransaction();
            if (find(clazz, primaryKeyValue) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue
                        + " ('" + clazz.getSimpleName() + "')");
            }
            E object = newInstance(clazz);
            write(primaryKey(clazz), object, primaryKeyValue);
            add((RealmObject) object);
            return object;
        }

        synchronized RealmObject copyOrUpdate(RealmObject object, Map<RealmObject, RealmObject> copies) {
            checkInTransaction();
            if (object.realmStore == this) {
                if (object.realmDeleted) {
                    throw new IllegalArgumentException("Only valid managed objects can be copied into Realm.");
                }
                return object;
            }
            if (object.realmStore != null) {
                throw new IllegalArgumentException("Objects which belong to another Realm cannot be copied into this Realm.");
            }
            RealmObject target = copies.get(object);
            if (target != null) {
                return target;
            }
            Class<? extends RealmObject> clazz = object.getClass();
            target = find(clazz, read(primaryKey(clazz), object));
            if (target == null) {
                target = newInstance(clazz);
                add(target);
            }
            copies.put(object, target);
            for (Field field : fields(clazz).values()) {
                Object value = read(field, object);
                if (value instanceof RealmObject) {
                    value = copyOrUpdate((RealmObject) value, copies);
                } else if (value instanceof RealmList) {
                    // A new list replaces the target's list here. In Realm Java the managed list
                    // is updated in place, so a list taken earlier from the stored object keeps
                    // showing the new contents.
                    RealmList<Object> list = new RealmList<>();
                    for (Object item : (RealmList<?>) value) {
                        list.add(item instanceof RealmObject ? copyOrUpdate((RealmObject) item, copies) : item);
                    }
                    value = list;
                }
                write(field, target, value);
            }
            return target;
        }

        synchronized void delete(RealmObject object) {
            checkInTransaction();
            table(object.getClass()).removeIf(stored -> stored == object);
            object.realmDeleted = true;
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject owner : table) {
                    for (Field field : fields(owner.getClass()).values()) {
                        Object value = read(field, owner);
                        if (value == object) {
                            write(field, owner, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeReferencesTo(object);
                        }
                    }
                }
            }
        }

        private void checkInTransaction() {
            if (!writeLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        private List<RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }

        private void add(RealmObject object) {
            object.realmStore = this;
            table(object.getClass()).add(object);
        }

        private RealmObject find(Class<?> clazz, Object primaryKeyValue) {
            Field key = primaryKey(clazz);
            for (RealmObject stored : table(clazz)) {
                if (Objects.equals(read(key, stored), primaryKeyValue)) {
                    return stored;
                }
            }
            return null;
        }

        private static Field primaryKey(Class<?> clazz) {
            String name = PRIMARY_KEYS.get(clazz.getName());
            if (name == null) {
                throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' does not have a primary key defined");
            }
            return field(clazz, name);
        }

        private static <E> E newInstance(Class<E> clazz) {
            if (!RealmObject.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException(clazz.getName() + " is not part of the schema for this Realm");
            }
            try {
                Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
            }
        }

        /** Persisted fields of a model class (its own and superclasses' below RealmObject), by name. */
        private static Map<String, Field> fields(Class<?> clazz) {
            return FIELDS.computeIfAbsent(clazz, c -> {
                Map<String, Field> fields = new LinkedHashMap<>();
                for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                    for (Field field : k.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        // A field marked @Ignore is still stored and copied here; Realm Java
                        // leaves @Ignore fields out of the schema.
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.putIfAbsent(field.getName(), field);
                        }
                    }
                }
                return fields;
            });
        }

        static Field field(Class<?> clazz, String name) {
            Field field = RealmObject.class.isAssignableFrom(clazz) ? fields(clazz).get(name) : null;
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + clazz.getSimpleName());
            }
            return field;
        }

        static Object read(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void write(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
