/*
 * Drives SDKCoreHelper against the server stub under Robolectric. Each test checks both the
 * answers given to the result listener and what ends up in preferences, the database, the account
 * store and on the server. Error answers are compared by code through code(...), while successes
 * are compared as exact JSON strings, so any change in field order or wording breaks them. Most
 * tests start with init and a face login.
 */
package com.cynerix;

import static com.cynerix.LockServiceJobsTest.M1;
import static com.cynerix.LockServiceJobsTest.M2;
import static com.cynerix.LockServiceJobsTest.call;
import static com.cynerix.LockServiceJobsTest.code;
import static com.cynerix.LockServiceJobsTest.json;
import static com.cynerix.LockServiceJobsTest.list;
import static com.cynerix.LockServiceJobsTest.run;
import static com.cynerix.LockServiceJobsTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.cynerix.core.SDKCoreHelper;
import com.cynerix.sdkjni.HzbtJni;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The account, config and lock-list jobs through SDKCoreHelper as the app calls them. */
public class AccountJobsTest extends SdkTestBase {

    /**
     * Adds the user with the FACE bytes, so the face check that follows matches.
     */
    private void login(String user) {
        server.addUser(user, FACE);
        call(r -> SDKCoreHelper.login("app-1", user, "secret", "", "", r));
        // The password call alone ends in 6100004, as passwordLoginEndsInTheLicenceRefusal shows;
        // this face check is what completes the login.
        call(r -> SDKCoreHelper.loginFaceCheck(FACE, r));
    }

    /**
     * The grants stay on the server only; nothing is cached until a test calls getLockList.
     */
    private void loginWithTwoLocks() {
        init();
        login("alice");
        server.grant(M1, "alice", "1");
        server.grant(M2, "alice", "3");
    }

    /** init switches Bluetooth on and binds later; init(ctx, dir) uses the files dir; release unbinds. */
    @Test
    public void initVariantsReleaseAndBluetoothState() {
        // Before init, getLockList answers 6100002.
        assertEquals("6100002", code(run(SDKCoreHelper::getLockList)));
        // Bluetooth starts off, so the checks below show that init switched it on.
        bluetooth().setEnabled(false);
        SDKCoreHelper.init(app);
        service.create();
        idle();
        assertTrue(SDKCoreHelper.isBleEnable());
        // Still unbound right after init; it is set only after the main looper has run two seconds
        // of delayed tasks.
        assertNull(SDKCoreHelper.getInstance().bleService);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(SDKCoreHelper.getInstance().bleService);

        // The two-argument init takes the base dir from its second argument.
        SDKCoreHelper.init(app, app.getFilesDir().getAbsolutePath());
        idle();
        assertEquals(app.getFilesDir().getAbsolutePath(), SdkConfig.getInstance().baseDir);
        assertNotNull(SDKCoreHelper.getInstance().service);
        SDKCoreHelper.release();
        // release leaves an unbound service connection behind in the shadow app.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // Turning the adapter off again makes isBleEnable false, so it reads the current state
        // rather than a value kept from init.
        bluetooth().setEnabled(false);
        assertFalse(SDKCoreHelper.isBleEnable());
    }

    /** getLoginState answers for the logged-in account and refuses another. */
    @Test
    public void getLoginState() {
        initAndLogin("alice");
        // Compared as exact JSON, so field order and wording matter.
        assertEquals("{\"data\":{\"accountVerified\":\"0\"},\"status\":\"6100001\",\"message\":\"已登录\"}",
                run(r -> SDKCoreHelper.getLoginState("alice", r)).successes.get(0));
        // Another user gets 6100014, while after loginOut alice herself gets 6100013, so the two
        // codes tell another account apart from no login.
        assertEquals("6100014", code(run(r -> SDKCoreHelper.getLoginState("bob", r))));
    }

