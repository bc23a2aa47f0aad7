/*
 * Hands a characteristic result to every ICharacteristicCallback in the owner's callback list and
 * skips the rest. GATT_SUCCESS passes the characteristic to onSuccess; any other status goes to
 * onFailure as a GattStatusException. The temporary callback is removed once the loop ends.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.cynerix.vise.baseble.ViseGattCallback;
import com.cynerix.vise.baseble.exception.GattStatusException;
import com.cynerix.vise.baseble.callback.data.IBleCallback;
import com.cynerix.vise.baseble.callback.data.ICharacteristicCallback;

public final class CharacteristicResultRunnable implements Runnable {
	
	final BluetoothGattCharacteristic characteristic;
	final int status;
	final ViseGattCallback owner;
	
	public CharacteristicResultRunnable(ViseGattCallback owner, int status, BluetoothGattCharacteristic characteristic) {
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
					// onFailure belongs to the base IBleCallback, so the failure path needs no
					// cast.
					o.onFailure(new GattStatusException(status));
				}
			}
		}
		
		owner.viseBluetooth.removeBleCallback(owner.viseBluetooth.getTempBleCallback());
	}
	
}
