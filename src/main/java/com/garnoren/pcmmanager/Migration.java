/*
 * Upgrades a Realm store's schema in order from its stored version, mostly adding and deriving
 * PCMDataPoint fields and also reshaping SurveyLog and ExternalGPSDatapoint. migrate is one chain
 * of if-blocks, each guarded by the current oldVersion, and the blocks for 0 through 6 each
 * increment oldVersion so the next block fires in the same call. A store at version 0 therefore
 * passes through every step in sequence. Most steps check hasField first, so an existing column is
 * left alone while the version still advances. New columns are filled row by row through
 * RealmObjectSchema.Function transforms that read values from existing fields.
 */
package com.garnoren.pcmmanager;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import timber.log.Timber;

/**
 * Holds no state, so all instances behave alike, which the equals and hashCode overrides below
 * reflect.
 */
public class Migration implements RealmMigration {

    /**
     * oldVersion is a parameter copy that the method advances itself; newVersion is read only for
     * log messages and never decides which steps run.
     */
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        Log.i("CS","Migrating from old schema " + oldVersion + " to new schema " + newVersion);

        // A stored version of -1 is handled exactly like 0, so both start the chain at the version
        // 1 step.
        if (oldVersion == 0 || oldVersion == -1) {
            // Migrate to version 1: add f8dB gain field to PCM Data Point
            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            Log.i("CS","Migrating to version 1. ");

            // An existing column skips only the add; oldVersion still advances below, so running
            // against a store that already has the field does not fail on a duplicate.
            if (pcmDataPointSchema.hasField("f8dB")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {

                // Fills each existing row with f8 as decibels relative to 0.001,
                // 20*log10(f8*1000): f8 = 0.1 gives 20*log10(100) = 40 dB.
                pcmDataPointSchema.addField("f8dB", float.class, null)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                float f8 = obj.getFloat("f8");
                                // Without the clamp, zero or negative f8 would make log10 return
                                // -Infinity or NaN; the floor 0.001 maps to 20*log10(1) = 0, so
                                // the stored gain is never below 0 dB.
                                if (f8 < 0.001) {
                                    f8 = 0.001F;
                                }
                                obj.set("f8dB", (float) (20 * Math.log10(f8 * 1000)));
                                Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : F8 value : " + obj.getFloat("f8") + " || Gain value (f8dB) : " + obj.getFloat("f8dB"));

                            }
                        });
            }
            // Advancing the local copy is what lets the version 2 block run next in this same
            // call.
            oldVersion++;
        }
        if (oldVersion == 1) {

            // Migrate to version 2: Add coverdepth field to PCM Data Point

            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            schema.get("PCMDataPointBaidu");

            Log.i("CS","Migrating to version 2. ");

            if (pcmDataPointSchema.hasField("coverDepth")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {

                // The derived value depends on f1 and pipeDiameter already holding their final
                // values for each row.
                pcmDataPointSchema.addField("coverDepth", float.class , null)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                float f1 = obj.getFloat("f1");
                                float pipeDiameter = (float) obj.getDouble("pipeDiameter");
                                // Cover depth is centre depth f1 less half the diameter: f1 = 1.2
                                // and pipeDiameter = 0.4 give 1.0; a negative diameter leaves f1
                                // unchanged.
                                if (pipeDiameter >= 0.0) {
                                    // pipeDiameter is reused here to hold the computed cover depth
                                    // rather than the diameter.
                                    pipeDiameter = (float) (f1 - (pipeDiameter/2.0));
                                } else {
                                    pipeDiameter = f1;
                                }
                                obj.set("coverDepth", pipeDiameter);
                                Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : Center depth : "+ obj.getFloat("f1") +" || Pipe diameter : " + obj.getDouble("pipeDiameter") + " || Cover depth : " + obj.getFloat("coverDepth"));

                            }
                        });

            }

            oldVersion++;
        }

        if (oldVersion == 2) {

            // Migrate to version 3: add current loss field to PCM Data Point

            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            Log.i("CS","Migrating to version: " + newVersion);

            if (pcmDataPointSchema.hasField("currentLoss")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                // Added without a transform, so no row value is derived from other fields at this
                // step.
                pcmDataPointSchema
                        .addField("currentLoss", float.class, null);
            }
            oldVersion++;
        }

        if (oldVersion == 3) {

            // Migrate to version 4: add imperial cover depth field to PCM datapoint
            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            Log.i("CS","Migrating to version: " + newVersion);

            if (pcmDataPointSchema.hasField("coverDepthImperial")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                // Reads coverDepth written by the version 2 step, so that step must run first for
                // the imperial value to be meaningful.
                pcmDataPointSchema.addField("coverDepthImperial", float.class, null)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                float coverDepthMetric = obj.getFloat("coverDepth");
                                // Multiplies by 3.28084, the feet-per-metre factor: a cover depth
                                // of 1.5 becomes about 4.92.
                                coverDepthMetric = (float) (coverDepthMetric * 3.28084);
                                obj.set("coverDepthImperial", coverDepthMetric);
                                Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : Cover depth metric : "+ obj.getFloat("coverDepth") +" || Cover depth imperial : " + obj.getFloat("coverDepthImperial"));

                            }
                        });
            }

            oldVersion++;
        }

        if (oldVersion == 4) {

            // Migrate to version 5: add imperial current loss field to PCM datapoint

            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            Log.i("CS","Migrating to version: " + newVersion);

            if (pcmDataPointSchema.hasField("currentLossImperial")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                // Reads currentLoss, which the version 3 step added without deriving any values.
                pcmDataPointSchema.addField("currentLossImperial", float.class, null)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                float currentLossMetric = obj.getFloat("currentLoss");
                                // A current loss of 10 becomes about 3.048.
                                currentLossMetric = (float)((currentLossMetric * 0.3047999902464003));
                                obj.set("currentLossImperial", currentLossMetric);
                                Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : Current loss metric : "+ obj.getFloat("currentLoss") +" || Current loss imperial : " + obj.getFloat("currentLossImperial"));

                            }
                        });
            }

            oldVersion++;
        }


        if (oldVersion == 5) {

            // Migrate to version 6: add field (transferstamp) to PCM datapoint & Set all to date of creation.

            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            Log.i("CS","Migrating to version: " + newVersion);

            if (pcmDataPointSchema.hasField("transferstamp")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                // Each row's transferstamp starts equal to its timestamp; a null timestamp is
                // copied across as null.
                pcmDataPointSchema.addField("transferstamp", Date.class, null)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                Date timestamp = obj.getDate("timestamp");
                                obj.set("transferstamp", timestamp);
                                Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : Setting transfer date : "+ obj.getDate("transferstamp") +" same as log date " + obj.getDate("timestamp"));
                            }
                        });
            }

            // The next two columns are added empty, with no transform deriving their values.
            if (pcmDataPointSchema.hasField("locateCurrentLoss")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                pcmDataPointSchema.addField("locateCurrentLoss", float.class, null);
            }

            if (pcmDataPointSchema.hasField("locateCurrentLossImperial")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                pcmDataPointSchema.addField("locateCurrentLossImperial", float.class, null);
            }

            if (pcmDataPointSchema.hasField("f3dB")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                // This attempt assumes f3 is a float column; getFloat on a string column throws
                // IllegalArgumentException, which switches to the parsing path in the catch.
                try {
                    pcmDataPointSchema.addField("f3dB", float.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    float f3dB = obj.getFloat("f3");
                                    if (f3dB < 0.001) {
                                        f3dB = 0.001F;
                                    }
                                    obj.set("f3dB", (float) (20 * Math.log10(f3dB * 1000)));
                                    Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : F3 value : " + obj.getFloat("f3") + " || Gain value (f3dB) : " + obj.getFloat("f3dB"));
                                }
                            });

                } catch (IllegalArgumentException oldF3) {
                    // f3 is still stored as a string: parse it instead
                    if (!pcmDataPointSchema.hasField("f3dB")) {
                        // addField in the try can succeed before its transform throws, so f3dB may
                        // already exist; the hasField check above prevents adding it twice.
                        try {
                            pcmDataPointSchema.addField("f3dB", float.class);
                        } catch (Exception e) {
                            // A failed add is only logged; the transform below still runs and
                            // writes f3dB on each row.
                            Timber.w("eAdd");
                        }
                    }

                    // Transforms the whole PCMDataPoint table again, reading f3 as text this time.
                    pcmDataPointSchema
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    try {
                                        // f3 = "0.5" parses to 0.5, giving 20*log10(500), about
                                        // 53.98 dB.
                                        float f3dB = Float.parseFloat(obj.getString("f3"));
                                        // Clamped as in the float branch above.
                                        if (f3dB < 0.001) {
                                            f3dB = 0.001F;
                                        }
                                        obj.set("f3dB", (float) (20 * Math.log10(f3dB * 1000)));
                                        Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : F3 value : " + obj.getString("f3") + " || Gain value (f3dB) : " + obj.getFloat("f3dB"));

                                    } catch (Exception e) {
                                        // Null, empty or non-numeric f3 text lands here, and the
                                        // row gets 0.0 dB, the same value as the clamped floor.
                                        Timber.w(e);
                                        obj.set("f3dB", 0.0F);
                                        Log.i("CS", "Migrating PCMDataPoint row " + obj.getString("id") + " : F3 value : " + obj.getString("f3") + " || Gain value (f3dB) : " + obj.getFloat("f3dB"));
                                    }
                                }
                            });
                }
            }

            // Advances past version 5 whichever f3dB path ran.
            oldVersion++;
        }

        if (oldVersion == 6) {

            // Migrate to version 7: add external bitmap, drop Baidu survey points and store f3 as a float

            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            final RealmObjectSchema surveyLogSchema = schema.get("SurveyLog");

            if (pcmDataPointSchema.hasField("extBitmap")) {
                Log.i("CS","Migration unnecessary as target Realm store already has required field");
            }else {
                // Integer.class with REQUIRED gives a non-null integer column.
                pcmDataPointSchema.addField("extBitmap", Integer.class, FieldAttribute.REQUIRED);
            }

            // Removing only when present keeps the step from throwing on stores whose SurveyLog
            // lacks the field.
            if(surveyLogSchema.hasField("surveyDataPointsBaidu")){
                surveyLogSchema.removeField("surveyDataPointsBaidu");
            }

            // The parsed value goes into a temporary column, then the old f3 is dropped so its
            // name is free for the rename; renaming first would clash with the existing f3.
            pcmDataPointSchema
                    .addField("tempF3", float.class)
                    .transform(new RealmObjectSchema.Function() {
                 @Override
                 public void apply(DynamicRealmObject obj) {
                     try {
                         // Each row's f3 text is parsed into the temporary float column.
                         obj.set("tempF3", Float.parseFloat(obj.getString("f3")));
                     } catch (Exception e) {
                         // An empty, null or non-numeric f3 becomes 0, as in the version 6 step.
                         Timber.w(e);
                         obj.set("tempF3", 0.0F);
                     }
                 }
             })
             .removeField("f3")
             .renameField("tempF3","f3");
            // Advances to 7 so the GPS step below runs in the same call.
            oldVersion++;
        }


        if (oldVersion == 7) {

            // Migrate to version 8: store GPS coordinates as doubles

            final RealmObjectSchema pcmDataPointSchema = schema.get("PCMDataPoint");
            // Both schemas are fetched up front; each field below is converted with the same
            // add-copy-remove-rename sequence as f3.
            final RealmObjectSchema externalGPSDataPointSchema = schema.get("ExternalGPSDatapoint");

            // parseDouble here has no catch, so a null or non-numeric latitude throws out of
            // migrate instead of storing a default.
            externalGPSDataPointSchema.addField("templatitude", double.class)
                                        .transform(new RealmObjectSchema.Function() {
                                            @Override
                                            public void apply(DynamicRealmObject obj) {
                                                obj.set("templatitude", Double.parseDouble(obj.getString("latitude")));
                                            }
                                        })
                                        .removeField("latitude")
                                        .renameField("templatitude", "latitude");
            // Longitude follows the same sequence and the same failure behaviour as latitude.
            externalGPSDataPointSchema.addField("templongitude", double.class)
                                        .transform(new RealmObjectSchema.Function() {
                                            @Override
                                            public void apply(DynamicRealmObject obj) {
                                                obj.set("templongitude", Double.parseDouble(obj.getString("longitude")));
                                            }
                                        })
                                        .removeField("longitude")
                                        .renameField("templongitude", "longitude");

            // Double.class makes a nullable boxed column, unlike the primitive double used for the
            // GPS table.
            pcmDataPointSchema.addField("tempexternalLatitude", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Widening a float to double keeps only float precision, so digits
                            // lost when the value was stored as a float are not recovered.
                            obj.set("tempexternalLatitude", (double)obj.getFloat("externalLatitude"));
                        }
                    })
                    .removeField("externalLatitude")
                    .renameField("tempexternalLatitude", "externalLatitude");

            // Longitude is widened the same way as latitude above.
            pcmDataPointSchema.addField("tempexternalLongitude", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("tempexternalLongitude", (double)obj.getFloat("externalLongitude"));
                        }
                    })
                    .removeField("externalLongitude")
                    .renameField("tempexternalLongitude", "externalLongitude");
        }
    }


    /**
     * Returns one constant for all instances, consistent with equals treating every Migration as
     * equal.
     */
    @Override
    public int hashCode() {
        return 72;
    }

    /**
     * Any two Migration instances compare equal, so configurations holding separate instances of
     * this class match.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Migration);
    }
}
