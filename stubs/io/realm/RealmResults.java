// Stand-in for Realm (io.realm.RealmResults): query results that are worked out again from the
// store (or list) on every read, so they show later changes.
package io.realm;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {

    private final Supplier<List<E>> rows;

    RealmResults(Supplier<List<E>> rows) {
        this.rows = rows;
    }

    // A fresh, modifiable list of the current results.
    List<E> snapshot() {
        synchronized (Realm.LOCK) {
            return rows.get();
        }
    }

    @Override
    public E get(int location) {
        return snapshot().get(location);
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    @Override
    public Iterator<E> iterator() {
        return snapshot().iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this::snapshot);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        final Comparator<E> ascending = Comparator.comparing(
                item -> (Comparable<Object>) Realm.read(item, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return new RealmResults<>(() -> {
            List<E> list = snapshot();
            list.sort(sortOrder == Sort.ASCENDING ? ascending : ascending.reversed());
            return list;
        });
    }

    public E first() {
        return get(0);
    }

    public E last() {
        List<E> list = snapshot();
        return list.get(list.size() - 1);
    }
}
