/*
 * Inserts, deletes and lists LockDbEntity rows filtered by userId, using the DAO cached by
 * LockSdkDbHelper. SQL failures are caught, and the method then returns a fallback: 0, false or an
 * empty list.
 */
package com.cynerix;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LockListDao {
    private LockSdkDbHelper dbHelper;

    public Dao<LockDbEntity, Integer> dao;

    public LockListDao(Context mContext) {
        try {
            dbHelper = LockSdkDbHelper.getInstance(mContext);
            dao = dbHelper.getDao(LockDbEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public final int insertAll(List<LockDbEntity> list) {
        try {
            // Returns the number of rows created, as reported by ORMLite, or 0 after a failure.
            return dao.create(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final boolean deleteByUserId(String userId) {
        List<LockDbEntity> list = new ArrayList<>();
        try {
            // Deletes by first loading the user's rows and then deleting that list; true is
            // returned even when the user had no rows.
            list = dao.queryBuilder().where().eq("userId", userId).query();
            int deleted = dao.delete(list);
            LogUtil.debug("LockListDao", "LockList delete size=" + deleted);
            return true;
        } catch (SQLException e) {
            LogUtil.warn(LockListDao.class.getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public final List<LockDbEntity> queryByUserId(String userId) {
        List<LockDbEntity> list = new ArrayList<>();
        try {
            // On failure the empty list created above is returned, so the caller gets an empty
            // list rather than null.
            list = dao.queryBuilder().where().eq("userId", userId).query();
        } catch (SQLException e) {
            LogUtil.warn(LockListDao.class.getSimpleName(), "==SQLException " + e.getMessage());
            e.printStackTrace();
        }

        return list;
    }

}
