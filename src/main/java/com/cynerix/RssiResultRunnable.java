/*
 * Delivers a signal-strength reading to each registered IRssiCallback. GATT_SUCCESS passes the
 * rssi to onSuccess; any other status calls onFailure with a GattStatusException, and the rssi
 * value is then not passed on. The temporary callback is removed after the loop.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattStatusException;
import com.cynerix.vise.baseble.callback.data.IBleCallback;
import com.cynerix.vise.baseble.callback.data.IRssiCallback;

public final class RssiResultRunnable implements Runnable {

	final int status;
	final int rssi;
	final ViseGattCallback owner;
	
	public RssiResultRunnable(ViseGattCallback owner, int status, int rssi) {
		this.owner = owner;
		this.status = status;
		this.rssi = rssi;
	}
	
	@Override
	public final void run() {
		for (IBleCallback o : owner.viseBluetooth.getBleCallbacks()) {
			if (o instanceof IRssiCallback) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					((IRssiCallback)o).onSuccess(rssi);
				} else {
					o.onFailure(new GattStatusException(status));
				}
			}
		}
		
		owner.viseBluetooth.removeBleCallback(owner.viseBluetooth.getTempBleCallback());
	}
	
}
