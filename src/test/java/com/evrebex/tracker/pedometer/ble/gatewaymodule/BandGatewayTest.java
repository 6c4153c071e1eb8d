/*
 * Exercises the GatewayProxy singleton against StandInBand devices. Scanning fills mFound, keyed
 * by the name parsed from each advertisement record. connect then uses a found device, and written
 * commands come back as events through the registered data handler. Because the proxy is shared
 * across tests, setUp stops all bands and enables the adapter before each test. Time passes only
 * when idle() advances the main looper, so each step that waits on the band is followed by an
 * explicit idle.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerDataHandler;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BandGatewayTest {
    private final GatewayProxy mProxy = GatewayProxy.getInstance();
    private final Map<String, BluetoothDevice> mFound = new HashMap<>();
    /**
     * Because the map is keyed by name, two bands with different names give two entries, and a
     * repeated advertisement only overwrites its entry.
     */
    private final DeviceScannedListener mScanListener = (device, rssi, record) ->
            mFound.put(Utils.getDeviceNameFromBroadCastData(record), device);

    @Before
    public void setUp() {
        StandInBand.stopAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private BluetoothDevice scanAndConnect(StandInBand band) {
        mProxy.startScan(mScanListener);
        // The scan gets 1.5 s of looper time for results, and the connection gets the same for the
        // state to reach CONNECTED.
        idle(1500);
        mProxy.stopScan(mScanListener);
        BluetoothDevice device = mFound.get(band.getName());
        mProxy.connect(device, PedometerConnectionConfig.getInstance());
        idle(1500);
        return device;
    }

    @Test
    public void scannedBandConnectsAndAnswersACommand() {
        StandInBand band = StandInBand.start("A1B205C3D4E5");
        // A second band is started so the scan must report both bands, giving a map size of 2,
        // while only the first band is connected.
        StandInBand.start("A1B203000001");
        // The band's step count is set before connecting, and the current-activity reply must then
        // carry 1234.
        band.walk(1234);
        scanAndConnect(band);
        assertEquals(2, mFound.size());
        assertEquals(GatewayState.CONNECTED, mProxy.getCurrentState());

        final List<PedometerEvent> events = new ArrayList<>();
        // The handler and listener are registered before the command is written, so the reply is
        // decoded and delivered into events.
        mProxy.setDataHandler(new PedometerDataHandler());
        mProxy.registerOnDataHandleCompleteListener(data -> events.add((PedometerEvent) data));
        mProxy.writeDateToDevice(PedometerCommandFactory.getInstance().produceGetCurrentActivityCommand());
        idle(100);
        assertEquals(PedometerEventType.GET_CURRENT_ACTIVITY, events.get(0).getType());
        assertEquals(1234, ((Activities) events.get(0).getContent()).getSteps());
    }

    @Test
    public void closeClosesTheBandConnection() {
        BluetoothDevice device = scanAndConnect(StandInBand.start("A1B205C3D4E5"));
        mProxy.close();
        // After close(), the first GATT opened for the device must report closed.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void samsungStopScanUnregistersTheListener() {
        SamsungBleGateway gateway = new SamsungBleGateway();
        gateway.init(RuntimeEnvironment.getApplication());
        // Stopping the scan before any device is reported means the later found-device report must
        // reach no listener, so mFound stays empty.
        gateway.startScan(mScanListener);
        gateway.stopScan(mScanListener);
        gateway.sendFoundDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01"), -60, new byte[62]);
        idle(100);
        assertTrue(mFound.isEmpty());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
