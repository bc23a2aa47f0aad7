// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.callback.data;

public interface IRssiCallback extends IBleCallback {
    void onSuccess(int rssi);
}
