/*
 * ORMLite mapping of the t_my_message table. Rows are keyed by a generated integer id, and every
 * other column is a String, including the time and read flag, plus four spare retain columns.
 */
package com.cynerix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_my_message")
public class ExtraTableEntity {
    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField
    String msgTime;

    @DatabaseField
    String isRead;

    @DatabaseField
    String msgType;

    @DatabaseField
    String msgData;

    @DatabaseField
    String url;

    @DatabaseField
    String dateStr;

    @DatabaseField
    String retain1;

    @DatabaseField
    String retain2;

    @DatabaseField
    String retain3;

    @DatabaseField
    String retain4;

}
