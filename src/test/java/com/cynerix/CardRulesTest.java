/*
 * Exercises the card-reading pieces without a lock. CardReader runs against two ServerSockets on
 * the loopback address: a base server on 39001 that checks the account, and a read server on 32000
 * that steps the reader through APDUs. A BaseService answers APDUs from a map, and an overridden
 * Handler keeps every message the reader sends. The tests also check how PackageSendYisu cuts an
 * APDU into encrypted 16-byte frames and how CardErrorUtil names status words. Sockets are closed
 * after each test so the fixed ports are free for the next.
 */
package com.cynerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynerix.blelib.BaseService;
import com.cynerix.blelib.ByteUtil;
import com.cynerix.blelib.BleService;
import com.cynerix.blelib.CardErrorUtil;
import com.cynerix.blelib.CardException;
import com.cynerix.blelib.PackageSendYisu;
import com.cynerix.cardreader.CardReader;
import com.cynerix.cardreader.IdentityCard;
import com.cynerix.cardreader.ReadResult;
import com.cynerix.stubs.CardServerStub;
import com.cynerix.stubs.LockStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import static java.nio.charset.StandardCharsets.UTF_8;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    /**
     * Synchronized because the reader adds from its own threads while awaitMessage scans; APDUs
     * are logged the same way.
     */
    final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    final List<String> apdus = Collections.synchronizedList(new ArrayList<>());
    final List<ServerSocket> servers = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (ServerSocket s : servers) {
            s.close();
        }
    }

    /** Reader with a handler that keeps every message and a card that answers per APDU. */
    CardReader reader(Map<String, String> answers) {
        Handler h = new Handler(Looper.getMainLooper()) {
            // Catches every send or post before it reaches the queue, so nothing is dispatched and
            // messages are kept in the order sent. A copy is kept so later reuse of the original
            // cannot change what the test reads.
            @Override
            public boolean sendMessageAtTime(Message m, long at) {
                messages.add(Message.obtain(m));
                return true;
            }
        };
        // The two "test" strings come back below as the account name and pwd that the base server
        // checks.
        CardReader r = new CardReader(h, RuntimeEnvironment.getApplication(), "test", "test", 3000, true);
        r.setSocketIp("127.0.0.1");
        r.startRead(new BaseService() {
            @Override
            public String send(byte[] apdu, int timeout) {
                // Answers each APDU by its hex from the map; an APDU not in the map gets null.
                String a = LockStub.toHex(apdu);
                apdus.add(a);
                return answers.get(a);
            }
        }, 1);
        return r;
    }

    ServerSocket listen(int port) throws Exception {
        ServerSocket s = new ServerSocket();
        // Reuse lets a test bind a fixed port again soon after an earlier test closed it.
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", port));
        servers.add(s);
        return s;
    }

    static byte[] frame(int type, int width, byte[] payload) {
        // A frame is one type byte, then the payload length big-endian over width bytes, then the
        // payload. For example type 2, width 2 and 300 bytes give 02 01 2C before the payload.
        byte[] f = new byte[1 + width + payload.length];
        f[0] = (byte) type;
        for (int i = 0; i < width; i++) {
            f[width - i] = (byte) (payload.length >> (8 * i));
        }
        System.arraycopy(payload, 0, f, 1 + width, payload.length);
        return f;
    }

    static byte[] ct(String json) {
        // Encrypted with CardServerStub's key, the form the reader reads server replies in.
        return CardServerStub.aes(Cipher.ENCRYPT_MODE, json.getBytes(UTF_8));
    }

    Message awaitMessage(int what) {
        // Polls up to ten seconds for the first kept message with that what, yielding between
        // scans, and fails the test if none comes.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (messages) {
                for (Message m : messages) {
                    if (m.what == what) {
                        return m;
                    }
                }
            }
            Thread.yield();
        }
        fail("no message " + what + " in " + messages.size());
        return null;
    }

    @Test
    public void readerFramesEachStepAndParsesTheCard() throws Exception {
        ServerSocket base = listen(39001), read = listen(32000);
        String longReply = "AB".repeat(299) + "9000";
        Map<String, String> answers = new HashMap<>();
        answers.put("A1B2", "9000");
        answers.put("", "6A82");
        answers.put("C3", longReply);
        reader(answers);

        Socket b = base.accept();
        DataInputStream in = new DataInputStream(b.getInputStream());
        // The reader first sends type 1 with a two-byte length and the encrypted account JSON.
        assertEquals(1, in.read());
        byte[] user = new byte[in.readUnsignedShort()];
        in.readFully(user);
        assertEquals("{\"name\":\"test\",\"pwd\":\"test\"}", new String(CardServerStub.aes(Cipher.DECRYPT_MODE, user), UTF_8));
        // A type 2 reply with an address and a key; the key's three bytes reappear in the reader's
        // next frame.
        b.getOutputStream().write(frame(2, 2, ct("{\"ip\":\"127.0.0.1\",\"port\":1000,\"key\":\"0a1b2c\"}")));

        Socket r = read.accept();
        r.setSoTimeout(10000);
        in = new DataInputStream(r.getInputStream());
        OutputStream out = r.getOutputStream();
        byte[] dn = new byte[7];
        in.readFully(dn);
        // The type 3 frame: two-byte length 4, then 0x11 and the three key bytes.
        assertEquals("030004110A1B2C", LockStub.toHex(dn));
        // step 5 (then the reader's own step 6) and a result to retry in one write: both steps answered in order, the DN sent once more
        out.write(ByteUtil.unitByteArray(LockStub.hex("04000305A1B2"), frame(6, 2, ct("{\"status\":1,\"message\":\"retry\"}"))));
        List<String> replies = new ArrayList<>();
        for (int step = 5; step <= 7; step++) {
            if (step == 7) {
                in.readFully(dn);
                assertEquals("030004110A1B2C", LockStub.toHex(dn));
                // After the retry result the reader sends that frame again, and step 7 then asks
                // for APDU C3.
                out.write(LockStub.hex("04000207C3"));
            }
            // Each reply is type 5, with the step byte first and then the card's answer.
            assertEquals(5, in.read());
            // a reply of 255 bytes or more takes a two-byte length
            byte[] body = new byte[step == 7 ? in.readUnsignedShort() : in.readUnsignedByte()];
            in.readFully(body);
            replies.add(LockStub.toHex(body));
        }
        // Step 6 sent an empty APDU, which the map answers 6A82. Step 7's reply is the step byte
        // plus 301 bytes, 302 in all, hence the two-byte length.
        assertEquals("[059000, 066A82, 07" + longReply + "]", replies.toString());
        assertEquals("[A1B2, , C3]", apdus.toString());

        out.write(frame(6, 2, ct("{\"status\":90,\"message\":\"ok\"}")));
        // The pause keeps the result frame and the card frame in separate reads; the type 8 card
        // frame uses a three-byte length.
        Thread.sleep(300);
        out.write(frame(8, 3, ct("{\"name\":\"张三\",\"cardNo\":\"110101199001011234\",\"imageByte\":[1,2,3],"
                + "\"fpCount\":1,\"fpName1\":\"右手拇指\",\"fpQuality1\":90,\"fp1\":\"0A0B\"}")));
        // Ending the output lets the reader finish and post READ_SUC with a ReadResult holding the
        // parsed card.
        r.shutdownOutput();
        IdentityCard card = ((ReadResult) awaitMessage(CardReader.READ_SUC).obj).getCard();
        assertEquals("张三 110101199001011234 右手拇指 90 0A0B", card.getName() + " " + card.getCardNo() + " "
                + card.getFpName1() + " " + card.getFpQuality1() + " " + card.getFp1());
        assertArrayEquals(new byte[]{1, 2, 3}, card.getImageByte());
    }

    @Test
    public void readerReportsAccountAndConnectFailures() throws Exception {
        ServerSocket base = listen(39001);
        reader(new HashMap<>());
        Socket b = base.accept();
        // A reply that does not decrypt to JSON fails account verification with an empty message.
        b.getOutputStream().write(frame(2, 2, ct("not json")));
        assertEquals("", awaitMessage(CardReader.ACCOUNT_VERIFY_FAIL).obj);
        // a base server that never answers: the reader gives up after its socket timeout and closes
        reader(new HashMap<>());
        Socket silent = base.accept();
        silent.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(silent.getInputStream());
        assertEquals(1, in.read());
        in.readFully(new byte[in.readUnsignedShort()]);
        // -1 means the reader closed the socket itself; if it kept waiting, the test's own
        // 10-second timeout would fail first.
        assertEquals(-1, in.read());
        // With the base port closed the next reader cannot connect and reports the main-server
        // failure text.
        base.close();
        messages.clear();
        reader(new HashMap<>());
        assertEquals("主服务器连接失败", awaitMessage(CardReader.SERVER_CONNECT_FAIL).obj);
    }

    @Test
    public void passThroughFramesSplitAnApduIntoSixteenByteBlocks() throws Exception {
        byte[] key = LockStub.hex("000102030405060708090A0B0C0D0E0F"), apdu = new byte[40];
        byte sum = 0;
        for (int i = 0; i < apdu.length; i++) {
            // The test keeps its own wrapping byte sum of the 40 APDU bytes, to compare with
            // header byte 2.
            apdu[i] = (byte) (i * 7);
            sum += apdu[i];
        }
        PackageSendYisu p = new PackageSendYisu(apdu, key);
        assertTrue(p.isOK);
        for (int i = 1; i <= 3; i++) {
            byte[] f = p.getPackageCmd();
            // Header: 0x1A, then index and total 3 as the nibbles of byte 1, then the sum, then
            // 0x28 = 40 for the whole APDU; 40 bytes need ceil(40 / 16) = 3 frames.
            assertEquals("frame " + i, "1A" + i + "3" + String.format("%02X", sum) + "28", LockStub.toHex(f).substring(0, 8));
            byte[] plain = LockStub.aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(f, 4, 20));
            // The third frame carries bytes 32 to 39, padded with zeros to a full block.
            assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(apdu, 16 * (i - 1), Math.min(40, 16 * i)), 16), plain);
        }
        assertTrue(p.isSendEnd());
        assertNull(p.getPackageCmd());
        assertTrue(new PackageSendYisu(new byte[]{0x50}, key).isOK);
        // One byte is enough for a frame, but an empty APDU is refused.
        assertFalse(new PackageSendYisu(new byte[0], key).isOK);
        try {
            // A BleService with no connection fails the send with CardException code 1004.
            new BleService(null, null, key).send(new byte[]{0x50}, 10);
            fail();
        } catch (CardException e) {
            assertEquals("1004 数据发送失败", e.getErrorCode() + " " + e.getMessage());
        }
    }

    @Test
    public void cardErrorUtilMapsStatusWords() {
        // Lookup ignores case, so lowercase 6a82 is found. An unmapped word gets the unknown-error
        // text, and an empty one gets null.
        assertEquals("该文件未找到", CardErrorUtil.getErrorMsg("6a82"));
        assertEquals("卡片已离开", CardErrorUtil.getErrorMsg("6E81"));
        assertEquals("连接保持失败，卡片已经离开", CardErrorUtil.getErrorMsg("1002"));
        assertEquals("未知错误", CardErrorUtil.getErrorMsg("63C2"));
        assertNull(CardErrorUtil.getErrorMsg(""));
    }
}
