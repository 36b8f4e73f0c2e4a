// Stand-in for Realm (io.realm.RealmQuery): conditions on fields, read by name, over the objects
// of a class, a list or earlier results.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RealmQuery<E> {

    private final Supplier<List<E>> source;
    // The open groups, innermost first; the last one is the whole query.
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        Group group = groups.peek();
        group.done = group.matches();
        group.term = item -> true;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        groups.peek().and(group.matches());
        return this;
    }

    public RealmResults<E> findAll() {
        final Predicate<E> matches = groups.getLast().matches();
        return new RealmResults<>(() -> source.get().stream().filter(matches).collect(Collectors.toCollection(ArrayList::new)));
    }

    public E findFirst() {
        List<E> found = findAll().snapshot();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> condition(final String fieldName, final Object value, final boolean equal) {
        groups.peek().and(item -> Objects.equals(Realm.read(item, fieldName), value) == equal);
        return this;
    }

    // Conditions are joined by "and" into a term; or() closes the term and starts the next.
    private class Group {
        Predicate<E> done;
        Predicate<E> term = item -> true;

        void and(Predicate<E> condition) {
            term = term.and(condition);
        }

        Predicate<E> matches() {
            return done == null ? term : done.or(term);
        }
    }
}
