/*
 * Account name and password for the main server, kept in the fields that JSON serialization writes
 * out.
 */
package com.cynerix.cardreader;

/**
 * 登录主服务器的帐号，以 JSON 发送。
 */
public class User {
    String name;
    String pwd;

    public User(String name, String pwd) {
        this.name = name;
        this.pwd = pwd;
    }
}
