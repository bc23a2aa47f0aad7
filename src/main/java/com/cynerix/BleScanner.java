package com.cynerix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

/**
 * BLE scan for the service: while the service is scanning, each device seen is kept in
 * foundDevices and deviceRssi under its MAC without colons, e.g. "A1B2C3D4E5F6". deviceRssi holds
 * -rssi, so the nearest device has the smallest value.
 */
public final class BleScanner {
    private final BleServiceM service;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // An empty deviceName takes every device; otherwise only devices of that name.
            if (!service.scanning || (!TextUtils.isEmpty(service.deviceName) && !service.deviceName.equals(device.getName()))) {
                return;
            }
            // "AA:BB:CC:DD:EE:01" becomes "AABBCCDDEE01". A later sighting of the same device
            // replaces the earlier entry.
            String mac = device.getAddress().replace(":", "");
            // The scan record may be absent; the device is still stored, with null bytes.
            byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            service.foundDevices.put(mac, new BluetoothLeDevice(device, result.getRssi(), scanRecord));
            // For example, rssi -60 is stored as 60 and rssi -80 as 80, so the nearer device has
            // the smaller number.
            service.deviceRssi.put(mac, -result.getRssi());
        }
    };

    public BleScanner(BleServiceM service) {
        this.service = service;
    }

    public final void startScan() {
        BluetoothManager manager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        // getBluetoothLeScanner returns null while Bluetooth is off; no scan starts and no error
        // is reported.
        scanner = manager.getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    /**
     * Does nothing before any startScan.
     */
    public final void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
