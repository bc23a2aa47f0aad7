// Stand-in for the smart lock (the BLE device), on Robolectric's Bluetooth shadows, for the tests and the example.
// It advertises to the scanner, takes the GATT connection (service with write char fee8 and notify char fee9)
// and answers the SDK's frames (CommandBuilder's requests, ResponsePacket's answers) from its own state.
package com.cynerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A lock in range of the phone. Test use:
 * <pre>
 * LockStub lock = new LockStub(context, "A1B2C3D4E5F6", pwdTableHex, -60);
 * lock.battery = 8; lock.placeCard("0102030405060708", "101112131415161718191A1B1C1D1E1F");
 * lock.install();            // after Bluetooth is on: advertises and takes connections to its address
 * ... run the SDK job, idle the main looper ...
 * lock.opens, lock.time, lock.authList, lock.settings, lock.keypadList, lock.longPwdList, lock.written ...
 * </pre>
 * Every answer is posted to the main looper (never delivered inside the SDK's write call). Frames that
 * do not decrypt to a valid command (wrong session key, bad checksum, non-zero padding, frames out of
 * order, unknown command, wrong MAC in an open) get no answer at all; they are counted in {@link #badFrames}.
 */
public class LockStub {
    public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // ---- identity ----
    public final String mac;          // 12 hex digits, upper case
    public final String address;      // "A1:B2:C3:D4:E5:F6"
    public final byte[] pwdTable;     // the table the session key is picked from (same hex as the lock service's pwdTable)
    public final int rssi;
    public String name;               // advertised name, set before install()

    // ---- state reported in the status frame ----
    public int battery = 80;          // status data[1] (signed; <= 10 is low)
    public String bleVer = "2.10";    // status data[5].data[4]
    public String mcuVer = "1.01";    // status data[11].data[10]
    public int authListNo = 0;        // status data[6..9], little-endian
    public int keypadListNo = 0;      // status data[12]
    public boolean authListFlag;      // status flag bit1: the lock asks for its auth list
    public boolean keypadFlag;        // status flag bit2: the lock asks for its keypad password list
    public byte[] settings = new byte[16];  // settings[0] is status data[3]; written by 0x49
    public final List<byte[]> records = Collections.synchronizedList(new ArrayList<>()); // 16-byte open records not yet read (flag bit0)

    // ---- what the SDK wrote ----
    public long time = -1;            // last unix time set by 0x43 (seconds), -1 = never
    public byte[] authList = new byte[0];
    public byte[] keypadList = new byte[0];
    public byte[] longPwdList = new byte[0];
    public int opens;                 // successful open commands
    public int lastOpenCode;          // 0x05 online, 0x15 offline
    public boolean updateMode;        // firmware header (0x4B) complete
    public byte[] updateHeader;
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<>()); // every raw frame written by the SDK
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>()); // decoded commands "CC:HEXDATA"
    public final List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());    // every raw frame the lock notified
    public int badFrames;
    public int connects;

    // ---- card reader / pass-through ----
    public String cardUid;            // 8 bytes hex, null = no card on the reader
    public String cardDn;             // 16 bytes hex
    public boolean passThrough;
    /** Pass-through relay (0x1A): gets the APDU, returns the card's answer (null = no answer). */
    public Function<byte[], byte[]> cardApdu;

    // ---- session ----
    public byte[] positions;          // 16 key positions; null = random positions for each session
    public byte[] sessionKey;         // key[i] = pwdTable[pos[i]] once the positions were sent
    public boolean notifyEnabled;

    final Context context;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothGattService service;
    BluetoothGattCharacteristic notifyChar;
    ScanResult scanResult;
    BluetoothGatt gatt;               // the current connection
    BluetoothGattCallback sdk;        // the SDK's callback of that connection
    Handler main;
    final Random random = new Random();

    // multi-frame assembly
    int asmCode, asmTotal, asmNext, asmLen;
    byte asmCrc;
    ByteArrayOutputStream asm;
    byte[] authHdr, kpHdr;            // header of an auth list / keypad list being written
    ByteArrayOutputStream authBuf, kpBuf, longBuf, fwBuf;

    public LockStub(Context context, String mac, String pwdTableHex, int rssi) {
        this.context = context;
        this.mac = mac.replace(":", "").toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            sb.append(i == 0 ? "" : ":").append(this.mac, i, i + 2);
        }
        this.address = sb.toString();
        this.pwdTable = hex(pwdTableHex);
        this.rssi = rssi;
        this.name = "LOCK-" + this.mac.substring(8);
    }

    /** Puts a card on the reader (uid 8 bytes, dnCode 16 bytes, hex). While pass-through is on, the lock reports it at once. */
    public synchronized void placeCard(String uidHex, String dnHex) {
        cardUid = uidHex;
        cardDn = dnHex;
        if (passThrough) {
            answer(0x19, cat(new byte[]{3}, card()));
        }
    }

    public synchronized void removeCard() {
        cardUid = null;
        cardDn = null;
    }

    /** Adds a stored open record: openType(1) reserved(3) uid(8) time(4, big-endian). */
    public void addRecord(int openType, String uidHex, long unixSeconds) {
        byte[] r = new byte[16];
        r[0] = (byte) openType;
        System.arraycopy(hex(uidHex), 0, r, 4, 8);
        for (int i = 0; i < 4; i++) {
            r[12 + i] = (byte) (unixSeconds >> (24 - 8 * i));
        }
        records.add(r);
    }

    /** The lock's clock: the last time set plus the time since, or the phone's clock if never set. */
    public long now() {
        return time < 0 ? System.currentTimeMillis() / 1000 : time + (System.currentTimeMillis() - timeSetAt) / 1000;
    }

    long timeSetAt;

    // ------------------------------------------------------------------ Bluetooth side

    /** Makes the lock reachable: GATT service, connection interceptor on its address, advertising. Bluetooth must be on for the scan part. */
    public LockStub install() {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(notifyChar);
        shadowOf(device).setGattConnectionInterceptor(this::onGatt);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = cat(new byte[]{2, 1, 6, (byte) (n.length + 1), 9}, n);
        scanResult = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        advertise();
        return this;
    }

    /**
     * Puts the scan result on the shadow scanner (delivered by Robolectric to every later startScan) and
     * posts it to the scans already running (ScanCallback and the legacy LeScanCallback).
     */
    public void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            shadowOf(scanner).addScanResult(scanResult);
            for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                main().post(() -> cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult));
            }
        }
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            main().post(() -> cb.onLeScan(device, rssi, scanResult.getScanRecord().getBytes()));
        }
    }

    void onGatt(BluetoothGatt g) {
        synchronized (this) {
            endSession();
            connects++;
            gatt = g;
            sdk = shadowOf(g).getGattCallback();
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notifyChar);
            shadowOf(g).setGattCallback(new Link(g, sdk));
        }
        // connectGatt returns first: the SDK keeps the gatt before it hears of the connection
        main().post(() -> shadowOf(g).notifyConnection(address));
    }

    synchronized void endSession() {
        gatt = null;
        sessionKey = null;
        notifyEnabled = false;
        passThrough = false;
        asm = null;
        authHdr = kpHdr = null;
        longBuf = fwBuf = null;
    }

    Handler main() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    /** Sits between the shadow GATT and the SDK's callback: sees each write and the CCCD, forwards everything. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt g;
        final BluetoothGattCallback to;

        Link(BluetoothGatt g, BluetoothGattCallback to) {
            this.g = g;
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && g == LockStub.this.gatt) {
                endSession();
            }
            to.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            to.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (WRITE.equals(c.getUuid()) && c.getValue() != null && g == LockStub.this.gatt) {
                onWrite(c.getValue().clone());
            }
            to.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            to.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && g == LockStub.this.gatt) {
                notifyEnabled = d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
            }
            to.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            to.onDescriptorRead(gatt, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            to.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            to.onMtuChanged(gatt, mtu, status);
        }
    }

    /** Delivers one notification frame, posted to the main looper; dropped if the connection is gone meanwhile. */
    protected void send(byte[] frame) {
        sent.add(frame);
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback cb = sdk;
        main().post(() -> {
            if (g != null && g == gatt && notifyEnabled) {
                notifyChar.setValue(frame);
                cb.onCharacteristicChanged(g, notifyChar);
            }
        });
    }

    // ------------------------------------------------------------------ protocol

    /** One frame written by the SDK. */
    public synchronized void onWrite(byte[] raw) {
        written.add(raw);
        if (raw.length == 4 && raw[0] == 1) {          // handshake 1: status, plain
            sessionKey = null;
            send(status());
            return;
        }
        if (raw.length == 4 && raw[0] == 2) {          // handshake 2: key positions, plain
            byte[] pos = positions != null ? positions.clone() : new byte[16];
            for (int i = 0; positions == null && i < 16; i++) {
                pos[i] = (byte) random.nextInt(Math.min(256, pwdTable.length));
            }
            sendKeyPositions(pos);
            return;
        }
        if (raw.length != 20 || sessionKey == null) {
            bad();
            return;
        }
        int code = raw[0] & 0xFF, idx = (raw[1] >> 4) & 0x0F, total = raw[1] & 0x0F;
        if (idx == 1) {
            asm = new ByteArrayOutputStream();
            asmCode = code;
            asmTotal = total;
            asmNext = 1;
            asmCrc = raw[2];
            asmLen = raw[3] & 0xFF;
        }
        if (asm == null || total == 0 || code != asmCode || total != asmTotal || idx != asmNext) {
            asm = null;
            bad();
            return;
        }
        asm.write(aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(raw, 4, 20)), 0, 16);
        asmNext++;
        if (idx < total) {
            if (code == 0x4B) {                        // firmware header: each frame is answered
                answer(code, new byte[]{2});
            }
            return;
        }
        byte[] all = asm.toByteArray();
        asm = null;
        if (asmLen > all.length || sum(all, asmLen) != asmCrc) {
            bad();
            return;
        }
        for (int i = asmLen; i < all.length; i++) {
            if (all[i] != 0) {
                bad();
                return;
            }
        }
        byte[] m = Arrays.copyOf(all, asmLen);
        messages.add(String.format("%02X:", code) + toHex(m));
        if (!command(code, m)) {
            bad();
        }
    }

    void sendKeyPositions(byte[] pos) {
        byte[] f = new byte[20];
        f[0] = 2;
        f[1] = 0x11;
        f[3] = 16;
        System.arraycopy(pos, 0, f, 4, 16);
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = pwdTable[pos[i] & 0xFF];
        }
        send(f);
        sessionKey = key;
    }

    /** The status frame: 01 11 00 0D + 13 bytes of state, plain, 20 bytes. */
    public byte[] status() {
        byte[] f = new byte[20];
        f[0] = 1;
        f[1] = 0x11;
        f[3] = 13;
        f[5] = (byte) battery;
        f[6] = (byte) ((records.isEmpty() ? 0 : 1) | (authListFlag ? 2 : 0) | (keypadFlag ? 4 : 0));
        f[7] = settings[0];
        f[8] = (byte) minor(bleVer);
        f[9] = (byte) major(bleVer);
        for (int i = 0; i < 4; i++) {
            f[10 + i] = (byte) (authListNo >> (8 * i));
        }
        f[14] = (byte) minor(mcuVer);
        f[15] = (byte) major(mcuVer);
        f[16] = (byte) keypadListNo;
        return f;
    }

    /** One decoded command; false = not a valid command (no answer). */
    boolean command(int code, byte[] m) {
        if (code != 0x5F) {
            longBuf = null;
        }
        switch (code) {
            case 0x05:                                  // online open: MAC
                return m.length == 6 && Arrays.equals(m, hex(mac)) && open(code);
            case 0x15:                                  // offline open: 58 4C 15 B9 + time(4 LE) + MAC
                return m.length == 14 && (m[0] & 0xFF) == 0x58 && (m[1] & 0xFF) == 0x4C && (m[2] & 0xFF) == 0x15
                        && (m[3] & 0xFF) == 0xB9 && Arrays.equals(Arrays.copyOfRange(m, 8, 14), hex(mac)) && open(code);
            case 0x43:                                  // time, 4 bytes LE
                if (m.length != 4) {
                    return false;
                }
                time = (m[0] & 0xFFL) | (m[1] & 0xFFL) << 8 | (m[2] & 0xFFL) << 16 | (m[3] & 0xFFL) << 24;
                timeSetAt = System.currentTimeMillis();
                return answer(code, new byte[]{1});
            case 0x49:                                  // settings, 16 bytes
                if (m.length != 16) {
                    return false;
                }
                settings = m;
                return answer(code, new byte[]{1});
            case 0x06:                                  // read open records: one per frame, then an end frame
                if (m.length != 1) {
                    return false;
                }
                List<byte[]> rs;
                synchronized (records) {
                    rs = new ArrayList<>(records);
                    records.clear();
                }
                for (byte[] r : rs) {
                    answer(code, r);
                }
                return answer(code, new byte[]{0});
            case 0x07:                                  // legacy ID card read
            case 0x17:                                  // card A read: uid(8)+dnCode(16), 1 byte = read timeout
                return m.length == 1 && answer(code, cardUid == null ? new byte[]{0} : card());
            case 0x19:                                  // pass-through on (0A) / off (00)
                if (m.length != 1 || (m[0] != 0x0A && m[0] != 0)) {
                    return false;
                }
                passThrough = m[0] == 0x0A;
                answer(code, new byte[]{(byte) (passThrough ? 1 : 0)});
                if (passThrough && cardUid != null) {
                    answer(code, cat(new byte[]{3}, card()));
                }
                return true;
            case 0x1A:                                  // pass-through data for the card
                if (!passThrough) {
                    return false;
                }
                byte[] r = cardApdu == null ? null : cardApdu.apply(m);
                return r == null || answer(code, r);
            case 0x44:                                  // auth list, first chunk (or the empty list)
                if (m.length == 16) {
                    authList = new byte[0];
                    authListNo = be32(m, 0);
                    authListFlag = false;
                    return answer(code, new byte[]{1});
                }
                authHdr = Arrays.copyOf(m, 8);
                authBuf = new ByteArrayOutputStream();
                // fall through
            case 0x54:                                  // auth list, later chunks: listNo(4 BE) listLen(2) listCrc(2), 8 zero, data
                if (authHdr == null || m.length < 48) {
                    return false;
                }
                authBuf.write(m, 16, m.length - 16);
                if (m.length - 16 < 192 || lengthReached(authBuf.size(), authHdr[4], authHdr[5])) {
                    authList = authBuf.toByteArray();
                    authListNo = be32(authHdr, 0);
                    authListFlag = false;
                    authHdr = null;
                    return answer(code, new byte[]{1});
                }
                return answer(code, new byte[]{2});
            case 0x5D:                                  // keypad list header: crc(2) len(2) listNo(1); empty: listNo(4 BE) at 4
                if (m.length != 16) {
                    return false;
                }
                if (m[2] == 0 && m[3] == 0) {
                    keypadList = new byte[0];
                    keypadListNo = m[7] & 0xFF;
                    keypadFlag = false;
                    kpHdr = null;
                } else {
                    kpHdr = Arrays.copyOf(m, 5);
                    kpBuf = new ByteArrayOutputStream();
                }
                return answer(code, new byte[]{1});
            case 0x5E:                                  // keypad list data chunk
                if (kpHdr == null) {
                    return false;
                }
                kpBuf.write(m, 0, m.length);
                if (m.length < 192 || lengthReached(kpBuf.size(), kpHdr[2], kpHdr[3])) {
                    keypadList = kpBuf.toByteArray();
                    keypadListNo = kpHdr[4] & 0xFF;
                    keypadFlag = false;
                    kpHdr = null;
                    return answer(code, new byte[]{1});
                }
                return answer(code, new byte[]{2});
            case 0x5F:                                  // long-term passwords: chunks of the list, each answered 01
                if (longBuf == null) {
                    longBuf = new ByteArrayOutputStream();
                }
                longBuf.write(m, 0, m.length);
                longPwdList = longBuf.toByteArray();
                return answer(code, new byte[]{1});
            case 0x4B:                                  // firmware update header (DataPacker chunks)
                if (fwBuf == null) {
                    fwBuf = new ByteArrayOutputStream();
                }
                fwBuf.write(m, 0, m.length);
                if (m.length < 192) {
                    updateHeader = fwBuf.toByteArray();
                    updateMode = true;
                    fwBuf = null;
                    return answer(code, new byte[]{1});
                }
                return answer(code, new byte[]{2});
            default:
                return false;
        }
    }

    boolean open(int code) {
        opens++;
        lastOpenCode = code;
        addRecord(code, "0000000000000000", now());
        return answer(code, new byte[]{1});
    }

    /**
     * The list length field is not fixed by the callers (2 bytes, little- or big-endian, byte count or
     * 32-byte entries): the list is complete when the bytes received equal one of those readings.
     */
    static boolean lengthReached(int received, byte a, byte b) {
        int le = (a & 0xFF) | (b & 0xFF) << 8, be = (a & 0xFF) << 8 | (b & 0xFF);
        return received == le || received == be || received == le * 32 || received == be * 32;
    }

    /** Sends data as encrypted 20-byte frames (16 bytes each, at most 15 frames a message). */
    public boolean answer(int code, byte[] data) {
        for (int off = 0; off == 0 || off < data.length; off += 240) {
            byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + 240));
            for (byte[] f : frames(code, part, sessionKey)) {
                send(f);
            }
        }
        return true;
    }

    /** The frames of one message: code, (index<<4)|total, checksum, length, AES block of each 16 bytes. */
    public static List<byte[]> frames(int code, byte[] data, byte[] key) {
        List<byte[]> out = new ArrayList<>();
        int total = Math.max(1, (data.length + 15) / 16);
        for (int i = 0; i < total; i++) {
            byte[] f = new byte[20];
            f[0] = (byte) code;
            f[1] = (byte) ((i + 1) << 4 | total);
            f[2] = sum(data, data.length);
            f[3] = (byte) data.length;
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(data, i * 16, i * 16 + 16)), 0, f, 4, 16);
            out.add(f);
        }
        return out;
    }

    byte[] card() {
        return cat(hex(cardUid), hex(cardDn));
    }

    void bad() {
        badFrames++;
    }

    // ------------------------------------------------------------------ helpers

    public static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte sum(byte[] b, int n) {
        byte s = 0;
        for (int i = 0; i < n; i++) {
            s += b[i];
        }
        return s;
    }

    static int be32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    static int major(String v) {
        return Integer.parseInt(v.substring(0, v.indexOf('.')));
    }

    static int minor(String v) {
        return Integer.parseInt(v.substring(v.indexOf('.') + 1));
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
