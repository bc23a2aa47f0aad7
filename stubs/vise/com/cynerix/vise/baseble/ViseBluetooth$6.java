// Stand-in replacement of the vise baseble library (com.cynerix.vise.baseble, not served): only what this project calls.
package com.cynerix.vise.baseble;

import com.cynerix.vise.baseble.callback.IConnectCallback;

/**
 * State of a delayed scan-then-connect: the connection, the autoConnect flag and the connect callback.
 */
public class ViseBluetooth$6 {
    public final ViseBluetooth this$0;
    public final boolean val$ed;
    public final IConnectCallback val$ee;

    public ViseBluetooth$6(ViseBluetooth owner, boolean autoConnect, IConnectCallback callback) {
        this$0 = owner;
        val$ed = autoConnect;
        val$ee = callback;
    }
}
