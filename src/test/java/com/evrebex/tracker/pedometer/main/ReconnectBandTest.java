package com.evrebex.tracker.pedometer.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evrebex.android.Upgrade.service.UpgradeService;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReconnectBandTest {

    @Test
    public void boundBandIsConnectedOnResumeAfterADropAndAfterBluetoothComesOn() {
        signIn();
        StandInBand band = StandInBand.start("A1B205C3D4E5");
        Device device = new Device();
        device.setName(band.getName());
        // A stored device carrying the band's name is what makes the band count as bound here.
        device.saveToDataBase();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on and the phone reports BLE before the screen starts, so the activity sees
        // a usable adapter at creation.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        startMainScreen();
        idle(2000);
        assertEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());

        band.dropConnection();
        idle(2000);
        assertEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());
        // The shadow device records each GATT connection opened to it, so 2 means the first
        // connection plus one reconnect after the drop.
        assertEquals(2, shadowOf(band.getDevice()).getBluetoothGatts().size());

        // The shadow's enabled flag is changed before each broadcast so a receiver that reads the
        // adapter sees a state that matches the broadcast.
        shadowOf(adapter).setEnabled(false);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setEnabled(true);
        bluetoothState(BluetoothAdapter.STATE_ON);
        idle(2000);
        assertEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());
        // A third connection shows the band was connected again after Bluetooth came back.
        assertEquals(3, shadowOf(band.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void withNoBandBoundANamelessDeviceIsNotConnectedWhenBluetoothComesOn() {
        signIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No device is stored, and this test does not enable the adapter before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        startMainScreen();
        idle(500);

        // the user turns Bluetooth on at the prompt; a device nearby advertises no name
        shadowOf(adapter).setEnabled(true);
        bluetoothState(BluetoothAdapter.STATE_ON);
        BluetoothDevice nameless = adapter.getRemoteDevice("C0:FF:EE:00:00:99");
        // The callback list is copied first so a callback that stops or starts a scan does not
        // change the list being iterated.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(nameless, -60, new byte[]{2, 1, 6});
        }
        idle(2000);
        // Zero connections: with no band bound, the nameless device is left alone.
        assertEquals(0, shadowOf(nameless).getBluetoothGatts().size());
    }

    /**
     * Stores a minimal account a1 and person p1 with goal 8000 plus the default unit, and stores
     * no device.
     */
    private static void signIn() {
        StandInBand.stopAll();
        Accounts account = new Accounts();
        account.setServerId("a1");
        account.saveToDatabase();
        Persons person = new Persons();
        person.setServerId("p1");
        person.setGoal(8000);
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        Unit.saveDefaultUnit();
    }

    /**
     * Registers the upgrade service's binder so the activity's bindService succeeds, then setup()
     * runs create, start and resume.
     */
    private static void startMainScreen() {
        // the main screen binds the upgrade service on resume
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UpgradeService.class),
                Robolectric.setupService(UpgradeService.class).onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Sends the system's state-changed broadcast by hand, then idles for zero ms so receivers run
     * at once without moving the clock.
     */
    private static void bluetoothState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    /**
     * Moves the main looper clock forward by millis and runs every task due by then; with 0, only
     * work already due runs.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
