package com.cynerix;

import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.stubs.LockServiceStub;
import com.cynerix.stubs.LockStub;

import org.junit.Before;

import java.util.Date;
import java.util.concurrent.Executors;


/**
 * What every Bluetooth test needs, on top of SdkTestBase:
 * <ul>
 * <li>{@link #USER} logged in (face login) and holding the lock {@link #MAC} as owner ("1"); the lock
 * list was fetched through SDKCoreHelper.getLockList, so LockManager and the DB know it;</li>
 * <li>{@link #serverLock}: that lock at the lock-service stand-in; {@link #lock}: the lock stand-in for
 * it (same MAC and pwdTable, RSSI -60), installed (advertising, taking connections);</li>
 * <li>{@link #addLock}(mac, ownerType, rssi): one more lock known to both stand-ins (call
 * {@link #refreshLocks()} after changing server-side lock fields);</li>
 * <li>{@link #awaitBle}(result): idles the main looper (timers, lock answers) while network replies
 * come in on other threads, until the listener got onSuccess or onError; returns it;</li>
 * <li>{@link #authController}(actionType, remark, startDate, endDate, faceKey, result): the
 * BleConnController SDKCoreHelper.startAuthentication builds after its checkEnv call, ready to
 * run (for authCardA/authIdcard tests behind the licence check);</li>
 * <li>{@link #sync}(result): what SDKCoreHelper.syncData does after its checkEnv call, for {@link #MAC}.</li>
 * </ul>
 */
public abstract class BleTestBase extends SdkTestBase {
    protected static final String USER = "alice";
    protected static final String MAC = "A1B2C3D4E5F6";
    protected LockServiceStub.Lock serverLock;
    protected LockStub lock;

    @Before
    public void setUpLock() {
        initAndLogin(USER);
        // Owner type "1" with RSSI -60; addLock grants the lock at the server, so serverLock is
        // read only after it.
        lock = addLock(MAC, "1", -60);
        serverLock = server.lock(MAC);
    }

    /** A lock granted to USER at the server, with its lock stand-in installed; the lock list is fetched again. */
    protected LockStub addLock(String mac, String ownerType, int rssi) {
        server.grant(mac, USER, ownerType);
        LockStub stub = new LockStub(app, mac, server.lock(mac).pwdTable, rssi).install();
        // Without a refresh, LockManager and the DB would not know of the new grant.
        refreshLocks();
        return stub;
    }

    /** SDKCoreHelper.getLockList, as an app refreshes its lock list. */
    protected void refreshLocks() {
        Result list = new Result();
        SDKCoreHelper.getLockList(list);
        await(list);
        // Fails loudly, so no test runs against a stale lock list.
        if (list.successes.isEmpty()) {
            throw new IllegalStateException("getLockList: " + list.errors);
        }
    }

    /** Idles until the listener is answered (onSuccess or onError). */
    protected Result awaitBle(Result result) {
        return await(result);
    }

    /** SDKCoreHelper.syncData after its checkEnv call: runs the sync session for MAC. */
    protected void sync(Result callback) {
        SDKCoreHelper.getInstance().bleService.progressListener = callback;
        LockListEntity.Lock l = LockManager.getInstance().findLockByMac(MAC);
        BleConnController c = new BleConnController(app, MAC, "lock_open_by_mac");
        // Both server list numbers are -1, as syncData passes them.
        c.setAuthListNoServer(-1);
        c.pendingActionType = "lock_sync_time";
        c.lockSettingsData = l.getSettingsData();
        c.setLockPwdListNoServer(-1);
        c.lockId = l.getLockId();
        // The session runs off the main thread, while awaitBle idles the main looper for its
        // timers.
        Executors.newCachedThreadPool().execute(c);
    }

    /** startAuthentication after its checkEnv call (SDKCoreHelper): the controller, not yet run. */
    protected BleConnController authController(String actionType, String remark, String startDate, String endDate,
                                               String faceKey, Result callback) {
        SDKCoreHelper.getInstance().bleService.progressListener = callback;
        LockListEntity.Lock l = LockManager.getInstance().findFilteredLockByMac(actionType, MAC);
        // A new session id from the current time on each call.
        SessionManager.getInstance().init(app, String.valueOf(System.currentTimeMillis()));
        BleConnController c = new BleConnController(app, MAC, "lock_open_by_mac");
        c.progressListener = callback;
        c.setAuthListNoServer(l.getListNo());
        c.pendingActionType = actionType;
        c.lockId = l.getLockId();
        c.lockSettingsData = l.getSettingsData();
        Date start = DateFormatter.parseDate(startDate);
        Date end = DateFormatter.parseDate(endDate);
        // The start is moved 15 minutes earlier and the end is not: "2024-01-01 08:00" is sent as
        // 07:45, in epoch seconds cast to int.
        c.startDate = (int) (start.getTime() / 1000 - 15 * 60);
        c.endDate = (int) (end.getTime() / 1000);
        c.cardAlias = remark;
        c.authIdcardNeedRealName = l.getAuthIdcardNeedRealName();
        // An empty faceKey leaves faceImagePath at its default.
        if (!android.text.TextUtils.isEmpty(faceKey)) {
            c.faceImagePath = faceKey;
        }
        c.authCheckType = l.getOwnerType();
        return c;
    }
}
