/*
 * Sets up process-wide state when the app starts: crash reporting, a file-backed Timber log tree,
 * a location service, map SDK initialisation, export folders and a receiver for Bluetooth adapter
 * state changes. The instance and its context are stored in static fields, so the preference,
 * network and service helpers rely on onCreate having run first. It also builds a two-page data
 * point dialog with dot indicators, checks serial number patterns, and prepares the Realm
 * configuration that later Realm calls use by default.
 */
package com.garnoren.pcmmanager.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.multidex.MultiDexApplication;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.SDKInitializer;
import com.crashlytics.android.Crashlytics;
import com.garnoren.pcmmanager.Migration;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.DataPointDialogAdapter;
import com.garnoren.pcmmanager.baidu.LocationService;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.service.BluetoothStateReceiver;

import io.fabric.sdk.android.Fabric;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PCMManagerApp extends MultiDexApplication {

    /**
     * Set in onCreate, and returned by getInstance once that has run.
     */
    private static PCMManagerApp mInstance;
    /**
     * Set in onCreate and read by the preference, network and service helpers, so those helpers
     * only work after onCreate.
     */
    private static Context mContext;
    public  LocationService locationService;
    /**
     * Used with find(), so the pattern may occur anywhere in the serial and the digits may be
     * absent; for example "xPCMx_" matches.
     */
    private static final String VALID_SERIAL = "PCMx_\\d*";
    private static final String VALID_SERIAL_8100 = "RD8100\\d*";
    public Notifier mNotifier = null;
    
    BluetoothStateReceiver btStateReceiver;

    //Directory for log files
    public File LOGFILE_DIR;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Fabric.with(this, new Crashlytics());
        // mkdirs also creates missing parent folders; its boolean result is ignored, so an
        // existing or uncreatable folder is passed over silently.
        LOGFILE_DIR = new File(getFilesDir().getPath() + this.getPackageName()
                + "/logs");
        LOGFILE_DIR.mkdirs();
        // Every Timber call made after this line, including those in this class, also goes to this
        // tree.
        Timber.plant(new FileLogTree(this));
        /***
         * 初始化定位sdk
         */
        locationService = new LocationService(getApplicationContext());

        SDKInitializer.initialize(getApplicationContext());
        
        // From here on the static helpers have a context to work with.
        mContext = this;

        File folder = new File(Environment.getExternalStorageDirectory(), "PCMManager");
        // Same "exports" name that deleteShareFiles empties when it is given the internal files
        // directory.
        File shareFolder = new File(getFilesDir() + "/exports");
        folder.mkdirs();
        shareFolder.mkdirs();
        // register broadCastReceiver
        btStateReceiver = new BluetoothStateReceiver();
        // Only Bluetooth adapter state changes reach the receiver through this filter.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btStateReceiver, filter);

    }

    /**
     * Deletes the entries directly inside storageDir/exports. listFiles returns null if that
     * folder is missing or is not a directory, in which case nothing happens. A non-empty
     * subfolder is not removed because File.delete returns false, and that result is ignored.
     */
    public void deleteShareFiles(File storageDir){
        File shareFile = new File(storageDir, "exports");
        File[] shareFiles = shareFile.listFiles();
        try {
            if (shareFiles != null)
                for (File f : shareFiles) {
                    f.delete();
                }
        } catch (Exception e) {
            Timber.w("Cannot delete file : " + e);
        }
    }
    /**
     * Get singleton instance of PCMManagerApp.
     *
     * @return PCMManagerApp mInstance.
     */
    public static PCMManagerApp getInstance() {
        if (mInstance == null) {
            mInstance = new PCMManagerApp();
        }
        return mInstance;
    }

    public static SharedPreferences getApplicationSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Returns false when there is no active network, and true only when the active one is
     * connected or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Builds a dialog whose pager shows the data point on two pages, passing enableWalk and
     * showConverted to the adapter, with a row of two dots marking the current page. A null
     * dataPoint is only logged, and no dialog is shown.
     */
    public static void showDialogForDataPoint(Context context, PCMDataPoint dataPoint, Boolean enableWalk, int showConverted) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.positiveText(R.string.dialog_accept_done);
        dialogBuilder.title(R.string.dialog_title_log_details);
        dialogBuilder.customView(R.layout.dialog_datapoint_root, false);

        //get the dialog view
        MaterialDialog dialog = dialogBuilder.build();
        LinearLayout viewPagerCountDots;
        // onPageSelected indexes dots by page position, so every page position the pager reports
        // must be below this count.
        int dotsCount = 2;
        ImageView[] dots = new ImageView[dotsCount];

        if (dataPoint == null) {
            Log.i("CS", "Data point is null, cannot display");
        } else {
            DataPointDialogAdapter dataPointDialogAdapter = new DataPointDialogAdapter(context, dataPoint, dialog, enableWalk, showConverted);

            ((ViewPager) dialog.getCustomView().findViewById(R.id.pager_introduction)).setAdapter(dataPointDialogAdapter);
            ((ViewPager) dialog.getCustomView().findViewById(R.id.pager_introduction)).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    for (int i = 0; i < dotsCount; i++) {
                        dots[i].setImageDrawable(context.getResources().getDrawable(R.drawable.item_non_selected_dot));
                    }

                    dots[position].setImageDrawable(context.getResources().getDrawable(R.drawable.item_selected_dot));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            viewPagerCountDots = dialog.getCustomView().findViewById(R.id.viewPagerCountDots);

            // Adds the dots with margins of 4 pixels on each side, because setMargins takes
            // pixels.
            for (int j = 0; j < dotsCount; j++) {
                dots[j] = new ImageView(context);
                dots[j].setImageDrawable(context.getResources().getDrawable(R.drawable.item_non_selected_dot));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 4, 0);

                viewPagerCountDots.addView(dots[j], params);
            }

            // The pager opens on page 0, so the first dot is marked before the dialog is shown.
            dots[0].setImageDrawable(context.getResources().getDrawable(R.drawable.item_selected_dot));

            dialog.show();
        }

    }


    //Determine whether the service has started
    public boolean isThisServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names. Integer.MAX_VALUE puts no practical cap on how
        // many running services are checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //check if serial Number is valid; only the PCMx pattern decides the result
    public static boolean isValidPattern(String serial) {
        // A null serial gives false rather than an exception.
        if (serial == null) return false;
        Pattern patternX = Pattern.compile(VALID_SERIAL);
        Matcher matcherX = patternX.matcher(serial);
        boolean validX = matcherX.find();
        Pattern pattern8100 = Pattern.compile(VALID_SERIAL_8100);
        Matcher matcher8100 = pattern8100.matcher(serial);
        matcher8100.find();

        return validX;
    }
    
    /**
     * Uses the given context, or the application when it is null. After Realm.init, it opens the
     * file once as a DynamicRealm under the version 8 configuration, which lets Migration upgrade
     * an older stored schema. It logs the version, closes the file and installs the configuration
     * as the default.
     */
    public void initRealm(Context context) {
        Context realmContext;
        Timber.w("Requested realm with contexts: " + this + " " + context );
        if(context != null) {
            Timber.w("Attempting to init realm with activity context " + context);
            realmContext = context;
        } else {
            Timber.w("Attempting to init realm with app context " + this);
            realmContext = this;
        }

        // A NullPointerException leads to exactly one retry with the same context, and a failure
        // in that retry propagates. Any other exception is logged and rethrown as a
        // RuntimeException that does not carry the original cause.
        try{
            Realm.init(realmContext);
        } catch (NullPointerException e) {
            Timber.w("Re-attempt to init realm with context " + realmContext);
            Realm.init(realmContext);
        } catch (Exception e) {
            Timber.w("Error INIT REALM" + e);
            throw new RuntimeException("Exception initialising realm");
        }
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(8L)
                .migration(new Migration())
                .build();

        DynamicRealm realm = DynamicRealm.getInstance(configuration);
        Log.i("CS", "Current realm schema version: " + realm.getVersion());
        // Closed at once, because it is opened only to run any migration and to read the version.
        realm.close();

        // Realm.getDefaultInstance() uses this configuration from here on.
        Realm.setDefaultConfiguration(configuration);

    }


}
