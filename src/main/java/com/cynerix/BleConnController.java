/*
 * Runs a lock session as a chain of callbacks. run() starts the connect and watchdog timers and
 * asks the shared BaseGattCallback to connect. onConnectSuccess finds the write ("fee8-") and
 * notify ("fee9-") characteristics, and onDescriptorRead sends the first command that actionType
 * selects. Each notification becomes a ResponsePacket whose cmdName picks the next step: another
 * lock command, a NwModel server request or a disconnect. Server replies come back through
 * handleMessage, so lock steps and server steps alternate. Long lists go out one frame per write
 * callback or lock reply, and the object wait serializes timers, record handling, packagers and
 * the pass-through handshake.
 */
package com.cynerix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cynerix.blelib.BleService;
import com.cynerix.cardreader.CardReader;
import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.AuthIdListInfoEntity;
import com.cynerix.core.nw.entity.IdcardInfoEntity;
import com.cynerix.core.nw.entity.LockOpenRecord;
import com.cynerix.core.nw.entity.LockOpenRecordListEntity;
import com.cynerix.core.nw.entity.LockPwdSyncEntity;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;
import com.cynerix.core.nw.entity.LongLockPwdSyncEntity;
import com.cynerix.core.nw.entity.SdkCommonEntity;
import com.cynerix.core.nw.it.OnProgressUpdateListener;
import com.cynerix.core.nw.it.OnResultListener;
import com.cynerix.vise.baseble.callback.IConnectCallback;
import com.cynerix.vise.baseble.exception.BleException;
import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Controls one BLE session with a lock: connects, exchanges commands
 * (open, auth, settings, time and password sync), talks to the server
 * about the results and disconnects.
 */
