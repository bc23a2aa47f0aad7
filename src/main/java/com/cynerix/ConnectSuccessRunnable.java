package com.cynerix;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.ViseBluetooth;
import com.cynerix.vise.baseble.ViseBluetooth$4;

/**
 * Passes gatt and status unchanged to onConnectSuccess, whatever the status is.
 */
public final class ConnectSuccessRunnable implements Runnable {
	
	final BluetoothGatt gatt;
	final int status;
	final ViseBluetooth$4 owner;
	
	public ConnectSuccessRunnable(ViseBluetooth$4 owner, BluetoothGatt gatt, int status) {
		this.owner = owner;
		this.gatt = gatt;
		this.status = status;
	}

	@Override
	public final void run() {
		ViseBluetooth.c(owner.this$0).onConnectSuccess(gatt, status);
	}
	
}
