/*
 * Shared setup and screen actions for the reminder tests. storePersonWithBand builds the database
 * state: an account, person p1, the default unit, and a freshly started band bound to p1, with
 * Bluetooth on. connect then finds that band by scanning and opens a gateway connection to it. The
 * remaining helpers act on the fragment in front of a FragmentActivity and on any alert dialog
 * shown. Each action idles the main looper afterwards so posted work runs before the next
 * assertion.
 */
package com.evrebex.tracker.pedometer.reminder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerDataHandler;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.PedometerConnectionConfig;
import com.evrebex.tracker.pedometer.common.AlertDialog;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The state the settings and reminder screens start from: a logged-in person with a bound
 * stand-in band, connected as the main screen connects it; and the taps of those screens.
 */
public class BoundBand {

    /**
     * Does not connect: tests that need a live band call connect afterwards, and the others use
     * the disconnected state.
     */
    public static StandInBand storePersonWithBand() {
        // Stops earlier tests' bands so only this band advertises.
        StandInBand.stopAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Accounts account = new Accounts();
        account.setServerId("a1");
        account.setAccountName("ann@example.com");
        account.saveToDatabase();
        Persons person = new Persons();
        person.setServerId("p1");
        person.setNickName("Ann");
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        Unit.saveDefaultUnit();
        StandInBand band = StandInBand.start("A1B205C3D4E5");
        Device device = new Device();
        device.setName(band.getName());
        device.setPersonId("p1");
        // The device row ties the band's name to p1, which is what marks the band as bound.
        device.save();
        return band;
    }

    /** Scans for the band and connects to it with the band's data handler, as MainActivity does. */
    public static void connect(final StandInBand band) {
        // A one-slot array lets the listener hand back the match. If no advertised name matches,
        // it stays null and connect is called with null.
        final BluetoothDevice[] found = new BluetoothDevice[1];
        DeviceScannedListener listener = new DeviceScannedListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] record) {
                // The band is matched by the name parsed from its scan record, the same name
                // stored for the device.
                if (band.getName().equals(Utils.getDeviceNameFromBroadCastData(record))) {
                    found[0] = device;
                }
            }
        };
        // The data handler is set before scanning and connecting, so the band's replies are parsed
        // once the link is up.
        GatewayProxy.getInstance().setDataHandler(new PedometerDataHandler());
        GatewayProxy.getInstance().startScan(listener);
        // Scanning lasts 1.5 s of looper time before it stops, and another 1.5 s follows the
        // connect.
        idle(1500);
        GatewayProxy.getInstance().stopScan(listener);
        GatewayProxy.getInstance().connect(found[0], PedometerConnectionConfig.getInstance());
        idle(1500);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Fragment top(FragmentActivity activity) {
        // The fragment in the content container is the page currently in front.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(FragmentActivity activity, int id) {
        // The cast is unchecked, so a wrong view type fails with a ClassCastException where the
        // result is assigned.
        return (T) top(activity).getView().findViewById(id);
    }

    public static void click(FragmentActivity activity, int id) {
        find(activity, id).performClick();
        // A 100 ms idle lets the click's posted work and any band reply run.
        idle(100);
    }

    /** The alert dialog on screen, or null. */
    public static AlertDialog alert(FragmentActivity activity) {
        // Dialogs that are no longer added are skipped, so this gives null once an answered dialog
        // has closed.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDialog && fragment.isAdded()) {
                return (AlertDialog) fragment;
            }
        }
        return null;
    }

    public static void answer(FragmentActivity activity, boolean confirm) {
        // The right button confirms and the left one cancels. With no dialog showing, alert gives
        // null and this call throws.
        alert(activity).getView().findViewById(confirm ? R.id.button_alert_right : R.id.button_alert_left).performClick();
        idle(100);
    }
}
