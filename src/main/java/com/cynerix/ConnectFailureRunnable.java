/*
 * Reports a failed connection to the owner's connect callback by wrapping the GATT handle and
 * status in a GattConnectException. There is no null check, so a connect callback must be set
 * before this runs.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattConnectException;

public final class ConnectFailureRunnable implements Runnable {
	
	final BluetoothGatt gatt;
	final int status;
	final ViseGattCallback owner;
	
	public ConnectFailureRunnable(ViseGattCallback owner, BluetoothGatt gatt, int status) {
		this.owner = owner;
		this.gatt = gatt;
		this.status = status;
	}

	@Override
	public final void run() {
		owner.viseBluetooth.getConnectCallback().onConnectFailure(new GattConnectException(gatt, status));
	}
	
}
