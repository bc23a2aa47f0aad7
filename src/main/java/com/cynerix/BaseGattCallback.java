package com.cynerix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.cynerix.vise.baseble.callback.IConnectCallback;

/**
 * GATT state shared by the connection classes: the current GATT, its connection state, the retry
 * budget for status 133/19 and the session's connect callback.
 */
public abstract class BaseGattCallback extends BluetoothGattCallback {
    public static final String ACTION_GATT_SERVICES = "com.cynerix.ACTION_GATT_SERVICES";
    public static final String EXTRA_GATT_SERVICES = "com.cynerix.EXTRA_GATT_SERVICES";

    public IConnectCallback connectCallback;
    public BluetoothGatt mBluetoothGatt;
    /**
     * BluetoothProfile state of the link, 2 = connected.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * 4 = connected, 5 = closed.
     */
    public int connectStatus = 0;
    /**
     * Counts connection retries; resetState sets it back to 0.
     */
    public int retryCount = 0;
    public boolean autoReconnect = true;
    public boolean ignoreErrorStatus = false;
    public boolean isManualDisconnect = false;
    public boolean isOpened = false;

    /**
     * Only sets connectionState to STATE_CONNECTING.
     */
    public void connect(BluetoothDevice device) {
        connectionState = BluetoothProfile.STATE_CONNECTING;
    }

    public abstract void disconnect();

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Clears what an earlier session left on this shared connection.
     */
    public void resetState() {
        // autoReconnect, ignoreErrorStatus, isManualDisconnect, connectCallback and mBluetoothGatt
        // keep their values across a reset.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        connectStatus = 0;
        retryCount = 0;
        isOpened = false;
    }

    /**
     * Called before each characteristic write; nothing has to be prepared for a write without
     * response.
     */
    public static void prepareWrite(BluetoothGatt gatt) {
    }

    /**
     * Enabling notifications writes the client configuration descriptor; its write result is
     * handled as the descriptor read, which starts the session.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // BluetoothGattCallback's own onDescriptorRead does nothing, so without an override in a
        // subclass the write result is dropped.
        onDescriptorRead(gatt, descriptor, status);
    }
}
