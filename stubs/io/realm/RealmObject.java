// Stand-in for Realm (io.realm.RealmObject): the plain base class of the stored models.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
