/*
 * Handles the result of starting BLE advertising for a BleServiceM, and reads and writes that
 * service's public fields. A successful start is only logged. On failure it first stops
 * advertising if a stop was requested and clears that request. It then logs the error code, posts
 * it as a string event on the default EventBus, and logs a description for each known code.
 * Finally it may post a SyncTimeConnectTask or a StartConnectTask to the service's handler after
 * 100 ms, depending on the service's update type and flags.
 */
package com.cynerix.core.bt.service;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import com.cynerix.BleLog;
import com.cynerix.StartConnectTask;
import com.cynerix.SyncTimeConnectTask;
import de.greenrobot.event.EventBus;

public final class BleAdvertiseCallback extends AdvertiseCallback
{
  /**
   * Holds the service whose flags, handler and advertiser every failure path uses.
   */
  public BleAdvertiseCallback(BleServiceM service) {
    this.service = service;
  }

  @Override
  public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
    super.onStartSuccess(settingsInEffect);
    BleLog.log("BleService", "AdvertiseCallback called onStartSuccess");
  }

  @Override
  public final void onStartFailure(int errorCode)
  {
    super.onStartFailure(errorCode);
    // Both conditions must hold before stopping. Clearing stopRequested afterwards means a later
    // failure won't stop advertising again unless the service sets the flag anew. The callback
    // passed is the one stored on the service, not necessarily this instance.
    if ((this.service.stopRequested) && (this.service.advertiser != null))
    {
      BleLog.log("BleService", "stopAdvertising called ");
      this.service.advertiser.stopAdvertising(this.service.advertiseCallback);
      this.service.stopRequested = false;
    }
    BleLog.trace();
    BleLog.log("BleService", "AdvertiseCallback 蓝牙通讯异常(广播错误:" + errorCode + ")");
    // Subscribers get one string made of the service's verUpdateType followed by the error text
    // and code.
    EventBus.getDefault().post(this.service.verUpdateType + "====蓝牙通讯异常(广播错误:" + errorCode + ")");
    // Each known code adds one matching log line; any other code adds nothing beyond the generic
    // lines above.
    if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE)
      BleLog.log("BleService", "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
    else if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
      BleLog.log("BleService", "Failed to start advertising because no advertising instance is available.");
    else if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED)
      BleLog.log("BleService", "Failed to start advertising as the advertising is already started");
    else if (errorCode == ADVERTISE_FAILED_INTERNAL_ERROR)
      BleLog.log("BleService", "Operation failed due to an internal error");
    else if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
      BleLog.log("BleService", "This feature is not supported on this platform");

    // The three update types are compared case-insensitively. A null verUpdateType matches none of
    // them, so it takes this sync-time branch.
    if (!"lock_ver_update".equalsIgnoreCase(this.service.verUpdateType)
        && !"lock_ver_update_outlines".equalsIgnoreCase(this.service.verUpdateType)
        && !"lock_ver_update_lora".equalsIgnoreCase(this.service.verUpdateType))
    {
      // scan finished, or scan and connect counters still differ
      boolean countsPending = this.service.scanDone
          || (this.service.connectCount != 0 && this.service.scanCount != this.service.connectCount);
      // The counts count as pending when scanning is done or when a non-zero connect count differs
      // from the scan count. For example, connectCount 2 and scanCount 3 qualify, while
      // connectCount 0 only qualifies if scanDone is true. If no flag holds, nothing is scheduled.
      if (countsPending || this.service.dfuReady || this.service.advertiseSupported
          || this.service.advertising || this.service.autoConnect)
        this.service.handler.postDelayed(new SyncTimeConnectTask(this), 100L);
      return;
    }
    // Only the three update types reach here. They reconnect only when the service already has a
    // connect state; otherwise the failure ends with logging alone.
    if (this.service.connectState != null)
      this.service.handler.postDelayed(new StartConnectTask(this), 100L);
  }

  /**
   * Public so that the posted tasks, which are given this callback, can reach the service.
   */
  public final BleServiceM service;
}
