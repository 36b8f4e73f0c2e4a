/*
 * Lists Bluetooth devices whose names pass PCMManagerApp.isValidPattern and lets the user search
 * for more, bond with a found device and unpair a bonded one. onResume reads the adapter and shows
 * either a link to the system Bluetooth settings or the paired list with a search button. On M and
 * later, discovery starts only after the location permission is granted. One BroadcastReceiver,
 * registered in onCreate and unregistered in onDestroy, collects found devices, rebuilds the list
 * adapter when discovery ends and refreshes both lists on bond changes. List clicks go to
 * handleBluetoothDevice, whose section number picks unpair or bond.
 */
package com.garnoren.pcmmanager.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.BluetoothDeviceAdapter;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.service.ClassicHandlerService;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import timber.log.Timber;

public class PairActivity extends AppCompatActivity {

    private static final String LOCATION_FINE = "android.permission.ACCESS_FINE_LOCATION";

    // Services to wrap bluetooth
    private ClassicHandlerService mBluetoothService;

    // Activity bindings
    private boolean mBound = false;

    // Bluetooth adapters
    private BluetoothAdapter mBluetoothAdapter;

    // Lists of devices
    private ArrayList<BluetoothDevice> mPairedDeviceList = new ArrayList<>();
    /**
     * Devices seen in the current search that are neither bonded nor already listed. Each search
     * click assigns a new list, and it is cleared after a list click or a bond change.
     */
    private ArrayList<BluetoothDevice> mFoundDeviceList  = new ArrayList<>();

    // Bluetooth device receyc view
    private RecyclerView mBluetoothDeviceRecycler;

    // Adapter for recycler
    private BluetoothDeviceAdapter mAdapter;

    private LinearLayoutManager mLayoutManager;

    // Buttons
    private Button mStartSearchingBtn;

    // Snackbars
    private Snackbar mErrorSnackbar;

    /**
     * Counts the devices added in the current search. It is reset on each search click and read
     * when discovery finishes to choose between the "none found" snackbar and showing the list.
     */
    private int mDevicesFound = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set intentfilters so we know when devices are found / connection state
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // Intent filter for discovery oompleted
        IntentFilter discovery = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        //Intent filter for bond state change
        IntentFilter bondStateChange = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // The same receiver is registered once per action. The single unregisterReceiver in
        // onDestroy removes all three registrations. Because registration happens in onCreate,
        // broadcasts still arrive while the activity is paused.
        registerReceiver(mBluetoothActionReceiver, filter);
        registerReceiver(mBluetoothActionReceiver, discovery);
        registerReceiver(mBluetoothActionReceiver, bondStateChange);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Read on every resume, so after the user turns Bluetooth on in settings and comes back,
        // this method switches to the device list.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Is bluetooth supported on this device && enabled
        boolean bluetoothEnabled = !(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled());

        View disconnectedView = findViewById(R.id.disconnected_view);
        View catPairView      = findViewById(R.id.catpair_layout);

