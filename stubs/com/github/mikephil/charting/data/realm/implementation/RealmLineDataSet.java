// Stand-in for MPAndroidChart-Realm's RealmLineDataSet: a line series whose entries are read, by field
// name, from each object of a RealmResults.
package com.github.mikephil.charting.data.realm.implementation;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.realm.RealmResults;

public class RealmLineDataSet<T> extends LineDataSet {

    /**
     * One entry per result, in the results' order: x from the field named xValuesField, y from the
     * field named yValuesField. Both must be numbers.
     */
    public RealmLineDataSet(RealmResults<T> results, String xValuesField, String yValuesField) {
        super(toEntries(results, xValuesField, yValuesField), "");
    }

    private static <T> List<Entry> toEntries(RealmResults<T> results, String xField, String yField) {
        List<Entry> entries = new ArrayList<>();
        for (T object : results) {
            entries.add(new Entry(readFloat(object, xField), readFloat(object, yField)));
        }
        return entries;
    }

    /**
     * Reads through the property's getter (getName), or else the field itself, so that objects
     * whose getters hold the live value are read right.
     */
    private static float readFloat(Object object, String name) {
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            Object value;
            try {
                value = object.getClass().getMethod(getter).invoke(object);
            } catch (NoSuchMethodException e) {
                value = findField(object.getClass(), name).get(object);
            }
            return ((Number) value).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + name + " of " + object.getClass().getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
