/*
 * Waits two seconds while the service's scan fills its MAC-to-value map, stops the scan, then
 * sends the MAC with the lowest value to the listener as a JSON "mac" field.
 */
package com.cynerix.core;

import com.cynerix.LogUtil;
import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.core.nw.it.OnResultListener;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class NearestLockMacTask
        implements Callable {
    final BleServiceM service;
    final OnResultListener listener;

    public NearestLockMacTask(BleServiceM bleService, OnResultListener resultListener) {
        service = bleService;
        listener = resultListener;
    }

    @Override
    public final Object call()
            throws Exception {
        // let the scan collect devices for two seconds
        long startMs = System.currentTimeMillis();
        // Polls in 100 ms steps, so the wait lasts at least 2000 ms; an interrupt makes sleep
        // throw, and the listener is never called.
        while (System.currentTimeMillis() - startMs < 2000L) {
            Thread.sleep(100L);
        }
        Map<String, Integer> deviceRssi = service.deviceRssi;
        service.scanning = false;
        service.scanLeDevice(false);
        // pick the device with the smallest stored value
        int minRssi = 1000;
        String bestMac = "";
        for (String mac : deviceRssi.keySet()) {
            int rssi = deviceRssi.get(mac);
            // Strict less-than keeps the first MAC met on ties.
            if (rssi < minRssi) {
                minRssi = rssi;
                bestMac = mac;
            }
        }
        JSONObject json = new JSONObject();
        json.put("mac", bestMac);
        listener.onSuccess(json.toString());
        LogUtil.log(SDKCoreHelper.getTag(), "getLockMac mac=" + bestMac);
        return false;
    }
}
