// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.callback;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.exception.BleException;

/**
 * Connection events of one BLE session.
 */
public interface IConnectCallback {
    void onConnectSuccess(BluetoothGatt gatt, int status);

    void onConnectFailure(BleException exception);

    void onDisconnect(int status);

    void onDescriptorRead(int status);

    void onCharacteristicWrite(int status);

    void onCharacteristicChanged(byte[] data);
}
