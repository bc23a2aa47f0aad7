/*
 * Holds one ID card's text fields, photo bytes and up to two fingerprint records. Only classes in
 * the cardreader package can set the package-private fields, and outside code only reads them
 * through the getters.
 */
package com.cynerix.cardreader;

/**
 * 身份证信息：文字信息、照片和最多两枚指纹（十六进制）。
 */
public class IdentityCard {
    String name;
    String cardNo;
    String sex;
    String ethnicity;
    String birth;
    String address;
    String authority;
    String period;
    String dn;
    /**
     * Raw photo bytes, stored as received.
     */
    byte[] imageByte;
    /**
     * Count of fingerprint records on the card. The numbered fields below hold the first and the
     * second record.
     */
    int fpCount;
    String fpName1;
    int fpQuality1;
    /**
     * The fingerprint's own data, kept as hex text next to its name and quality.
     */
    String fp1;
    String fpName2;
    int fpQuality2;
    String fp2;

    public String getName() {
        return name;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getSex() {
        return sex;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getBirth() {
        return birth;
    }

    public String getAddress() {
        return address;
    }

    public String getAuthority() {
        return authority;
    }

    public String getPeriod() {
        return period;
    }

    public String getDN() {
        return dn;
    }

    public byte[] getImageByte() {
        // The stored array itself is returned, so a caller who changes it changes this card.
        return imageByte;
    }

    public int getFpCount() {
        return fpCount;
    }

    public String getFpName1() {
        return fpName1;
    }

    public int getFpQuality1() {
        return fpQuality1;
    }

    public String getFp1() {
        return fp1;
    }

    public String getFpName2() {
        return fpName2;
    }

    public int getFpQuality2() {
        return fpQuality2;
    }

    public String getFp2() {
        return fp2;
    }
}
