/*
 * Plain holder for identity-card fields. Most strings start as "", while nfcId and dnCode start as
 * null. The image bytes start null, and imgPath is both a public field and accessor-backed.
 * Accessors store and return values without checks or copies.
 */
package com.cynerix.core.nw.entity;

public class Idcard
{
  String idcardName = "";

  String idcardSex = "";

  String idcardBirth = "";

  String idcardAddr = "";

  String idcardNo = "";

  String idcardNation = "";

  /**
   * The setter keeps the caller's array and the getter hands it back, so changes through either
   * reference show in both.
   */
  byte[] idcardImg;
  String nfcId;
  String dnCode;

  public String getTelNo()
  {
    return this.telNo;
  }

  public void setTelNo(String telNo)
  {
    this.telNo = telNo;
  }
  /**
   * Declared after its accessors, but its initializer still runs on construction, so getTelNo
   * returns "" until set.
   */
  String telNo = "";

  public String getDnCode()
  {
    return this.dnCode;
  }

  public void setDnCode(String dnCode)
  {
    this.dnCode = dnCode;
  }

  public String getNfcId()
  {
    return this.nfcId;
  }

  public void setNfcId(String nfcId)
  {
    this.nfcId = nfcId;
  }

  public String getIdcardName()
  {
    return this.idcardName;
  }

  public void setIdcardName(String idcardName)
  {
    this.idcardName = idcardName;
  }

  public String getIdcardSex() {
    return this.idcardSex;
  }

  public void setIdcardSex(String idcardSex) {
    this.idcardSex = idcardSex;
  }

  public String getIdcardBirth() {
    return this.idcardBirth;
  }

  public void setIdcardBirth(String idcardBirth) {
    this.idcardBirth = idcardBirth;
  }

  public String getIdcardAddr() {
    return this.idcardAddr;
  }

  public void setIdcardAddr(String idcardAddr) {
    this.idcardAddr = idcardAddr;
  }

  public String getIdcardNo() {
    return this.idcardNo;
  }

  public void setIdcardNo(String idcardNo) {
    this.idcardNo = idcardNo;
  }

  public String getIdcardNation() {
    return this.idcardNation;
  }

  public void setIdcardNation(String idcardNation) {
    this.idcardNation = idcardNation;
  }

  public byte[] getIdcardImg() {
    return this.idcardImg;
  }

  public void setIdcardImg(byte[] idcardImg) {
    this.idcardImg = idcardImg;
  }
  /**
   * Public, so code can write it directly and skip setImgPath. Both routes change the same field.
   */
  public String imgPath = "";

  public String getImgPath()
  {
    return this.imgPath;
  }

  public void setImgPath(String imgPath)
  {
    this.imgPath = imgPath;
  }

  /**
   * Field initializers run before this body, and idcardImg is already null by default, so only the
   * string defaults above shape a new instance.
   */
  public Idcard()
  {
    this.idcardImg = null;
  }
}
