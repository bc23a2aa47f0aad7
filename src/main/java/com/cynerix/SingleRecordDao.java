/*
 * Persists SingleRecord rows through the shared helper's cached DAO; findDefault reads the row
 * whose id is "1". SQL errors are logged and swallowed.
 */
package com.cynerix;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 单独记录
 *
 */
public final class SingleRecordDao {
    private LockSdkDbHelper dbHelper;
    private Dao<SingleRecord, Integer> dao;

    public SingleRecordDao(Context context) {
        try {
            dbHelper = LockSdkDbHelper.getInstance(context);
            // Shares the singleton helper's cached DAO with every other instance of this class.
            dao = dbHelper.getDao(SingleRecord.class);
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

    }

    public final void save(SingleRecord record) {
        try {
            // Inserts or updates by id, so saving a record with id 1 replaces the default row.
            dao.createOrUpdate(record);
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

    }

    public final SingleRecord findDefault() {
        List<SingleRecord> list = new ArrayList<>();
        SingleRecord record = null;
        try {
            // The default record is the row whose id is the string "1"; the result is null when
            // that row is absent or the query fails.
            list = dao.queryBuilder().where().eq("id", "1").query();
            if (list.size() != 0) {
                record = list.get(0);
            }
        }catch (SQLException sqle) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return record;
    }
}
