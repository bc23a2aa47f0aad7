/*
 * Decides whether stored firmware is newer than a lock's current version. needUpdate finds the
 * update record by file type, lock type and hardware version through LockUpdateInfoDao. It
 * converts the record's four-character hex version to decimal text and compares the two
 * numerically. getInstance only creates the update folder. The folder path is fixed from
 * SdkConfig's baseDir when the class loads.
 */
package com.cynerix;

import android.content.Context;
import android.text.TextUtils;

import com.cynerix.core.nw.entity.LockUpdateInfoEntity;

import java.io.File;

public final class UpdateManager {

    private static UpdateManager instance;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
            {
                File dataFolder = new File(updateDir);
                if (!dataFolder.exists()) {
                    dataFolder.mkdirs();
                }
            }
        }
        return instance;
    }

    /**
     * Evaluated during class initialization, so baseDir must be set beforehand; otherwise the path
     * begins with "null".
     */
    public static String updateDir = SdkConfig.getInstance().baseDir + "/update/";
    private static String UTF_8 = "UTF-8";

    public static boolean needUpdate(Context context, String lockType, String hdVer,
            String ver, String fileType) {
        if (TextUtils.isEmpty(lockType) || TextUtils.isEmpty(hdVer) || TextUtils.isEmpty(ver) || TextUtils
                .isEmpty(fileType)) {
            return false;
        }
        LockUpdateInfoDao dao = new LockUpdateInfoDao(context);
        BleLog.debug("UpdateManager", "fileType:" + fileType + ",lockType:" + lockType + ",hdVer:" + hdVer);
        LockUpdateInfoEntity.UpdateInfo updateInfo = dao.findUpdateInfo(fileType, lockType, hdVer);
        if (updateInfo == null) {
            return false;
        } else {
            if (!TextUtils.isEmpty(updateInfo.getSoftVer()) && !TextUtils.isEmpty(ver)) {
                // A stored version that is not exactly four characters never triggers an update.
                if (updateInfo.getSoftVer().length() != 4) {
                    return false;
                } else {
                    String bleVerNew = updateInfo.getSoftVer();
                    bleVerNew = UpdateManager.convertVersion(bleVerNew);// 软件version前2位为小版本
                    BleLog.debug("UpdateManager", "bleVerNew:" + bleVerNew + ",ver:" + ver);
                    // For example, stored "1002" converts to "2.16", which beats a current "2.10".
                    // A non-numeric ver makes Double.valueOf throw NumberFormatException, which is
                    // not caught here.
                    if (Double.valueOf(bleVerNew) > Double.valueOf(ver)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * @param softVersionStr 长度为4的字符串
     */
    private static String convertVersion(String softVersionStr) {
        String result = "0.00";
        if (TextUtils.isEmpty(softVersionStr)) {
            return result;
        }
        if (softVersionStr.length() != 4) {
            return result;
        }
        try {
            String versionStr = softVersionStr;
            // The last two hex digits become the integer part and the first two become the
            // fraction, padded to two digits: "1002" gives "2.16" and "0A01" gives "1.10". A first
            // pair above 0x63 yields three fraction digits, so "FF01" gives "1.255". Non-hex text
            // throws, is caught, and leaves "0.00".
            String minorVer = versionStr.substring(2, versionStr.length());
            String top = versionStr.substring(0, 2);
            result = Integer.valueOf(minorVer, 16) +
                    "." +
                    String.format("%02d", Integer.valueOf(top, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
