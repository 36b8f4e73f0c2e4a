// Stand-in for Realm (io.realm.DynamicRealm): the in-memory store is always new, at the schema
// version of the configuration it is opened with, so there is no older schema to migrate.
package io.realm;

public class DynamicRealm {

    private final RealmConfiguration configuration;

    private DynamicRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(configuration);
    }

    public long getVersion() {
        return configuration.schemaVersion;
    }

    public void close() {
        // Nothing to release.
    }

    // Only a migration asks for the schema, and none ever runs.
    public RealmSchema getSchema() {
        throw new UnsupportedOperationException("The in-memory store is always new: nothing to migrate");
    }
}