public final class BleConnController implements Handler.Callback, ApiConstants, Runnable {
    /**
     * When true, a finished connection is abandoned with a "device asleep" message instead of
     * starting the action. onDescriptorRead also disconnects in that case, while onConnectSuccess
     * only cancels timers and returns. The constructor clears it.
     */
    boolean isSleeping = false;
    /**
     * Built in the constructor with this object as Handler.Callback, so every doRequest reply
     * arrives in handleMessage with arg1 == 1 on success.
     */
    NwModel netModel;
    /**
     * Watchdog of 3.5 s, built in the constructor. It is cancelled on every notification and
     * restarted after each paced write or around some server requests. When it fires on a live
     * session that is not an auth action, the session ends.
     */
    CountDownHelper countDownTimer;
    Context context;
    BluetoothDevice remoteDevice;
    /**
     * Chooses which first command onDescriptorRead sends and which branch follows the key
     * exchange. It also prefixes every EventBus message as actionType + "====" + text, so the app
     * can tell sessions apart. It can be replaced by pendingActionType or "lock_open" mid-session.
     */
    public String actionType = "";
    String lockVer = "";
    /**
     * Sent as the "lockId" parameter in every server request made here.
     */
    public String lockId = "";
    String mcuVer = "";
    public String hdVer = "";
    public String lockType = "";
    /**
     * The lock's keyboard-password list number, read from byte 12 of the status reply. It is
     * compared with lockPwdListNoServer and with the server list in doUpdateLockPwdList, and
     * forced to 0 for lock versions that LockManager does not support.
     */
    int lockPwdListNoDevice = 0;
    /**
     * Boxed Integer values set through the public setters. A server value of 0 means "no number
     * known" and never forces an update by itself.
     */
    Integer lockPwdListNoServer = 0;
    Integer authListNoDevice = 0;
    Integer authListNoServer = 0;
    /**
     * Battery value taken from byte 1 of the status reply. A value of 10 or less switches the
     * open-success message to the low-battery variant, and uploads send it as, for example, "85%".
     */
    int battery = 0;
    /**
     * Validity window in seconds. doRegisterIdcardInfo multiplies endDate by 1000 only to format
     * it for the log, and sends both values as decimal strings.
     */
    public int startDate = 0;
    public int endDate = 0;
    public String faceImagePath;
    public String authCheckType = "";
    public String authIdcardNeedRealName;
    /**
     * Set from the status reply by comparing the first byte of lockSettingsData with data[3]. When
     * true, doUploadOpenRecord writes the settings instead of requesting records.
     */
    boolean lockSettingsNeedUpdate = false;
    boolean authListNeedUpdate = false;
    /**
     * Set when either of two status bits (string characters 7 and 2) is "1". It is one of the four
     * conditions that make a successful open go on to time sync and data sync.
     */
    boolean hasNewOpenRecordDevice = false;
    boolean lockPwdNeedUpdate = false;
    boolean needSyncAuth = false;
    public String cardAlias;
    /**
     * Session key with 16 entries, each taken from the lock's password table at a position the
     * lock sends. Every encrypted command and every ResponsePacket decoded after the exchange uses
     * it. It stays null until the 000010 reply arrives, or when the positions do not fit the
     * table.
     */
    byte[] mKey;
    /**
     * Card-read timer of 20 s. It is restarted when card reading starts and cancelled once card
     * data or the pass-through close reply arrives. On expiry it disconnects only if the session
     * is still connected.
     */
    CountDownHelper openTimeoutTimer;
    public OnProgressUpdateListener progressListener;
    public OnResultListener resultListener;
    /**
     * Server JSON from the OCR registration. It is handed to resultListener.onSuccess once the
     * auth list reaches the lock, or stays "" for other actions.
     */
    String ocrResult = "";
    /**
     * When not empty, it replaces "lock_open" as the action after the key exchange in the
     * lock_open_by_mac flow. For example, "lock_sync_time" makes the exchange end in doSyncTime.
     */
    public String pendingActionType = "";
    /**
     * Connect timer of 12 s. Its expiry only sets connectTimedOut, and a connection that completes
     * later is torn down in onDescriptorRead. run() clears the flag before each attempt.
     */
    CountDownHelper connectTimeoutTimer;
    volatile boolean connectTimedOut = false;
    /**
     * Settings as hex text. It is used only when it is exactly 32 characters that decode to 16
     * bytes. It is also the payload of the settings command in doUploadOpenRecord.
     */
    public String lockSettingsData;
    String idcardNo;
    boolean syncFlag = false;
    /**
     * Volatile because BLE callbacks, timer callbacks and the main-thread handler all read and
     * write these flags.
     */
    public volatile boolean isConnected = false;
    public volatile boolean isConnecting = false;
    boolean isSyncData = false;
    /**
     * Shared connection object from CmdController.getInstance. It is reused across runs and gets
     * this session's connectCallback before each connect.
     */
    BaseGattCallback bleConnection;
    PackageSendCommand authListPackager;
    /**
     * Open records collected from 000110 and 010110 notifications. Reads and uploads happen under
     * wait. doUploadLockOpenRecordList nulls it after serializing, so the same records are not
     * sent twice.
     */
    LockOpenRecordListEntity openRecordList;
    /**
     * Tells onCharacteristicWrite which packager to advance after each completed write. Each flag
     * is cleared when its packager returns no more frames.
     */
    volatile boolean isSendingAuthList = false;
    volatile boolean isSendingLockPwd = false;
    AuthIdListInfoEntity.Data authListData;
    LockPwdSyncEntity.Data lockPwdListData;
    LockPwdSyncCommand lockPwdPackager;
    LongLockPwdSyncCommand longLockPwdPackager;
    /**
     * Frames of a firmware-update header. It is created only for "lock_ver_update*" actions, and
     * the 001011 branch reads it only when it is not null.
     */
    DataPacker updatePackager;
    volatile boolean isSendingLongLockPwd = false;
    /**
     * Lock MAC as 12 hex digits without separators. formatMacAddress needs that form, and the
     * key-exchange, offline-open and update payloads concatenate it as hex.
     */
    String macAddress;
    Date processYisuStartTime;
    Date lastActionTime;
    BleService bleService;
    /**
     * True while the card reader runs. It suppresses the per-packet debug log and is cleared by
     * the pass-through close reply or handleReadCardFailed.
     */
    boolean isYisuProcessing = false;
    int step;
    /**
     * Bound to the main looper. The sync chain posts the codes 80000001, 80000002 and 80000003 to
     * it, and processYisuNew passes it to CardReader.
     */
    Handler uiHandler = new BleConnHandler(this, Looper.getMainLooper());
    boolean cardReadFlag = false;
    String leftThumbName = "";
    /**
     * Card identity from the lock. Of the 48 hex characters of card data, the first 16 become uid
     * and the remaining 32 become dnCode. run() resets both to "".
     */
    String uid;
    String dnCode;
    /**
     * While true, onCharacteristicWrite neither advances packagers nor touches countDownTimer.
     * Writes then go through BleService for card pass-through. It is cleared by the 011001 "00"
     * reply.
     */
    boolean isYisuModeOpen = false;
    boolean macOpenReceived = false;
    /**
     * Receives every GATT event of the session. Expected order: onConnectSuccess,
     * onDescriptorRead, then one onCharacteristicChanged per lock notification, with
     * onCharacteristicWrite after each write and onDisconnect at the end.
     */
    private IConnectCallback connectCallback = new IConnectCallback() {
        @Override
        public final void onDescriptorRead(int status) {
            // Cleared at the start of each session; the open-success branch sets it again for this
            // session.
            bleConnection.isOpened = false;
            isConnected = true;
            isConnecting = false;
            // The connect timer cannot end a connection that is still pending, so a late
            // completion is closed here instead of starting the action.
            if (connectTimedOut) {
                disconnect();
                return;
            }
            connectTimeoutTimer.cancel();
            if (isSleeping) {
                openTimeoutTimer.cancel();
                countDownTimer.cancel();
                LogUtil.debug("BleConnCtrl", "=====onDescriptorRead 连接超时（设备已进入睡眠状态），请重试====");
                EventBus.getDefault().post(actionType + "====连接超时（设备已进入睡眠状态），请重试");
                disconnect();
                return;
            }
            EventBus.getDefault().post(actionType + "====通讯中...");
            LogUtil.debug("BleConnCtrl", "onDescriptorRead mActionType=" + actionType + " ");
            // Lock versions empty or 1.01 to 1.04 read the card with a plain status request and
            // the 20 s timer. Newer versions switch to pass-through mode, whose 011001 replies
            // continue the flow. The same choice is repeated after the key exchange.
            if (actionType.equalsIgnoreCase("lock_auth_idcard")) {
                EventBus.getDefault().post(actionType + "====请在10秒内\n将身份证放入门锁读卡区读卡...");
                CommandBuilder.getInstance().clear();
                // BleService wraps the same GATT and write characteristic with the session key.
                // Both the enable command and the later card reader write through it.
                bleService = new BleService(bleConnection.mBluetoothGatt, writeCharacteristic, mKey);
                if (TextUtils.isEmpty(lockVer) || "1.04".equalsIgnoreCase(lockVer)
                        || "1.03".equalsIgnoreCase(lockVer)
                        || "1.02".equalsIgnoreCase(lockVer)
                        || "1.01".equalsIgnoreCase(lockVer)) {
                    sendCommand(CommandBuilder.getInstance().buildStatusRequest(mKey));
                    openTimeoutTimer.cancel();
                    openTimeoutTimer.start();
                } else {
                    isYisuModeOpen = true;
                    bleService.writeData(CommandBuilder.getInstance().buildEnableCommand(mKey));
                }
                return;
            }
            // Card A reads start with a config request. The 20 s timer is restarted, not just
            // started, so a timer left running from earlier cannot expire too early.
            if (actionType.equalsIgnoreCase("lock_auth_card_a")) {
                EventBus.getDefault().post(actionType + "====请在10秒内\n将钥匙卡或手环放入门锁读卡区读卡...");
                CommandBuilder.getInstance().clear();
                sendCommand(CommandBuilder.getInstance().buildConfigRequest(mKey));
                openTimeoutTimer.cancel();
                openTimeoutTimer.start();
                return;
            }
            // Sends the open request built from the MAC and key. Its success reply is 000101 or
            // 010101.
            if ("lock_open".equalsIgnoreCase(actionType)) {
                sendCommand(CommandBuilder.buildRequest(macAddress, mKey));
                return;
            }
            if ("lock_sync_time".equalsIgnoreCase(actionType)) {
                doSyncTime();
                return;
            }
            // Starts the handshake with a fixed four-byte request that is not encrypted, because
            // no key exists yet. Its reply 000001 is handled in the lock_open_by_mac block of
            // onCharacteristicChanged.
            if (actionType.equalsIgnoreCase("lock_open_by_mac")) {
                sendCommand(new byte[]{1, 17, 0, 0});
            }
        }

        @Override
        public final void onCharacteristicWrite(int status) {
            LogUtil.debug("BleConnCtrl", "onCharacteristicWrite isYisuModeOpen=" + isYisuModeOpen);
            if (!isYisuModeOpen) {
                countDownTimer.cancel();
                if (isSendingAuthList) {
                    sendNext();
                    countDownTimer.start();
                }
                if (isSendingLockPwd) {
                    sendLockPwdNext();
                    countDownTimer.start();
                }
                if (isSendingLongLockPwd) {
                    sendLongLockPwdNext();
                    countDownTimer.start();
                }
            }
        }

        @Override
        public final void onCharacteristicChanged(byte[] receivedData) {
            // Any reply proves the lock is awake, so the watchdog stops until the next step
            // re-arms it.
            countDownTimer.cancel();
            if (actionType.equalsIgnoreCase("lock_open_by_mac")) {
                LogUtil.info("BleConnCtrl", "receive data=" + HexUtil.toHex(receivedData));
                ResponsePacket conn = new ResponsePacket(receivedData, null);
                // Status reply: data[1] battery, data[2] status bits, data[3] settings byte,
                // data[4]/data[5] lock version, data[6..9] auth list number, data[10]/data[11] MCU
                // version, data[12] password list number. It needs at least 13 bytes.
                if (conn.cmdName.equalsIgnoreCase("000001") && conn.data != null && conn.data.length >= 13) {
                    macOpenReceived = true;
                    byte[] listNoBytes = new byte[4];
                    // Copies data[6] to data[9] and reads them little-endian. For example, bytes
                    // 05 00 00 00 give authListNoDevice = 5.
                    System.arraycopy(conn.data, 6, listNoBytes, 0, 4);
                    authListNoDevice = HexUtil.bytesToIntLE(listNoBytes);
                    byte statusByte = conn.data[2];
                    LogUtil.info("BleConnCtrl", "--> LOCK_OPEN_BY_MAC conn.data=" + HexUtil.toHex(conn.data));
                    String statusBits = HexUtil.byteToBitString(statusByte);
                    if (statusBits.substring(7).equalsIgnoreCase("1")) {
                        hasNewOpenRecordDevice = true;
                    }
                    lockPwdListNoDevice = HexUtil.bytesToHexInt(new byte[]{conn.data[12]});
                    if (statusBits.substring(5, 6).equalsIgnoreCase("1")) {
                        lockPwdNeedUpdate = true;
                    }
                    if (statusBits.substring(6, 7).equalsIgnoreCase("1")) {
                        authListNeedUpdate = true;
                    }
                    // A mismatch counts only when the server number is known. With
                    // lockPwdListNoServer at 0, only the status bit can request a password update.
                    if (lockPwdListNoDevice != lockPwdListNoServer.intValue() && lockPwdListNoServer.intValue() != 0) {
                        lockPwdNeedUpdate = true;
                    }
                    if (TextUtils.isEmpty(lockSettingsData)) {
                        LogUtil.info("BleConnCtrl", "-->lockSettings=");
                    } else {
                        LogUtil.info("BleConnCtrl", "-->lockSettings=" + lockSettingsData);
                    }
                    byte[] settings;
                    // Settings are compared only when lockSettingsData is 32 hex characters that
                    // decode to 16 bytes. Otherwise lockSettingsNeedUpdate keeps its earlier
                    // value.
                    if (!TextUtils.isEmpty(lockSettingsData) && lockSettingsData.length() == 32
                            && (settings = HexUtil.hexStringToBytes(lockSettingsData)) != null && settings.length == 16) {
                        if (settings[0] == conn.data[3]) {
                            lockSettingsNeedUpdate = false;
                        } else {
                            lockSettingsNeedUpdate = true;
                        }
                    }
                    if (statusBits.substring(2, 3).equalsIgnoreCase("1")) {
                        hasNewOpenRecordDevice = true;
                    }
                    battery = conn.data[1];
                    // Minor byte is zero-padded to two digits. For example, data[5] = 1 and
                    // data[4] = 4 give "1.04", which isOfflineOpenSupported and the auth branches
                    // compare as text.
                    lockVer = String.format("%d.%02d", conn.data[5], conn.data[4]);
                    mcuVer = String.format("%d.%02d", conn.data[11], conn.data[10]);
                    // Locks whose version LockManager does not support never get keyboard-password
                    // sync in this session.
                    if (!LockManager.isVersionSupported(lockVer)) {
                        lockPwdNeedUpdate = false;
                        lockPwdListNoDevice = 0;
                    }
                    LogUtil.info("BleConnCtrl", "##连接方式@BleConnCtrl: authListNoDevice=" + authListNoDevice + " authListNoServer=" + authListNoServer + " authListNeedUpdate=" + authListNeedUpdate + " hasNewOpenRecordDevice=" + hasNewOpenRecordDevice + " lockSettingsNeedUpdate=" + lockSettingsNeedUpdate + " lockPwdListNoDevice=" + lockPwdListNoDevice + " lockPwdListNoServer=" + lockPwdListNoServer + " lockPwdNeedUpdate=" + lockPwdNeedUpdate);
                    // Second fixed request. The lock answers with 000010, which carries the key
                    // positions.
                    sendCommand(new byte[]{2, 17, 0, 0});
                } else if (conn.cmdName.equalsIgnoreCase("000010")) {
                    String pwdTable = LockManager.getInstance().getPwdTableByMac(macAddress);
                    byte[] arrPos = conn.data;
                    byte[] arrPwd = HexUtil.hexStringToBytes(pwdTable);
                    // the lock sends 16 positions into the password table; the picked bytes form the session key
                    boolean positionsInTable = arrPos != null && arrPos.length == 16 && arrPwd != null;
                    for (int i = 0; positionsInTable && i < arrPos.length; i++) {
                        positionsInTable = (arrPos[i] & 0xFF) < arrPwd.length;
                    }
                    if (!positionsInTable) {
                        System.out.println("arrPos is null");
                        mKey = null;
                    } else {
                        // Each key byte is the table entry at the matching position. For example,
                        // arrPos[0] = 3 makes mKey[0] = arrPwd[3]. The & 0xFF turns each signed
                        // byte into a position from 0 to 255.
                        mKey = new byte[]{
                                arrPwd[arrPos[0] & 0xFF], arrPwd[arrPos[1] & 0xFF], arrPwd[arrPos[2] & 0xFF], arrPwd[arrPos[3] & 0xFF],
                                arrPwd[arrPos[4] & 0xFF], arrPwd[arrPos[5] & 0xFF], arrPwd[arrPos[6] & 0xFF], arrPwd[arrPos[7] & 0xFF],
                                arrPwd[arrPos[8] & 0xFF], arrPwd[arrPos[9] & 0xFF], arrPwd[arrPos[10] & 0xFF], arrPwd[arrPos[11] & 0xFF],
                                arrPwd[arrPos[12] & 0xFF], arrPwd[arrPos[13] & 0xFF], arrPwd[arrPos[14] & 0xFF], arrPwd[arrPos[15] & 0xFF]
                        };
                    }
                    // With the key ready, the handshake hands over to the real action. That is
                    // "lock_open" by default, or pendingActionType when the caller set one.
                    actionType = "lock_open";
                    if (!TextUtils.isEmpty(pendingActionType)) {
                        actionType = pendingActionType;
                    }
                    // BLE, MCU ("outlines") and LoRa updates send the same header, each for its own file.
                    if (actionType.startsWith("lock_ver_update")) {
                        if (CommandHolder.instance == null) {
                            CommandHolder.instance = new CommandHolder();
                        }
                        // For example, "lock_ver_update_outlines" reads the "mcu" update info,
                        // "lock_ver_update_lora" reads "lora", and any other update action reads
                        // "ble".
                        String fileType = actionType.endsWith("_outlines") ? "mcu" : actionType.endsWith("_lora") ? "lora" : "ble";
                        LockUpdateInfoEntity.UpdateInfo info = new LockUpdateInfoDao(context).findUpdateInfo(fileType, lockType, hdVer);
                        // Header hex is MAC + type + config + hardware version + software version
                        // + package length + hash. Integer.parseInt throws NumberFormatException
                        // if the stored package length is not a decimal integer.
                        byte[] updateData = HexUtil.hexStringToBytes(macAddress + info.getType() + info.getConfig() + info.getHdVer() + info.getSoftVer()
                                + HexUtil.bytesToHexString(HexUtil.longToBytes(Integer.parseInt(info.getPackageLen())))
                                + info.getHash());
                        updatePackager = new DataPacker(updateData, mKey);
                        // cmdSendIndex is advanced after reading, so the first packet sent is the
                        // one at the starting index and the lock's answers continue from the next.
                        sendCommand(updatePackager.isOK ? updatePackager.list.get(updatePackager.cmdSendIndex++) : null);
                    }
                    if ("lock_open".equalsIgnoreCase(actionType)) {
                        // The network state is stored in SdkConfig because the open-success branch
                        // later reads it to choose between saving the open locally and reporting
                        // it to the server.
                        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        SdkConfig.getInstance().isNetConnected = network != null && network.isConnected();
                        // Offline open is used only when the lock firmware supports it and the
                        // phone has no network. Otherwise the plain online request is sent.
                        if (isOfflineOpenSupported() && !SdkConfig.getInstance().isNetConnected) {
                            LogUtil.debug("BleConnCtrl", "离线开门指令");
                            // 20-byte frame: bytes 0 and 1 are fixed, byte 2 is the payload
                            // checksum and byte 3 is fixed. The payload starts at byte 4, so it
                            // must fit in 16 bytes.
                            byte[] openCmd = new byte[20];
                            ByteBuffer buffer = ByteBuffer.wrap(openCmd);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            buffer.put((byte) 21);
                            buffer.put((byte) 17);
                            // Time is the phone clock corrected by the stored server offset (kept
                            // in seconds), in whole seconds, so the lock and server agree.
                            String timeHex = HexUtil.toHex(HexUtil.longToBytes((System.currentTimeMillis() + SdkConfig.getInstance().lastTime * 1000L) / 1000L));
                            byte[] payload = HexUtil.hexStringToBytes("584C15B9" + timeHex + macAddress);
                            buffer.put(CommandBuilder.checksum(payload));
                            buffer.put((byte) 14);
                            // The plain payload is copied in first, then the output of
                            // CommandBuilder.encrypt is copied over it from byte 4, so the header
                            // bytes stay as set above.
                            System.arraycopy(payload, 0, openCmd, 4, payload.length);
                            byte[] encrypted = CommandBuilder.encrypt(openCmd, mKey);
                            System.arraycopy(encrypted, 0, openCmd, 4, encrypted.length);
                            sendCommand(openCmd);
                        } else {
                            LogUtil.debug("BleConnCtrl", "在线开门指令");
                            sendCommand(CommandBuilder.buildRequest(macAddress, mKey));
                        }
                    } else if ("lock_sync_time".equalsIgnoreCase(actionType)) {
                        doSyncTime();
                    } else if (actionType.equalsIgnoreCase("lock_auth_idcard")) {
                        EventBus.getDefault().post(actionType + "====请在10秒内\n将身份证放入门锁读卡区读卡...");
                        CommandBuilder.getInstance().clear();
                        bleService = new BleService(bleConnection.mBluetoothGatt, writeCharacteristic, mKey);
                        if (TextUtils.isEmpty(lockVer) || "1.04".equalsIgnoreCase(lockVer)
                                || "1.03".equalsIgnoreCase(lockVer)
                                || "1.02".equalsIgnoreCase(lockVer)
                                || "1.01".equalsIgnoreCase(lockVer)) {
                            sendCommand(CommandBuilder.getInstance().buildStatusRequest(mKey));
                            openTimeoutTimer.cancel();
                            openTimeoutTimer.start();
                        } else {
                            isYisuModeOpen = true;
                            bleService.writeData(CommandBuilder.getInstance().buildEnableCommand(mKey));
                        }
                    } else if (actionType.equalsIgnoreCase("lock_auth_card_a")) {
                        EventBus.getDefault().post(actionType + "====请在10秒内\n将钥匙卡或手环放入门锁读卡区读卡...");
                        CommandBuilder.getInstance().clear();
                        sendCommand(CommandBuilder.getInstance().buildConfigRequest(mKey));
                        openTimeoutTimer.cancel();
                        openTimeoutTimer.start();
                    } else if (actionType.startsWith("authzByOCR")) {
                        // The card is registered from the OCR data in CardInfo; the server's answer
                        // goes to resultListener once the auth list is on the lock.
                        SDKCoreHelper.getInstance().service.requestAuthIdCardByOcr(lockId, cardInfo, new OnResultListener() {
                            @Override
                            public void onSuccess(String json) {
                                ocrResult = json;
                                doSyncTime();
                            }

                            @Override
                            public void onError(String code, String message) {
                                // On failure the caller learns at once through resultListener and
                                // the session ends without touching the lock.
                                resultListener.onError(code, message);
                                disconnect();
                            }
                        });
                    }
                }
            }
            // Second decode with the session key. Before the key exchange mKey is null, so only
            // packets that decode that way reach the handlers below.
            String hex = HexUtil.toHex(receivedData);
            ResponsePacket conn = new ResponsePacket(receivedData, mKey);
            // Per-packet logging is off while the card reader runs, because its pass-through
            // traffic arrives here one packet at a time.
            if (!isYisuProcessing && SdkConfig.getInstance().isDebug) {
                LogUtil.debug("BleConnCtrl", "onCharacteristicChanged received data=" + hex + " bleData.cmdStr=" + conn.cmdName + " bleData.data=" + HexUtil.toHex(conn.data));
            }
            // Open success. The last-open time is stored per user, then either a local record is
            // saved (no network) or the open is uploaded.
            if (conn.cmdName.equalsIgnoreCase("000101") || conn.cmdName.equalsIgnoreCase("010101")) {
                LogUtil.debug("BleConnCtrl", "连接开门成功 onCharacteristicChanged =");
                bleConnection.isOpened = true;
                if (battery <= 10) {
                    EventBus.getDefault().post(actionType + "====开门成功\n锁体电量不足，请及时更换电池");
                } else {
                    EventBus.getDefault().post(actionType + "====开门成功");
                }
                saveLastOpenTime();
                // Without network the open is saved locally and the session ends here, so no sync
                // with the server happens.
                if (!SdkConfig.getInstance().isNetConnected) {
                    LogUtil.debug("BleConnCtrl", "连接开门成功 isNetConnected = false");
                    doSaveOpenRecord2Db();
                    EventBus.getDefault().post(actionType + "====开门结束");
                    disconnect();
                    return;
                }
                // Only logs which sync conditions hold; the decision itself is taken in the
                // UPLOAD_LOCK_OPEN_RECORD reply.
                if (needAuthUpdate(authListNoServer) || hasNewOpenRecordDevice || lockSettingsNeedUpdate || lockPwdNeedUpdate) {
                    LogUtil.info("BleConnCtrl", "连接开门 authListNoDevice=" + authListNoDevice + " authListNoServer=" + authListNoServer + " authListNeedUpdate=" + authListNeedUpdate + " hasNewOpenRecordDevice=" + hasNewOpenRecordDevice + " lockSettingsNeedUpdate=" + lockSettingsNeedUpdate);
                }
                // The open is reported to the server first; the reply (UPLOAD_LOCK_OPEN_RECORD)
                // decides whether a further time sync and list sync are needed.
                doUploadLockOpenRecord();
            } else if (conn.cmdName.equalsIgnoreCase("000011")) {
                LogUtil.info("BleConnCtrl", "##时间同步成功: authListNoDevice=" + authListNoDevice + " authListNoServer=" + authListNoServer + " authListNeedUpdate=" + authListNeedUpdate + " lockPwdListNoDevice=" + lockPwdListNoDevice + " lockPwdListNoServer=" + lockPwdListNoServer + " lockPwdNeedUpdate=" + lockPwdNeedUpdate + " hasNewOpenRecordDevice=" + hasNewOpenRecordDevice + " lockSettingsNeedUpdate=" + lockSettingsNeedUpdate);
                if (!actionType.equalsIgnoreCase("lock_auth_card_a") && !actionType.equalsIgnoreCase("lock_auth_idcard") && !actionType.startsWith("authzByOCR")) {
                    if (needAuthUpdate(authListNoServer)) {
                        doGetAuthIdcardInfo();
                        return;
                    }
                    doUploadOpenRecord();
                    return;
                }
                doGetAuthIdcardInfo();
            } else if (conn.cmdName.equalsIgnoreCase("001001")) {
                if (HexUtil.bytesToHexString(conn.data).substring(0, 2).equalsIgnoreCase("01")) {
                    EventBus.getDefault().post(actionType + "====设备配置成功");
                    doReadOpenRecordList();
                    return;
                }
                EventBus.getDefault().post(actionType + "====设备配置失败");
                disconnect();
            } else if (conn.cmdName.equalsIgnoreCase("000111") || conn.cmdName.equalsIgnoreCase("010111")) {
                if (conn.dataLength == 1) {
                    LogUtil.debug("BleConnCtrl", "=====读卡超时，请重试==== ");
                    EventBus.getDefault().post(actionType + "====读卡超时，请重试");
                    disconnect();
                    return;
                }
                CommandBuilder.getInstance().appendPacket(conn);
                if (CommandBuilder.getInstance().isLastPackage) {
                    String idcardStr = CommandBuilder.getInstance().getHexData();
                    // Card data must be 48 hex characters, that is 24 bytes. Any other length
                    // returns and leaves the 20 s read timer running, so it ends the session.
                    if (idcardStr.length() != 48) {
                        LogUtil.debug("BleConnCtrl", "idcardStr.length() != 48");
                        LogUtil.debug("BleConnCtrl", "idcardStr=" + idcardStr);
                        return;
                    }
                    openTimeoutTimer.cancel();
                    // For example, 48 characters split into uid (characters 0 to 15) and dnCode
                    // (characters 16 to 47) before registration.
                    uid = idcardStr.substring(0, 16);
                    dnCode = idcardStr.substring(16);
                    LogUtil.debug("BleConnCtrl", "idcardStr=" + idcardStr);
                    LogUtil.debug("BleConnCtrl", "uid=" + uid);
                    LogUtil.debug("BleConnCtrl", "dnCode=" + dnCode);
                    if (actionType.equalsIgnoreCase("lock_auth_idcard")) {
                        fillCardInfo();
                    }
                    doRegisterIdcardInfo(uid, dnCode);
                }
            } else if (conn.cmdName.equalsIgnoreCase("000110")) {
                LockOpenRecord record = new LockOpenRecord(HexUtil.toHex(conn.data));
                LogUtil.debug("BleConnCtrl", "received LockOpenRecord record.isOk=" + record.isOk);
                if (record.isOk) {
                    openRecordList.getData().add(record);
                } else {
                    synchronized (wait) {
                        if (openRecordList.getData().size() > 0) {
                            LogUtil.debug("BleConnCtrl", "=====openRecordList size=" + openRecordList.getData().size() + " =====");
                            doUploadLockOpenRecordList();
                        } else {
                            LogUtil.debug("BleConnCtrl", "=====openRecordList size=0 lockPwdNeedUpdate=" + lockPwdNeedUpdate + " =====");
                            // With no records to upload, the chain continues at once: 80000001
                            // when passwords need updating, otherwise 80000003. The same codes
                            // follow a successful list upload.
                            if (lockPwdNeedUpdate) {
                                uiHandler.sendEmptyMessage(80000001);
                            } else {
                                uiHandler.sendEmptyMessage(80000003);
                            }
                        }
                    }
                }
            } else if (conn.cmdName.equalsIgnoreCase("010110")) {
                LockOpenRecord record = new LockOpenRecord(HexUtil.toHex(conn.data));
                if (record.isOk) {
                    openRecordList.getData().add(record);
                } else {
                    synchronized (wait) {
                        if (openRecordList.getData().size() > 0) {
                            LogUtil.debug("BleConnCtrl", "=====openRecordList size=" + openRecordList.getData().size() + " =====");
                        }
                        disconnect();
                    }
                }
            } else if (conn.cmdName.equalsIgnoreCase("000100") || conn.cmdName.equalsIgnoreCase("010100")) {
                LogUtil.debug("BleConnCtrl", "AUTH_LIST_REQUEST bleData.data=" + HexUtil.bytesToHexString(conn.data));
                String cmd = HexUtil.bytesToHexString(conn.data).substring(0, 2);
                if (cmd.equalsIgnoreCase("01")) {
                    LogUtil.debug("BleConnCtrl", "授权列表更新成功");
                    if (!authListPackager.isSendEnd()) {
                        LogUtil.debug("BleConnCtrl", "======== isSendEnd=false =====");
                        return;
                    }
                    if (actionType.equalsIgnoreCase("lock_auth_card_a") || actionType.equalsIgnoreCase("lock_auth_idcard")) {
                        EventBus.getDefault().post(actionType + "====授权成功");
                    } else {
                        EventBus.getDefault().post(actionType + "====授权列表更新成功");
                    }
                    // resultListener is notified once and then nulled, so a later success in the
                    // same session cannot call it again.
                    if (resultListener != null) {
                        resultListener.onSuccess(ocrResult);
                        resultListener = null;
                    }
                    // Lets the packager finish. When getPackageCmd returns null, sendNext clears
                    // isSendingAuthList and continues with doUploadOpenRecord.
                    sendNext();
                } else if (cmd.equalsIgnoreCase("02")) {
                    LogUtil.debug("BleConnCtrl", "部分成功 还有后续数据");
                    // The lock wants more data. If the packager still has frames the next one is
                    // sent; if it is already done, the mismatch is a failure with code -5.
                    if (!authListPackager.isSendEnd()) {
                        LogUtil.debug("BleConnCtrl", "======== isSendEnd=false =====");
                        sendNext();
                        return;
                    }
                    EventBus.getDefault().post(actionType + "====授权失败（-5）");
                    disconnect();
                } else {
                    LogUtil.info("BleConnCtrl", "授权列表更新失败");
                    if (actionType.equalsIgnoreCase("lock_auth_card_a") || actionType.equalsIgnoreCase("lock_auth_idcard")) {
                        EventBus.getDefault().post(actionType + "====授权失败");
                    } else {
                        EventBus.getDefault().post(actionType + "====授权列表更新失败");
                    }
                    disconnect();
                }
            } else if (conn.cmdName.equalsIgnoreCase("011101")) {
                String statusCmd = HexUtil.bytesToHexString(conn.data).substring(0, 2);
                if (statusCmd.equalsIgnoreCase("01")) {
                    if (lockPwdListData == null || !TextUtils.isEmpty(lockPwdListData.getListDetail())) {
                        // The flag is set only here, so frames after the first go out through
                        // onCharacteristicWrite and later replies.
                        isSendingLockPwd = true;
                        sendLockPwdNext();
                    } else {
                        LogUtil.debug("BleConnCtrl", "键盘密码清除成功");
                        isSendingLockPwd = false;
                        uiHandler.sendEmptyMessage(80000003);
                    }
                } else if (statusCmd.equalsIgnoreCase("19")) {
                    isSendingLockPwd = false;
                    uiHandler.sendEmptyMessage(80000003);
                } else {
                    LogUtil.flush();
                    LogUtil.info("BleConnCtrl", "键盘密码更新失败(-1)");
                    EventBus.getDefault().post(actionType + "====键盘密码更新失败（-1）");
                    disconnect();
                }
            } else if (conn.cmdName.equalsIgnoreCase("011110")) {
                LogUtil.debug("BleConnCtrl", "LOCK_PWD_UPDATE bleData.data=" + HexUtil.bytesToHexString(conn.data));
                String cmd = HexUtil.bytesToHexString(conn.data).substring(0, 2);
                if (cmd.equalsIgnoreCase("01")) {
                    LogUtil.debug("BleConnCtrl", "键盘密码更新成功");
                    if (!lockPwdPackager.isSendEnd()) {
                        LogUtil.debug("BleConnCtrl", "======== isSendEnd=false =====");
                        return;
                    }
                    doUpdateLockPwdStatus();
                    uiHandler.sendEmptyMessage(80000003);
                } else if (cmd.equalsIgnoreCase("02")) {
                    LogUtil.debug("BleConnCtrl", "部分成功 还有后续数据");
                    if (!lockPwdPackager.isSendEnd()) {
                        LogUtil.debug("BleConnCtrl", "======== isSendEnd=false =====");
                        sendLockPwdNext();
                        return;
                    }
                    EventBus.getDefault().post(actionType + "====键盘密码更新失败（-2）");
                    disconnect();
                } else {
                    LogUtil.flush();
                    LogUtil.info("BleConnCtrl", "键盘密码更新失败");
                    EventBus.getDefault().post(actionType + "====键盘密码更新失败（-3）");
                    disconnect();
                }
            } else if (conn.cmdName.equalsIgnoreCase("011111")) {
                LogUtil.debug("BleConnCtrl", "LOCK_PWD_UPDATE_3 bleData.data=" + HexUtil.bytesToHexString(conn.data));
                String cmd = HexUtil.bytesToHexString(conn.data).substring(0, 2);
                if (cmd.equalsIgnoreCase("01")) {
                    LogUtil.debug("BleConnCtrl", "密码（算法）列表黑名单更新成功");
                    if (longLockPwdPackager.cmdSendIndex < longLockPwdPackager.packageIndex) {
                        sendLongLockPwdNext();
                        return;
                    }
                    doUpdateLongLockPwdStatus();
                    uiHandler.sendEmptyMessage(80000002);
                } else {
                    LogUtil.flush();
                    LogUtil.info("BleConnCtrl", "密码（算法）列表黑名单更新失败");
                    EventBus.getDefault().post(actionType + "====密码（算法）列表黑名单更新失败（-3）");
                    disconnect();
                }
            } else if (conn.cmdName.equalsIgnoreCase("011001")) {
                if (conn.packageIndex == 1) {
                    CommandBuilder.getInstance().clear();
                }
                CommandBuilder.getInstance().appendPacket(conn);
                if (!CommandBuilder.getInstance().isLastPackage) {
                    return;
                }
                String data = CommandBuilder.getInstance().getHexData();
                LogUtil.debug("BleConnCtrl", "data=" + data);
                // Two-character answers: "01" means pass-through is on, "00" means it is off and
                // wakes the waiter in waitForNotify. Any other value is a failed close that also
                // wakes the waiter and ends the session.
                if (data.length() == 2) {
                    if (data.equalsIgnoreCase("01")) {
                        LogUtil.debug("BleConnCtrl", "透传模式开启成功 ");
                        EventBus.getDefault().post(actionType + "====请在10秒内\n将身份证放入门锁读卡区读卡...");
                    } else if (data.equalsIgnoreCase("00")) {
                        LogUtil.debug("BleConnCtrl", "关闭透传模式成功");
                        isYisuModeOpen = false;
                        isYisuProcessing = false;
                        synchronized (wait) {
                            wait.notify();
                            LogUtil.debug("BleConnCtrl", "00:wait.notify() pid=" + Thread.currentThread().getId());
                        }
                        openTimeoutTimer.cancel();
                    } else {
                        LogUtil.debug("BleConnCtrl", "关闭透传模式失败 data=" + data);
                        synchronized (wait) {
                            wait.notify();
                            LogUtil.debug("BleConnCtrl", "02:wait.notify() pid=" + Thread.currentThread().getId());
                            isYisuProcessing = false;
                        }
                        EventBus.getDefault().post(actionType + "====读卡超时");
                        openTimeoutTimer.cancel();
                        disconnect();
                    }
                } else if (data.length() == 50 && data.substring(0, 2).equalsIgnoreCase("03")) {
                    String info = data.substring(2);
                    uid = info.substring(0, 16);
                    dnCode = info.substring(16);
                    LogUtil.debug("BleConnCtrl", "uid=" + uid);
                    LogUtil.debug("BleConnCtrl", "dnCode=" + dnCode);
                    if (actionType.equalsIgnoreCase("lock_auth_idcard")) {
                        fillCardInfo();
                    }
                    openTimeoutTimer.cancel();
                    // Real-name authorization goes straight to the card reader. Otherwise the
                    // server is asked first whether it already knows this card's dnCode.
                    if (needRealNameAuth()) {
                        doCallProcessYisu();
                    } else {
                        doGetDnCodeByNfcId(uid);
                    }
                }
            } else if (conn.cmdName.equalsIgnoreCase("011010")) {
                bleService.appendData(HexUtil.bytesToHexString(conn.data));
                bleService.setReadOver(conn.isLastPackage);
            } else if (conn.cmdName.equalsIgnoreCase("001011") && updatePackager != null) {
                // The lock answers each update header frame; the next frame goes out (the two-byte
                // marker between chunks is not sent), and the answer to the last one means the lock
                // switches to update mode.
                byte[] nextCmd = updatePackager.list.get(updatePackager.cmdSendIndex++);
                if (nextCmd != null && nextCmd.length == 2) {
                    nextCmd = updatePackager.list.get(updatePackager.cmdSendIndex++);
                }
                if (nextCmd != null) {
                    sendCommand(nextCmd);
                    return;
                }
                EventBus.getDefault().post(actionType + "====进入升级模式");
                disconnect();
            }
        }

        @Override
        public final void onConnectSuccess(BluetoothGatt gatt, int status) {
            LogUtil.debug("BleConnCtrl", "connecct Success ");
            // A lock marked asleep gets only a message here; the GATT link is left for other paths
            // to close.
            if (isSleeping) {
                openTimeoutTimer.cancel();
                countDownTimer.cancel();
                LogUtil.debug("BleConnCtrl", "=====onConnectSuccess 连接超时（设备已进入睡眠状态），请重试====");
                EventBus.getDefault().post(actionType + "====连接超时（设备已进入睡眠状态），请重试");
                return;
            }
            ArrayList<BluetoothGattService> services = (ArrayList<BluetoothGattService>) gatt.getServices();
            if (services != null && services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().toString().contains("fee8-")) {
                            writeCharacteristic = characteristic;
                        } else if (characteristic.getUuid().toString().contains("fee9-")) {
                            notifyCharacteristic = characteristic;
                            // Notifications are enabled only while the link is still up.
                            if (notifyCharacteristic != null && getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                                enableNotification(notifyCharacteristic.getService().getUuid(), notifyCharacteristic.getUuid());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onConnectFailure(BleException exception) {
            isConnected = false;
            isConnecting = false;
            isSyncData = false;
            LogUtil.debug("BleConnCtrl", "--->onConnectFailure exception=" + exception.toString() + " code=" + exception.getCode());
        }

        @Override
        public final void onDisconnect(int status) {
            LogUtil.debug("BleConnCtrl", "--->BleConnCtrl onDisconnect status=" + status + " ");
            synchronized (wait) {
                isConnected = false;
                isConnecting = false;
                isSyncData = false;
                SdkConfig.getInstance().setBleConnected(false);
                uploadOpenRecordOnTimeout();
                // Statuses 133 and 19 post an error that carries the status and call disconnect().
                // Status 8 only posts a message. Other statuses post nothing.
                if (status == 133 || status == 19) {
                    LogUtil.flush();
                    EventBus.getDefault().post(actionType + "====连接错误，请重试（" + status + "）");
                    disconnect();
                } else if (status == 8) {
                    LogUtil.flush();
                    EventBus.getDefault().post(actionType + "====连接断开，请重试");
                }
            }
        }
    };
    BluetoothGattCharacteristic writeCharacteristic = null;
    BluetoothGattCharacteristic notifyCharacteristic = null;
    /**
     * Monitor shared by the timer callbacks, record handling, the three send* methods,
     * onDisconnect and the pass-through close handshake.
     */
    Object wait = new Object();
    /**
     * Name and dnCode the server returned for a card uid. They are not reset per reply, so a reply
     * without data keeps earlier values.
     */
    String serverDnCode = "";
    String serverName = "";
    String leftThumbQuality = "";
    String leftThumbData = "";
    String rightThumbName;
    String rightThumbData;
    String rightThumbQuality = "";
    String summary = "";
    /**
     * The same CardInfo.getInstance() object fillCardInfo writes to. doRegisterIdcardInfo sends
     * its identity fields only when its name is not empty.
     */
    CardInfo cardInfo = CardInfo.getInstance();

    /**
     * Only the exact text "1", in any case, requires real-name checks. A null
     * authIdcardNeedRealName gives false.
     */
    final boolean needRealNameAuth() {
        return "1".equalsIgnoreCase(authIdcardNeedRealName);
    }

    /**
     * Server list numbers, compared with the numbers the lock reports. Passing 0 marks them as
     * unknown.
     */
    public final void setAuthListNoServer(int authListNo) {
        this.authListNoServer = authListNo;
    }

    public final void setLockPwdListNoServer(int listNo) {
        this.lockPwdListNoServer = listNo;
    }

    /**
     * Uploads whatever records were collected before a timeout or disconnect. The list is nulled
     * by the upload, so calling this again sends nothing.
     */
    final void uploadOpenRecordOnTimeout() {
        synchronized (wait) {
            if (openRecordList != null && openRecordList.getData().size() > 0) {
                LogUtil.debug("BleConnCtrl", "=====doUploadOnTimeOut openRecordList size=" + openRecordList.getData().size() + " =====");
                doUploadLockOpenRecordList();
            } else {
                LogUtil.debug("BleConnCtrl", "=====doUploadOnTimeOut openRecordList==null");
            }
        }
    }

    /**
     * The constructor resets per-session flags and builds the three timers with their periods in
     * milliseconds. The watchdog ticks every 100 ms; the other two tick every second.
     */
    public BleConnController(Context context, String macAddress, String actionType) {
        this.context = context;
        this.actionType = actionType;
        this.syncFlag = false;
        this.macAddress = macAddress;
        isSleeping = false;
        isYisuModeOpen = false;
        this.uid = "";
        this.dnCode = "";
        this.authListNeedUpdate = false;
        this.hasNewOpenRecordDevice = false;
        this.lockSettingsNeedUpdate = false;
        this.openRecordList = null;
        this.netModel = new NwModel(context, SdkConfig.getInstance().getRequestQueue(), this);
        this.connectTimeoutTimer = new CountDownHelper(new CountDownHelper.TimeoutListener() {
            @Override
            public final void onTimeout() {
                synchronized (wait) {
                    LogUtil.debug("BleConnCtrl", "=====读卡超时，请重试====  isConnected=" + isConnected);
                    if (!SdkConfig.getInstance().bleConnected) {
                        EventBus.getDefault().post(BleConnController.this.actionType + "====请求连接超时，请重试");
                    }
                    connectTimedOut = true;
                }
            }
        }, 12000L, 1000L);
        this.openTimeoutTimer = new CountDownHelper(new CountDownHelper.TimeoutListener() {
            @Override
            public final void onTimeout() {
                synchronized (wait) {
                    LogUtil.debug("BleConnCtrl", "=====读卡超时，请重试====  isConnected=" + isConnected);
                    if (isConnected) {
                        EventBus.getDefault().post(BleConnController.this.actionType + "====读卡超时，请重试");
                        disconnect();
                    }
                }
            }
        }, 20000L, 1000L);
        this.countDownTimer = new CountDownHelper(new CountDownHelper.TimeoutListener() {
            @Override
            public final void onTimeout() {
                synchronized (wait) {
                    String currentAction = BleConnController.this.actionType;
                    if (isConnected && ("lock_auth_idcard".equalsIgnoreCase(currentAction) || "lock_auth_card_a".equalsIgnoreCase(currentAction))) {
                        LogUtil.debug("BleConnCtrl", "BleCountDown return " + currentAction + " ");
                        return;
                    }
                    if (isConnecting) {
                        if (bleConnection != null && bleConnection.getRetryCount() == 3) {
                            LogUtil.info("BleConnCtrl", "连接错误（2次以上连接不上）");
                            bleConnection.disconnect();
                            EventBus.getDefault().post(currentAction + "====请求连接超时");
                        }
                        return;
                    }
                    LogUtil.debug("BleConnCtrl", "BleCountDown  isSyncData=" + isSyncData + " ");
                    if (isConnected) {
                        isConnected = false;
                        isConnecting = false;
                        LogUtil.debug("BleConnCtrl", "BleCountDown time out. Call disconnect() ");
                        uploadOpenRecordOnTimeout();
                        disconnect();
                    } else {
                        EventBus.getDefault().post(currentAction + "====请用手指触摸门锁唤醒");
                    }
                }
            }
        }, 3500L, 100L);
    }

    /**
     * Turns 12 hex digits into colon form, for example "a1b2c3d4e5f6" into "A1:B2:C3:D4:E5:F6". It
     * also uppercases the field itself. Any other length yields "".
     */
    private String formatMacAddress() {
        String formatted = "";
        if (!TextUtils.isEmpty(this.macAddress) && this.macAddress.length() == 12) {
            this.macAddress = this.macAddress.toUpperCase();
            int offset = 0;
            for (int i = 0; i < 5; i++) {
                formatted += this.macAddress.substring(offset, offset + 2) + ":";
                offset += 2;
            }
            formatted += this.macAddress.substring(offset, offset + 2);
            return formatted;
        }
        return "";
    }

    @Override
    public final void run() {
        SdkConfig sdkconf = SdkConfig.getInstance();
        LogUtil.info("BleConnCtrl", "@BleConnCtrl isBleConnected=" + sdkconf.bleConnected);
        if (sdkconf.bleConnected) {
            EventBus.getDefault().post(actionType + "====门锁忙，请稍后再试");
            return;
        }
        // Cleared before the connect timer starts, so an earlier session's timeout cannot cancel
        // this one.
        this.connectTimedOut = false;
        this.connectTimeoutTimer.start();
        LogUtil.debug("BleConnCtrl", "BleConnCtrl run()");
        if (this.actionType.equalsIgnoreCase("lock_open_by_mac")) {
            EventBus.getDefault().post(this.actionType + "====正在连接中,请唤醒门锁...");
            BluetoothAdapter adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            String mac = formatMacAddress();
            LogUtil.debug("BleConnCtrl", "mac=" + mac);
            this.remoteDevice = adapter.getRemoteDevice(mac);
        } else if (this.actionType.equalsIgnoreCase("lock_auth_idcard") || this.actionType.equalsIgnoreCase("lock_auth_card_a") || "lock_open".equalsIgnoreCase(this.actionType)) {
            EventBus.getDefault().post(this.actionType + "====正在连接中，请唤醒门锁...");
        } else {
            EventBus.getDefault().post(StringResolver.getString(this.context, "txt_waiting_for_wakeup"));
        }
        BluetoothDevice device = this.remoteDevice;
        IConnectCallback callback = this.connectCallback;
        this.isYisuProcessing = false;
        this.uid = "";
        this.dnCode = "";
        if (this.bleConnection == null) {
            this.bleConnection = CmdController.getInstance(this.context);
        }
        // The callback is installed and manual-disconnect cleared before connect, so this session
        // receives every event of the new link.
        this.bleConnection.connectCallback = callback;
        this.bleConnection.isManualDisconnect = false;
        this.isConnecting = true;
        this.bleConnection.resetState();
        this.bleConnection.connect(device);
        // Cancel then start restarts the 3.5 s watchdog, so an expiry left over from before cannot
        // fire during this connect.
        this.countDownTimer.cancel();
        this.countDownTimer.start();
    }

    /**
     * Marks the session down before asking the connection to close. Timers are not cancelled here,
     * and the ones still running check isConnected before acting.
     */
    public final void disconnect() {
        this.isConnected = false;
        LogUtil.debug("BleConnCtrl", "disconnect called ");
        if (this.bleConnection == null) {
            this.bleConnection = CmdController.getInstance(this.context.getApplicationContext());
        }
        this.bleConnection.disconnect();
    }

    /**
     * Writes nothing when there is no write characteristic or no connected GATT, and the caller
     * gets no error. A failed step then surfaces only through the timers.
     */
    private void sendCommand(byte[] cmdData) {
        if ((this.writeCharacteristic != null) && (getConnectionState() == BluetoothProfile.STATE_CONNECTED)) {
            BaseGattCallback connection = this.bleConnection;
            BluetoothGattCharacteristic characteristic = this.writeCharacteristic;
            if (connection.connectionState == BluetoothProfile.STATE_CONNECTED && characteristic != null && connection.mBluetoothGatt != null) {
                // Written without response, so command pacing depends on the write callback
                // instead of a confirmation.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(cmdData);
                BaseGattCallback.prepareWrite(connection.mBluetoothGatt);
                connection.mBluetoothGatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Turns on notify or indicate for the characteristic. It writes the matching value into the
     * first descriptor the characteristic lists.
     */
    private void enableNotification(UUID serviceUuid, UUID characteristicUuid) {
        BaseGattCallback connection = this.bleConnection;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        if (connection.connectionState == BluetoothProfile.STATE_CONNECTED && (service = connection.mBluetoothGatt.getService(serviceUuid)) != null
                && (characteristic = service.getCharacteristic(characteristicUuid)) != null) {
            int properties = characteristic.getProperties();
            // Notify is preferred when both notify and indicate are present.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                connection.mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    connection.mBluetoothGatt.writeDescriptor(descriptor);
                }
            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                connection.mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    connection.mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * Builds a 20-byte time frame: two fixed bytes, the checksum of the time bytes, a fixed byte,
     * then the first four time bytes from byte 4, with that part replaced by its encryption under
     * mKey. The lock answers with 000011.
     */
    final void doSyncTime() {
        LogUtil.debug("BleConnCtrl", "doSyncTime called");
        long currentTimeMillis = System.currentTimeMillis();
        byte[] key = this.mKey;
        // Seconds since the epoch as the phone clock plus the stored server offset (in seconds),
        // e.g. 1700000000500 ms plus an offset of 0 gives 1700000000.
        long unixSeconds = (currentTimeMillis + SdkConfig.getInstance().lastTime * 1000L) / 1000L;
        byte[] syncCmd = new byte[20];
        ByteBuffer buf = ByteBuffer.wrap(syncCmd);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 67);
        buf.put((byte) 17);
        byte[] cmd = HexUtil.longToBytes(unixSeconds);
        buf.put(CommandBuilder.checksum(cmd));
        buf.put((byte) 4);
        System.arraycopy(cmd, 0, syncCmd, 4, 4);
        byte[] encrypted = CommandBuilder.encrypt(syncCmd, key);
        System.arraycopy(encrypted, 0, syncCmd, 4, encrypted.length);
        sendCommand(syncCmd);
    }

    /**
     * Needs an update when the lock flagged it, or when the server number is known and differs.
     * For example, device 4 and server 5 give true, while server 0 gives false unless the flag is
     * set.
     */
    final boolean needAuthUpdate(int listNoServer) {
        if (this.authListNeedUpdate) {
            return true;
        }
        return listNoServer != 0 && this.authListNoDevice.intValue() != listNoServer;
    }

    /**
     * Next step after sync. Pending settings are written first, and their 001001 reply starts
     * record reading. Otherwise the ACK command asks the lock for its open records, which arrive
     * as 000110 packets.
     */
    private void doUploadOpenRecord() {
        LogUtil.debug("BleConnCtrl", "doUploadOpenRecord called");
        if (this.lockSettingsNeedUpdate) {
            LogUtil.debug("BleConnCtrl", "设备配置信息更新 called lockSettingsNeedUpdate=" + this.lockSettingsNeedUpdate);
            sendCommand(CommandBuilder.buildPasswordCommand(this.lockSettingsData, this.mKey));
            return;
        }
        if (this.openRecordList == null) {
            LogUtil.debug("BleConnCtrl", "openRecordList==null");
            this.openRecordList = new LockOpenRecordListEntity();
        }
        sendCommand(CommandBuilder.buildAckCommand(this.mKey));
    }

    /**
     * Returns 0 when there is no connection object; 0 is BluetoothProfile.STATE_DISCONNECTED.
     */
    public final int getConnectionState() {
        BaseGattCallback gattcb = this.bleConnection;
        return gattcb == null ? 0 : gattcb.connectionState;
    }

    /**
     * Starts the 20 s read timer and runs the card reader on a background thread, so that work
     * stays off the thread delivering this call.
     */
    private void doCallProcessYisu() {
        this.openTimeoutTimer.start();
        LogUtil.debug("BleConnCtrl", "====doCallProcessYisu called===");
        EventBus.getDefault().post(this.actionType + "====读卡通讯中...");
        Runnable readCardRunnable = new Runnable() {
            @Override
            public final void run() {
                processYisuNew();
            }
        };
        Executors.newCachedThreadPool().execute(readCardRunnable);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        Log.d("BleConnCtrl", "msg:" + msg.what);
        switch (msg.what) {
            // Card registration. Success continues with doSyncTime, whose ACK fetches the auth
            // list for card actions. A failure text is posted as is and ends the session. An empty
            // failure posts code 1 and leaves the link up.
            case NwModel.LOCK_AUTH_IDCARD: {
                Log.e("BleConnCtrl", "NwModel.LOCK_AUTH_IDCARD:" + msg.obj.toString());
                if (msg.arg1 == 1) {
                    isSyncData = true;
                    SdkCommonEntity entity = (SdkCommonEntity) msg.obj;
                    LogUtil.debug("BleConnCtrl", "#success LOCK_AUTH_IDCARD=" + entity.getMessage());
                    doSyncTime();
                } else {
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        LogUtil.debug("BleConnCtrl", "#failed LOCK_AUTH_IDCARD=" + message);
                        EventBus.getDefault().post(message);
                        disconnect();
                    } else {
                        EventBus.getDefault().post(actionType + "====授权失败（1）");
                    }
                }
            }
                break;
            // Answer to the single open record. If any sync condition holds, a time sync starts
            // the 000011 chain; otherwise 80000003 is posted. Failures are only logged.
            case NwModel.UPLOAD_LOCK_OPEN_RECORD:
                if (msg.arg1 == 1) {
                    isSyncData = true;
                    LogUtil.info("BleConnCtrl", "#sucess UPLOAD_LOCK_OPEN_RECORD=");
                    if (needAuthUpdate(authListNoServer) || hasNewOpenRecordDevice || lockSettingsNeedUpdate || lockPwdNeedUpdate) {
                        EventBus.getDefault().post(StringResolver.getString(context, "txt_waiting_for_wakeup"));
                        doSyncTime();
                    } else {
                        uiHandler.sendEmptyMessage(80000003);
                    }
                } else {
                    LogUtil.info("BleConnCtrl", "#failed UPLOAD_LOCK_OPEN_RECORD=");
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        LogUtil.info("BleConnCtrl", "#failed UPLOAD_LOCK_OPEN_RECORD=" + message);
                    }
                }
                break;
            // Record-list upload result. Success continues with 80000001 or 80000003 depending on
            // lockPwdNeedUpdate. Failure shows the server text and posts 80000002.
            case NwModel.UPLOAD_LOCK_OPEN_RECORD_LIST:
                LogUtil.debug("BleConnCtrl", "#LoginModel.UPLOAD_LOCK_OPEN_RECORD_LIST called ");
                if (msg.arg1 == 1) {
                    LogUtil.debug("BleConnCtrl", "#sucess UPLOAD_LOCK_OPEN_RECORD_LIST=");
                    if (lockPwdNeedUpdate) {
                        uiHandler.sendEmptyMessage(80000001);
                    } else {
                        uiHandler.sendEmptyMessage(80000003);
                    }
                } else {
                    LogUtil.info("BleConnCtrl", "#failed UPLOAD_LOCK_OPEN_RECORD_LIST=");
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        LogUtil.info("BleConnCtrl", "#failed UPLOAD_LOCK_OPEN_RECORD_LIST=" + message);
                        ErrorReporter.showToast(context.getApplicationContext(), message);
                    }
                    uiHandler.sendEmptyMessage(80000002);
                }
                break;
            // Auth list from the server. It is stored and sent to the lock by doUpdateAuthList. A
            // reply with no data does nothing further.
            case NwModel.GET_AUTH_IDCARD_INFO:
                if (msg.arg1 == 1) {
                    LogUtil.debug("BleConnCtrl", "#sucess GET_AUTH_IDCARD_INFO=");
                    AuthIdListInfoEntity entity = (AuthIdListInfoEntity) msg.obj;
                    if (entity != null && entity.getData() != null) {
                        isSyncData = true;
                        authListData = entity.getData();
                        LogUtil.debug("BleConnCtrl", "#授权列表获取成功");
                        doUpdateAuthList();
                    }
                } else {
                    LogUtil.info("BleConnCtrl", "#failed GET_AUTH_IDCARD_INFO=授权失败（2）=");
                    EventBus.getDefault().post(actionType + "====授权失败（2）");
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        LogUtil.info("BleConnCtrl", "#failed GET_AUTH_IDCARD_INFO=" + message);
                    }
                }
                break;
            // When the server already knows the card's dnCode and name, pass-through is closed and
            // the card is registered with the uid and dnCode read from the lock. Otherwise, or on
            // error, the card reader runs.
            case NwModel.GET_DNCODE_BY_NFC_ID: {
                if (msg.arg1 == 1) {
                    LogUtil.info("BleConnCtrl", "#sucess GET_DNCODE_BY_NFC_ID=");
                    IdcardInfoEntity entity = (IdcardInfoEntity) msg.obj;
                    if ((entity != null) && (entity.getData() != null)) {
                        serverDnCode = entity.getData().getDnCode();
                        serverName = entity.getData().getName();
                    }
                    if ((!TextUtils.isEmpty(serverDnCode)) && (!TextUtils.isEmpty(serverName))) {
                        LogUtil.debug("BleConnCtrl", "#GET_DNCODE_BY_NFC_ID without yisu");
                        bleService.writeData(CommandBuilder.getInstance().buildDisableCommand(mKey));
                        doRegisterIdcardInfo(uid, dnCode);
                    } else {
                        LogUtil.debug("BleConnCtrl", "#GET_DNCODE_BY_NFC_ID doCallProcessYisu called");
                        doCallProcessYisu();
                    }
                } else {
                    LogUtil.info("BleConnCtrl", "#failed GET_DNCODE_BY_NFC_ID ");
                    doCallProcessYisu();
                }
            }
            break;
            // Keyboard-password list from the server goes to doUpdateLockPwdList. Failure clears
            // the sending flag and posts 80000002.
            case NwModel.GET_LOCK_PWD_SYNC:
                if (msg.arg1 == 1) {
                    LogUtil.debug("BleConnCtrl", "#sucess GET_LOCK_PWD_SYNC=");
                    LockPwdSyncEntity entity = (LockPwdSyncEntity) msg.obj;
                    if (entity != null && entity.getData() != null) {
                        isSyncData = true;
                        lockPwdListData = entity.getData();
                        LogUtil.debug("BleConnCtrl", "#GET_LOCK_PWD_SYNC 获取键盘密码成功");
                        doUpdateLockPwdList();
                    }
                } else {
                    isSendingLockPwd = false;
                    LogUtil.info("BleConnCtrl", "#failed GET_LOCK_PWD_SYNC=获取键盘密码失败=");
                    String errorMsg = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        EventBus.getDefault().post(actionType + "====获取键盘密码失败（" + errorMsg + "）");
                        LogUtil.info("BleConnCtrl", "#failed GET_LOCK_PWD_SYNC=" + errorMsg);
                    }
                    uiHandler.sendEmptyMessage(80000002);
                }
                break;
            // Both status reports share one handler and the same success and failure messages.
            case NwModel.UPDATE_LOCK_PWD_STATUS:
            case NwModel.UPDATE_LONG_LOCK_PWD_STATUS:
                if (msg.arg1 == 1) {
                    LogUtil.debug("BleConnCtrl", "#sucess UPDATE_LOCK_PWD_STATUS=更新键盘密码状态成功=");
                    EventBus.getDefault().post(actionType + "====键盘密码更新成功");
                } else {
                    LogUtil.info("BleConnCtrl", "#failed UPDATE_LOCK_PWD_STATUS=更新键盘密码状态失败=");
                    String errorMsg = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        EventBus.getDefault().post(actionType + "====更新键盘密码状态失败（" + errorMsg + "）");
                        LogUtil.info("BleConnCtrl", "#failed UPDATE_LOCK_PWD_STATUS=" + errorMsg);
                    }
                }
                break;
            // Blacklist text must be a non-empty multiple of 32 hex characters, that is 16-byte
            // entries; for example, 64 characters hold two. Its first frame is sent here, and
            // 011111 replies drive the rest.
            case NwModel.GET_LONG_LOCK_PWD_SYNC:
                if (msg.arg1 == 1) {
                    LogUtil.debug("BleConnCtrl", "#sucess GET_LONG_LOCK_PWD_SYNC=");
                    LongLockPwdSyncEntity entity = (LongLockPwdSyncEntity) msg.obj;
                    if (entity != null && entity.getData() != null && !TextUtils.isEmpty(entity.getData().getLockPwdInfo())) {
                        isSyncData = true;
                        LogUtil.debug("BleConnCtrl", "#GET_LONG_LOCK_PWD_SYNC 获取键盘密码成功");
                        String pwdInfo = entity.getData().getLockPwdInfo();
                        LogUtil.debug("BleConnCtrl", "doUpdateLongLockPwdList called ");
                        if (!TextUtils.isEmpty(pwdInfo) && pwdInfo.length() % 32 == 0) {
                            longLockPwdPackager = new LongLockPwdSyncCommand(pwdInfo, mKey);
                            if (longLockPwdPackager.isOK) {
                                isSendingLongLockPwd = true;
                                sendCommand(longLockPwdPackager.getPackageCmd());
                            } else {
                                EventBus.getDefault().post(actionType + "====密码（算法）列表黑名单数据有误");
                                disconnect();
                            }
                        } else {
                            LogUtil.info("BleConnCtrl", "密码（算法）列表黑名单数据有误：" + pwdInfo);
                            disconnect();
                        }
                    } else {
                        LogUtil.info("BleConnCtrl", "#GET_LONG_LOCK_PWD_SYNC=数据为空");
                        isSendingLongLockPwd = false;
                        uiHandler.sendEmptyMessage(80000002);
                    }
                } else {
                    isSendingLongLockPwd = false;
                    uiHandler.sendEmptyMessage(80000002);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Sends the server auth list when it is needed; otherwise it skips to doUploadOpenRecord. The
     * sending flag is set before the isOK check, and bad data ends the session.
     */
    private void doUpdateAuthList() {
        LogUtil.debug("BleConnCtrl", "doUpdateAuthList called ");
        if (authListData == null) {
            LogUtil.debug("BleConnCtrl", "updateInfo null");
            doUploadOpenRecord();
            return;
        }
        if (!needAuthUpdate(authListData.getListNo())) {
            LogUtil.debug("BleConnCtrl", "no auth list need update authListNo(Lock)=" + authListNoDevice + " authListNo(server)=" + authListData.getListNo());
            doUploadOpenRecord();
            return;
        }
        authListPackager = new PackageSendCommand(authListData.getListNo(), authListData.getListLen(), authListData.getListCrc(),
                authListData.getListDetail(), mKey);
        isSendingAuthList = true;
        if (authListPackager.isOK) {
            sendCommand(authListPackager.getPackageCmd());
            return;
        }
        LogUtil.info("BleConnCtrl", "授权列表数据有误：" + authListData.getListDetail());
        EventBus.getDefault().post(actionType + "====授权列表数据有误");
        disconnect();
    }

    /**
     * The first password frame is sent here without setting isSendingLockPwd; its 011101 reply
     * sets the flag. When the lock already holds this list number and no update was flagged,
     * nothing is sent.
     */
    private void doUpdateLockPwdList() {
        LogUtil.debug("BleConnCtrl", "doUpdateLockPwdList called ");
        if (lockPwdListData == null) {
            LogUtil.debug("BleConnCtrl", "doUpdateLockPwdList null");
            uiHandler.sendEmptyMessage(80000003);
            return;
        }
        if (lockPwdListData.getListDetail() == null) {
            LogUtil.debug("BleConnCtrl", "doUpdateLockPwdList getListDetail null");
            uiHandler.sendEmptyMessage(80000003);
            return;
        }
        if (lockPwdListData.getListNo().intValue() == lockPwdListNoDevice && !lockPwdNeedUpdate) {
            LogUtil.debug("BleConnCtrl", "return@doUpdateLockPwdList lockPwdListNoDevice==lockPwdListNoServer lockPwdListNoDevice=" + lockPwdListNoDevice + " lockPwdListNoServer=" + lockPwdListData.getListNo());
            return;
        }
        lockPwdPackager = new LockPwdSyncCommand(lockPwdListData.getListNo(), lockPwdListData.getListLen(), lockPwdListData.getListCrc(),
                lockPwdListData.getListDetail(), mKey);
        if (lockPwdPackager.isOK) {
            sendCommand(lockPwdPackager.getPackageCmd());
            return;
        }
        LogUtil.info("BleConnCtrl", "键盘密码数据有误：" + lockPwdListData.getListDetail());
        uiHandler.sendEmptyMessage(80000003);
    }

    /**
     * Registers the card with the server; the reply arrives as LOCK_AUTH_IDCARD. checkSelf is "1"
     * for authCheckType 4 or 5, and only when real-name checks apply. cardType is 1 for ID cards
     * and 2 for card A.
     */
    final void doRegisterIdcardInfo(String uid, String dnCode) {
        LogUtil.debug("BleConnCtrl", "##doRegisterIdcardInfo LOCK_AUTH_IDCARD start 1");
        countDownTimer.cancel();
        Map params = new HashMap();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("uid", uid);
        params.put("dnCode", dnCode);
        params.put("lockId", this.lockId);
        params.put("startDate", String.valueOf(this.startDate));
        params.put("endDate", String.valueOf(this.endDate));
        LogUtil.debug("BleConnCtrl", "##doRegisterIdcardInfo endDate=" + DateFormatter.format(this.endDate * 1000L) + " ##startDate=" + this.startDate + " endDate=" + this.endDate);
        if (needRealNameAuth()) {
            if ("5".equalsIgnoreCase(this.authCheckType) || "4".equalsIgnoreCase(this.authCheckType)) {
                params.put("checkSelf", "1");
            } else {
                params.put("checkSelf", "0");
            }
        }
        if (this.actionType.equalsIgnoreCase("lock_auth_idcard")) {
            LogUtil.debug("BleConnCtrl", "#####LOCK_AUTH_IDCARD set cardType 1");
            params.put("cardType", "1");
        } else if (this.actionType.equalsIgnoreCase("lock_auth_card_a")) {
            LogUtil.debug("BleConnCtrl", "#####LOCK_AUTH_CARD_A set cardType 2");
            params.put("cardType", "2");
        }
        // Identity fields go along only when the card info holds a name. The alias is then the
        // card's name under real-name checks, otherwise the caller's cardAlias. faceImg is filled
        // only under real-name checks.
        if ((this.cardInfo != null) && (!TextUtils.isEmpty(this.cardInfo.name))) {
            if ("1".equalsIgnoreCase(this.authIdcardNeedRealName)) {
                params.put("cardAlias", this.cardInfo.name);
            } else {
                params.put("cardAlias", this.cardAlias);
            }
            params.put("activityL", this.cardInfo.period);
            params.put("name", this.cardInfo.name);
            params.put("cardNo", this.cardInfo.cardNo);
            params.put("address", this.cardInfo.address);
            params.put("bornL", this.cardInfo.birth);
            params.put("nationL", this.cardInfo.ethnicity);
            params.put("police", this.cardInfo.authority);
            params.put("sexL", this.cardInfo.sex);
            params.put("idcardImg", Base64Util.encode(this.cardInfo.imageBytes));
            if ("1".equalsIgnoreCase(this.authIdcardNeedRealName)) {
                AccountStore.getInstance();
                params.put("faceImg", AccountStore.getCache(this.faceImagePath));
            } else {
                params.put("faceImg", "");
            }
        } else {
            params.put("cardAlias", this.cardAlias);
        }
        LogUtil.debug("BleConnCtrl", "##doRegisterIdcardInfo LOCK_AUTH_IDCARD start 2");
        this.netModel.doRequest(NwModel.LOCK_AUTH_IDCARD, params, null, null);
    }

    /**
     * Serializes the collected records and nulls the list before sending. Timeout or disconnect
     * paths therefore cannot upload the same records again.
     */
    private void doUploadLockOpenRecordList() {
        LogUtil.debug("BleConnCtrl", "doUploadLockOpenRecordList called ");
        Map params = new HashMap();
        params.put("lockId", this.lockId);
        Gson gson = new Gson();
        String json = gson.toJson(openRecordList);
        this.openRecordList = null;
        params.put("recordList", json);
        DeviceInfo dev = DeviceInfo.getInstance(this.context.getApplicationContext());
        params.put("latitude", dev.getLatitude());
        params.put("lontitude", dev.getLontitude());
        this.netModel.doRequest(NwModel.UPLOAD_LOCK_OPEN_RECORD_LIST, params, null, null);
    }

    /**
     * Asks the server for the keyboard-password list; the reply is GET_LOCK_PWD_SYNC. The watchdog
     * is cancelled and not restarted while waiting.
     */
    void doGetLockPwdSyncInfo() {
        LogUtil.debug("BleConnCtrl", "#doGetLockPwdSyncInfo called ");
        countDownTimer.cancel();
        Map params = new HashMap();
        params.put("lockId", lockId);
        netModel.doRequest(NwModel.GET_LOCK_PWD_SYNC, params, null, null);
    }

    /**
     * Asks the server for the password blacklist; the reply is GET_LONG_LOCK_PWD_SYNC. As above,
     * the watchdog stays off while waiting.
     */
    void doGetLongLockPwdSyncInfo() {
        LogUtil.debug("BleConnCtrl", "#doGetLockPwdSyncInfo called ");
        countDownTimer.cancel();
        Map params = new HashMap();
        params.put("lockId", lockId);
        netModel.doRequest(NwModel.GET_LONG_LOCK_PWD_SYNC, params, null, null);
    }

    /**
     * The card read has answered: its 20 s read timer must not end the session any more.
     */
    final void cancelReadTimeout() {
        openTimeoutTimer.cancel();
    }

    /**
     * Used when the card reader fails: packet logging resumes and the 20 s timer stops. The link
     * itself is left open.
     */
    final void handleReadCardFailed() {
        isYisuProcessing = false;
        openTimeoutTimer.cancel();
    }

    /**
     * Blocks the calling thread on wait until a 011001 close reply calls notify. An interrupt ends
     * the wait silently.
     */
    private void waitForNotify() {
        synchronized (wait) {
            try {
                LogUtil.debug("BleConnCtrl", "wait.wait() pid=" + Thread.currentThread().getId());
                wait.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Copies the session's card and validity data into the CardInfo singleton. checkSelf follows
     * the same 4-or-5 rule as registration, and cardType is always "1".
     */
    private void fillCardInfo() {
        CardInfo info = CardInfo.getInstance();
        info.mac = macAddress;
        info.userId = AccountStore.getInstance().getCurrentUser();
        info.uid = uid;
        info.dnCode = dnCode;
        info.lockId = lockId;
        info.startDate = String.valueOf(startDate);
        info.endDate = String.valueOf(endDate);
        if (needRealNameAuth()) {
            if ("5".equalsIgnoreCase(authCheckType) || "4".equalsIgnoreCase(authCheckType)) {
                info.checkSelf = "1";
            } else {
                info.checkSelf = "0";
            }
        }
        info.cardType = "1";
        info.faceImg = faceImagePath;
    }

    /**
     * Sends the next auth-list frame. A null frame ends the list and moves on to
     * doUploadOpenRecord. A two-byte marker pauses 500 ms and sends nothing, so the lock's "02"
     * reply resumes sending.
     */
    private void sendNext() {
        if (isSendingAuthList && authListPackager.isOK) {
            synchronized (wait) {
                byte[] nextCmd = authListPackager.getPackageCmd();
                if (nextCmd == null) {
                    isSendingAuthList = false;
                    doUploadOpenRecord();
                    return;
                }
                if (nextCmd.length == 2) {
                    try {
                        LogUtil.debug("BleConnCtrl", "sendNext wait 500");
                        // The sleep holds wait, so timer callbacks and record handling block for
                        // these 500 ms.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    sendCommand(nextCmd);
                }
            }
        }
    }

    /**
     * Same pacing for keyboard-password frames. A null frame only clears the flag, because the
     * final 011110 reply drives the next step.
     */
    private void sendLockPwdNext() {
        if (isSendingLockPwd && lockPwdPackager.isOK) {
            synchronized (wait) {
                byte[] nextCmd = lockPwdPackager.getPackageCmd();
                if (nextCmd == null) {
                    isSendingLockPwd = false;
                    return;
                }
                if (nextCmd.length == 2) {
                    try {
                        LogUtil.debug("BleConnCtrl", "sendLockPwdNext wait 500");
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    sendCommand(nextCmd);
                }
            }
        }
    }

    /**
     * Same pacing for blacklist frames. A null frame clears the flag, and 011111 replies decide
     * whether more frames or the status report follow.
     */
    private void sendLongLockPwdNext() {
        LogUtil.debug("BleConnCtrl", "sendLongLockPwdNext isUpdatingLongLockPwdList=" + isSendingLongLockPwd + " pkgLongLockPwdSync.isOK=" + longLockPwdPackager.isOK);
        if (isSendingLongLockPwd && longLockPwdPackager.isOK) {
            synchronized (wait) {
                byte[] nextCmd = longLockPwdPackager.getPackageCmd();
                if (nextCmd == null) {
                    isSendingLongLockPwd = false;
                    return;
                }
                if (nextCmd.length == 2) {
                    try {
                        LogUtil.debug("BleConnCtrl", "sendLongLockPwdNext wait 500");
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.debug("BleConnCtrl", "sendLongLockPwdNext writeData");
                    sendCommand(nextCmd);
                }
            }
        }
    }

    /**
     * Text comparison on the formatted version. For example, "1.30" and "2.04" pass, while "1.24",
     * "2.03" and an empty version fail. This holds because the minor part is always two digits.
     */
    private boolean isOfflineOpenSupported() {
        if (lockVer.startsWith("1.") && lockVer.compareToIgnoreCase("1.25") >= 0) {
            return true;
        }
        if (lockVer.startsWith("2.") && lockVer.compareToIgnoreCase("2.04") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the current time as the user's last open, creating the record when none exists and
     * using the user id as its key.
     */
    private void saveLastOpenTime() {
        String userId = AccountStore.getInstance().getCurrentUser();
        IdRecord found = new IdRecordDao(context).findById(userId);
        IdRecord record = found == null ? new IdRecord() : found;
        record.lastOpenTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(record.id)) {
            record.id = AccountStore.getInstance().getCurrentUser();
        }
        new IdRecordDao(context).save(record);
    }

    /**
     * Saves an open made without network as a local record with isDel "0". It carries time in
     * seconds, location, battery and firmware versions.
     */
    private void doSaveOpenRecord2Db() {
        LogUtil.debug("BleConnCtrl", "##doSaveOpenRecord2Db called");
        DeviceInfo dev = DeviceInfo.getInstance(context.getApplicationContext());
        UndeletedRecordDao dao = new UndeletedRecordDao(context);
        OfflineOpenRecord record = new OfflineOpenRecord();
        record.userId = AccountStore.getInstance().getCurrentUser();
        record.lockId = lockId;
        record.date = String.valueOf(System.currentTimeMillis() / 1000L);
        record.latitude = dev.getLatitude();
        record.lontitude = dev.getLontitude();
        record.battery = battery + "%";
        record.lockVer = lockVer;
        record.mcuVer = mcuVer;
        record.isDel = "0";
        dao.save(record);
    }

    /**
     * Reports this open to the server as one record of type "05" with the time in seconds. The
     * reply UPLOAD_LOCK_OPEN_RECORD decides whether sync follows.
     */
    private void doUploadLockOpenRecord() {
        LogUtil.debug("BleConnCtrl", "doUploadLockOpenRecord called");
        Map params = new HashMap();
        params.put("lockId", lockId);
        DeviceInfo dev = DeviceInfo.getInstance(context.getApplicationContext());
        params.put("latitude", dev.getLatitude());
        params.put("lontitude", dev.getLontitude());
        params.put("battery", battery + "%");
        params.put("lockVer", lockVer);
        params.put("mcuVer", mcuVer);
        Gson gson = new Gson();
        LockOpenRecordListEntity entity = new LockOpenRecordListEntity();
        LockOpenRecord record = new LockOpenRecord();
        record.setUid(AccountStore.getInstance().getCurrentUser());
        record.setOpenTime(String.valueOf(System.currentTimeMillis() / 1000L));
        record.setOpenType("05");
        entity.getData().add(record);
        params.put("recordList", gson.toJson(entity));
        netModel.doRequest(NwModel.UPLOAD_LOCK_OPEN_RECORD, params, null, null);
    }

    /**
     * The watchdog is re-armed during the request. For actions other than card or ID-card, a
     * server reply slower than 3.5 s ends the session.
     */
    private void doGetAuthIdcardInfo() {
        LogUtil.debug("BleConnCtrl", "#doGetAuthIdcardInfo called ");
        countDownTimer.cancel();
        Map params = new HashMap();
        params.put("lockId", lockId);
        netModel.doRequest(NwModel.GET_AUTH_IDCARD_INFO, params, null, null);
        countDownTimer.start();
    }

    /**
     * Starts record reading after settings were accepted. The list is created if missing, then the
     * ACK command requests records.
     */
    private void doReadOpenRecordList() {
        if (openRecordList == null) {
            LogUtil.debug("BleConnCtrl", "openRecordList==null");
            openRecordList = new LockOpenRecordListEntity();
        }
        sendCommand(CommandBuilder.buildAckCommand(mKey));
    }

    /**
     * Reports the list number of the password packager just sent, so the server knows which list
     * the lock now holds.
     */
    private void doUpdateLockPwdStatus() {
        LogUtil.debug("BleConnCtrl", "#doUpdateLockPwdStatus called ");
        countDownTimer.cancel();
        Map params = new HashMap();
        params.put("lockId", lockId);
        params.put("userId", AccountStore.getInstance().getCurrentUser());
        params.put("pwdListNo", String.valueOf(lockPwdPackager.listNo));
        netModel.doRequest(NwModel.UPDATE_LOCK_PWD_STATUS, params, null, null);
        countDownTimer.start();
    }

    private void doUpdateLongLockPwdStatus() {
        LogUtil.debug("BleConnCtrl", "#doUpdateLockPwdStatus called ");
        countDownTimer.cancel();
        Map params = new HashMap();
        params.put("lockId", lockId);
        netModel.doRequest(NwModel.UPDATE_LONG_LOCK_PWD_STATUS, params, null, null);
        countDownTimer.start();
    }

    /**
     * Asks the server for a known dnCode by card uid; the answer arrives as GET_DNCODE_BY_NFC_ID.
     */
    private void doGetDnCodeByNfcId(String nfcUid) {
        Map params = new HashMap();
        params.put("uid", nfcUid);
        netModel.doRequest(NwModel.GET_DNCODE_BY_NFC_ID, params, null, null);
    }

    /**
     * Runs on the thread from doCallProcessYisu. It marks card reading active and records its
     * start time. CardReader reads through bleService, which 011010 packets fill, and reports
     * through uiHandler.
     */
    private void processYisuNew() {
        isYisuProcessing = true;
        processYisuStartTime = new Date();
        LogUtil.info("BleConnCtrl", "processYisuNew...");
        CardReader cardReader = new CardReader(uiHandler, context, "test", "test", 3000, true);
        cardReader.setDnFlag(true);
        cardReader.setSocketIp(SdkConfig.getInstance().ysUrl);
        cardReadFlag = false;
        cardReader.startRead(bleService, 1);
    }
}
