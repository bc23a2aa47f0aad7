// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.callback.data;

import com.cynerix.vise.baseble.exception.BleException;

public interface IBleCallback {
    void onFailure(BleException exception);
}
