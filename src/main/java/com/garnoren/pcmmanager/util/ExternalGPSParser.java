package com.garnoren.pcmmanager.util;

import android.content.SharedPreferences;

import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;

import io.realm.Realm;

/**
 * Stores $GPGGA sentences as ExternalGPSDatapoint records in Realm, cycling through ids 1 to 300.
 */
public class ExternalGPSParser {

    private static final int CACHE_SIZE = 300;

    public static void parseExternalGPSString(final String source,  final String sentence)
    {
        // Other sentence types, e.g. $GPRMC or $GNGGA, are ignored.
        if (sentence.startsWith("$GPGGA"))
        {
            Realm realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A sentence needs at least ten fields. It is stored only when field 7
                    // (satellites) is non-empty and not "0", and field 2 (latitude) is non-empty.
                    String[] fields = sentence.split(",");
                    // $GPGGA,170834,4124.8963,N,08151.6838,W,1,05,1.5,280.2,M,-34.0,M,,,*75 is format
                    // fields[1] = utc time
                    // fields[2] = lat
                    // fields[4] = long
                    // fields[6] = fix
                    // fields[7] = sats
                    // fields[8] = dilution
                    // fields[9] = altitude

                    if(fields.length >= 10 && !fields[7].equals("0") && fields[7].length() != 0 && fields[2].length() != 0) {
                        SharedPreferences settings = PCMManagerApp.getApplicationSharedPreferences();
                        // copyToRealmOrUpdate replaces the record with the same id. After id 300
                        // the counter wraps to 1, so the oldest point is overwritten and at most
                        // 300 are kept.
                        int id = settings.getInt("datapointId", 1);

                        ExternalGPSDatapoint exData = new ExternalGPSDatapoint(
                                id,
                                source,
                                fields[2], // lat
                                fields[3], // N/S
                                fields[4], // long
                                fields[5], // E/W
                                fields[1], // utc
                                fields[7], // sats
                                fields[8],
                                fields[9],
                                fields[6]
                        );
                        // Points without a timestamp are not stored, and the id is not advanced.
                        if(exData.getTimeStamp() != null) {
                            realm.copyToRealmOrUpdate(exData);

                            SharedPreferences.Editor ed = settings.edit();
                            // Limit size of realm records carrying count of points to CACHE_SIZE
                            if (id == CACHE_SIZE) {
                                ed.putInt("datapointId", 1);
                            } else {
                                ed.putInt("datapointId", (id + 1));
                            }
                            ed.apply();
                        }
                    }
                }
            });

            realm.close();
        }
    }
}
