package com.cynerix.blelib;

/**
 * 卡操作异常对象
 */
public class CardException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Any of these may stay null, depending on which constructor was used.
     */
    private String mErrorCode = null;
    private String apduHex = null;
    private String recvHex = null;

    /**
     * <p>卡操作异常对象</p>
     *
     * @param errorCode 错误码
     * @param message   错误信息
     */
    public CardException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * <p>卡操作异常对象</p>
     *
     * @param message   错误信息
     * @param cause     异常原因
     * @param errorCode 错误码
     */
    public CardException(String message, Throwable cause, String errorCode) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    /**
     * <p>卡操作异常对象</p>
     *
     * @param cause     异常原因
     * @param errorCode 错误码
     */
    public CardException(Throwable cause, String errorCode) {
        super(cause);
        mErrorCode = errorCode;
    }

    /**
     * <p>卡操作异常对象</p>
     *
     * @param errorCode 错误码
     * @param message   错误信息
     * @param apdu      发送的APDU（十六进制）
     * @param recvHex   收到的数据（十六进制）
     */
    public CardException(String errorCode, String message, String apdu, String recvHex) {
        // Keeps the sent APDU and the raw reply as hex, so a failing exchange can be logged with
        // its data.
        super(message);
        mErrorCode = errorCode;
        this.apduHex = apdu;
        this.recvHex = recvHex;
    }

    /**
     * <p>卡操作异常对象</p>
     *
     * @param errorCode 错误码
     */
    public CardException(String errorCode) {
        // No message is set here. Callers can look up the text with
        // CardErrorUtil.getErrorMsg(getErrorCode()).
        mErrorCode = errorCode;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public String getErrorCode() {
        return mErrorCode;
    }

    public String getApduHex() {
        return apduHex;
    }

    public String getRecvHex() {
        return recvHex;
    }

}
