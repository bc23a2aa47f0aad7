/*
 * Holds one shared record of card, identity and lock fields behind a lazily created singleton.
 * Callers set the public fields directly and reset them with clear().
 */
package com.cynerix;

public class CardInfo {
    private static CardInfo instance;
    /**
     * Only checkSelf, sex, birth and period start as empty strings; the other string fields are
     * null until clear() runs.
     */
    public String checkSelf = "";
    public String sex = "";
    public String authority;
    public String ethnicity;
    public String birth = "";
    public String period = "";
    public String uid;
    public String dnCode;
    public String startDate;
    public String endDate;
    public String faceImg;
    public String idcardImg;
    public String mac;
    public String name;
    public String cardNo;
    public String address;
    public String ocrData;
    public String lastCardInfo;
    public String rightThumbName;
    public String lastErrorMessage;
    public String rightThumbData;
    public String extraData;
    public String cardType;
    String notes;
    String cardAlias;
    public String userId;
    public String lockId;

    public byte[] imageBytes;
    public int ownerType;

    private CardInfo() {
    }

    /**
     * Every call returns the same object, made on first use. The private constructor makes this
     * the only way to get one.
     */
    public static CardInfo getInstance() {
        if (instance == null) {
            instance = new CardInfo();
        }
        return instance;
    }


    /**
     * Sets every string field to an empty string except userId and lockId, which keep their
     * values. imageBytes becomes null and ownerType becomes 0.
     */
    public final void clear() {
        uid = "";
        dnCode = "";
        startDate = "";

        endDate = "";

        period = "";
        birth = "";
        ethnicity = "";
        authority = "";
        sex = "";
        checkSelf = "";
        cardType = "";
        faceImg = "";
        idcardImg = "";
        mac = "";
        name = "";
        cardNo = "";
        address = "";
        ocrData = "";
        lastCardInfo = "";
        rightThumbName = "";
        lastErrorMessage = "";
        rightThumbData = "";
        extraData = "";
        notes = "";
        cardAlias = "";
        imageBytes = null;
        ownerType = 0;

    }

}
