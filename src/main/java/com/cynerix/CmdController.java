/*
 * Drives one Bluetooth LE GATT connection as a process-wide singleton and relays its events to the
 * current connect callback. connect() opens the link with the application context.
 * onConnectionStateChange starts service discovery on success, or retries status 133 and 19
 * failures. onServicesDiscovered then reports success. Write results, notifications and descriptor
 * reads are forwarded to the callback, and a descriptor read also marks the SDK as connected.
 * disconnect() notifies the callback and closes the GATT on the main looper 800 ms later; it
 * shares the inherited GATT handle with connect().
 */
package com.cynerix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cynerix.vise.baseble.callback.IConnectCallback;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙交互连接管理类[操作指令管理]
 *
 */
public class CmdController extends BaseGattCallback {

    /**
     * Single shared controller, created once by getInstance and kept for the life of the process.
     */
    private static CmdController instance = null;
    private Context context;
    private String TAG = CmdController.class.getSimpleName();

    /**
     * Private, so getInstance is the only way to build one; it stores the application context, so
     * keeping it in a static does not pin an Activity.
     */
    private CmdController(Context context) {
        this.context = context;
    }

    /**
     * The outer null test avoids locking after the first call, and the inner one stops two threads
     * that both saw null from building two controllers; later calls ignore their context argument.
     */
    public static CmdController getInstance(Context context) {
        if (instance == null) {
            synchronized (CmdController.class) {
                if (instance == null) {
                    instance = new CmdController(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public final void connect(BluetoothDevice device) {
        super.connect(device);
        // Each new connect gets a fresh budget of reconnect attempts for status 133 or 19.
        retryCount = 0;
        // Any previous GATT client is disconnected and closed before a new one is opened, so the
        // controller holds at most one client.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // autoConnect is false, so this is a direct connection attempt, and this object receives
        // every GATT callback.
        mBluetoothGatt = device.connectGatt(context, false, this);
    }

    @Override
    public final void disconnect() {
        // The callback hears of the disconnect first, with status 0, before the link is dropped.
        if (connectCallback != null) {
            connectCallback.onDisconnect(0);
        }
        if (mBluetoothGatt != null) {
            final BluetoothGatt gatt = mBluetoothGatt;
            mBluetoothGatt.disconnect();
            // Closing is deferred 800 ms on the main looper so the disconnect can finish before
            // the client is released and its cache refreshed.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    LogUtil.debug(TAG, "======CmdController mBluetoothGatt.close()======");
                    // connect() closes this GATT itself and may open a new one during the delay;
                    // only a GATT still held from this disconnect is released here.
                    if (mBluetoothGatt == gatt) {
                        refreshDeviceCache();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }
            }, 800L);
        }
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Stored before any branch, so it holds the latest reported state even when a retry
        // returns early.
        connectionState = newState;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //连接
                connectStatus = 4;
                // 连接之后去发现设备服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //关闭
                connectStatus = 5;
            }
        } else {
            // With ignoreErrorStatus set, the failure status becomes 0, which never matches 133 or
            // 19, so no retry happens and the callback receives 0.
            if (ignoreErrorStatus) {
                LogUtil.debug(TAG, "change status=0");
                status = 0;
            }
            // 当status=133或19时，尝试重连
            if ((status == 133 || status == 19) && autoReconnect && retryCount <= 3) {
                // The condition above passes for counts 0 to 3, so there are at most four
                // reconnects (0→1 … 3→4); the next failure falls through to teardown.
                retryCount++;
                String message = String.format("正在连接中(%s)...", retryCount);
                // Progress text such as 正在连接中(2)... is posted to EventBus subscribers of String
                // events.
                EventBus.getDefault().post(message);
                // Reconnects the existing GATT client instead of opening a new one; unlike
                // connect(), this path does not reset retryCount.
                mBluetoothGatt.connect();
                LogUtil.warn(TAG, "======133 reConnect========= " + message);
                return;
            }
            // Retries are exhausted or the status is not retryable: clear the connected flag,
            // notify the callback once with the status, then tear the connection down.
            if (connectCallback != null) {
                SdkConfig.getInstance().setBleConnected(false);
                IConnectCallback callback = connectCallback;
                // Cleared before the call so that the disconnect() below, which also notifies
                // connectCallback, does not send a second onDisconnect(0).
                connectCallback = null;
                callback.onDisconnect(status);
            }
            connectStatus = 5;
            // disconnect() drops the link and schedules the delayed close of the GATT.
            disconnect();
        }
    }

    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device.
     */
    public final synchronized boolean refreshDeviceCache() {
        try {
            // refresh is a hidden BluetoothGatt method reached by reflection; when it is absent,
            // getMethod throws NoSuchMethodException instead of returning null, and the catch
            // below returns false.
            final Method refresh = BluetoothGatt.class.getMethod("refresh");
            // Without a current GATT there is nothing to refresh, and false is returned.
            if (refresh != null && mBluetoothGatt != null) {
                LogUtil.debug(TAG, "=========refreshDeviceCache======================");
                final boolean success = (Boolean) refresh.invoke(mBluetoothGatt);
                LogUtil.debug(TAG, "Refreshing result: " + success);
                return success;
            }
        } catch (Exception e) {
            LogUtil.debug(TAG, "An exception occured while refreshing device" + e);
        }
        return false;
    }

    /**
     * 发现设备服务回调接口
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // A failed discovery status produces no callback here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (connectCallback != null) {
                connectCallback.onConnectSuccess(gatt, status);
            }
        }
    }

    /**
     * Main-looper handler used to post the delayed close in disconnect(); it handles no messages
     * of its own.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Every write status, success or failure, is passed through unchanged.
        if (connectCallback != null) {
            connectCallback.onCharacteristicWrite(status);
        } else {
            LogUtil.debug(TAG, "connectCallback == null");
        }
    }

    /**
     * 读取设备返回的数据
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (connectCallback != null) {
            // Notifications are passed on as the characteristic's raw value bytes, without
            // decoding.
            connectCallback.onCharacteristicChanged(characteristic.getValue());
        }
    }

    /**
     * onDescriptorRead 方法中修改状态
     */
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        // The SDK-wide connected flag is set here, at descriptor read, not at connection or
        // discovery; without a callback, neither the flag nor the status is updated.
        if (connectCallback != null) {
            SdkConfig.getInstance().setBleConnected(true);
            connectCallback.onDescriptorRead(status);
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        LogUtil.debug(TAG, "onCharacteristicRead");
        // On a successful read, the whole discovered service list is broadcast locally under
        // ACTION_GATT_SERVICES; the characteristic that was read is not included.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            Intent intent = new Intent(ACTION_GATT_SERVICES);
            intent.putExtra(EXTRA_GATT_SERVICES, (ArrayList<BluetoothGattService>) services);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