    /** Password login is sent and ends in the SDK's licence refusal. */
    @Test
    public void passwordLoginEndsInTheLicenceRefusal() {
        init();
        server.addUser("alice", FACE);
        // The request still reaches the server: the /register form carries the password.
        assertEquals("[6100004 授权信息Pack为空]", call(r -> SDKCoreHelper.login("app-1", "alice", "secret", "", "", r)).errors.toString());
        assertEquals("secret", server.lastForm("/register").get("pwd"));
        // The current user is recorded although the login failed, and isLogin stays false.
        assertEquals("alice", AccountStore.getInstance().getCurrentUser());
        assertFalse(PrefsUtil.getBoolean(app, "isLogin"));
        // A wrong password gets 2002 instead of the licence refusal.
        assertEquals("2002", code(call(r -> SDKCoreHelper.login("app-1", "alice", "wrong", "", "", r))));
    }

    /** Face login logs in, loads the config and answers a LoginResult. */
    @Test
    public void faceLoginLogsInAndLoadsTheConfig() {
        Result r = initAndLogin("alice");
        assertEquals("[{\"data\":{\"accountVerified\":\"0\"},\"status\":\"6100001\",\"message\":\"已登录\"}]", r.successes.toString());
        assertTrue(PrefsUtil.getBoolean(app, "isLogin"));
        // Set only once the face login has loaded the config.
        assertEquals("127.0.0.1", SdkConfig.getInstance().ysUrl);
        // The stored IdRecord for alice carries the server's mid.
        assertEquals(server.user("alice").mid, new IdRecordDao(app).findById("alice").mid);
        // Face bytes that differ from the registered FACE get 2003.
        assertEquals("2003", code(call(x -> SDKCoreHelper.loginFaceCheck("someone else".getBytes(), x))));
    }

