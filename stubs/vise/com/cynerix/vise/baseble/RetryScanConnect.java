// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble;

import com.cynerix.vise.baseble.callback.IConnectCallback;

/**
 * State of a retried scan-then-connect: the connection, the autoConnect flag and the connect callback.
 */
public class RetryScanConnect {
    public final ViseBluetooth viseBluetooth;
    public final boolean autoConnect;
    public final IConnectCallback connectCallback;

    public RetryScanConnect(ViseBluetooth owner, boolean autoConnect, IConnectCallback callback) {
        viseBluetooth = owner;
        this.autoConnect = autoConnect;
        connectCallback = callback;
    }
}
