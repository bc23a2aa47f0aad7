// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.exception;

import android.bluetooth.BluetoothGatt;

public class GattConnectException extends BleException {
    public final BluetoothGatt gatt;

    public GattConnectException(BluetoothGatt gatt, int gattStatus) {
        super(gattStatus, "Gatt connect exception");
        this.gatt = gatt;
    }
}
