package com.cynerix;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.ViseBluetooth;
import com.cynerix.vise.baseble.ViseBluetooth$4;
import com.cynerix.vise.baseble.exception.GattConnectException;

/**
 * When the status is GATT_SUCCESS it reports a disconnect with 0. Any other status is reported as
 * a connect failure carrying the gatt and status.
 */
public final class ConnectStateRunnable implements Runnable {
	
	final BluetoothGatt gatt;
	final int status;
	final ViseBluetooth$4 owner;
	
	public ConnectStateRunnable(ViseBluetooth$4 owner, int status, BluetoothGatt gatt) {
		this.owner = owner;
		this.status = status;
		this.gatt = gatt;
	}

	@Override
	public final void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	ViseBluetooth.c(owner.this$0).onDisconnect(0);
        } else {
        	ViseBluetooth.c(owner.this$0).onConnectFailure(new GattConnectException(gatt, status));
        }
	}
	
}
