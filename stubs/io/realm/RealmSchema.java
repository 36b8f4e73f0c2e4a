// Stand-in for Realm (io.realm.RealmSchema): the type Migration is written against; never handed out.
package io.realm;

public interface RealmSchema {
    RealmObjectSchema get(String className);
}
