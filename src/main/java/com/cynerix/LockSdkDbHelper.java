/*
 * Owns the SDK's SQLite database e_lock_sdk at schema version 19 through ORMLite, as a
 * process-wide singleton. A fresh database runs onCreate, which builds the tables of the 15, 16
 * and 19 steps. An existing one runs onUpgrade, which replays each step newer than its stored
 * version. getDao caches one DAO per entity class, so the DAO classes share them.
 */
package com.cynerix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cynerix.core.nw.entity.Install;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK数据库操作类
 *
 */
public class LockSdkDbHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Set once by getInstance and shared by every DAO class.
     */
    public static LockSdkDbHelper instance;
    /**
     * One DAO per entity, keyed by the class's simple name, so two entity classes with the same
     * simple name would share one entry.
     */
    private Map<String, Dao> daoCache = new HashMap<>();

    private LockSdkDbHelper(Context context) {
        // SQLiteOpenHelper compares this version 19 with the stored one to choose onCreate or
        // onUpgrade; raising it is what triggers a new upgrade step.
        super(context, "e_lock_sdk", null, 19);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        System.out.println("@DB onCreate start");
        createTablesV15(connectionSource);
        createTablesV16(connectionSource);
        // No step-18 call is needed here because LockDbEntity is already created in the step-15
        // tables.
        createTablesV19(connectionSource);
    }

    private static void createTablesV15(ConnectionSource connectionSource) {
        // Each create step catches its own SQLException, so a failing table stops only the rest of
        // that step, not later steps.
        try {
            System.out.println("@DB onCreate 15");
            TableUtils.createTable(connectionSource, Install.class);
            TableUtils.createTable(connectionSource, LockDbEntity.class);
            TableUtils.createTable(connectionSource, SingleRecord.class);
            TableUtils.createTable(connectionSource, IdRecord.class);
            TableUtils.createTable(connectionSource, OfflineOpenRecord.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createTablesV16(ConnectionSource connectionSource) {
        try {
            System.out.println("@DB onCreate 16");
            TableUtils.createTable(connectionSource, ExtraTableEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createTablesV19(ConnectionSource connectionSource) {
        try {
            System.out.println("@DB onCreate 19");
            TableUtils.createTable(connectionSource, LockUpdateInfoEntity.UpdateInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            System.out.println("@DB onUpgrade oldVersion=" + oldVersion + " newVersion=" + newVersion);
            // The checks are separate ifs, not else-if, so an old database runs every step above
            // its version: from 14 all four blocks run, and from 17 only the 18 and 19 blocks run.
            if (oldVersion < 15) {
                // ignoreErrors true lets a drop pass when the table does not exist; dropping
                // discards every row of these tables.
                TableUtils.dropTable(connectionSource, Install.class, true);
                TableUtils.dropTable(connectionSource, LockDbEntity.class, true);
                TableUtils.dropTable(connectionSource, SingleRecord.class, true);
                TableUtils.dropTable(connectionSource, IdRecord.class, true);
                TableUtils.dropTable(connectionSource, OfflineOpenRecord.class, true);
                createTablesV15(connectionSource);
            }
            if (oldVersion < 16) {
                TableUtils.dropTable(connectionSource, ExtraTableEntity.class, true);
                createTablesV16(connectionSource);
            }
            if (oldVersion < 18) {
                // Upgrading from below 18 drops and recreates LockDbEntity, so its stored rows are
                // lost; from below 15 that table is dropped and created twice.
                TableUtils.dropTable(connectionSource, LockDbEntity.class, true);
                createTablesV18(connectionSource);
            }
            if (oldVersion < 19) {
                // Step 19 only adds the update-info table and drops nothing.
                createTablesV19(connectionSource);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createTablesV18(ConnectionSource connectionSource) {
        try {
            System.out.println("@DB onCreate 18");
            TableUtils.createTable(connectionSource, LockDbEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static synchronized LockSdkDbHelper getInstance(Context context) {
        // The application context is what gets stored in the static helper, so no Activity is
        // held.
        context = context.getApplicationContext();

        if (instance == null) {
            synchronized (LockSdkDbHelper.class) {
                if (instance == null) {
                    instance = new LockSdkDbHelper(context);
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        String name = clazz.getSimpleName();
        // Returns the cached DAO when there is one; otherwise it asks ORMLite and caches the
        // result, and synchronized keeps two threads from both creating a DAO for one class.
        if (daoCache.containsKey(name)) {
            dao = daoCache.get(name);
        }

        if (dao == null) {
            dao = super.getDao(clazz);
            daoCache.put(name, dao);
        }

        return dao;
    }

    @Override
    public void close() {
        super.close();

        for (String key : daoCache.keySet()) {
            Dao dao = daoCache.get(key);
            dao = null;
        }
    }

}
