/*
 * ORMLite mapping of the t_lock_open_history table. Each row is keyed by a generated integer id
 * and stores a date, user and lock ids, latitude and lontitude, battery, version strings and an
 * isDel flag, all as Strings.
 */
package com.cynerix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_lock_open_history")
public class OfflineOpenRecord {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField
    public String date;

    @DatabaseField
    public String userId;

    @DatabaseField
    public String lockId;

    @DatabaseField
    public String latitude;

    @DatabaseField
    public String lontitude;

    @DatabaseField
    public String battery;

    @DatabaseField
    public String lockVer;

    @DatabaseField
    public String mcuVer;

    @DatabaseField
    public String isDel;

    @DatabaseField
    String retain1;
    @DatabaseField
    String retain2;
    @DatabaseField
    String retain3;
    @DatabaseField
    String retain4;
}
