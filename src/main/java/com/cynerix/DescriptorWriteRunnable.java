/*
 * Passes a descriptor result to every IDescriptorCallback in the owner's list. A GATT_SUCCESS
 * status calls onSuccess with the descriptor, and any other status calls onFailure with a
 * GattStatusException. Non-descriptor callbacks are skipped.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattStatusException;
import com.cynerix.vise.baseble.callback.data.IBleCallback;
import com.cynerix.vise.baseble.callback.data.IDescriptorCallback;

public final class DescriptorWriteRunnable implements Runnable {

	final BluetoothGattDescriptor descriptor;
	final int status;
	final ViseGattCallback owner;
	
	public DescriptorWriteRunnable(ViseGattCallback owner, int status, BluetoothGattDescriptor descriptor) {
		this.owner = owner;
		this.status = status;
		this.descriptor = descriptor;
	}
	
	@Override
	public final void run() {
		for (IBleCallback o : owner.viseBluetooth.getBleCallbacks()) {
			if (o instanceof IDescriptorCallback) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					((IDescriptorCallback)o).onSuccess(descriptor);
				} else {
					o.onFailure(new GattStatusException(status));
				}
			}
		}
		
		// Removal comes after the loop, so the list is not changed while it is being iterated.
		owner.viseBluetooth.removeBleCallback(owner.viseBluetooth.getTempBleCallback());
	}
	
}
