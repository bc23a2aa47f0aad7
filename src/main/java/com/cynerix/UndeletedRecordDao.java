/*
 * Saves OfflineOpenRecord rows, and reads back those whose isDel column is "0", through the shared
 * helper's cached DAO. SQL errors are logged and swallowed.
 */
package com.cynerix;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 未删除记录
 *
 */
public final class UndeletedRecordDao {
    private LockSdkDbHelper dbHelper;
    private Dao<OfflineOpenRecord, Integer> dao;

    public UndeletedRecordDao(Context context) {
        try {
            dbHelper = LockSdkDbHelper.getInstance(context);
            dao = dbHelper.getDao(OfflineOpenRecord.class);
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

    }

    public final void save(OfflineOpenRecord record) {
        try {
            // Inserts the record, or updates the stored row with the same id.
            dao.createOrUpdate(record);
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

    }

    public final List<OfflineOpenRecord> queryUndeleted() {
        List<OfflineOpenRecord> list = null;
        try {
            // Returns at most 100 rows with isDel equal to "0"; with no ordering clause, the
            // database decides which 100 are returned.
            list = dao.queryBuilder().limit(100L).where().eq("isDel", "0").query();
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }
        // Null when the query failed, as opposed to an empty list when no row matched.
        return list;
    }
}
