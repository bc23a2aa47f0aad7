/*
 * One read result from the card-reader server: a status, a message and the card, which code in
 * this package or setCard fills in.
 */
package com.cynerix.cardreader;

/**
 * 读卡服务器返回的读卡结果：status 为 0x5a(90) 时后续为身份证信息，4/5 为失败。
 */
public class ReadResult {
    int status;
    String message;
    IdentityCard card;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public IdentityCard getCard() {
        return card;
    }

    public void setCard(IdentityCard card) {
        this.card = card;
    }

    @Override
    public String toString() {
        // The card is left out, so logging a result does not print the person's data.
        return "ReadResult{status=" + status + ", message=" + message + "}";
    }
}
