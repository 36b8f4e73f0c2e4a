// Stand-in for Realm (io.realm.exceptions.RealmMigrationNeededException): never thrown here, the
// in-memory store is always new.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
