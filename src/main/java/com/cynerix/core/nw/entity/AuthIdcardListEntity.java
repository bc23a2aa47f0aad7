/*
 * Serializable response entity whose data is a list of items, each holding the uid, dnCode,
 * validPeriod and operaterId strings. Nothing is normalized, so the list and any item field may be
 * null.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;
import java.util.List;

public  class AuthIdcardListEntity extends CommonEntity
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Null until set. Callers must check it before iterating.
   */
  private List<LAuthIdcardItem> data;

  public List<LAuthIdcardItem> getData()
  {
    return this.data;
  }

  public void setData(List<LAuthIdcardItem> data)
  {
    this.data = data;
  }

  /**
   * Nested static class, so items serialize without a reference to an outer entity.
   */
  public static final class LAuthIdcardItem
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
  }
}
