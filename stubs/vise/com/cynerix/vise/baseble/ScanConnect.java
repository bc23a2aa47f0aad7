// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble;

import com.cynerix.vise.baseble.callback.IConnectCallback;

/**
 * State of a scan for a device, then connect to it (first, delayed or retried): the connection, the autoConnect flag and the connect callback.
 */
public class ScanConnect {
    public final ViseBluetooth viseBluetooth;
    public final boolean autoConnect;
    public final IConnectCallback connectCallback;

    public ScanConnect(ViseBluetooth owner, boolean autoConnect, IConnectCallback callback) {
        viseBluetooth = owner;
        this.autoConnect = autoConnect;
        connectCallback = callback;
    }
}
