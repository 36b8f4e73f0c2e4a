// Stand-in for Realm (io.realm.Realm): one process-wide in-memory object store, by class, keyed by
// each class's @PrimaryKey field. Queries hand out the stored instances, so setters change the store.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    // Guards the store: the log transfer and the GPS reader write from their own threads.
    static final Object LOCK = new Object();
    private static final Map<Class<?>, Map<Object, RealmObject>> STORE = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        // Nothing to open: the store lives in memory.
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("No default RealmConfiguration was set");
        }
        return new Realm();
    }

    // There is only the one store, whatever the configuration: this empties it.
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (LOCK) {
            STORE.clear();
        }
        return true;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // Transactions run one at a time.
    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            transaction.execute(this);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        return new RealmQuery<>(() -> new ArrayList<>((Collection<E>) table(clazz).values()));
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (LOCK) {
            return store(object);
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (LOCK) {
            return detach(object);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    // Removes the object from the store and from the lists of stored objects that hold it.
    static void delete(RealmObject object) {
        synchronized (LOCK) {
            Map<Object, RealmObject> table = table(object.getClass());
            Object key = read(object, primaryKey(object.getClass()).getName());
            if (table.get(key) == object) {
                table.remove(key);
            }
            for (Map<Object, RealmObject> holders : STORE.values()) {
                for (RealmObject holder : holders.values()) {
                    for (Field field : fields(holder.getClass())) {
                        Object value = get(field, holder);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(item -> item == object);
                        }
                    }
                }
            }
        }
    }

    // Value of the named field, for queries and sorting.
    static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    field.setAccessible(true);
                    return get(field, object);
                }
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    private static Map<Object, RealmObject> table(Class<?> clazz) {
        return STORE.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    // Puts the object in the store under its key, or copies its values into the object already
    // stored under that key. Objects in its RealmObject and RealmList fields are stored too.
    @SuppressWarnings("unchecked")
    private static <E> E store(E object) {
        Map<Object, RealmObject> table = table(object.getClass());
        Object key = read(object, primaryKey(object.getClass()).getName());
        E stored = (E) table.get(key);
        if (stored == null) {
            stored = newInstance(object);
            table.put(key, (RealmObject) stored);
        }
        copyFields(object, stored, true);
        return stored;
    }

    // A copy outside the store, with copies of the objects it holds.
    private static <E> E detach(E object) {
        E copy = newInstance(object);
        copyFields(object, copy, false);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void copyFields(Object from, Object to, boolean toStore) {
        for (Field field : fields(from.getClass())) {
            Object value = get(field, from);
            if (value instanceof RealmObject) {
                value = toStore ? store(value) : detach(value);
            } else if (value instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object item : (RealmList<?>) value) {
                    items.add(item instanceof RealmObject ? (toStore ? store(item) : detach(item)) : item);
                }
                // The target keeps its own list, so lists read from a stored object stay current.
                RealmList<Object> list = (RealmList<Object>) get(field, to);
                if (list == null) {
                    list = new RealmList<>();
                }
                list.clear();
                list.addAll(items);
                value = list;
            }
            try {
                field.set(to, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field");
    }

    // The instance fields of a model class and its superclasses below RealmObject.
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
