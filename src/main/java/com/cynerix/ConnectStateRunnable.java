/*
 * Turns a connection-state status into a connect callback event. GATT_SUCCESS is reported as
 * onDisconnect(0). Any other status is reported as onConnectFailure with a GattConnectException
 * holding the GATT handle and status. The connect callback must be non-null.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattConnectException;

public final class ConnectStateRunnable implements Runnable {
	
	final BluetoothGatt gatt;
	final int status;
	final ViseGattCallback owner;
	
	public ConnectStateRunnable(ViseGattCallback owner, int status, BluetoothGatt gatt) {
		this.owner = owner;
		this.status = status;
		this.gatt = gatt;
	}

	@Override
	public final void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	owner.viseBluetooth.getConnectCallback().onDisconnect(0);
        } else {
        	owner.viseBluetooth.getConnectCallback().onConnectFailure(new GattConnectException(gatt, status));
        }
	}
	
}
