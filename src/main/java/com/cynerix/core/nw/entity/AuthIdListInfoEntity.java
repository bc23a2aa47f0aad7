/*
 * Serializable response entity whose data carries listNo, listLen, listCrc and a listDetail
 * string. Accessors only store and return values, with no checks between the fields.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

public  class AuthIdListInfoEntity extends CommonEntity
  implements Serializable
{

	/**
	 * A fixed version of 1 keeps earlier serialized forms readable while the field set stays
	 * compatible.
	 */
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

	/**
	 * Boxed Integer fields stay null when absent, so a caller unboxing them gets a
	 * NullPointerException instead of 0.
	 */
	public static final class Data
			implements Serializable
	{
		private static final long serialVersionUID = 1L;

		Integer listNo;
		Integer listLen;
		Integer listCrc;

		public final Integer getListNo()
		{
			return this.listNo;
		}

		public final void setListNo(Integer listNo)
		{
			this.listNo = listNo;
		}

		public final Integer getListLen()
		{
			return this.listLen;
		}

		public final void setListLen(Integer listLen)
		{
			this.listLen = listLen;
		}

		public final Integer getListCrc()
		{
			return this.listCrc;
		}

		public final void setListCrc(Integer listCrc)
		{
			this.listCrc = listCrc;
		}

		String listDetail;

		public final String getListDetail()
		{
			return this.listDetail;
		}

		public final void setListDetail(String listDetail)
		{
			this.listDetail = listDetail;
		}
	}
}
