/*
 * ORMLite mapping of the t_phone_info table, whose id defaults to "1". It holds device
 * identifiers, a mac and spare retain columns.
 */
package com.cynerix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_phone_info")
public class SingleRecord {
		
	@DatabaseField(id = true)
	String id = "1";
	
	@DatabaseField
	String mac;

	@DatabaseField
	public String imei1 = "";

	@DatabaseField
	public String imei2 = "";
	
	@DatabaseField
	public String meid = "";

	@DatabaseField
	public String sn = "";

	@DatabaseField
	String retain1;
	@DatabaseField
	String retain2;
	@DatabaseField
	String retain3;
	@DatabaseField
	String retain4;

	/**
	 * Concatenates with no separator. For example, imei1 "A", imei2 "" and meid "B" give "AB", and
	 * a field set to null becomes the text "null".
	 */
	public final void buildSn() {
		this.sn = this.imei1 + this.imei2 + this.meid;
	}
	
}
