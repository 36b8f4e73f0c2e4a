// Stand-in for Realm (io.realm.RealmObjectSchema): the type Migration is written against; never handed out.
package io.realm;

public interface RealmObjectSchema {

    interface Function {
        void apply(DynamicRealmObject obj);
    }

    boolean hasField(String fieldName);

    RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes);

    RealmObjectSchema transform(Function function);

    RealmObjectSchema removeField(String fieldName);

    RealmObjectSchema renameField(String currentFieldName, String newFieldName);
}
