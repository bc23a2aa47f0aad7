// Stand-in for the ID-card reading server (TCP), for the tests and the example. It is not part of the SDK.
// The base server (basePort, CardReader uses 39001) checks the account and announces the read server
// ReadServer{ip,port,key}; the read server (port + 31000) reads the card through the client's relay
// (0x04 frames out, 0x05 answers back), then answers ReadResult (0x06) and the card JSON (0x08).
// Frames as CardReader builds and parses them; payloads AES-128/ECB/PKCS5 with key MD5("test"), as AESUtil.
package com.cynerix.stubs;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Test use:
 * <pre>
 * CardServerStub server = new CardServerStub(39001, 1000);   // read server on 32000
 * server.start();
 * CardServerStub.Card card = new CardServerStub.Card("0102030405060708", "101112131415161718191A1B1C1D1E1F",
 *         "张三", "110101199001011234", "北京市东城区某街1号", "男", "19900101", "汉", "东城分局", "20200101-20400101",
 *         photoBytes).fingerprint("右手拇指", 90, fpBytes);
 * card.placeOn(lock);              // lock.cardApdu = card; lock.placeCard(uid, dn)
 * ... config ysUrl = "127.0.0.1" (the lock service stand-in's default), run authIdcard, idle the main looper ...
 * card.removeAfter = 3;            // or: the card leaves the reader after 3 answers (read fails, status 4)
 * server.stop();
 * </pre>
 * The card is read with its own small APDU set (see {@link Card}): SELECT file 0101 (text), 0102 (photo),
 * 0103 (fingerprints), each read with READ BINARY in 128-byte pieces. Every APDU goes out as a 0x04 frame
 * with step 7, which CardReader passes to the card and answers as one 0x05 frame with step 7.
 */
public class CardServerStub {
    public static final String KEY = "test";
    static final int STEP = 7, CHUNK = 0x80;
    static final String[] TEXT = {"name", "cardNo", "address", "sex", "birth", "ethnicity", "authority", "period", "dn"};

    public final int basePort, readPort;       // read server listens on readPort + 31000
    public String account = "test", password = "test";
    public int answerTimeoutMs = 8000;         // no 0x05 answer within this time = the card is gone
    public final List<String> exchanges = Collections.synchronizedList(new ArrayList<>()); // "APDU:REPLY" hex
    public volatile String lastCardJson;       // the card JSON of the last successful read
    public volatile String lastFailure;        // the message of the last failed read
    public volatile int reads;                 // successful reads

    final Set<String> keys = Collections.synchronizedSet(new HashSet<>());   // keys announced by the base server
    final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    final SecureRandom random = new SecureRandom();
    ServerSocket base, read;

    public CardServerStub(int basePort, int readPort) {
        this.basePort = basePort;
        this.readPort = readPort;
    }

    public synchronized void start() throws IOException {
        base = listen(basePort);
        read = listen(readPort + 31000);
        accept(base, this::baseSession);
        accept(read, this::readSession);
    }

    public synchronized void stop() {
        close(base);
        close(read);
        synchronized (open) {
            for (Socket s : open) {
                close(s);
            }
            open.clear();
        }
    }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return s;
    }

    void accept(ServerSocket server, Consumer<Socket> session) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    open.add(s);
                    daemon(() -> {
                        try {
                            session.accept(s);
                        } finally {
                            open.remove(s);
                            close(s);
                        }
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "CardServerStub");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ base server

    /** 01 | LEN(2) | CT(User JSON)  ->  02 | LEN(2) | CT({ip,port,key}); a wrong account gets 02 0000. */
    void baseSession(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (in.read() != 0x01) {
                return;
            }
            byte[] ct = new byte[in.readUnsignedShort()];
            in.readFully(ct);
            Map<?, ?> user = new Gson().fromJson(new String(aes(Cipher.DECRYPT_MODE, ct), UTF_8), Map.class);
            byte[] answer = new byte[0];
            if (user != null && account.equals(user.get("name")) && password.equals(user.get("pwd"))) {
                byte[] k = new byte[8];
                random.nextBytes(k);
                keys.add(hex(k));
                Map<String, Object> rs = new LinkedHashMap<>();
                rs.put("ip", "127.0.0.1");
                rs.put("port", readPort);
                rs.put("key", hex(k));
                answer = aes(Cipher.ENCRYPT_MODE, new Gson().toJson(rs).getBytes(UTF_8));
            }
            write(s.getOutputStream(), 0x02, 2, answer);
            in.read();                                  // the client closes after reading the answer
        } catch (Exception e) {
            // connection dropped
        }
    }

    // ------------------------------------------------------------------ read server

    /** 03 | LEN(2) | 11 | key, then the card read through the client, then 06 (and 08 on success). */
    void readSession(Socket s) {
        try {
            s.setSoTimeout(answerTimeoutMs);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (in.read() != 0x03) {
                return;
            }
            byte[] dn = new byte[in.readUnsignedShort()];
            in.readFully(dn);
            if (dn.length < 2 || !keys.contains(hex(Arrays.copyOfRange(dn, 1, dn.length)))) {
                result(out, 5, "DN校验失败");
                return;
            }
            String json;
            try {
                json = readCard(in, out);
            } catch (CardGone e) {
                result(out, 4, "身份证读取中断，请重新放置身份证");
                return;
            } catch (RuntimeException e) {
                result(out, 5, "身份证信息解析失败");
                return;
            }
            result(out, 0x5a, "读卡成功");
            // CardReader reads the card details in a new read() after the result: a separate write, later.
            Thread.sleep(300);
            write(out, 0x08, 3, aes(Cipher.ENCRYPT_MODE, json.getBytes(UTF_8)));
            lastCardJson = json;
            reads++;
            s.shutdownOutput();
            while (in.read() != -1) {
                // until the client closes
            }
        } catch (Exception e) {
            // connection dropped or stop()
        }
    }

    void result(OutputStream out, int status, String message) throws IOException {
        if (status != 0x5a) {
            lastFailure = message;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("message", message);
        write(out, 0x06, 2, aes(Cipher.ENCRYPT_MODE, new Gson().toJson(r).getBytes(UTF_8)));
    }

    /** Reads the three files and builds the IdentityCard JSON (field names of cardreader.IdentityCard). */
    String readCard(DataInputStream in, OutputStream out) throws IOException {
        List<byte[]> text = items(readFile(in, out, 0x0101));
        byte[] photo = readFile(in, out, 0x0102);
        List<byte[]> fp = items(readFile(in, out, 0x0103));
        Map<String, Object> card = new LinkedHashMap<>();
        for (int i = 0; i < TEXT.length; i++) {
            card.put(TEXT[i], new String(text.get(i), UTF_8));
        }
        card.put("imageByte", photo);
        card.put("fpCount", fp.size() / 3);
        for (int k = 0; k < fp.size() / 3; k++) {
            card.put("fpName" + (k + 1), new String(fp.get(3 * k), UTF_8));
            card.put("fpQuality" + (k + 1), fp.get(3 * k + 1)[0] & 0xFF);
            card.put("fp" + (k + 1), hex(fp.get(3 * k + 2)));
        }
        return new Gson().toJson(card);
    }

    /** SELECT the file, then READ BINARY 128 bytes at a time until a shorter piece. */
    byte[] readFile(DataInputStream in, OutputStream out, int fid) throws IOException {
        data(apdu(in, out, new byte[]{0, (byte) 0xA4, 0, 0, 2, (byte) (fid >> 8), (byte) fid}));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        while (true) {
            int off = file.size();
            byte[] piece = data(apdu(in, out, new byte[]{0, (byte) 0xB0, (byte) (off >> 8), (byte) off, (byte) CHUNK}));
            file.write(piece, 0, piece.length);
            if (piece.length < CHUNK) {
                return file.toByteArray();
            }
        }
    }

    /** The data of an answer ending in 90 00; any other status word is a card error. */
    static byte[] data(byte[] r) {
        if (r.length < 2 || (r[r.length - 2] & 0xFF) != 0x90 || r[r.length - 1] != 0) {
            throw new IllegalStateException("card status " + hex(r));
        }
        return Arrays.copyOf(r, r.length - 2);
    }

    /** 04 | LEN(2) | 07 | APDU, then waits for 05 | L | 07 | REPLY. No answer or an empty one: the card is gone. */
    byte[] apdu(DataInputStream in, OutputStream out, byte[] apdu) throws IOException {
        write(out, 0x04, 2, cat(new byte[]{STEP}, apdu));
        try {
            while (true) {
                int type = in.read();
                if (type < 0) {
                    throw new IOException("client closed");
                }
                byte[] body = new byte[type == 0x05 ? in.readUnsignedByte() : in.readUnsignedShort()];
                in.readFully(body);
                if (type == 0x05 && body.length > 0 && body[0] == STEP) {
                    byte[] reply = Arrays.copyOfRange(body, 1, body.length);
                    exchanges.add(hex(apdu) + ":" + hex(reply));
                    if (reply.length == 0) {
                        throw new CardGone();
                    }
                    return reply;
                }
                // 03 resent by the client, or answers to the client's own (blank) steps: not for us
            }
        } catch (SocketTimeoutException e) {
            exchanges.add(hex(apdu) + ":");
            throw new CardGone();
        }
    }

    static class CardGone extends RuntimeException {
    }

    // ------------------------------------------------------------------ the card

    /**
     * An ID card on the lock stand-in's reader: the lock hands it each pass-through APDU (LockStub.cardApdu)
     * and sends back what it returns. Files: 0101 text (length-prefixed UTF-8 items in the order of
     * {@link #TEXT}), 0102 photo (raw bytes), 0103 fingerprints (per print: name, quality(1), data).
     * APDUs: 00 A4 00 00 02 FID (SELECT; 6A 82 if no such file), 00 B0 OFF(2) LE (READ BINARY of the
     * selected file; 6B 00 past the end, 69 86 with no file selected), anything else 6D 00; 90 00 on success.
     * removed (or removeAfter answers given) = no answer at all, as a card taken off the reader.
     */
    public static class Card implements Function<byte[], byte[]> {
        public final String uid, dn;           // what the lock reports for the card: 8 and 16 bytes, hex
        public String name, cardNo, address, sex, birth, ethnicity, authority, period;
        public byte[] photo;
        public final List<byte[]> fingerprints = new ArrayList<>();   // name, quality, data per print
        public volatile boolean removed;
        public volatile int removeAfter = -1;  // >= 0: the card leaves the reader after this many answers
        public int answered;
        byte[] selected;

        public Card(String uid, String dn, String name, String cardNo, String address, String sex, String birth,
                    String ethnicity, String authority, String period, byte[] photo) {
            this.uid = uid;
            this.dn = dn;
            this.name = name;
            this.cardNo = cardNo;
            this.address = address;
            this.sex = sex;
            this.birth = birth;
            this.ethnicity = ethnicity;
            this.authority = authority;
            this.period = period;
            this.photo = photo == null ? new byte[0] : photo;
        }

        /** Adds a fingerprint (at most two are read into the card JSON). */
        public Card fingerprint(String name, int quality, byte[] data) {
            fingerprints.add(name.getBytes(UTF_8));
            fingerprints.add(new byte[]{(byte) quality});
            fingerprints.add(data);
            return this;
        }

        /** Puts the card on the lock stand-in's reader: it answers the lock's pass-through data. */
        public void placeOn(LockStub lock) {
            removed = false;
            lock.cardApdu = this;
            lock.placeCard(uid, dn);
        }

        byte[] file(int fid) {
            switch (fid) {
                case 0x0101:
                    List<byte[]> t = new ArrayList<>();
                    for (String v : new String[]{name, cardNo, address, sex, birth, ethnicity, authority, period, dn}) {
                        t.add((v == null ? "" : v).getBytes(UTF_8));
                    }
                    return items(t);
                case 0x0102:
                    return photo;
                case 0x0103:
                    return items(fingerprints.subList(0, Math.min(6, fingerprints.size())));
                default:
                    return null;
            }
        }

        @Override
        public synchronized byte[] apply(byte[] a) {
            if (removed || (removeAfter >= 0 && answered >= removeAfter)) {
                removed = true;
                return null;
            }
            answered++;
            if (a.length == 7 && a[0] == 0 && (a[1] & 0xFF) == 0xA4 && a[2] == 0 && a[3] == 0 && a[4] == 2) {
                byte[] f = file((a[5] & 0xFF) << 8 | (a[6] & 0xFF));
                if (f == null) {
                    return new byte[]{0x6A, (byte) 0x82};
                }
                selected = f;
                return new byte[]{(byte) 0x90, 0};
            }
            if (a.length == 5 && a[0] == 0 && (a[1] & 0xFF) == 0xB0) {
                if (selected == null) {
                    return new byte[]{0x69, (byte) 0x86};
                }
                int off = (a[2] & 0x7F) << 8 | (a[3] & 0xFF);
                if (off > selected.length) {
                    return new byte[]{0x6B, 0};
                }
                byte[] piece = Arrays.copyOfRange(selected, off, Math.min(selected.length, off + (a[4] & 0xFF)));
                return cat(piece, new byte[]{(byte) 0x90, 0});
            }
            return new byte[]{0x6D, 0};
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Items with a 2-byte big-endian length each. */
    static byte[] items(List<byte[]> list) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] x : list) {
            b.write(x.length >> 8);
            b.write(x.length);
            b.write(x, 0, x.length);
        }
        return b.toByteArray();
    }

    static List<byte[]> items(byte[] file) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < file.length; ) {
            int n = (file[i] & 0xFF) << 8 | (file[i + 1] & 0xFF);
            list.add(Arrays.copyOfRange(file, i + 2, i + 2 + n));
            i += 2 + n;
        }
        return list;
    }

    /** One frame in one write: TYPE | LEN(width bytes, big-endian) | payload. */
    static void write(OutputStream out, int type, int width, byte[] payload) throws IOException {
        byte[] f = new byte[1 + width + payload.length];
        f[0] = (byte) type;
        for (int i = 0; i < width; i++) {
            f[width - i] = (byte) (payload.length >> (8 * i));
        }
        System.arraycopy(payload, 0, f, 1 + width, payload.length);
        out.write(f);
        out.flush();
    }

    /** AESUtil's rule: AES-128/ECB/PKCS5Padding, key = MD5("test"). */
    public static byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY.getBytes(UTF_8)), "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
