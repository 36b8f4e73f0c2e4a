// Stand-in for Realm (io.realm.FieldAttribute): the attribute Migration names.
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
