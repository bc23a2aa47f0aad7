/*
 * Passes a descriptor result to each registered IDescriptorCallback. GATT_SUCCESS gives onSuccess
 * with the descriptor; any other status gives onFailure with a GattStatusException of that status.
 * Other callback kinds are ignored, and the temporary callback is removed after all are notified.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattStatusException;
import com.cynerix.vise.baseble.callback.data.IBleCallback;
import com.cynerix.vise.baseble.callback.data.IDescriptorCallback;

public final class DescriptorReadRunnable implements Runnable {

	final BluetoothGattDescriptor descriptor;
	final int status;
	final ViseGattCallback owner;
	
	public DescriptorReadRunnable(ViseGattCallback owner, int status, BluetoothGattDescriptor descriptor) {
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
		
		owner.viseBluetooth.removeBleCallback(owner.viseBluetooth.getTempBleCallback());
	}
	
}
