/*
 * Saves and looks up LockUpdateInfoEntity.UpdateInfo rows through the shared helper's cached DAO.
 * save inserts or updates by id, and findUpdateInfo picks a record by file type, type and lock
 * hardware version. SQL errors are logged and swallowed.
 */
package com.cynerix;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取升级文件实体数据
 *
 */
public class LockUpdateInfoDao {
    private LockSdkDbHelper dbHelper;

    public Dao<LockUpdateInfoEntity.UpdateInfo, Integer> dao;

    public LockUpdateInfoDao(Context context) {
        try {
            dbHelper = LockSdkDbHelper.getInstance(context);
            // Taken from the singleton helper's cache, so every instance of this class uses the
            // same DAO object.
            dao = dbHelper.getDao(LockUpdateInfoEntity.UpdateInfo.class);
        } catch (SQLException e) {
            LogUtil.warn(LockUpdateInfoDao.class.getSimpleName(),
                    "==SQLException " + e.getMessage());
            e.printStackTrace();
        }
    }

    public final void save(LockUpdateInfoEntity.UpdateInfo info) {
        try {
            // Inserts the info, or updates the stored row with the same id.
            dao.createOrUpdate(info);
        } catch (SQLException e) {
            LogUtil.warn(LockUpdateInfoDao.class.getSimpleName(),
                    "==SQLException " + e.getMessage());
            e.printStackTrace();
        }
    }

    public final LockUpdateInfoEntity.UpdateInfo findUpdateInfo(String fileType, String type, String lockHdVer) {
        List<LockUpdateInfoEntity.UpdateInfo> list = new ArrayList<>();
        try {
            // All three columns must match exactly; when several rows match, the first one the
            // query returns is used.
            list = dao.queryBuilder().where().eq("fileType", fileType).and().eq("type", type).and().eq("lockHdVer", lockHdVer).query();
        } catch (SQLException e) {
            LogUtil.warn(LockUpdateInfoDao.class.getSimpleName(),
                    "==SQLException " + e.getMessage());
            e.printStackTrace();
        }
        // Both a failed query, which leaves the empty list, and a query with no matching row yield
        // null.
        if (list == null || list.size() == 0) {
            return null;
        } else {
            return list.get(0);
        }
    }

}
