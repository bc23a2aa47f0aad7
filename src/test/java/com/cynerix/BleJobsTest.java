/*
 * Runs the Bluetooth jobs against the lock stub and server stub from BleTestBase, then checks the
 * lock's stored state and the server's records. Each job answers through a Result, and awaitBle
 * waits for it. first() then gives an empty string for success, or the code and text joined by a
 * space for an error. Some jobs finish their uploads or disconnect after answering, so the tests
 * wait with waitFor on the server records or on SdkConfig.bleConnected before checking or starting
 * the next job.
 */
package com.cynerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cynerix.core.RealMacCallback;
import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.stubs.LockServiceStub;
import com.cynerix.stubs.LockStub;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Executors;

public class BleJobsTest extends BleTestBase {
    /**
     * The UID is 16 hex characters, or 8 bytes, and the DN is 32 hex characters, or 16 bytes; the
     * card tests below share them.
     */
    static final String CARD_UID = "0102030405060708", CARD_DN = "101112131415161718191A1B1C1D1E1F";

    /** SDKCoreHelper.getLockMac after its checkEnv call. */
    Result lockMac() {
        Result r = new Result();
        BleServiceM s = SDKCoreHelper.getInstance().bleService;
        // Clears the scan state left by earlier jobs, so found devices and signal readings start
        // empty.
        s.deviceName = "";
        s.deviceRssi.clear();
        s.foundDevices.clear();
        s.dfuRunning = false;
        s.connectLaunched = false;
        s.scanning = true;
        s.verUpdateType = "";
        // Runs on one worker thread while this thread blocks in awaitBle for the answer.
        Executors.newFixedThreadPool(1).submit(() -> {
            RealMacCallback cb = new RealMacCallback();
            // The callback is installed before the scan starts, so a device found by the scan is
            // reported to r.
            s.realMacCallback = cb;
            cb.setResultListener(r);
            cb.onStartTimeoutChecker();
            s.scanLeDevice(true);
        });
        return awaitBle(r);
    }

    String authListHex() {
        // The server's auth list detail as a hex string, compared with the bytes the lock stored.
        return server.authList(serverLock.lockId).get("listDetail").getAsString();
    }

    @Test
    public void getLockMacAnswersTheNearerLock() {
        // The added lock's -45 signal is expected to win over the base lock.
        addLock("C1C2C3D4E5F6", "1", -45);
        assertEquals("{\"mac\":\"C1C2C3D4E5F6\"}", lockMac().first());
    }

    @Test
    public void openLockOnlineOpensAndUploadsTheRecord() {
        Result r = new Result();
        SDKCoreHelper.openLock(MAC, r);
        assertEquals("", awaitBle(r).first());
        // One open, using code 0x05 while the network is up.
        assertEquals(1, lock.opens);
        assertEquals(0x05, lock.lastOpenCode);
        assertTrue(r.progress.contains("开门成功"));
        waitFor(() -> !server.openRecords(serverLock.lockId).isEmpty());
        JsonObject rec = server.openRecords(serverLock.lockId).get(0);
        // The uploaded record carries the user and openType "05".
        assertEquals(USER + " 05", rec.get("uid").getAsString() + " " + rec.get("openType").getAsString());
        // Waits until the connection closes before the next open.
        waitFor(() -> !SdkConfig.getInstance().bleConnected);

        Result unknown = new Result();
        SDKCoreHelper.openLock("0A0B0C0D0E0F", unknown);
        // A MAC that is not among the user's locks gets 6100006.
        assertEquals("6100006 未找到门锁或无操作权限", unknown.first());
    }

