/*
 * Response entity whose data is a CityEntity, stored and returned as given and null until set.
 */
package com.cynerix.core.nw.entity;

public  class LocationEntity extends CommonEntity
{
  private CityEntity data;

  public CityEntity getData()
  {
    return this.data;
  }

  public void setData(CityEntity data)
  {
    this.data = data;
  }
}
