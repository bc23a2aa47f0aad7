/*
 * ORMLite mapping of the t_login_info table, keyed by a caller-supplied String id. It holds mid, a
 * count kept as a String, two Long timestamps, four spare retain columns and a mac.
 */
package com.cynerix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_login_info")
public class IdRecord {
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String mid;

    /*
    非法操作次数
     */
    @DatabaseField
    String invalidOpenCount;

    //上次锁列表同步时间
    @DatabaseField
    public Long listSyncTime;

    //上次开启时间
    @DatabaseField
    public Long lastOpenTime;

    @DatabaseField
    public String retain1;

    @DatabaseField
    String retain2;

    @DatabaseField
    String retain3;

    @DatabaseField
    String retain4;

    @DatabaseField
    String mac;
}
