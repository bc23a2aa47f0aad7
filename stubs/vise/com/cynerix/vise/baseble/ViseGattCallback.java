// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.cynerix.CharacteristicChangedRunnable;
import com.cynerix.CharacteristicNotifyRunnable;
import com.cynerix.CharacteristicResultRunnable;
import com.cynerix.ConnectFailureRunnable;
import com.cynerix.ConnectStateRunnable;
import com.cynerix.ConnectSuccessRunnable;
import com.cynerix.DescriptorReadRunnable;
import com.cynerix.DescriptorWriteRunnable;
import com.cynerix.RssiResultRunnable;

/**
 * ViseBluetooth's GATT callback: posts each event to the main thread as one of the runnables.
 */
public class ViseGattCallback extends BluetoothGattCallback {
    public final ViseBluetooth viseBluetooth;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ViseGattCallback(ViseBluetooth owner) {
        viseBluetooth = owner;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handler.post(new ConnectStateRunnable(this, status, gatt));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handler.post(new ConnectSuccessRunnable(this, gatt, status));
        } else {
            handler.post(new ConnectFailureRunnable(this, gatt, status));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handler.post(new CharacteristicResultRunnable(this, status, characteristic));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handler.post(new CharacteristicChangedRunnable(this, status, characteristic));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        handler.post(new CharacteristicNotifyRunnable(this, characteristic));
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.post(new DescriptorReadRunnable(this, status, descriptor));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.post(new DescriptorWriteRunnable(this, status, descriptor));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        handler.post(new RssiResultRunnable(this, status, rssi));
    }
}
