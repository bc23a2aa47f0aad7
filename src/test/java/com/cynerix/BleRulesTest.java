/*
 * Checks the Bluetooth lock protocol rules on top of BleTestBase's logged-in user, server lock and
 * installed LockStub. It covers how CommandBuilder frames commands and ResponsePacket reads
 * replies, and which sync flags a BleConnController raises from one status frame. It also covers
 * which refusals SDKCoreHelper.openLock gives before any connection, how the session key is taken
 * from the pwd table, and how CmdController keeps or drops its link. Status frames are fed into a
 * fresh controller through its private connect callback, the way CmdController delivers them.
 */
package com.cynerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.cynerix.core.SDKCoreHelper;
import com.cynerix.stubs.LockServiceStub;
import com.cynerix.stubs.LockStub;
import com.cynerix.vise.baseble.callback.IConnectCallback;

import javax.crypto.Cipher;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BleRulesTest extends BleTestBase {
    /**
     * Fixed 16-byte AES key for building and decrypting frames directly, apart from any session
     * key a lock agrees on.
     */
    static final byte[] KEY = LockStub.hex("000102030405060708090A0B0C0D0E0F");

    static String hex(byte[] b) {
        // Upper-cased so results compare against the uppercase hex literals in the assertions.
        return HexUtil.toHex(b).toUpperCase();
    }

    /** The controller's connect callback, which CmdController calls. */
    static IConnectCallback callbackOf(BleConnController c) throws Exception {
        // Reads the private connectCallback field by reflection, so renaming that field breaks
        // every status test here.
        Field f = BleConnController.class.getDeclaredField("connectCallback");
        f.setAccessible(true);
        return (IConnectCallback) f.get(c);
    }

    /** The controller's reading of one status frame (its connect callback, as CmdController calls it). */
    BleConnController status(byte[] frame, String settingsHex, int pwdListNoServer) throws Exception {
        // A fresh controller per frame keeps flags from an earlier frame from carrying over. The
        // settings and pwd list number are set before the frame arrives because the need-update
        // flags are judged against them.
        BleConnController c = new BleConnController(app, MAC, "lock_open_by_mac");
        c.lockSettingsData = settingsHex;
        c.setLockPwdListNoServer(pwdListNoServer);
        callbackOf(c).onCharacteristicChanged(frame);
        return c;
    }

    /**
     * Starts openLock and returns without waiting; tests that expect a Bluetooth session wrap the
     * result in awaitBle.
     */
    Result open() {
        Result r = new Result();
        SDKCoreHelper.openLock(MAC, r);
        return r;
    }

    @Test
    public void commandFramesCarryCodeIndexChecksumLengthAndTheAesBlock() {
        // Each frame is a 4-byte header (command code, package index and total as the two nibbles,
        // checksum, plaintext length) followed by one 16-byte AES block, 20 bytes in all.
        assertEquals("0511C506CAE8AD3D2B3281D5E8A0FC9329214B6A", hex(CommandBuilder.buildRequest("A1B2C3D4E5F6", KEY)));
        assertEquals("06110101E37CD363DD7C87A09AFF0E3E60E09C82", hex(CommandBuilder.buildAckCommand(KEY)));
        assertEquals("17110101", hex(CommandBuilder.getInstance().buildConfigRequest(KEY)).substring(0, 8));
        byte[] on = CommandBuilder.getInstance().buildEnableCommand(KEY);
        // The header 19 11 0A 01 fits its plaintext: one payload byte 0x0A gives checksum 0x0A and
        // length 1, and the decrypted block is that byte padded with zeros.
        assertEquals("19110A01 0A000000000000000000000000000000", hex(on).substring(0, 8) + " "
                + hex(LockStub.aes(Cipher.DECRYPT_MODE, KEY, Arrays.copyOfRange(on, 4, 20))));
        byte[] settings = CommandBuilder.buildPasswordCommand("80FF0100000000000000000000000000", KEY);
        // Header byte 2 (0x80) is the checksum of the payload 80 FF 01, and byte 3 (0x10) is its
        // 16-byte length.
        assertEquals("49118010", hex(settings).substring(0, 8));
        // Fits a byte sum that wraps: 0x80 + 0xFF + 0x01 = 0x180, which keeps 0x80.
        assertEquals((byte) 0x80, CommandBuilder.checksum(new byte[]{(byte) 0x80, (byte) 0xFF, 1}));
    }

    @Test
    public void repliesAreNamedByTheirLowSixBitsAndDecryptedToTheirLength() {
        // cmdName is the low six bits of byte 0 in binary: 0x45 is 0100 0101, giving 000101. With
        // KEY the block decrypts to the length in byte 3, here the one byte 01.
        ResponsePacket open = new ResponsePacket(LockStub.hex("45110101E37CD363DD7C87A09AFF0E3E60E09C82"), KEY);
        assertEquals("000101 01", open.cmdName + " " + hex(open.data));
        // With a null key nothing is decrypted. 0x15 gives 010101 and 0x54 (0101 0100) gives
        // 010100, so the top two bits are dropped.
        assertEquals("010101", new ResponsePacket(LockStub.hex("15110000"), null).cmdName);
        assertEquals("010100", new ResponsePacket(LockStub.hex("54110000"), null).cmdName);
        assertEquals("000010 0001", new ResponsePacket(LockStub.hex("021100020001"), null).cmdName + " "
                + hex(new ResponsePacket(LockStub.hex("021100020001"), null).data));
        // Byte 1 splits into package index (high nibble) and total (low nibble): 0x12 is 1 of 2
        // and 0x22 is 2 of 2. The two data parts join to 0x18 = 24 bytes, the length both headers
        // carry.
        ResponsePacket first = new ResponsePacket(LockStub.hex("17129C18F10AF3B6A50B4F10D1467EBC688B4568"), KEY);
        ResponsePacket last = new ResponsePacket(LockStub.hex("17229C18B8B53478FB4D199E0328891A656CA6D9"), KEY);
        assertEquals("010111 1/2 010203040506070810848E964C4ACEC7E8816698A5A5ACAD", first.cmdName + " " + first.packageIndex
                + "/" + first.packageTotal + " " + hex(first.data) + hex(last.data));
        assertFalse(first.isLastPackage);
        assertTrue(last.isLastPackage);
    }

    @Test
    public void statusByteFlagsDecideWhatTheSessionSyncs() throws Exception {
        // Settings the controller holds; they match the fresh lock's, as the first assertion
        // shows, until the test changes lock.settings.
        String same = "00000000000000000000000000000000";
        BleConnController c = status(lock.status(), same, 0);
        assertFalse(c.hasNewOpenRecordDevice || c.authListNeedUpdate || c.lockPwdNeedUpdate || c.lockSettingsNeedUpdate);
        assertEquals("2.10 1.01 80", c.lockVer + " " + c.mcuVer + " " + c.battery);
        // A stored open record, both list flags and a changed first settings byte each raise their
        // own flag.
        lock.addRecord(5, "1122334455667788", 1700000000L);
        lock.authListFlag = true;
        lock.keypadFlag = true;
        lock.settings[0] = 7;
        c = status(lock.status(), same, 0);
        assertTrue(c.hasNewOpenRecordDevice && c.authListNeedUpdate && c.lockPwdNeedUpdate && c.lockSettingsNeedUpdate);
        byte[] f = new LockStub(app, MAC, serverLock.pwdTable, -60).status();
        // Setting status byte 6 to 0x20 on a lock with no records is enough to raise
        // hasNewOpenRecordDevice.
        f[6] = 0x20;
        assertTrue(status(f, same, 0).hasNewOpenRecordDevice);
        // Settings starting 07 match the lock whose first settings byte was set to 7, so no
        // settings update is asked for.
        assertFalse(status(lock.status(), "07000000000000000000000000000000", 0).lockSettingsNeedUpdate);
        LockStub fresh = new LockStub(app, MAC, serverLock.pwdTable, -60);
        fresh.keypadListNo = 3;
        // The lock's keypad list number 3 against the server's 4 asks for a password update; equal
        // numbers do not.
        assertTrue(status(fresh.status(), same, 4).lockPwdNeedUpdate);
        assertFalse(status(fresh.status(), same, 3).lockPwdNeedUpdate);
        // With bleVer 1.04 the same 3 against 4 mismatch raises no update and lockPwdListNoDevice
        // stays 0, so the lock's list number is not taken up for this version.
        fresh.bleVer = "1.04";
        c = status(fresh.status(), same, 4);
        assertFalse(c.lockPwdNeedUpdate);
        assertEquals(0, c.lockPwdListNoDevice);
    }

    @Test
    public void openIsRefusedByOwnerTypeRealNameValidityAndExpiry() {
        LockServiceStub.Holder holder = serverLock.holders.get(USER);
        // Owner type 2 is refused with the same 6100006 as an unknown lock.
        holder.ownerType = "2";
        refreshLocks();
        assertEquals("6100006 未找到门锁或无操作权限", open().first());
        holder.ownerType = "3";
        serverLock.authIdcardNeedRealName = "1";
        refreshLocks();
        assertEquals("6200001 该门锁需要实名认证", open().first());
        serverLock.authIdcardNeedRealName = "0";
        // A validity window that has already ended gives 6200003. Clearing start and end
        // afterwards removes the window for the cases below.
        holder.start = "2020-01-01 00:00";
        holder.end = "2020-12-31 00:00";
        refreshLocks();
        assertEquals("6200003 授权已过期", open().first());
        holder.start = holder.end = "";
        // Each entry is the server's expiresState followed by the expected error text; states 1002
        // and 2 give the same paused-lock error.
        String[] expected = {"1001 6200004 门锁服务已到期", "1000 6200005 门锁服务未开通", "1002 6200006 门锁已暂停使用",
                "2 6200006 门锁已暂停使用"};
        for (String e : expected) {
            serverLock.expiresState = Integer.parseInt(e.split(" ")[0]);
            refreshLocks();
            assertEquals(e, serverLock.expiresState + " " + open().first());
        }
        // With Bluetooth off the open is refused with 6100012 before any connection, so the lock
        // counts none.
        bluetooth().setEnabled(false);
        assertEquals("6100012 蓝牙未打开", open().first());
        assertEquals(0, lock.connects);
    }

    @Test
    public void theSessionKeyIsPickedFromThePwdTableByTheLocksPositions() {
        // Positions run 15 down to 0, so for this order the expected key takes table byte 15 - i
        // at index i, that is table[positions[i]].
        lock.positions = LockStub.hex("0F0E0D0C0B0A09080706050403020100");
        assertEquals("", awaitBle(open()).first());
        byte[] table = LockStub.hex(serverLock.pwdTable);
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = table[15 - i];
        }
        assertArrayEquals(key, lock.sessionKey);
    }

    @Test
    public void aLockWithAnotherKeyAnswersNothingAndTheReadTimesOut() {
        // A lock with a different pwdTable cannot read the session's frames, so it answers nothing
        // and counts one bad frame.
        LockStub other = new LockStub(app, MAC, "FFEEDDCCBBAA99887766554433221100", -60).install();
        other.placeCard("0102030405060708", "10848E964C4ACEC7E8816698A5A5ACAD");
        Result r = new Result();
        Executors.newCachedThreadPool().execute(authController("lock_auth_card_a", "card", "2024-01-01 08:00",
                "2030-01-01 08:00", "", r));
        waitFor(() -> other.badFrames == 1);
        // Idling 21 seconds runs the read countdown out. The timeout shows as a progress message
        // (card read timed out, please retry), not as an error, and no card reaches the server.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertTrue(r.progress.contains("读卡超时，请重试"));
        assertEquals("[]", r.errors.toString());
        assertTrue(serverLock.cards.isEmpty());
        // Exactly three frames were written to that lock.
        assertEquals(1, other.written.size() - 2);
    }

    @Test
    public void theConnectionKeepsANewGattAndIsGivenUpOnceWhenLostOrSilent() throws Exception {
        CmdController cmd = CmdController.getInstance(app);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
        // Connect, disconnect and connect again, then idle one second. The second connection's
        // gatt must still be in place, so nothing scheduled by the first connection or the
        // disconnect may replace or clear it.
        cmd.connect(device);
        cmd.disconnect();
        cmd.connect(device);
        BluetoothGatt fresh = cmd.mBluetoothGatt;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(fresh, cmd.mBluetoothGatt);

        List<Object> statuses = new ArrayList<>();
        cmd.connectCallback = (IConnectCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IConnectCallback.class}, (p, m, a) -> m.getName().equals("onDisconnect") && statuses.add(a[0]));
        // Losing the link with status 8 reports one disconnect that carries that status.
        cmd.onConnectionStateChange(fresh, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("[8]", statuses.toString());

        // a session whose lock stops answering while connected gives the link up when its countdown runs out
        BleConnController c = new BleConnController(app, MAC, "lock_sync_time");
        // The session is wired to the shared CmdController and marked connected, as after a real
        // connect, so its countdown has a link to give up.
        cmd.connectCallback = callbackOf(c);
        c.bleConnection = cmd;
        c.isConnected = true;
        SdkConfig.getInstance().setBleConnected(true);
        c.countDownTimer.start();
        // Four seconds without an answer end the countdown, which drops the link and clears
        // bleConnected.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(SdkConfig.getInstance().bleConnected);
    }
}
