/*
 * ORMLite table t_install, with one row per stored install record.
 */
package com.cynerix.core.nw.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 安装记录表
 */
@DatabaseTable(tableName = "t_install")
public class Install {

    /**
     * The database assigns the id when a row is inserted, so a new object keeps 0 until it is
     * saved.
     */
    @DatabaseField(generatedId = true)
    int id;

    /**
     * 安装时间（毫秒）
     */
    @DatabaseField
    long installTime;
}
