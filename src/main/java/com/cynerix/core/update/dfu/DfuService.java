package com.cynerix.core.update.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that sends the firmware file to the lock. The SDK has no screen of its own
 * and starts DFU with notifications disabled, so there is no notification target.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Null means there is no activity to open, which holds only while DFU runs with
        // notifications disabled.
        return null;
    }
}
