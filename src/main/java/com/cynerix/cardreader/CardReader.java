/*
 * Reads an identity card over NFC-B or a BLE service by relaying card commands between the card
 * and two TCP servers, reporting progress and results to the caller's Handler as Message objects.
 * startRead posts CONNET_BASE_SERVER and submits BaseServerConnector, which logs in to the base
 * server with the encrypted user JSON and starts a ResponseReader on that socket. The login reply
 * gives the read server's address, port and key; the base socket is closed and ReadServerConnector
 * sends the key and starts a second ResponseReader. That reader passes each step frame to
 * readCard, which runs APDUs through send and returns each response to the server. A result frame
 * then ends the read, retries it, or hands the stream to cardDetailReader for the final card data.
 */
package com.cynerix.cardreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.cynerix.BleLog;
import com.cynerix.blelib.BaseService;
import com.cynerix.blelib.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实体卡读取类
 */
public class CardReader {

    private static final String TAG = "CardReader";
    /**
     * Every progress and failure code is posted here from executor threads, so the handler's own
     * Looper decides which thread processes them.
     */
    public Handler handler;
    Context context;
    int soTimeout;
    /**
     * Progress codes used as Message.what; the 2000xx group below are failure codes.
     */
    public static final int CONNET_BASE_SERVER = 100001;
    public static final int CONNET_READ_SERVER = 100002;
    public static final int READ_START = 100003;
    public static final int READ_SUC = 100004;
    public static final int READ_PROCESSING = 100005;

    public static final int ACCOUNT_VERIFY_FAIL = 200001;
    public static final int SERVER_CONNECT_FAIL = 200002;
    public static final int IDCARD_ANALYSIS_FAIL = 200003;
    public static final int READ_FAIL = 200004;
    public static final int SERVER_BUSY = 200005;
    /**
     * Serialized with Gson and encrypted into the base server login frame.
     */
    User user;

    /**
     * Cached pool: each connector and ResponseReader runs on its own pooled thread.
     */
    private ExecutorService mExecutorService = null;

    /**
     * Shared by all readers and writers and reassigned by whichever connector ran last, so they
     * always refer to the most recently connected socket.
     */
    private InputStream mInStream;
    private OutputStream mOutStream;

    //套接字
    Socket baseSocket;
    /**
     * Also written to by the retry path in ResponseReader, which resends the DN frame on this
     * socket.
     */
    public Socket readSocket;
    /**
     * Cleared by send when any APDU exchange throws, which stops the remaining loops in readCard;
     * reset to true by each startRead.
     */
    boolean isSend = true;

    /**
     * Picks the leading flag byte of the DN frame: 0x11 when true, 0x55 when false.
     */
    boolean dnFlag;


    /**
     * 服务端返回读卡结果
     */
    private static final byte[] RESULT_RECEIVE = {0x06};
    /**
     * call服务端验证客户端帐号密码
     */
    private static final byte[] CLIENT_BASE_SEND = {0x01};
    /**
     * 服务端验证帐号密码后返回读卡服务器地址
     */
    private static final byte[] BASE_SERVER_RECEIVE = {0x02};
    /**
     * call服务端验证DN号
     */
    private static final byte[] CLIENT_READ_SEND = {0x03};
    /**
     * 服务端返回读卡指令
     */
    private static final byte[] READ_SERVER_RECEIVE = {0x04};
    /**
     * 客户端返回读卡指令执行结果
     */
    private static final byte[] CLIENT_READ_RESULT = {0x05};

    private static final byte[] CARD_DETAIL_GET = {0x07};
    /**
     * 返回身份证信息
     */
    private static final byte[] CARD_DETAIL_RECEIVE = {0x08};
    /**
     * 身份证信息最大长度：1字节指令 + 3字节长度 + 数据
     */
    private static final int CARD_DETAIL_MAX_LENGTH = 4 + 0xFFFFFF;

    /**
     * Set only by the Intent overload of startRead and used by send when type is 2.
     */
    NfcB nfcB;

    /**
     * Name and password go into the User that is encrypted at login; soTimeout is used as both
     * connect and read timeout on both sockets.
     */
    public CardReader(Handler handler, Context context, String name, String pwd, int soTimeout, boolean dnFlag) {
        this.handler = handler;
        this.context = context;
        user = new User(name, pwd);
        this.soTimeout = soTimeout;
        this.dnFlag = dnFlag;
        mExecutorService = Executors.newCachedThreadPool();
    }

