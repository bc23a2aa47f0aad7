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
 * One GATT connection. c/d/e/f are the accessors the GATT callback's runnables use:
 * the connect callback, the registered data callbacks, the current one-shot callback and the
 * notification callback.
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

    public static IConnectCallback c(ViseBluetooth vise) {
        return vise.connectCallback;
    }

    public static Set<IBleCallback> d(ViseBluetooth vise) {
        return vise.bleCallbacks;
    }

    public static IBleCallback e(ViseBluetooth vise) {
        return vise.tempBleCallback;
    }

    public static ICharacteristicCallback f(ViseBluetooth vise) {
        return vise.receiveCallback;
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
