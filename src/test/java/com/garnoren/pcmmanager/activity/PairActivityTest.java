/*
 * Drives the Bluetooth pairing screen under Robolectric, always reaching it through the main
 * screen's drawer so it gets the intent the app builds. setUp fills a shadow adapter with two
 * bonded devices, one with an instrument name and one phone. Each test then opens the screen,
 * feeds it clicks and system broadcasts, and idles the main looper so posted work runs. It then
 * reads back the visible texts of the device list. The helpers list, item and texts find rows by
 * their shown text, and texts is also used by other screens' tests.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.google.android.material.navigation.NavigationView;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {

    /**
     * The bonded instrument; tests check its bond state after unpairing and keep it in the bonded
     * set when the adapter's set is replaced.
     */
    private BluetoothDevice mInstrument;

    @Before
    public void setUp() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
        mInstrument = device("00:11:22:33:44:01", "PCMx_0001");
        BluetoothDevice phone = device("00:11:22:33:44:99", "Pixel phone");
        // Both devices are asked to bond and are also put into the adapter's bonded set, which is
        // the set the shadow adapter returns as bonded devices.
        mInstrument.createBond();
        phone.createBond();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on so the screen finds Bluetooth enabled.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(mInstrument, phone)));
    }

    @Test
    public void pairedSectionListsOnlyInstruments() {
        // The phone is bonded too but is not listed, so the paired section keeps only the
        // instrument.
        PairActivity pair = openFromDrawer();
        // An empty section shows no header
        assertEquals(Arrays.asList("Paired devices", "PCMx_0001"), texts(list(pair)));
    }

    @Test
    public void foundDeviceThatBondsMovesToPairedSection() {
        // Location is granted before the screen opens, so the search click starts discovery at
        // once instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PairActivity pair = openFromDrawer();
        pair.findViewById(R.id.bluetooth_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice found = device("00:11:22:33:44:02", "PCMx_0002");
        // Sent in the order a real search reports them: one found device, then the end of
        // discovery.
        pair.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        pair.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Paired devices", "PCMx_0001", "Found devices", "PCMx_0002"), texts(list(pair)));

        // Tap the found device; the radio then reports the bond
        item(pair, "PCMx_0002").performClick();
        // After the click the device reports BOND_BONDED; this is checked before the system's bond
        // broadcast is faked.
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        // The adapter's set is replaced to match a radio that now holds the new bond: the phone
        // drops out and the found device joins.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(mInstrument, found)));
        pair.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();

        // Three texts: the paired header and both instruments. The found header is gone because
        // its section is now empty. Order inside the section is not fixed, hence containsAll.
        List<String> listed = texts(list(pair));
        assertEquals(3, listed.size());
        assertTrue(listed.containsAll(Arrays.asList("Paired devices", "PCMx_0001", "PCMx_0002")));
        // The success message is searched for in the whole window, not only in the list.
        assertTrue(texts(pair.getWindow().getDecorView()).contains(pair.getString(R.string.error_bonding_successful)));
    }

    @Test
    public void firstSearchStartsDiscoveryOnceLocationIsGranted() {
        PairActivity pair = openFromDrawer();
        Button search = pair.findViewById(R.id.bluetooth_search_button);
        search.performClick();
        // Without the location permission the first click only requests it, so discovery has not
        // begun.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // The recorded request supplies the code and permissions the screen itself asked with, so
        // the hand-made result matches its request.
        ShadowActivity.PermissionsRequest request = shadowOf(pair).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pair.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Once discovery runs, the button text switches to the searching label.
        assertEquals(pair.getString(R.string.searching_for_devices), search.getText().toString());
    }

    @Test
    public void unpairEndsTheDevicesActiveSurvey() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A stored survey for the instrument's serial, which unpairing has to close.
                realm.copyToRealmOrUpdate(new SurveyLog("PCMx_0001", "Main street", 0.2));
            }
        });
        PairActivity pair = openFromDrawer();

        // Tapping the paired row opens a dialog; its negative action is the one that unpairs.
        item(pair, "PCMx_0001").performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The survey is kept but marked inactive and the bond is removed. With no devices left in
        // either section, the list is hidden.
        assertFalse(realm.where(SurveyLog.class).equalTo("locatorId", "PCMx_0001").findFirst().isActive());
        assertEquals(BluetoothDevice.BOND_NONE, mInstrument.getBondState());
        assertEquals(View.GONE, list(pair).getVisibility());
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // The name set here is what the screen shows and what item() matches on.
        shadowOf(device).setName(name);
        // The radio accepts a bond with it
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    private static PairActivity openFromDrawer() {
        // The drawer item only starts an intent. The pairing screen is built from that captured
        // intent and idled so its startup work has run before tests read it.
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((NavigationView) root.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_bluetooth, 0);
        Intent next = shadowOf(root).getNextStartedActivity();
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pair;
    }

    private static View list(PairActivity pair) {
        return pair.findViewById(R.id.bluetooth_devices_recyclerview);
    }

    /**
     * Scans only the list's direct children and casts each one to TextView, so every row, headers
     * included, must be a TextView. A name that is not found fails the test with an AssertionError
     * that names it.
     */
    private static View item(PairActivity pair, String name) {
        ViewGroup list = (ViewGroup) list(pair);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    // The texts of the visible views under this one, in layout order
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is INVISIBLE or GONE cuts off its whole subtree, so a hidden list gives an
        // empty result.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Depth-first with the parent before its children, so a list with a header and one row
        // gives [header, row].
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