    @Test
    public void openLockOfflineKeepsTheRecordForTheConfigUpload() {
        // A battery of 8 brings out the low-battery warning checked below.
        lock.battery = 8;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network the open counts as offline; the old network info is kept so it
        // can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        Result r = new Result();
        SDKCoreHelper.openLock(MAC, r);
        assertEquals("", awaitBle(r).first());
        // Offline opens use code 0x15 instead of 0x05.
        assertEquals(0x15, lock.lastOpenCode);
        assertTrue(r.progress.contains("开门成功\n锁体电量不足，请及时更换电池"));
        waitFor(() -> !SdkConfig.getInstance().bleConnected);
        // Nothing reaches the server while offline.
        assertTrue(server.openRecords(serverLock.lockId).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(net);
        // getSysConfig uploads the saved record, with openType "06" and the battery of 8.
        SDKCoreHelper.getSysConfig(new Result());
        waitFor(() -> !server.openRecords(serverLock.lockId).isEmpty());
        JsonObject rec = server.openRecords(serverLock.lockId).get(0);
        assertEquals(USER + " 06 8", rec.get("uid").getAsString() + " " + rec.get("openType").getAsString() + " " + serverLock.battery);
    }

    @Test
    public void syncDataWritesTheListsAndUploadsTheRecords() {
        // A type-2 record on the lock, expected on the server as openType "02" with the same time.
        lock.addRecord(2, "1122334455667788", 1700000000L);
        LockServiceStub.Card card = new LockServiceStub.Card();
        card.uid = CARD_UID;
        card.dnCode = CARD_DN;
        card.cardType = "2";
        card.alias = card.name = card.cardNo = card.operator = "";
        card.start = "1700000000";
        card.end = "1900000000";
        serverLock.cards.add(card);
        // Moves the server's list number ahead, so the sync rewrites the lock's auth list.
        serverLock.listNo++;
        serverLock.settingsData = "01020300000000000000000000000000";
        server.addKeypadPwd(MAC, "123456", "1700000000", "1900000000");
        LockServiceStub.Pwd pwd = new LockServiceStub.Pwd();
        pwd.pwd = "87654321";
        pwd.start = "1700000000";
        pwd.end = "1900000000";
        // Even though it is marked deleted, the lock's long password list still holds one
        // 32-hex-character entry after the sync.
        pwd.deleted = true;
        serverLock.longPwds.add(pwd);
        // Refreshes the cached locks, so the sync sees the server changes made above.
        refreshLocks();
        Result r = new Result();
        sync(r);
        assertEquals("", awaitBle(r).first());
        // The lock clock is set within 30 seconds of now.
        assertTrue(Math.abs(lock.time - System.currentTimeMillis() / 1000) < 30);
        assertEquals(authListHex(), LockStub.toHex(lock.authList));
        // The lock's list number reaches 1 after the one increment above.
        assertEquals(1, lock.authListNo);
        assertEquals(serverLock.settingsData, LockStub.toHex(lock.settings));
        assertEquals(serverLock.keypadPwds.get(0), LockStub.toHex(lock.keypadList));
        assertEquals("38373635343332316553F100713FB300", LockStub.toHex(lock.longPwdList));
        List<JsonObject> recs = server.openRecords(serverLock.lockId);
        assertEquals("1122334455667788 02 1700000000", recs.get(0).get("uid").getAsString() + " "
                + recs.get(0).get("openType").getAsString() + " " + recs.get(0).get("openTime").getAsString());
        // The server records the long password sync as number 1.
        assertEquals(1, serverLock.lockPwdSyncedNo);
    }

    @Test
    public void authCardARegistersTheCardAndWritesTheAuthList() {
        lock.placeCard(CARD_UID, CARD_DN);
        Result r = new Result();
        // The auth job runs on its own thread while awaitBle blocks this one.
        Executors.newCachedThreadPool().execute(authController("lock_auth_card_a", "front door", "2024-01-01 08:00",
                "2030-01-01 08:00", "", r));
        assertEquals("", awaitBle(r).first());
        LockServiceStub.Card card = serverLock.cards.get(0);
        // Registered as card type "2" with the alias given.
        assertEquals(CARD_UID + " " + CARD_DN + " 2 front door", card.uid + " " + card.dnCode + " " + card.cardType + " " + card.alias);
        assertEquals(authListHex(), LockStub.toHex(lock.authList));
        // A 32-byte auth list whose number matches the server's.
        assertTrue(lock.authList.length == 32 && lock.authListNo == serverLock.listNo);
        waitFor(() -> !SdkConfig.getInstance().bleConnected);

        // With no card on the lock, the job reports a read timeout and the server keeps one card.
        lock.removeCard();
        Result none = new Result();
        Executors.newCachedThreadPool().execute(authController("lock_auth_card_a", "back door", "2024-01-01 08:00",
                "2030-01-01 08:00", "", none));
        waitFor(() -> none.progress.contains("读卡超时，请重试"));
        assertEquals(1, serverLock.cards.size());
    }

    @Test
    public void authIdcardOnALegacyLockReadsTheCardItself() {
        // The "1.04" Bluetooth version takes the older path, in which the lock reads the card
        // itself.
        lock.bleVer = "1.04";
        lock.placeCard(CARD_UID, CARD_DN);
        // CardInfo is cleared so the card data must come from the lock, and the face is cached
        // under the key passed as the last argument.
        CardInfo.getInstance().clear();
        AccountStore.getInstance().putCache("face-key-0001", Base64Util.encode(FACE));
        Result r = new Result();
        Executors.newCachedThreadPool().execute(authController("lock_auth_idcard", "tenant", "2024-01-01 08:00",
                "2030-01-01 08:00", "face-key-0001", r));
        assertEquals("", awaitBle(r).first());
        // The first message the lock receives starts with "07:".
        assertTrue(lock.messages.get(0).startsWith("07:"));
        LockServiceStub.Card card = serverLock.cards.get(0);
        // Registered as card type "1" this time.
        assertEquals(CARD_UID + " " + CARD_DN + " 1 tenant", card.uid + " " + card.dnCode + " " + card.cardType + " " + card.alias);
        assertEquals(authListHex(), LockStub.toHex(lock.authList));
    }
}