    /**
     * Takes effect on the next DN frame, including the resend frames built during retries.
     */
    public void setDnFlag(boolean dnFlag) {
        this.dnFlag = dnFlag;
    }

    /**
     * Chooses the transport in send: 2 uses nfcB, 1 uses mBleService; with any other value
     * apduResult stays empty.
     */
    int type = 0;

    /**
     * 开始读卡入口
     * @param tagFromIntent
     * @param type  1 蓝牙 2 NFC
     */
    public void startRead(Intent tagFromIntent, int type) {
        isSend = true;
        this.type = type;
        try {
            nfcB = NfcB.get((Tag) tagFromIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            // A failed connect is only logged; the handshake still starts, and the later
            // transceive error in send is caught there and clears isSend.
            nfcB.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Resets the retry counter so each read gets its own two resends of the DN frame.
        times = 0;
        Message msg = new Message();
        msg.what = CONNET_BASE_SERVER;
        msg.obj = "连接主服务器";
        handler.sendMessage(msg);
        // The socket work runs on the executor; this method returns right after posting
        // CONNET_BASE_SERVER.
        mExecutorService.execute(new BaseServerConnector());
    }

    BaseService mBleService;

    /**
     * BLE entry point: nfcB is left unchanged and send uses mBleService when type is 1.
     */
    public void startRead(BaseService mBleService, int type) {
        isSend = true;
        this.type = type;
        this.mBleService = mBleService;
        times = 0;
        Message msg = new Message();
        msg.what = CONNET_BASE_SERVER;
        msg.obj = "连接主服务器";
        handler.sendMessage(msg);
        mExecutorService.execute(new BaseServerConnector());
    }

    /**
     * 向Socket写出数据
     */
    final class SocketWriter implements Runnable {
        private byte[] data;
        Socket socket;

        SocketWriter(Socket socket, byte[] data) {
            this.socket = socket;
            this.data = data;
        }

        @Override
        public final void run() {
            try {
                if (socket.isConnected()) {
                    mOutStream.write(data);
                    mOutStream.flush();
                }
            } catch (IOException e) {
                // A write failure is only logged; the caller goes on as if the frame was sent.
                e.printStackTrace();
            }
        }
    }

    public String getSocketIp() {
        return socketIp;
    }

    public void setSocketIp(String socketIp) {
        this.socketIp = socketIp;
    }

    /**
     * Host of the base server; it must be set through setSocketIp before startRead, and the port
     * is fixed at 39001.
     */
    String socketIp = "";

    //读卡列表
    List<byte[]> sendlist;

    /**
     * Step one of the flow: connect to the base server, send the login frame, then listen for the
     * reply.
     */
    final class BaseServerConnector implements Runnable {
        @Override
        public final void run() {
            try {
                //创建baseSocket通讯---服务器地址：端口号
                BleLog.info("clientStart", "connect_base_server");
                baseSocket = new Socket();
                baseSocket.connect(new InetSocketAddress(socketIp, 39001), soTimeout);
                // The read timeout makes a blocking read in ResponseReader throw, which closes the
                // streams there instead of waiting forever.
                baseSocket.setSoTimeout(soTimeout);
                //获取baseSocket的输出流：用来发送数据到服务端
                if (baseSocket != null) {
                    mOutStream = baseSocket.getOutputStream();
                    mInStream = baseSocket.getInputStream();
                }
                String md5key = "test";
                String jsonStr = new Gson().toJson(user);
                // The cipher output is a hex string, which is turned back into bytes and wrapped
                // by ByteUtil.unitLength before the command byte is prepended.
                String userInfoStr = AESUtil.encrypt(md5key, jsonStr);
                byte[] userInfo = ByteUtil.unitLength(ByteUtil.hexStr2Byte(userInfoStr));
                //发送帐号密码到服务端
                byte[] sendData = ByteUtil.unitByteArray(CLIENT_BASE_SEND, userInfo);
                BleLog.info("clientAccount", ByteUtil.bytesToHexString(sendData));
                // Must be false before the reader starts, or ResponseReader skips its read loop
                // entirely.
                image = false;
                //发送账号密码到服务端
                new SocketWriter(baseSocket, sendData).run();
                //监听服务端返回数据---服务端连接地址
                mExecutorService.execute(new ResponseReader(baseSocket));
            } catch (Exception e) {
                BleLog.debug(TAG, "connectService:" + e.getMessage());
                Message msg = new Message();
                msg.what = SERVER_CONNECT_FAIL;
                msg.obj = "主服务器连接失败";
                handler.sendMessage(msg);
                BleLog.debug(TAG, "connectService:" + e.getMessage());
            }
        }
    }

    /**
     * Step two: connect to the read server named in the login reply and send the DN frame built
     * from key.
     */
    final class ReadServerConnector implements Runnable {
        String address;
        int port;

        public ReadServerConnector(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public final void run() {
            try {
                image = false;
                //创建一个Socket连接： ip地址+端口号
                BleLog.info("clientStart", "connect_read_server");
                readSocket = new Socket();
                // The connected port is the server-supplied port plus 31000; a reply port of 5
                // connects to 31005.
                readSocket.connect(new InetSocketAddress(address, port + 31000), soTimeout);
                readSocket.setSoTimeout(soTimeout);
                readSocket.setSendBufferSize(4 * 1024);
                readSocket.setReceiveBufferSize(4 * 1024);
                if (readSocket != null) {
                    mOutStream = readSocket.getOutputStream();
                    mInStream = readSocket.getInputStream();
                }
                byte[] flag;
                if (dnFlag) {
                    flag = new byte[]{0x11};
                } else {
                    flag = new byte[]{0x55};
                }

                // key is the hex string from the login reply; the frame is CLIENT_READ_SEND
                // followed by the unitLength-wrapped flag byte and key bytes.
                byte[] dnData = ByteUtil.unitLength(ByteUtil.unitByteArray(flag, ByteUtil.hexStr2Byte(key)));
                byte[] sendData = ByteUtil.unitByteArray(CLIENT_READ_SEND, dnData);
                // 发送DN号
                new SocketWriter(readSocket, sendData).run();
                // The reader is started after the DN frame is written and reads through the shared
                // mInStream, now bound to readSocket.
                mExecutorService.execute(new ResponseReader(readSocket));
            } catch (Exception e) {
                BleLog.debug(TAG, "connectService:" + e.getMessage());
                Message msg = new Message();
                msg.what = SERVER_CONNECT_FAIL;
                msg.obj = "";
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * APDU hex strings sent in order when the server asks for step 1; index i goes out as step
     * i+1.
     */
    String[] readList1_4 = new String[]{"", "", "", ""};
    /**
     * Sent as step 6 right after the server-supplied step 5 data.
     */
    String readList6 = "";
    /**
     * Sent after step 7; index i goes out as step i+8.
     */
    String[] readList8_30 = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Index i goes out as step i+31; skipped when the step 10 response marked the card as 2G.
     */
    String[] readList31_44 = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    byte[] normal = new byte[]{0x01};
    byte[] cache = new byte[]{0x02};

    /**
     * Set when the server reports status 0x5a; it ends the ResponseReader loop so cardDetailReader
     * alone reads the rest of the stream.
     */
    boolean image = false;
    /**
     * Decided by the step 10 response in send and read by readCard before steps 31 to 44.
     */
    boolean is2gCard = false;

    /**
     * Read server port from the login reply; ReadServerConnector adds 31000 to it.
     */
    int port = 0;
    /**
     * Number of DN resends made so far in this read, shared by both result branches; at most two
     * are allowed.
     */
    int times = 0;
    /**
     * DN key from the login reply, resent unchanged on every retry.
     */
    String key;

    /**
     * Parses frames of one command byte, a two-byte payload length and the payload. Handles the
     * login reply on the base socket and step and result frames on the read socket.
     */
    final class ResponseReader implements Runnable {
        Socket socket;

        public ResponseReader(Socket socket) {
            this.socket = socket;
        }

        @Override
        public final void run() {
            int len;
            byte[] buf = new byte[1024];
            try {
                if (!image) {
                    while (socket.isConnected() && !socket.isClosed() && mInStream != null
                            && !image && ((len = mInStream.read(buf)) != -1)) {
                        // The whole 1024-byte buffer is hex encoded, then cut to the bytes
                        // actually read: len 10 keeps the first 20 hex characters.
                        String result = ByteUtil.bytesToHexString(buf);
                        result = result.substring(0, len * 2);
                        if (null != result && result.length() > 0) {
                            // The first byte of each read is taken as the command of the first
                            // frame in it.
                            int orderType = ByteUtil.hexToInt(buf, 0, 1);
                            if (orderType == ByteUtil.hexToInt(BASE_SERVER_RECEIVE)) {
                                sendlist = new ArrayList<>();
                                ReadServer readServer = null;
                                try {
                                    // Payload runs from byte 3 to byte length+3; with a length of
                                    // 16 that is hex characters 6 to 38.
                                    String readServerStr = result.substring(2 * 3, 2 * (ByteUtil.hexToInt(buf, 1, 2) + 3));
                                    byte[] inputBuf = ByteUtil.hexStr2Byte(readServerStr);
                                    String md5key = "test";
                                    String readServerJson = AESUtil.decrypt(md5key, ByteUtil.bytesToHexString(inputBuf));
                                    readServer = new Gson().fromJson(readServerJson, ReadServer.class);
                                    BleLog.info("readServer", readServer.toString());
                                } catch (Exception e) {
                                    Message msg = new Message();
                                    msg.what = ACCOUNT_VERIFY_FAIL;
                                    msg.obj = "";
                                    handler.sendMessage(msg);
                                    mInStream.close();
                                    mOutStream.close();
                                    socket.close();
                                    return;
                                }
                                String ip = readServer.getIp();
                                port = readServer.getPort();
                                key = readServer.getKey();
                                BleLog.info("clientIP", ip);
                                BleLog.info("port", port + "");
                                // The base socket is closed before ReadServerConnector runs; the
                                // connector then replaces the shared stream fields with those of
                                // the read socket.
                                mInStream.close();
                                mOutStream.close();
                                socket.close();
                                mExecutorService.execute(new ReadServerConnector(ip, port));
                                // 读卡开始
                                Message msg = new Message();
                                msg.what = READ_START;
                                msg.obj = "";
                                handler.sendMessage(msg);
                                return;
                            } else if (orderType == ByteUtil.hexToInt(READ_SERVER_RECEIVE)) {
                                // One read may carry several frames, so frames are consumed from
                                // the front of result while more than four bytes remain.
                                while (result != null && result.length() > 8) {
                                    try {
                                        orderType = ByteUtil.hexToInt(ByteUtil.hexStr2Byte(result), 0, 1);
                                        if (orderType == ByteUtil.hexToInt(READ_SERVER_RECEIVE)) {
                                            // Here the length covers the step byte plus data: with
                                            // payloadLength 6 the step is byte 3, data is bytes 4
                                            // to 8, and the next frame starts at byte 9.
                                            int payloadLength = ByteUtil.hexToInt(ByteUtil.hexStr2Byte(result), 1, 2);
                                            int step = ByteUtil.hexToInt(ByteUtil.hexStr2Byte(result), 3, 1);
                                            String data = result.substring(2 * 4, 2 * (payloadLength + 3));
                                            // Runs synchronously, so every APDU answer for this
                                            // step is sent back before the next frame is parsed.
                                            readCard(step, data, socket);
                                            result = result.substring(2 * (payloadLength + 3));
                                            continue;
                                        }
                                        if (orderType == ByteUtil.hexToInt(RESULT_RECEIVE)) {
                                            int payloadLength = ByteUtil.hexToInt(ByteUtil.hexStr2Byte(result), 1, 2);
                                            byte[] infos = ByteUtil.hexStr2Byte(result.substring(2 * 3, 2 * (payloadLength + 3)));
                                            try {
                                                String md5key = "test";
                                                String resultJson = AESUtil.decrypt(md5key, ByteUtil.bytesToHexString(infos));
                                                readResult = new Gson().fromJson(resultJson, ReadResult.class);
                                                BleLog.debug("result", readResult.toString());
                                                if (readResult.status == 0x5a) {
                                                    // 后续数据为身份证信息
                                                    image = true;
                                                    new SocketWriter(socket, new byte[0]).run();
                                                    // Runs on this same thread and consumes the rest of
                                                    // the stream, so the break below ends parsing of
                                                    // this buffer.
                                                    cardDetailReader.run();
                                                    break;
                                                } else if (readResult.status == 4) {
                                                    Message msg = new Message();
                                                    msg.what = READ_FAIL;
                                                    msg.obj = readResult.getMessage();
                                                    handler.sendMessage(msg);
                                                    mInStream.close();
                                                    mOutStream.close();
                                                    socket.close();
                                                    break;
                                                } else if (readResult.status == 5) {
                                                    Message msg = new Message();
                                                    msg.what = READ_FAIL;
                                                    msg.obj = readResult.getMessage();
                                                    handler.sendMessage(msg);
                                                    mInStream.close();
                                                    mOutStream.close();
                                                    socket.close();
                                                    break;
                                                } else {
                                                    // A status other than 0x5a, 4 or 5 resends the DN
                                                    // frame up to twice; the result frame is skipped and
                                                    // parsing continues with the next frame.
                                                    if (times < 2) {
                                                        times++;
                                                        byte[] flag;
                                                        if (dnFlag) {
                                                            flag = new byte[]{0x11};
                                                        } else {
                                                            flag = new byte[]{0x55};
                                                        }
                                                        byte[] dnData = ByteUtil.unitLength(ByteUtil.unitByteArray(flag, ByteUtil.hexStr2Byte(key)));
                                                        byte[] sendData = ByteUtil.unitByteArray(CLIENT_READ_SEND, dnData);
                                                        new SocketWriter(readSocket, sendData).run();
                                                        result = result.substring(2 * (payloadLength + 3));
                                                        continue;
                                                    }
                                                    // A third non-final status ends the read with
                                                    // READ_FAIL carrying the server's message.
                                                    Message msg = new Message();
                                                    msg.what = READ_FAIL;
                                                    msg.obj = readResult.getMessage();
                                                    handler.sendMessage(msg);
                                                    mInStream.close();
                                                    mOutStream.close();
                                                    socket.close();
                                                }
                                            } catch (Exception e) {
                                                Message msg = new Message();
                                                msg.what = IDCARD_ANALYSIS_FAIL;
                                                msg.obj = "";
                                                handler.sendMessage(msg);
                                                mInStream.close();
                                                mOutStream.close();
                                                socket.close();
                                            }
                                        }
                                        // Any command byte other than the two handled above stops
                                        // parsing the rest of this buffer.
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            } else if (orderType == ByteUtil.hexToInt(RESULT_RECEIVE)) {
                                int payloadLength = ByteUtil.hexToInt(buf, 1, 2);
                                try {
                                    byte[] infos = ByteUtil.hexStr2Byte(result.substring(2 * 3, 2 * (payloadLength + 3)));
                                    String md5key = "test";
                                    String resultJson = AESUtil.decrypt(md5key, ByteUtil.bytesToHexString(infos));
                                    readResult = new Gson().fromJson(resultJson, ReadResult.class);
                                    BleLog.debug("result", readResult.toString());
                                    if (readResult.status == 0x5a) {
                                        // 后续数据为身份证信息
                                        image = true;
                                        new SocketWriter(socket, new byte[0]).run();
                                        cardDetailReader.run();
                                    } else if (readResult.status == 4) {
                                        Message msg = new Message();
                                        msg.what = READ_FAIL;
                                        msg.obj = readResult.getMessage();
                                        handler.sendMessage(msg);
                                        mInStream.close();
                                        mOutStream.close();
                                        socket.close();
                                        return;
                                    } else if (readResult.status == 5) {
                                        Message msg = new Message();
                                        msg.what = READ_FAIL;
                                        msg.obj = readResult.getMessage();
                                        handler.sendMessage(msg);
                                        mInStream.close();
                                        mOutStream.close();
                                        socket.close();
                                        return;
                                    } else {
                                        if (times < 2) {
                                            times++;
                                            byte[] flag;
                                            if (dnFlag) {
                                                flag = new byte[]{0x11};
                                            } else {
                                                flag = new byte[]{0x55};
                                            }
                                            byte[] dnData = ByteUtil.unitLength(ByteUtil.unitByteArray(flag, ByteUtil.hexStr2Byte(key)));
                                            byte[] sendData = ByteUtil.unitByteArray(CLIENT_READ_SEND, dnData);
                                            new SocketWriter(readSocket, sendData).run();
                                        } else {
                                            Message msg = new Message();
                                            msg.what = READ_FAIL;
                                            msg.obj = readResult.getMessage();
                                            handler.sendMessage(msg);
                                            mInStream.close();
                                            mOutStream.close();
                                            socket.close();
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    Message msg = new Message();
                                    msg.what = IDCARD_ANALYSIS_FAIL;
                                    msg.obj = "";
                                    handler.sendMessage(msg);
                                    mInStream.close();
                                    mOutStream.close();
                                    socket.close();
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                try {
                    mInStream.close();
                    mOutStream.close();
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                BleLog.debug(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole card detail frame until the server closes the stream. The frame is one
     * command byte, a three-byte length and the encrypted card JSON.
     */
    Runnable cardDetailReader = new Runnable() {
        @Override
        public void run() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buff = new byte[1024 * 4];
                int len;
                int total = 0;
                BleLog.debug("cardreader", "read start");
                long start = System.currentTimeMillis();
                while ((len = mInStream.read(buff)) != -1) {
                    total += len;
                    // Stops at the largest size a three-byte length can describe plus its
                    // four-byte header, reporting IDCARD_ANALYSIS_FAIL.
                    if (total > CARD_DETAIL_MAX_LENGTH) {
                        Message msg = new Message();
                        msg.what = IDCARD_ANALYSIS_FAIL;
                        msg.obj = "";
                        handler.sendMessage(msg);
                        return;
                    }
                    BleLog.verbose("cardreader", "len=" + len + " total=" + total);
                    baos.write(buff, 0, len);
                    BleLog.debug("cardreader", "mInStream.read ing...");
                    // One READ_PROCESSING per chunk received, so the handler can show progress.
                    handler.sendMessage(handler.obtainMessage(READ_PROCESSING));
                }
                baos.flush();
                BleLog.debug("cardreader", "read end spent time=" + (System.currentTimeMillis() - start));
                byte[] result = baos.toByteArray();
                String hex = ByteUtil.bytesToHexString(result);
                if (ByteUtil.hexToInt(result, 0, 1) == ByteUtil.hexToInt(CARD_DETAIL_RECEIVE)) {
                    try {
                        // A length of 256 takes hex characters 8 to 520 as the ciphertext.
                        int payloadLength = ByteUtil.hexToInt(ByteUtil.hexStr2Byte(hex), 1, 3);
                        String cardHex = hex.substring(2 * 4, 2 * (payloadLength + 4));
                        String md5key = "test";
                        String cardJson = AESUtil.decrypt(md5key, cardHex);
                        // The card is attached to the ReadResult parsed from the earlier result
                        // frame, and that same object is sent with READ_SUC.
                        readResult.setCard(new Gson().fromJson(cardJson, IdentityCard.class));
                        Message msg = new Message();
                        msg.what = READ_SUC;
                        msg.obj = readResult;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = IDCARD_ANALYSIS_FAIL;
                        msg.obj = "";
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = IDCARD_ANALYSIS_FAIL;
                    msg.obj = "";
                    handler.sendMessage(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    baos.close();
                    mInStream.close();
                    mOutStream.close();
                    readSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Filled from the decrypted result frame; it is the object delivered with READ_SUC.
     */
    public ReadResult readResult = null;
    private NfcAdapter mAdapter = null;

    /**
     * Matches only ACTION_TECH_DISCOVERED, while foreground dispatch below filters on
     * ACTION_TAG_DISCOVERED.
     */
    public Boolean isNFC(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the device has no NFC adapter or NFC is turned off; otherwise it sets up
     * and enables foreground dispatch.
     */
    public Boolean EnableSystemNFCMessage() {
        mAdapter = NfcAdapter.getDefaultAdapter(context);
        if (mAdapter == null) {
            return false;
        }
        if (!mAdapter.isEnabled()) {
            return false;
        }
        init_NFC();
        if (mAdapter == null) {
            return false;
        }
        startNFC_Listener();
        return true;
    }

    private PendingIntent pi = null;
    private IntentFilter tagDetected = null;
    private String[][] mTechLists;

    public void init_NFC() {
        // Tag intents are sent back to the same activity class; SINGLE_TOP lets a running instance
        // receive them instead of starting a new one.
        pi = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        tagDetected = new IntentFilter(
                NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits dispatch to tags that support NfcB, the technology startRead opens.
        mTechLists = new String[][]{new String[]{NfcB.class.getName()}};
    }

    public void startNFC_Listener() {
        // context must be an Activity for these casts, and Android allows foreground dispatch only
        // while that activity is in the foreground.
        mAdapter.enableForegroundDispatch((Activity) context, pi,
                new IntentFilter[]{tagDetected}, mTechLists);
    }

    public void stopNFC_Listener() {
        mAdapter.disableForegroundDispatch((Activity) context);
    }

    /**
     * Does nothing if EnableSystemNFCMessage never obtained an adapter.
     */
    public void DisableSystemNFCMessage() {
        if (mAdapter != null) {
            stopNFC_Listener();
        }
    }

    /**
     * Maps the server's step requests to APDU batches: step 1 sends steps 1 to 4, step 5 sends the
     * server data then step 6, and step 7 sends the server data then steps 8 to 44. Other steps
     * send nothing.
     */
    private void readCard(int step, String data, Socket socket) {
        try {
            if (step == 1) {
                for (int i = 0; i < readList1_4.length && isSend; i++) {
                    send(socket, readList1_4[i], i + 1);
                }
            }
            if (step == 5) {
                send(socket, data, step);
                send(socket, readList6, 6);
            }
            if (step == 7) {
                // Its response is kept in data7 by send.
                send(socket, data, step);
                if (data7.equals("") || data7.equals("")) {
                    for (int i = 0; i < readList8_30.length && isSend; i++) {
                        send(socket, readList8_30[i], i + 8);
                    }
                    // is2gCard was just set while step 10 ran in the loop above, so the check sees
                    // the current card.
                    if (!is2gCard) {
                        for (int i = 0; i < readList31_44.length && isSend; i++) {
                            send(socket, readList31_44[i], i + 31);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String data7 = "";

    /**
     * Exchanges one APDU with the card over the chosen transport and sends the response to the
     * server as a CLIENT_READ_RESULT frame tagged with the step number.
     */
    private void send(Socket socket, String apdu, int step) {
        try {
            String apduResult = "";
            long start = new Date().getTime();
            if (type == 2) {
                apduResult = ByteUtil.bytesToHexString(nfcB.transceive(ByteUtil.hexStr2Byte(apdu)));
            } else if (type == 1) {
                apduResult = mBleService.send(ByteUtil.hexStr2Byte(apdu), 2000) + "";
                handler.sendMessage(handler.obtainMessage(READ_PROCESSING));
            }
            if (step == 10) {
                // Hex characters 128 to 159 are response bytes 64 to 79; if all of them are zero
                // the card counts as 2G. A shorter response throws, and the catch below clears
                // isSend.
                if (apduResult.substring(128, 160).equals("00000000000000000000000000000000")) {
                    is2gCard = true;
                } else {
                    is2gCard = false;
                }
            }
            if (step == 7) {
                data7 = apduResult;
            }
            if (apduResult != null) {
                // Body is one step byte followed by the response bytes.
                byte[] data = ByteUtil.unitByteArray(ByteUtil.intToHex(step, 1), ByteUtil.hexStr2Byte(apduResult));
                String len = Integer.toHexString(data.length);
                // The body length in hex is padded to two digits: a 10-byte response gives 11
                // bytes, "b", then "0b", a single length byte.
                if (data.length < 16) {
                    len = "0" + len;
                }
                // 发送给服务端
                byte[] result = new byte[data.length + ByteUtil.hexStr2Byte(len).length];
                for (int j = 0; j < ByteUtil.hexStr2Byte(len).length; j++) {
                    result[j] = ByteUtil.hexStr2Byte(len)[j];
                }
                for (int j = 0; j < data.length; j++) {
                    result[ByteUtil.hexStr2Byte(len).length + j] = data[j];
                }
                // Final frame: CLIENT_READ_RESULT, length, step, response.
                byte[] endResult = ByteUtil.unitByteArray(CLIENT_READ_RESULT, result);
                long end = new Date().getTime();
                BleLog.info("clientRead", "step:" + step + ",receiveData:" + apdu + ",sendData:" + ByteUtil.bytesToHexString(endResult) + ",readTime:" + (end - start));
                new SocketWriter(socket, endResult).run();
            }
        } catch (Exception e) {
            // Clearing isSend stops the loops in readCard, and the result of this failed step is
            // not sent.
            isSend = false;
            e.printStackTrace();
        }
    }

}
