/*
 * Card-reader server details from the main server, set only by code in this package and read
 * through the getters.
 */
package com.cynerix.cardreader;

/**
 * 主服务器返回的读卡服务器：地址、端口（实际连接 port + 31000）和十六进制 key（作为 DN 信息发送）。
 */
public class ReadServer {
    String ip;
    int port;
    String key;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "ReadServer{ip=" + ip + ", port=" + port + ", key=" + key + "}";
    }
}
