// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.callback.data;

import android.bluetooth.BluetoothGattDescriptor;

public interface IDescriptorCallback extends IBleCallback {
    void onSuccess(BluetoothGattDescriptor descriptor);
}
