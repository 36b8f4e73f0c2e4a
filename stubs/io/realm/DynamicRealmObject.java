// Stand-in for Realm (io.realm.DynamicRealmObject): the type Migration is written against; never handed out.
package io.realm;

import java.util.Date;

public interface DynamicRealmObject {

    float getFloat(String fieldName);

    double getDouble(String fieldName);

    String getString(String fieldName);

    Date getDate(String fieldName);

    void set(String fieldName, Object value);
}
