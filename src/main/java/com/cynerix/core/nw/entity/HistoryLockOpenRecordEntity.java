/*
 * Serializable response entity whose data list of HistoryRecord starts empty. getData returns a
 * non-null list unless setData is given null.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public  class HistoryLockOpenRecordEntity extends CommonEntity
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Starting with an empty ArrayList lets callers iterate without a null check.
   */
  private List<HistoryRecord> data = new ArrayList<>();

  public List<HistoryRecord> getData()
  {
    return this.data;
  }

  public void setData(List<HistoryRecord> data)
  {
    this.data = data;
  }
}
