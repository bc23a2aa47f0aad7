/*
 * Serializable response entity whose data is a list of lock authorization items. Each LockAuthItem
 * is a set of string fields with plain accessors. Unlike Record in AuthRecordListEntity, no getter
 * here normalizes null, so targetUserId and every other field may come back null.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;
import java.util.List;

public  class LockAuthListEntity extends CommonEntity
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Null until set. Nothing supplies an empty default.
   */
  private List<LockAuthItem> data;

  public List<LockAuthItem> getData()
  {
    return this.data;
  }

  public void setData(List<LockAuthItem> data)
  {
    this.data = data;
  }

  /**
   * Static nested and Serializable with its own version id, so items serialize independently of
   * the outer entity.
   */
  public static final class LockAuthItem
    implements Serializable
  {
    private static final long serialVersionUID = 1L;
    String uid;

    public final String getUid()
    {
      return this.uid;
    }

    public final void setUid(String uid)
    {
      this.uid = uid;
    }

    String dnCode;

    public final String getDnCode()
    {
      return this.dnCode;
    }

    public final void setDnCode(String dnCode)
    {
      this.dnCode = dnCode;
    }

    /**
     * validPeriod and validPeriodStr are separate fields. Setting one leaves the other unchanged.
     */
    String validPeriod;

    public final String getValidPeriod()
    {
      return this.validPeriod;
    }

    public final void setValidPeriod(String validPeriod)
    {
      this.validPeriod = validPeriod;
    }

    String operaterId;

    public final String getOperaterId()
    {
      return this.operaterId;
    }

    public final void setOperaterId(String operaterId)
    {
      this.operaterId = operaterId;
    }

    String operaterName;

    public final String getOperaterName()
    {
      return this.operaterName;
    }

    public final void setOperaterName(String operaterName)
    {
      this.operaterName = operaterName;
    }

    String targetUserId;

    public final String getTargetUserId()
    {
      return this.targetUserId;
    }

    public final void setTargetUserId(String targetUserId)
    {
      this.targetUserId = targetUserId;
    }

    /**
     * Stored independently of validPeriod. Nothing here derives one from the other.
     */
    String validPeriodStr;

    public final String getValidPeriodStr()
    {
      return this.validPeriodStr;
    }

    public final void setValidPeriodStr(String validPeriodStr)
    {
      this.validPeriodStr = validPeriodStr;
    }

    /**
     * The MAC is kept as a raw string, with no format check.
     */
    String mac;

    public final String getMac()
    {
      return this.mac;
    }

    public final void setMac(String mac)
    {
      this.mac = mac;
    }

    String cardAlias;

    public final String getCardAlias()
    {
      return this.cardAlias;
    }

    public final void setCardAlias(String cardAlias)
    {
      this.cardAlias = cardAlias;
    }

    /**
     * endDate and startDate are plain strings with no ordering or format check, so an end before
     * the start is accepted.
     */
    String endDate;

    public final String getEndDate()
    {
      return this.endDate;
    }

    public final void setEndDate(String endDate)
    {
      this.endDate = endDate;
    }

    String startDate;

    public final String getStartDate()
    {
      return this.startDate;
    }

    public final void setStartDate(String startDate)
    {
      this.startDate = startDate;
    }
  }
}
