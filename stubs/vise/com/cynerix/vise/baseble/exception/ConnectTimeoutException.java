// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble.exception;

public class ConnectTimeoutException extends BleException {
    public ConnectTimeoutException() {
        super(-1, "Connect timeout");
    }
}
