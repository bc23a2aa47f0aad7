/*
 * ORMLite mapping of the t_lock_list table, with one row per user and lock pair. Device, version
 * and setting details are stored almost entirely as Strings.
 */
package com.cynerix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_lock_list")
public class LockDbEntity {
    /**
     * The primary key is assigned by the caller and is separate from the userId and lockId pair.
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * uniqueCombo on both userId and lockId makes the pair unique together. A second row with the
     * same user and lock is rejected, while either value alone may repeat.
     */
    @DatabaseField(uniqueCombo = true)
    public String userId;

    @DatabaseField(uniqueCombo = true)
    public String lockId;

    @DatabaseField
    public String validPeriodStr;
    @DatabaseField
    public String ownerType;
    @DatabaseField
    public String lockName;
    @DatabaseField
    public String lockType;
    @DatabaseField
    public String battery;
    @DatabaseField
    public String softVersion;
    @DatabaseField
    public String state;
    @DatabaseField
    public String address;
    @DatabaseField
    public String address2;
    @DatabaseField
    public String mac;
    @DatabaseField
    public String mcu;
    @DatabaseField
    public String hdVer;
    @DatabaseField
    public String pwdTable;
    /**
     * listNo is the one nullable Integer column, so it stays null when unset.
     */
    @DatabaseField
    public Integer listNo;
    @DatabaseField
    public String authIdcardNeedRealName;
    @DatabaseField
    public String officeMode;
    @DatabaseField
    public String settingsData;
    @DatabaseField
    public String isParent;
    @DatabaseField
    public String rssi;
    @DatabaseField
    public String retain1;
    @DatabaseField
    String retain2;
    @DatabaseField
    String retain3;
    @DatabaseField
    String retain4;
    @DatabaseField
    public String expires;

    /**
     * The two state columns are primitive ints, so they read 0 when never set and cannot be null.
     */
    @DatabaseField
    public int expiresState;

    @DatabaseField
    public int depositState;

}
