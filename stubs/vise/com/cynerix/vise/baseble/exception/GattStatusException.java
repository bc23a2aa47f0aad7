// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.exception;

public class GattStatusException extends BleException {
    public GattStatusException(int gattStatus) {
        super(gattStatus, "Gatt status exception");
    }
}