    /** loginOut forgets the account and releases the SDK. */
    @Test
    public void loginOut() {
        initAndLogin("alice");
        // loginOut succeeds with an empty string.
        assertEquals(Collections.singletonList(""), run(SDKCoreHelper::loginOut).successes);
        assertEquals("6100013", code(run(r -> SDKCoreHelper.getLoginState("alice", r))));
        // The uid is emptied as well.
        assertEquals("", AccountStore.getInstance().getUid());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    /** getSysConfig stores the config and uploads the offline open records, marking them. */
    @Test
    public void getSysConfigStoresTheConfigAndUploadsOfflineOpens() throws Exception {
        init();
        // Although init has run, getSysConfig answers 2004 before any login.
        assertEquals("2004", code(call(SDKCoreHelper::getSysConfig)));
        login("alice");
        server.grant(M1, "alice", "1");
        call(SDKCoreHelper::getLockList);
        String lockId = LockManager.getInstance().findLockByMac(M1).getLockId();
        UndeletedRecordDao dao = new UndeletedRecordDao(app);
        // Two offline records with isDel "0", which the upload treats as not yet sent.
        for (String t : new String[]{"1714550400", "1714636800"}) {
            OfflineOpenRecord o = new OfflineOpenRecord();
            o.userId = "alice";
            o.lockId = lockId;
            o.date = t;
            o.isDel = "0";
            o.battery = "55";
            dao.save(o);
        }
        server.setOfflineDays("5");
        // The config call stores the offline days in retain1 and starts the upload.
        json(call(SDKCoreHelper::getSysConfig));
        assertEquals("5", new IdRecordDao(app).findById("alice").retain1);
        // The upload finishes after the call answers, so the test waits until no record is left
        // undeleted.
        waitFor(() -> dao.queryUndeleted().isEmpty());
        // The records reach the server in the order they were saved.
        assertEquals("[1714550400, 1714636800]", values(new Gson().toJsonTree(server.openRecords(lockId)).getAsJsonArray(), "openTime").toString());
        // The saved battery level reaches the server's lock.
        assertEquals("55", server.lockById(lockId).battery);
        List<OfflineOpenRecord> rows = LockSdkDbHelper.getInstance(app).getDao(OfflineOpenRecord.class).queryForAll();
        // The rows are kept, with isDel now "1"; queryUndeleted is empty because of this flag, not
        // because of a delete.
        assertEquals("[1, 1]", rows.stream().map(o -> o.isDel).collect(Collectors.toList()).toString());
    }

    /** getLockList stores the locks, password tables encoded. */
    @Test
    public void getLockListStoresTheLocks() {
        init();
        // 2004 before login, as for getSysConfig.
        assertEquals("2004", code(call(SDKCoreHelper::getLockList)));
        login("alice");
        server.grant(M1, "alice", "1");
        server.grant(M2, "alice", "3");
        assertEquals("[" + M1 + ", " + M2 + "]", values(list(call(SDKCoreHelper::getLockList)), "mac").toString());
        List<LockDbEntity> rows = new LockListDao(app).queryByUserId("alice");
        assertEquals(2, rows.size());
        String table = server.lock(M1).pwdTable;
        LockDbEntity row = rows.get(0).mac.equals(M1) ? rows.get(0) : rows.get(1);
        // The stored table differs from the server's. Decoding it with lockId plus KEY_SUFFIX
        // gives it back, so each row is keyed to its own lock.
        assertNotEquals(table, row.pwdTable);
        assertEquals(table, HzbtJni.decode(app, row.lockId + SdkConstants.KEY_SUFFIX, row.pwdTable));
    }

    /** getOffLineLockList reads the stored locks back, and not after the offline days. */
    @Test
    public void getOffLineLockListReadsBackWithinTheOfflineDays() {
        loginWithTwoLocks();
        // Nothing is stored yet, so the answer is 100001.
        assertEquals("100001", code(run(SDKCoreHelper::getOffLineLockList)));
        call(SDKCoreHelper::getLockList);
        // Clears the in-memory locks, so the next call must read the database.
        LockManager.getInstance().setLocks(null);
        assertEquals("[" + M1 + ", " + M2 + "]", values(list(run(SDKCoreHelper::getOffLineLockList)), "mac").toString());
        // Tables read back are decoded again in memory.
        assertEquals(server.lock(M2).pwdTable, LockManager.getInstance().findLockByMac(M2).getPwdTable());

        server.setOfflineDays("1");
        call(SDKCoreHelper::getSysConfig);
        IdRecordDao ids = new IdRecordDao(app);
        IdRecord rec = ids.findById("alice");
        // 25 × 3600 × 1000 = 90,000,000 ms, beyond one day of 86,400,000 ms, so the stored list is
        // out of date.
        rec.listSyncTime = System.currentTimeMillis() - 25 * 3600 * 1000L;
        ids.save(rec);
        // An out-of-date list gets the same answer as an empty one.
        assertEquals("[100001 暂无可用门锁]", run(SDKCoreHelper::getOffLineLockList).errors.toString());
    }

    /** getLockNames lists the cached locks; the date, UUID and MD5 helpers. */
    @Test
    public void localHelpers() {
        loginWithTwoLocks();
        // Only "所有," until getLockList has cached the locks.
        assertEquals("所有,", SDKCoreHelper.getLockNames());
        call(SDKCoreHelper::getLockList);
        // Each name is followed by a comma, after the leading "所有".
        assertEquals("所有,门锁EE01,门锁EE02,", SDKCoreHelper.getLockNames());
        assertEquals("2024年03月05日", SDKCoreHelper.formatChineseDate("2024-03-05"));
        // An unpadded month and day give an empty string.
        assertEquals("", SDKCoreHelper.formatChineseDate("2024-3-5"));
        String uuid = SDKCoreHelper.randomUuid();
        // 26 hyphens, then 32 lowercase hex digits: 58 characters in all.
        assertTrue(uuid.matches("-{26}[0-9a-f]{32}"));
        assertNotEquals(uuid, SDKCoreHelper.randomUuid());
        // The standard MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SDKCoreHelper.encryptionMD5("abc".getBytes()));
        // Holds only if the app under test reports exactly this signature.
        assertEquals(SDKCoreHelper.encryptionMD5(new Signature("308201a2300d06092a864886f70d0101").toByteArray()),
                SDKCoreHelper.getSignMd5Str(app));
    }
}
