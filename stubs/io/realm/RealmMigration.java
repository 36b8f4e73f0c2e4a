// Stand-in for Realm (io.realm.RealmMigration): never called, the in-memory store is always new.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