        if(!bluetoothEnabled) {
            disconnectedView.setVisibility(View.VISIBLE);
            catPairView.setVisibility(View.GONE);
            findViewById(R.id.bluetooth_settings_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    try {
                        intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // First targets the settings app's Bluetooth screen by explicit component.
                        // If starting it throws, the catch falls back to the public
                        // ACTION_BLUETOOTH_SETTINGS action.
                        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                        intent.setComponent(cn);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Timber.w("Could not start Bluetooth settings " + ex);
                        intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

        } else {
            disconnectedView.setVisibility(View.GONE);
            catPairView.setVisibility(View.VISIBLE);

            // Get paired devices
            generatePairedList();

            // Setup search for devices button
            mStartSearchingBtn = findViewById(R.id.bluetooth_search_button);

            mStartSearchingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDevicesFound = 0;
                    // A fresh list is assigned rather than clearing the old one. The receiver
                    // fills this new list, and it reaches the recycler when a new adapter is built
                    // on ACTION_DISCOVERY_FINISHED.
                    mFoundDeviceList = new ArrayList<BluetoothDevice>(); // reset
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The permission request is asynchronous, so discovery waits for the
                        // grant: fineLocationGranted calls updateUI, which starts it.
                        Ask.on(PairActivity.this)
                                .forPermissions(LOCATION_FINE)
                                .withRationales(getString(R.string.dialog_permission_location))
                                .go();
                    } else {
                        // Below M no runtime permission is asked. updateUI(false) starts
                        // discovery; if a scan is already running, passing true only resets the
                        // button label, so a second press during a scan does not restart it.
                        updateUI(mBluetoothAdapter.isDiscovering());
                    }
                }
            });

            // Recycler view for devices
            mBluetoothDeviceRecycler = findViewById(R.id.bluetooth_devices_recyclerview);

            // View manager
            mLayoutManager = new LinearLayoutManager(this);
            mBluetoothDeviceRecycler.setLayoutManager(mLayoutManager);

            // A new adapter is built on each resume from the freshly generated paired list and the
            // current found list, replacing any earlier one.
            mAdapter = new BluetoothDeviceAdapter(mPairedDeviceList, mFoundDeviceList, new BluetoothDeviceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int section, BluetoothDevice device) {
                    try {
                        handleBluetoothDevice(section, device);
                    } catch (InterruptedException ex) {
                        Timber.w(ex);
                    }
                }
            });
            mBluetoothDeviceRecycler.setAdapter(mAdapter);
            // The empty view is hidden only when bonded devices exist; otherwise the layout's own
            // visibility is kept until a search finds something.
            if(mPairedDeviceList.size() > 0 ){
                findViewById(R.id.empty_recycler_view).setVisibility(View.GONE);
                mBluetoothDeviceRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Matches the three registerReceiver calls in onCreate.
        unregisterReceiver(mBluetoothActionReceiver);
    }

    /**
     * Called by the "ask" library once the fine location permission is granted
     */
    @AskGranted(LOCATION_FINE)
    public void fineLocationGranted()
    {
        // Uses the same toggle as the pre-M path, so discovery starts only if none is running.
        updateUI(mBluetoothAdapter.isDiscovering());
    }

    /**
     * Denial does nothing: no discovery starts and the button keeps its label.
     */
    @AskDenied(LOCATION_FINE)
    public void warnBleScanWillFailWithNoLocationAccess()
    {
    }

    /**
     * The argument is the scan state before the call. true resets the button to its idle label
     * without touching discovery; false starts discovery and shows the searching label. The
     * receiver passes true when a scan finishes, and the button is looked up again in that branch.
     */
    private void updateUI(boolean discovering) {
        if(discovering) {
            mStartSearchingBtn = findViewById(R.id.bluetooth_search_button);
            mStartSearchingBtn.setText(R.string.search_for_devices);
        } else {
            // Start discovery of nearby devices
            mBluetoothAdapter.startDiscovery();
            mStartSearchingBtn.setText(R.string.searching_for_devices);
        }
    }

    /**
     * Section 0 is handled as a paired device (unpair dialog) and section 1 as a found device
     * (bond). Any other value only clears the found list and rebuilds the adapter below.
     */
    private void handleBluetoothDevice(final int section, final BluetoothDevice device) throws InterruptedException {
        if(section == 0) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder
                .title(R.string.dialog_title_paired_device)
                .positiveText(R.string.dialog_action_done)
                .negativeText(R.string.dialog_action_unpair)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The dialog is closed before the database work and the unbonding.
                        dialog.dismiss();

                        // Get the current realm instance.
                        Realm realm;
                        // If opening the default instance throws, the app's Realm is initialised
                        // with a null context and the open is tried once more.
                        try {
                            realm = Realm.getDefaultInstance();
                        } catch (Exception ex) {
                            PCMManagerApp.getInstance().initRealm(null);
                            realm = Realm.getDefaultInstance();
                        }
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Every active survey log whose locatorId equals the device name
                                // is marked inactive in one transaction. This runs before the bond
                                // is removed, so the logs are closed even if removeBond later
                                // fails.
                                RealmResults<SurveyLog> deviceLogs = realm.where(SurveyLog.class)
                                        .equalTo("locatorId", device.getName())
                                        .equalTo("isActive", true)
                                        .findAll();
                                for(SurveyLog log : deviceLogs) {
                                    log.setActive(false);
                                    realm.copyToRealmOrUpdate(log);
                                }
                            }
                        });
                        // Closed here because this callback opened the instance.
                        realm.close();

                        // removeBond is not public, so it is invoked through reflection
                        try {
                            // Any failure in the reflective call or in the list update that
                            // follows is logged and shown, and the list is left as it was.
                            Method removeBond = device.getClass()
                                    .getMethod("removeBond", (Class[]) null);
                            removeBond.invoke(device, (Object[]) null);
                            // The bonded list is read again, and the device is also removed by
                            // hand in case it is still reported as bonded. The adapter then gets
                            // the new list object.
                            generatePairedList();
                            mPairedDeviceList.remove(device);
                            mAdapter.setPairedList(mPairedDeviceList);
                            mAdapter.notifyDataSetChanged();
                            // The empty view returns only when both the paired and the found lists
                            // are empty.
                            if(mPairedDeviceList.size() + mFoundDeviceList.size() == 0) {
                                findViewById(R.id.empty_recycler_view).setVisibility(View.VISIBLE);
                                mBluetoothDeviceRecycler.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            Timber.w(ex);
                            mErrorSnackbar = Snackbar.make(findViewById(R.id.pcm_pairing_root), R.string.error_unpairing_failed, Snackbar.LENGTH_SHORT);
                            mErrorSnackbar.show();
                        }
                    }
                });
                String bluetoothType = getString(R.string.bluetooth_type_classic);
                builder.content(getString(R.string.dialog_paired_device_desc, device.getName(), bluetoothType));
                builder.show();
            } else if(section == 1) {
                // createBond returns false only when bonding cannot start. Whether the bond
                // succeeds is reported later through ACTION_BOND_STATE_CHANGED in the receiver.
                boolean bondingBegun = device.createBond();
                if(!bondingBegun) {
                    mErrorSnackbar = Snackbar.make(findViewById(R.id.pcm_pairing_root), R.string.error_bonding_failed, Snackbar.LENGTH_SHORT);
                    mErrorSnackbar.show();
                }
            }
        // This runs straight after either branch, so for section 0 it runs before the dialog is
        // answered.
        mFoundDeviceList.clear();
        // Every click replaces the adapter with one built on the now-empty found list, so found
        // devices leave the list even when bonding fails. The unpair callback above reads mAdapter
        // when it runs, so it updates this new adapter.
        mAdapter = new BluetoothDeviceAdapter(mPairedDeviceList, mFoundDeviceList, new BluetoothDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int section, BluetoothDevice device) {
                try {
                    handleBluetoothDevice(section, device);
                } catch (InterruptedException ex) { Timber.w(ex); }
            }
        });
        mBluetoothDeviceRecycler.setAdapter(mAdapter);
        mBluetoothDeviceRecycler.invalidate();
    }

    // The BroadcastReceiver that listens for discovered devices and
    // changes due to device bonding
    private final BroadcastReceiver mBluetoothActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice devFound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices without a name are skipped, since isValidPattern is applied to the name.
                if(devFound.getName() != null) {
                    Timber.w("Found " + devFound.getName() + " : " + devFound.getAddress());
                    if(PCMManagerApp.isValidPattern(devFound.getName())) {
                        // ACTION_FOUND can repeat for one device during a scan. contains relies on
                        // BluetoothDevice.equals, which compares addresses, so each device is
                        // added once and bonded devices are not listed twice.
                        if(!mFoundDeviceList.contains(devFound) && !mPairedDeviceList.contains(devFound)) {
                            mFoundDeviceList.add(devFound);
                            ++mDevicesFound;
                        }
                    }
                }
            // When discovery is finished, reset the search button and show the found devices
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Passing true resets the button label without starting another scan.
                updateUI(true);
                // Only devices accepted in this search count. A scan that saw only bonded or
                // non-matching devices therefore shows the "none found" snackbar.
                if(mDevicesFound == 0) {
                    mErrorSnackbar = Snackbar.make(findViewById(R.id.pcm_pairing_root), R.string.error_no_bluetooth_found, Snackbar.LENGTH_SHORT);
                    mErrorSnackbar.show();
                } else {
                    findViewById(R.id.empty_recycler_view).setVisibility(View.GONE);
                    mBluetoothDeviceRecycler.setVisibility(View.VISIBLE);
                    // A new adapter is needed because the search click replaced mFoundDeviceList
                    // with a new list object.
                    mAdapter = new BluetoothDeviceAdapter(mPairedDeviceList, mFoundDeviceList, new BluetoothDeviceAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int section, BluetoothDevice device) {
                            try {
                                handleBluetoothDevice(section, device);
                            } catch (InterruptedException ex) {
                                Timber.w(ex);
                            }
                        }
                    });
                    mBluetoothDeviceRecycler.setAdapter(mAdapter);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // ERROR is used when an extra is missing; it matches none of the branches below,
                // so such a broadcast is ignored.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // A bond just completed: the paired list is read again so the new device appears
                // there, the found list is emptied, and the adapter is updated in place.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    generatePairedList();
                    mFoundDeviceList.clear();
                    // mAdapter is still null if onResume never built the list, as happens while
                    // Bluetooth is off.
                    if(mAdapter == null) {
                        mAdapter = new BluetoothDeviceAdapter(mPairedDeviceList, mFoundDeviceList, new BluetoothDeviceAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int section, BluetoothDevice device) {
                                try {
                                    handleBluetoothDevice(section, device);
                                } catch (InterruptedException ex) { Timber.w(ex); }
                            }
                        });
                    }
                    mAdapter.setFoundList(mFoundDeviceList);
                    mAdapter.setPairedList(mPairedDeviceList);
                    mAdapter.notifyDataSetChanged();
                    mErrorSnackbar = Snackbar.make(findViewById(R.id.pcm_pairing_root), R.string.error_bonding_successful, Snackbar.LENGTH_SHORT);
                    mErrorSnackbar.show();
                } else if (state != BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDED){
                    // Disconnected
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING){
                    generatePairedList();
                    mFoundDeviceList.clear();
                    if(mAdapter == null) {
                        mAdapter = new BluetoothDeviceAdapter(mPairedDeviceList, mFoundDeviceList, new BluetoothDeviceAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int section, BluetoothDevice device) {
                                try {
                                    handleBluetoothDevice(section, device);
                                } catch (InterruptedException ex) { Timber.w(ex); }
                            }
                        });
                    }
                    mAdapter.setFoundList(mFoundDeviceList);
                    mAdapter.setPairedList(mPairedDeviceList);
                    mAdapter.notifyDataSetChanged();
                    mErrorSnackbar = Snackbar.make(findViewById(R.id.pcm_pairing_root), R.string.error_bonding_failed, Snackbar.LENGTH_SHORT);
                    mErrorSnackbar.show();
                }
            }
            }
    };

    /**
     * Builds a new ArrayList holding only bonded devices whose names pass isValidPattern; an empty
     * bonded set gives an empty list. The old list object is left unchanged, so anything built on
     * it, such as an adapter, sees the new devices only after it is given the new list.
     */
    private void generatePairedList() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        mPairedDeviceList = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {
                    if(PCMManagerApp.isValidPattern(device.getName())) {
                        mPairedDeviceList.add(device);
                    }
            }
        }
    }
}
