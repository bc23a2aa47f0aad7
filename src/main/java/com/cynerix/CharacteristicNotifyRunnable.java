package com.cynerix;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cynerix.vise.baseble.ViseBluetooth;
import com.cynerix.vise.baseble.ViseBluetooth$4;

/**
 * No status check, so this only ever reports success. It does nothing when ViseBluetooth.f gives
 * null.
 */
public final class CharacteristicNotifyRunnable implements Runnable {
	
	final BluetoothGattCharacteristic characteristic;
	final ViseBluetooth$4 owner;
	
	public CharacteristicNotifyRunnable(ViseBluetooth$4 owner, BluetoothGattCharacteristic characteristic) {
		this.owner = owner;
		this.characteristic = characteristic;
	}

	@Override
	public final void run() {
		if (ViseBluetooth.f(owner.this$0) != null) {
			ViseBluetooth.f(owner.this$0).onSuccess(characteristic);
		}
	}
	
}
