/*
 * Decides where the app goes at launch. It installs a Notifier, starts Crashlytics, opens the
 * Realm database once to check it and stores a default map provider. It then starts RootActivity,
 * RootActivityBaidu or LoginActivity in a cleared task and finishes itself. If the Realm schema
 * needs migration, the database is deleted and the default configuration switches to one that
 * deletes on later migrations; other Realm failures stop startup with a RuntimeException. The
 * login flag defaults to true, so without a stored "isLoggedIn" value the user goes straight to a
 * root activity.
 */
package com.garnoren.pcmmanager.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.garnoren.pcmmanager.util.Notifier;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

import timber.log.Timber;

public class StartupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before any other step in this method.
        PCMManagerApp.getInstance().mNotifier = new Notifier(this);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Log.w("INIT", "Init startup activity");

        try {
            PCMManagerApp.getInstance().initRealm(this);
            // Opening and closing the default instance forces Realm's schema check, so a needed
            // migration throws here rather than in a later screen.
            Realm.getDefaultInstance().close();
        } catch (RealmMigrationNeededException ex) {
            // Handle migration OR just delete the old DB
            Timber.w("Realm migration insufficient, deleting database");
            deleteRealmIfMigrationFails();
        } catch (NullPointerException ex) {
            try {
                Realm.getDefaultInstance().close();
            } catch(RealmMigrationNeededException rmme) {
                Timber.w("Realm migration insufficient, deleting database");
                deleteRealmIfMigrationFails();
            } catch (Exception e2) {
                Timber.w("Realm init failed");
                throw new RuntimeException("STARTUP ACTIVITY: Realm init failed " + e2);
            }
        } catch (Exception ex) {
            Timber.w("Realm init failed");
            // Any other failure is rethrown unchecked, so startup stops here instead of reaching a
            // screen without a database.
            throw new RuntimeException("STARTUP ACTIVITY: Realm init failed " + ex);
        }

        // Check shared prefs to see whether there's persisted data
        SharedPreferences appPrefs = PCMManagerApp.getApplicationSharedPreferences();
        SharedPreferences.Editor prefsEditor = appPrefs.edit();

        // Written only when missing, so an earlier choice is kept. apply writes to disk
        // asynchronously, but the getString below sees the new value at once.
        if(!appPrefs.contains("map_provider")) {
            prefsEditor.putString("map_provider", "google");
            prefsEditor.apply();
        }

        // A missing flag counts as logged in.
        boolean isLoggedIn = appPrefs.getBoolean("isLoggedIn", true);

        // Determine what map provider to use
        String mapProvider = appPrefs.getString("map_provider", null);

        if(isLoggedIn) {
            // mapProvider cannot be null here because the default was written above. Any value
            // other than "google" selects RootActivityBaidu.
            if(mapProvider.equals("google")) {
                Intent rootActivityIntent = new Intent(this, RootActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so back cannot return to this
                // activity.
                rootActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(rootActivityIntent);
            } else {
                Intent rootActivityIntent = new Intent(this, RootActivityBaidu.class);
                rootActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(rootActivityIntent);
            }
        } else {
            Intent loginActivityIntent = new Intent(this, LoginActivity.class);
            loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The extra is passed on only when it is true, since LoginActivity tests only whether
            // the extra is present.
            if(getIntent().hasExtra("forcedOut") && getIntent().getBooleanExtra("forcedOut", false)) {
                loginActivityIntent.putExtra("forcedOut", getIntent().getBooleanExtra("forcedOut", false));
            }
            startActivity(loginActivityIntent);
        }
        // This activity only routes; it closes right after starting the next screen.
        finish();
    }

    // Deletes the Realm file and sets a configuration that deletes it
    // whenever a migration is needed
    private void deleteRealmIfMigrationFails() {
        // deleteRealm removes the file for this configuration, and the same configuration then
        // becomes the default. Later getDefaultInstance calls open an empty database, and
        // deleteRealmIfMigrationNeeded makes future schema changes delete the data instead of
        // throwing.
        long newSchemaVersion = 8;
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(newSchemaVersion)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.deleteRealm(config);
        Realm.setDefaultConfiguration(config);
    }
}
