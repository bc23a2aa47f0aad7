/*
 * Keeps the lock list in a singleton and answers queries on it: lookup by MAC or id,
 * password-table lookup with a fallback, and filtering by operation name against each lock's
 * owner-type code. getLocks creates the list on demand and setLocks refills that same list, so
 * every caller shares one list. Static helpers check firmware version support, build an app
 * version label from a resource format, and compare a lock's validity text with the current time
 * through DateFormatter.
 */
package com.cynerix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cynerix.core.nw.entity.LockListEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LockManager {
    private static final String TAG = LockManager.class.getSimpleName();
    private static LockManager instance;
    /**
     * 存放所有的锁信息，将根据MAC查询pwdTable
     */
    volatile ArrayList<LockListEntity.Lock> locks;
    /**
     * 存放密码表，按MAC未找到锁时使用
     */
    String pwdTable;

    private LockManager() {
    }

    public static LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    public static boolean isVersionSupported(String softVer) {
        if (TextUtils.isEmpty(softVer)) {
            return false;
        }
        String deprecatedVer = "1.01,1.02,1.03,1.04,1.05,1.06,1.07,1.08,1.09,1.10,2.00,2.01,1.20,1.21,1.22,1.23,1.24";
        // This is a substring test on the joined text, not a match on whole entries. "1.0" counts
        // as deprecated because it occurs inside "1.01", while "1.11" is accepted.
        if (deprecatedVer.contains(softVer)) {
            return false;
        }
        return true;
    }

    public final String getPwdTableByMac(String mac) {
        if (locks != null) {
            for (LockListEntity.Lock lock : locks) {
                // The first lock whose MAC matches, ignoring case, supplies its table. With no
                // list or no match, the shared pwdTable is returned, which may be null.
                if (lock.getMac().equalsIgnoreCase(mac)) {
                    return lock.getPwdTable();
                }
            }
        }
        return pwdTable;
    }

    //region lock operation

    public final ArrayList<LockListEntity.Lock> getLocks() {
        if (locks == null) {
            locks = new ArrayList<>();
        }
        return locks;
    }

    /**
     * The held list is cleared and refilled rather than replaced, so a reference obtained earlier
     * from getLocks sees the new contents. A null argument just empties it.
     */
    public final void setLocks(List<LockListEntity.Lock> locks) {
        if (this.locks == null) {
            this.locks = new ArrayList<>();
        }
        if (locks == null) {
            this.locks.clear();
        } else {
            this.locks.clear();
            for (LockListEntity.Lock lock : locks) {
                this.locks.add(lock);
            }
        }
    }

    /**
     * Admits each lock by its owner-type code according to the filter name; an unrecognised filter
     * name admits nothing. "lock_delete" and "pay_service_fee" admit every lock. isAdd only ever
     * changes from false to true, so a lock matched by more than one check is still added once.
     */
    private static ArrayList<LockListEntity.Lock> filterLocks(String filterType, ArrayList<LockListEntity.Lock> sources) {
        ArrayList<LockListEntity.Lock> results = new ArrayList<>();
        if (sources == null || sources.size() == 0) {
            return results;
        }
        for (LockListEntity.Lock lock : sources) {
            boolean isAdd = false;
            // "unbind_lock" admits owner types 1, 2 and 5. The filter name is matched
            // case-sensitively here, unlike every other name.
            if ("unbind_lock".equals(filterType) && ("2".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType()) || "5".equalsIgnoreCase(lock.getOwnerType()))) {
                isAdd = true;
            }
            if ("manager".equalsIgnoreCase(filterType) && ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType()))) {
                isAdd = true;
            }
            if ("lock_share".equalsIgnoreCase(filterType) || "lock_share_weixin".equalsIgnoreCase(filterType)) {
                if ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                }
            } else if ("lock_auth_idcard".equalsIgnoreCase(filterType) || "lock_auth_idcard_nfc".equalsIgnoreCase(filterType)) {
                if ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                } else if ("1".equalsIgnoreCase(lock.getAuthIdcardNeedRealName()) && !"2".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                }
            } else if ("lock_auth_card_a".equalsIgnoreCase(filterType)) {
                if ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                }
            } else if ("lock_delete".equalsIgnoreCase(filterType)) {
                isAdd = true;
            } else if ("lock_delete_by_select".equalsIgnoreCase(filterType)) {
                if ("1".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                }
            } else if ("pay_deposit".equalsIgnoreCase(filterType)) {
                if ("1".equalsIgnoreCase(lock.getOwnerType()) || "2".equalsIgnoreCase(lock.getOwnerType()) || "5".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                }
            } else if ("pay_service_fee".equalsIgnoreCase(filterType)) {
                isAdd = true;
            } else if ("lock_open".equalsIgnoreCase(filterType)) {
                if (!"2".equalsIgnoreCase(lock.getOwnerType())) {
                    isAdd = true;
                }
            } else if ("lock_pwd_set".equalsIgnoreCase(filterType) || "lock_tmp_pwd_share".equalsIgnoreCase(filterType)) {
                // Password setting and temporary password sharing need both an owner type other
                // than "2" and lock type "5".
                if (!"2".equalsIgnoreCase(lock.getOwnerType()) && lock.getLockType().equalsIgnoreCase("5")) {
                    isAdd = true;
                }
            }
            if (isAdd) {
                results.add(lock);
            }
        }
        return results;
    }

    public final LockListEntity.Lock findFilteredLockByMac(String filterType, String mac) {
        // 将锁信息按筛选类型过滤，再按mac查找
        ArrayList<LockListEntity.Lock> filteredLocks = filterLocks(filterType, locks);
        for (LockListEntity.Lock lock : filteredLocks) {
            if (lock.getMac().equalsIgnoreCase(mac)) {
                return lock;
            }
        }
        return null;
    }

    public final LockListEntity.Lock findLockByMac(String mac) {
        if (locks == null) {
            return null;
        }
        for (LockListEntity.Lock lock : locks) {
            if (lock.getMac().equalsIgnoreCase(mac)) {
                return lock;
            }
        }
        return null;

    }

    public final LockListEntity.Lock findLockById(String lockId) {
        if (locks == null) {
            return null;
        }
        for (LockListEntity.Lock lock : locks) {
            // Ids are compared ignoring case, and the first match wins.
            if (lock.getLockId().equalsIgnoreCase(lockId)) {
                return lock;
            }
        }
        return null;
    }

    //endregion


    private static boolean isDebuggable(Context context) {
        try {
            int flags = context.getApplicationInfo().flags;
            // The FLAG_DEBUGGABLE bit in the app's ApplicationInfo marks a debug build. Any
            // exception is treated as a release build.
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 按资源中的格式拼出版本号文本，debug包为"d"，release包为"r"
     */
    public static String getAppVersionText(Context context) {
        String versionText = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            String format = StringResolver.getString(context, "app_version_txt");
            Object[] args = new Object[2];
            args[0] = packageInfo.versionName;
            String buildType;
            if (isDebuggable(context)) {
                buildType = "d";
            } else {
                buildType = "r";
            }
            args[1] = buildType;
            // The format receives versionName first and then "d" or "r". With a format of "V%s%s"
            // and version "2.3", a release build gives "V2.3r". A NameNotFoundException leaves "".
            versionText = String.format(format, args);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionText;
    }

    public static boolean isLongTermValid(LockListEntity.Lock lock) {
        String validStr = lock.getValidPeriodStr();
        // Text containing "长期" is valid at once. Otherwise the text must split on "至" into exactly
        // two parts, and the second part is the end time. Any other shape returns false.
        if (validStr.contains("长期")) {
            return true;
        }
        String periodEnd = "";
        String[] validArray = validStr.split("至");
        if (validArray != null && validArray.length == 2) {
            periodEnd = validArray[1];
            Date startDate = new Date();
            String startPeriod = "";
            //准备有效开始日期
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                // Adding zero days leaves the date unchanged, so the current moment, formatted to
                // the minute, is what gets compared.
                calendar.add(Calendar.DAY_OF_MONTH, 0);
                startDate = calendar.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                startPeriod = dateFormat.format(startDate);
            }
            // The result is true when DateFormatter.compare ranks the current time at or after the
            // end text.
            if (DateFormatter.compare(startPeriod, periodEnd) >= 0) {
                //有效
                return true;
            }
        }
        return false;
    }

}
