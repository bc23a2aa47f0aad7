// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.cynerix.vise.baseble.callback.IConnectCallback;
import com.cynerix.vise.baseble.callback.data.IBleCallback;
import com.cynerix.vise.baseble.callback.data.ICharacteristicCallback;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One GATT connection. The GATT callback's runnables read the connect callback, the registered
 * data callbacks, the current one-shot callback and the notification callback through its getters.
 */
public class ViseBluetooth {
    private final Context context;
    private BluetoothGatt bluetoothGatt;
    private IConnectCallback connectCallback;
    private final Set<IBleCallback> bleCallbacks = new LinkedHashSet<>();
    private IBleCallback tempBleCallback;
    private ICharacteristicCallback receiveCallback;

    public ViseBluetooth(Context context) {
        this.context = context.getApplicationContext();
    }

    public IConnectCallback getConnectCallback() {
        return connectCallback;
    }

    public Set<IBleCallback> getBleCallbacks() {
        return bleCallbacks;
    }

    public IBleCallback getTempBleCallback() {
        return tempBleCallback;
    }

    public ICharacteristicCallback getReceiveCallback() {
        return receiveCallback;
    }

    public void removeBleCallback(IBleCallback callback) {
        bleCallbacks.remove(callback);
        if (tempBleCallback == callback) {
            tempBleCallback = null;
        }
    }

    public void connect(BluetoothLeDevice device, boolean autoConnect, IConnectCallback callback) {
        connectCallback = callback;
        bluetoothGatt = device.getDevice().connectGatt(context, autoConnect, new ViseGattCallback(this));
    }
}
