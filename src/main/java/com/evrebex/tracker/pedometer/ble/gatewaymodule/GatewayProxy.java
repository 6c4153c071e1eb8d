/*
 * Exposes one IGateway that fans each call out to every Gateway it holds, in the order init added
 * them. A single eagerly built instance is shared through getInstance, and init asks
 * GatewayModuleFactory for each requested type and appends the result. Listeners and data handlers
 * registered here go only to gateways held at that moment, so they need to be set after init; a
 * gateway added later does not receive them.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evrebex.tracker.pedometer.ble.common.ConnectionConfig;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.DataHandler;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayStateChangedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.common.IGateway;
import com.evrebex.tracker.pedometer.ble.exception.BluetoothException;

import java.util.ArrayList;
import java.util.List;

public class GatewayProxy implements IGateway {
    private static GatewayProxy sGatewayProxy = new GatewayProxy();
    
    /**
     * Each init call appends, so calling init twice with Phone holds two gateways and every
     * fan-out reaches both.
     */
    private List<Gateway> mGatewayList;
    
    private GatewayProxy() {
        mGatewayList = new ArrayList<>();
    }
    
    public static GatewayProxy getInstance() {
        return sGatewayProxy;
    }
    
    public void init(Context context, GatewayType gatewayType) {
        GatewayModuleFactory gatewayModuleFactory = GatewayModuleFactory.getInstance();
        Gateway bluetoothGateway = gatewayModuleFactory.getGateWay(context, gatewayType);
        mGatewayList.add(bluetoothGateway);
    }
    
    public void init(Context context, GatewayType[] gatewayTypes) throws BluetoothException {
        // Applies the single-type init to each entry in array order; an empty array adds nothing.
        for (GatewayType gatewayType : gatewayTypes) {
            init(context, gatewayType);
        }
    }
    
    @Override
    public void startScan(DeviceScannedListener scannedListener) {
        for (Gateway gateway : mGatewayList) {
            gateway.startScan(scannedListener);
        }
    }

    @Override
    public void stopScan(DeviceScannedListener deviceScannedListener) {
        for (Gateway gateway : mGatewayList) {
            gateway.stopScan(deviceScannedListener);
        }
    }
    
    @Override
    public void connect(BluetoothDevice device, ConnectionConfig config) {
        for (Gateway gateway : mGatewayList) {
            gateway.connect(device, config);
        }
    }
    
    @Override
    public void disconnect() {
        for (Gateway gateway : mGatewayList) {
            gateway.disconnect();
        }
    }
    
    @Override
    public void writeDateToDevice(byte[] bytes) {
        // Sends the same bytes to every held gateway regardless of type; the overload taking a
        // GatewayType restricts the write to matching gateways.
        for (Gateway gateway : mGatewayList) {
            gateway.writeDateToDevice(bytes);
        }
    }
    
    @Override
    public void close() {
        for (Gateway gateway : mGatewayList) {
            gateway.close();
        }
    }
    
    public GatewayState getCurrentState() {
        // Returns the state of the first gateway only and never looks at the others; with no
        // gateways it returns null.
        for (Gateway gateway : mGatewayList) {
            return gateway.getCurrentState();
        }
        return null;
    }
    
    public void writeDateToDevice(GatewayType gatewayType, byte[] bytes) {
        // Writes to every gateway whose type equals gatewayType, so two gateways of one type both
        // receive the bytes.
        for (Gateway gateway : mGatewayList) {
            if (gateway.getType().equals(gatewayType)) {
                gateway.writeDateToDevice(bytes);
            }
        }
    }
    
    public GatewayState getCurrentState(GatewayType gatewayType) {
        // Unlike the write overload, this stops at the first gateway of the matching type and
        // returns null when none matches.
        for (Gateway gateway : mGatewayList) {
            if (gateway.getType().equals(gatewayType)) {
                return gateway.getCurrentState();
            }
        }
        return null;
    }
    
    public void setDataHandler(List<DataHandler> dataHandlerList) {
        // Each gateway stores the same list and re-links the same handler objects, giving
        // identical successors each time.
        for (Gateway gateway : mGatewayList) {
            gateway.setDataHandler(dataHandlerList);
        }
    }
    
    public void setDataHandler(DataHandler dataHandler) {
        for (Gateway gateway : mGatewayList) {
            gateway.setDataHandler(dataHandler);
        }
    }
    
    public void registerOnDataHandleCompleteListener(DataHandleCompleteListener dataHandleCompleteListener) {
        // Each gateway keeps its own listener list and rejects duplicates, so a listener is called
        // once per gateway that produces a result.
        for (Gateway gateway : mGatewayList) {
            gateway.registerOnDataHandleCompleteListener(dataHandleCompleteListener);
        }
    }
    
    public void unRegisterOnDataHandleCompleteListener(DataHandleCompleteListener dataHandleCompleteListener) {
        for (Gateway gateway : mGatewayList) {
            gateway.unRegisterOnDataHandleCompleteListener(dataHandleCompleteListener);
        }
    }

    public void registerOnStateChangedListener(GatewayStateChangedListener gatewayStateChangedListener) {
        for (Gateway gateway : mGatewayList) {
            gateway.registerOnStateChangedListener(gatewayStateChangedListener);
        }
    }
    
    public void unRegisterOnStateChangedListener(GatewayStateChangedListener gatewayStateChangedListener) {
        for (Gateway gateway : mGatewayList) {
            gateway.unRegisterOnStateChangedListener(gatewayStateChangedListener);
        }
    }
    
    public void registerListenBluetoothState() {
        // Every gateway registers its own receiver, so each adapter broadcast updates every
        // gateway's state and notifies its state listeners.
        for (Gateway gateway : mGatewayList) {
            gateway.registerListenBluetoothState();
        }
    }

    public void unRegisterListenBluetoothState() {
        for (Gateway gateway : mGatewayList) {
            gateway.unregisterListenBluetoothState();
        }
    }
}
