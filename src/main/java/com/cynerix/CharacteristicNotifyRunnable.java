package com.cynerix;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cynerix.vise.baseble.ViseGattCallback;

/**
 * No status check, so this only ever reports success. It does nothing when getReceiveCallback
 * gives null.
 */
public final class CharacteristicNotifyRunnable implements Runnable {
	
	final BluetoothGattCharacteristic characteristic;
	final ViseGattCallback owner;
	
	public CharacteristicNotifyRunnable(ViseGattCallback owner, BluetoothGattCharacteristic characteristic) {
		this.owner = owner;
		this.characteristic = characteristic;
	}

	@Override
	public final void run() {
		if (owner.viseBluetooth.getReceiveCallback() != null) {
			owner.viseBluetooth.getReceiveCallback().onSuccess(characteristic);
		}
	}
	
}
