// Stand-in for Realm (io.realm.RealmList): the list a model keeps of other stored objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    // Queries what the list holds when the results are read.
    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(this));
    }

    public E first() {
        return get(0);
    }

    public E last() {
        return get(size() - 1);
    }
}
