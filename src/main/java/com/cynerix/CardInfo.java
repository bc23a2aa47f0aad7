package com.cynerix;

public class CardInfo {
    private static CardInfo instance;
    public String field06 = "";
    public String field05 = "";
    public String field04;
    public String field03;
    public String field02 = "";
    public String field01 = "";
    public String uid;
    public String dnCode;
    public String startDate;
    public String endDate;
    public String field08;
    public String field09;
    public String field10;
    public String name;
    public String cardNo;
    public String address;
    public String field11;
    public String field12;
    public String field13;
    public String field14;
    public String field15;
    public String field16;
    public String field07;
    String field17;
    String cardAlias;
    public String userId;
    public String lockId;

    public byte[] keyBytes;

    private CardInfo() {
    }

    public static CardInfo getInstance() {
        if (instance == null) {
            instance = new CardInfo();
        }
        return instance;
    }


    public final void clear() {
        uid = "";
        dnCode = "";
        startDate = "";

        endDate = "";

        field01 = "";
        field02 = "";
        field03 = "";
        field04 = "";
        field05 = "";
        field06 = "";
        field07 = "";
        field08 = "";
        field09 = "";
        field10 = "";
        name = "";
        cardNo = "";
        address = "";
        field11 = "";
        field12 = "";
        field13 = "";
        field14 = "";
        field15 = "";
        field16 = "";
        field17 = "";
        cardAlias = "";
        keyBytes = null;

    }

}
