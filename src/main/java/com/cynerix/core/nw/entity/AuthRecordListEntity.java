/*
 * Serializable response entity holding a list of authorization records. Each Record is a set of
 * string fields with plain accessors, except the two user-id getters. Those replace a null or
 * empty id with "" and store it back, so they never return null. All other getters may return
 * null.
 */
package com.cynerix.core.nw.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public  class AuthRecordListEntity extends CommonEntity
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private List<Record> data;

  public List<Record> getData()
  {
    return this.data;
  }

  public void setData(List<Record> data)
  {
    this.data = data;
  }

  public static final class Record
    implements Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Times stay raw strings. No parsing or ordering is applied between operateTime, authStartTime
     * and authEndTime.
     */
    String operateTime;

    public final String getOperateTime()
    {
      return this.operateTime;
    }

    public final void setOperateTime(String operateTime)
    {
      this.operateTime = operateTime;
    }

    String operatorUserId;

    public final String getOperatorUserId()
    {
      // TextUtils.isEmpty is true for both null and "". Writing "" back means a later
      // serialization of this record carries "" where null was.
      if (TextUtils.isEmpty(this.operatorUserId))
        this.operatorUserId = "";
      return this.operatorUserId;
    }

    public final void setOperatorUserId(String operatorUserId)
    {
      this.operatorUserId = operatorUserId;
    }

    String operatorName;

    public final String getOperatorName()
    {
      return this.operatorName;
    }

    public final void setOperatorName(String operatorName)
    {
      this.operatorName = operatorName;
    }

    String targetUserId;

    public final String getTargetUserId()
    {
      // Same normalization as the operator id, so comparing the two ids never meets null.
      if (TextUtils.isEmpty(this.targetUserId))
        this.targetUserId = "";
      return this.targetUserId;
    }

    public final void setTargetUserId(String targetUserId)
    {
      this.targetUserId = targetUserId;
    }

    String targetName;

    public final String getTargetName()
    {
      return this.targetName;
    }

    public final void setTargetName(String targetName)
    {
      this.targetName = targetName;
    }

    String authStartTime;

    public final String getAuthStartTime()
    {
      return this.authStartTime;
    }

    public final void setAuthStartTime(String authStartTime)
    {
      this.authStartTime = authStartTime;
    }

    String authEndTime;

    public final String getAuthEndTime()
    {
      return this.authEndTime;
    }

    public final void setAuthEndTime(String authEndTime)
    {
      this.authEndTime = authEndTime;
    }

    String authTypeTxt;

    public final String getAuthTypeTxt()
    {
      return this.authTypeTxt;
    }

    public final void setAuthTypeTxt(String authTypeTxt)
    {
      this.authTypeTxt = authTypeTxt;
    }

    /**
     * Kept as a string flag. Its values aren't interpreted here.
     */
    String expiredFlg;

    public final String getExpiredFlg()
    {
      return this.expiredFlg;
    }

    public final void setExpiredFlg(String expiredFlg)
    {
      this.expiredFlg = expiredFlg;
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

    /**
     * The field is spelled LockMac with a capital L, while its accessors are getLockMac and
     * setLockMac. Anything that binds by field name sees LockMac.
     */
    String LockMac;

    public final String getLockMac()
    {
      return this.LockMac;
    }

    public final void setLockMac(String lockMac)
    {
      this.LockMac = lockMac;
    }
  }
}
