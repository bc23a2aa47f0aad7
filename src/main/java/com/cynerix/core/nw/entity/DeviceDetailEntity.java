/*
 * Serializable response entity whose data describes one device. It holds boxed counts and list
 * numbers, name and date strings, and three update flags. Five getters fill in defaults and store
 * them back: dateStr, startDate and endDate turn null into "". authIdcardNeedRealName and
 * officeMode turn null or empty into "0". All other accessors pass values through unchanged.
 */
package com.cynerix.core.nw.entity;

import android.text.TextUtils;

import java.io.Serializable;

public  class DeviceDetailEntity extends CommonEntity
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private Data data;

  public Data getData()
  {
    return this.data;
  }

  public void setData(Data data)
  {
    this.data = data;
  }

  public static final class Data
    implements Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Counts are boxed and stay null when absent. Unboxing one in arithmetic or comparisons throws
     * NullPointerException.
     */
    Integer authAppCount;
    Integer authIdcardCount;
    Integer authCardACount;

    public final Integer getAuthAppCount()
    {
      return this.authAppCount;
    }

    public final void setAuthAppCount(Integer authAppCount)
    {
      this.authAppCount = authAppCount;
    }

    public final Integer getAuthIdcardCount()
    {
      return this.authIdcardCount;
    }

    public final void setAuthIdcardCount(Integer authIdcardCount)
    {
      this.authIdcardCount = authIdcardCount;
    }

    public final Integer getAuthCardACount()
    {
      return this.authCardACount;
    }

    public final void setAuthCardACount(Integer authCardACount)
    {
      this.authCardACount = authCardACount;
    }

    String managerName;

    public final String getManagerName()
    {
      return this.managerName;
    }

    public final void setManagerName(String managerName)
    {
      this.managerName = managerName;
    }

    String dateStr;

    public final String getDateStr()
    {
      // Only null is replaced, so an empty string stays empty. The "" is stored back, and later
      // serialization writes it.
      if (this.dateStr == null)
        this.dateStr = "";
      return this.dateStr;
    }

    public final void setDateStr(String dateStr)
    {
      this.dateStr = dateStr;
    }

    String startDate;

    public final String getStartDate()
    {
      // Same null-to-"" rule as dateStr. No check ties startDate to endDate.
      if (this.startDate == null)
        this.startDate = "";
      return this.startDate;
    }

    public final void setStartDate(String startDate)
    {
      this.startDate = startDate;
    }

    String endDate;

    public final String getEndDate()
    {
      // Null-to-"" like startDate. The two dates are independent strings.
      if (this.endDate == null)
        this.endDate = "";
      return this.endDate;
    }

    public final void setEndDate(String endDate)
    {
      this.endDate = endDate;
    }

    String ownerType;

    public final String getOwnerType()
    {
      return this.ownerType;
    }

    public final void setOwnerType(String ownerType)
    {
      this.ownerType = ownerType;
    }

    String lockName;

    public final String getLockName()
    {
      return this.lockName;
    }

    public final void setLockName(String lockName)
    {
      this.lockName = lockName;
    }

    String lockId;

    public final String getLockId()
    {
      return this.lockId;
    }

    public final void setLockId(String lockId)
    {
      this.lockId = lockId;
    }

    String authIdcardNeedRealName;

    public final String getAuthIdcardNeedRealName()
    {
      // TextUtils.isEmpty covers both null and "", so an unset value reads as "0" and the "0" is
      // kept in the field.
      if (TextUtils.isEmpty(this.authIdcardNeedRealName))
        this.authIdcardNeedRealName = "0";
      return this.authIdcardNeedRealName;
    }

    public final void setAuthIdcardNeedRealName(String authIdcardNeedRealName)
    {
      this.authIdcardNeedRealName = authIdcardNeedRealName;
    }

    String officeMode;

    public final String getOfficeMode()
    {
      // Same "0" default as the real-name flag. Any other non-empty value passes through as given.
      if (TextUtils.isEmpty(this.officeMode))
        this.officeMode = "0";
      return this.officeMode;
    }

    public final void setOfficeMode(String officeMode)
    {
      this.officeMode = officeMode;
    }

    /**
     * Kept as an unparsed string. Any structure inside it is left to the caller.
     */
    String configData;

    public final String getConfigData()
    {
      return this.configData;
    }

    public final void setConfigData(String configData)
    {
      this.configData = configData;
    }

    /**
     * Boxed like the other counts. Null means absent, not zero.
     */
    Integer authPwdCount;

    public final Integer getAuthPwdCount()
    {
      return this.authPwdCount;
    }

    public final void setAuthPwdCount(Integer authPwdCount)
    {
      this.authPwdCount = authPwdCount;
    }

    /**
     * A list number kept separate from authPwdCount. Nothing here keeps the two consistent.
     */
    Integer authPwdListNo;

    public final Integer getAuthPwdListNo()
    {
      return this.authPwdListNo;
    }

    public final void setAuthPwdListNo(Integer authPwdListNo)
    {
      this.authPwdListNo = authPwdListNo;
    }

    Integer authVistorPwdCount;

    public final Integer getAuthVistorPwdCount()
    {
      return this.authVistorPwdCount;
    }

    public final void setAuthVistorPwdCount(Integer authVistorPwdCount)
    {
      this.authVistorPwdCount = authVistorPwdCount;
    }

    Integer authVistorBlackListCount;

    public final Integer getAuthVistorBlackListCount()
    {
      return this.authVistorBlackListCount;
    }

    public final void setAuthVistorBlackListCount(Integer authVistorBlackListCount)
    {
      this.authVistorBlackListCount = authVistorBlackListCount;
    }

    String ownerName;

    public final String getOwnerName()
    {
      return this.ownerName;
    }

    public final void setOwnerName(String ownerName)
    {
      this.ownerName = ownerName;
    }

    /**
     * Primitive flags default to false, so a missing value reads as false. Their accessors drop
     * the "is" prefix on the setter, as in setBleUpdate.
     */
    boolean isBleUpdate;

    public final boolean isBleUpdate()
    {
      return this.isBleUpdate;
    }

    public final void setBleUpdate(boolean isBleUpdate)
    {
      this.isBleUpdate = isBleUpdate;
    }

    boolean isMcuUpdate;

    public final boolean isMcuUpdate()
    {
      return this.isMcuUpdate;
    }

    public final void setMcuUpdate(boolean isMcuUpdate)
    {
      this.isMcuUpdate = isMcuUpdate;
    }

    boolean isLoraUpdate;

    public final boolean isLoraUpdate()
    {
      return this.isLoraUpdate;
    }

    public final void setLoraUpdate(boolean isLoraUpdate)
    {
      this.isLoraUpdate = isLoraUpdate;
    }
  }
}
