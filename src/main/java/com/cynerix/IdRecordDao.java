/*
 * Stores and looks up IdRecord rows through the shared LockSdkDbHelper and its cached ORMLite DAO.
 * SQL failures are logged and swallowed, so callers see no SQLException.
 */
package com.cynerix;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * ID记录
 *
 */
public final class IdRecordDao {
    private LockSdkDbHelper dbHelper;
    private Dao<IdRecord, Integer> dao;

    /**
     * Takes the DAO from the singleton helper, so every instance shares one database and one
     * cached DAO.
     */
    public IdRecordDao(Context context) {
        try {
            dbHelper = LockSdkDbHelper.getInstance(context);
            dao = dbHelper.getDao(IdRecord.class);
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

    }

    public final void save(IdRecord record) {
        try {
            // createOrUpdate inserts a new row, or updates the row with the same id.
            dao.createOrUpdate(record);
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

    }

    public final IdRecord findById(String id) {
        List<IdRecord> list = new ArrayList<IdRecord>();
        IdRecord record = null;
        try {
            // Returns the first record whose id column equals the given string, or null when none
            // matches or the query fails.
            list = dao.queryBuilder().where().eq("id", id).query();
            if (list != null && list.size() > 0) {
                record = list.get(0);
            }
        } catch (SQLException e) {
            LogUtil.warn(this.getClass().getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }
        return record;
    }
}
