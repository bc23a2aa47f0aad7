/*
 * Delivers a characteristic result to each registered callback that implements
 * ICharacteristicCallback. On GATT_SUCCESS it calls onSuccess with the characteristic; any other
 * status calls onFailure with a GattStatusException carrying that status. Callbacks of other kinds
 * are skipped.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattStatusException;
import com.cynerix.vise.baseble.callback.data.IBleCallback;
import com.cynerix.vise.baseble.callback.data.ICharacteristicCallback;

public final class CharacteristicChangedRunnable implements Runnable {
	
	final BluetoothGattCharacteristic characteristic;
	final int status;
	final ViseGattCallback owner;
	
	public CharacteristicChangedRunnable(ViseGattCallback owner, int status, BluetoothGattCharacteristic characteristic) {
		this.owner = owner;
		this.status = status;
		this.characteristic = characteristic;
	}
	
	@Override
	public final void run() {
		for (IBleCallback o : owner.viseBluetooth.getBleCallbacks()) {
			if (o instanceof ICharacteristicCallback) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					((ICharacteristicCallback)o).onSuccess(characteristic);
				} else {
					o.onFailure(new GattStatusException(status));
				}
			}
		}
		
		// This runs after the loop, so every callback in the list when run started is notified
		// before the temporary callback is removed.
		owner.viseBluetooth.removeBleCallback(owner.viseBluetooth.getTempBleCallback());
	}
	
}
