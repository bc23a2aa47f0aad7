/*
 * Describes lock firmware upgrade files: the outer entity carries a list of UpdateInfo items on
 * top of CommonEntity, and each UpdateInfo is also an ORMLite table row. An item holds the file
 * type, md5, version fields, package length, hash and a stored file path, and derives a file name
 * and a relative directory from them. toString builds a key whose layout depends on the file type,
 * and readFileBytes loads a file's contents from disk.
 */
package com.cynerix.core.nw.entity;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 根据产品类型或升级信息实体
 */
public class LockUpdateInfoEntity extends CommonEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 升级信息列表
     */
    private List<LockUpdateInfoEntity.UpdateInfo> data;

    public List<UpdateInfo> getData() {
        return data;
    }

    public void setData(List<UpdateInfo> data) {
        this.data = data;
    }

    /**
     * ORMLite stores the fields marked DatabaseField; id is generated by the database on insert,
     * while fileName and fileDir have no annotation and are not stored.
     */
    @DatabaseTable(tableName = "t_hzbit_lock_file_upgrade")
    public static final class UpdateInfo implements Serializable {
        /**
         * <p>
         * ID
         * </p>
         */
        @DatabaseField(generatedId = true)
        int id;

        private static final long serialVersionUID = 1L;

        /**
         * 文件类型(ble ， mcu ， lora)
         */
        @DatabaseField
        String fileType;

        /**
         * 数据报md5
         */
        @DatabaseField
        String fileMd5;

        /**
         * 蓝牙锁固件信息
         */
        @DatabaseField
        String type;
        /**
         * 蓝牙锁固件信息
         */
        @DatabaseField
        String config;
        /**
         * 蓝牙锁固件信息
         */
        @DatabaseField
        String hdVer;
        /**
         * 蓝牙锁固件信息
         */
        @DatabaseField
        String softVer;
        /**
         * 蓝牙锁固件信息
         */
        @DatabaseField
        String packageLen;
        /**
         * 蓝牙锁固件信息
         */
        @DatabaseField
        String hash;
        /**
         * 文件路径名称
         */
        @DatabaseField
        String filePath;

        @DatabaseField
        String lockHdVer;

        /**
         * Not stored; getFileName recomputes its value from filePath and never reads or writes
         * this field.
         */
        String fileName;

        String fileDir;

        @DatabaseField
        String tipText;

        @DatabaseField
        String tipFlag;

        public final String getFileType() {
            return fileType;
        }

        public final void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final String getConfig() {
            return config;
        }

        public final void setConfig(String config) {
            this.config = config;
        }

        /**
         * Null becomes "" and is written back, so the field is no longer null after the first
         * read; this matters for equals, which compares raw fields.
         */
        public final String getHdVer() {
            if (hdVer == null) {
                hdVer = "";
            }
            return hdVer;
        }

        public final void setHdVer(String hdVer) {
            this.hdVer = hdVer;
        }

        public final String getSoftVer() {
            if (softVer == null) {
                softVer = "";
            }
            return softVer;
        }

        public final void setSoftVer(String softVer) {
            this.softVer = softVer;
        }

        public final String getPackageLen() {
            return packageLen;
        }

        public final void setPackageLen(String packageLen) {
            this.packageLen = packageLen;
        }

        public final String getHash() {
            return hash;
        }

        public final void setHash(String hash) {
            this.hash = hash;
        }

        public final String getFilePath() {
            return filePath;
        }

        public final void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * Unlike the null checks in the other getters, this also treats an empty value as missing,
         * though the result is "" in both cases.
         */
        public final String getFileMd5() {
            if (TextUtils.isEmpty(fileMd5)) {
                fileMd5 = "";
            }
            return fileMd5;
        }

        public final void setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
        }

        public final String getLockHdVer() {
            if (lockHdVer == null) {
                lockHdVer = "";
            }
            return lockHdVer;
        }

        public final void setLockHdVer(String lockHdVer) {
            this.lockHdVer = lockHdVer;
        }

        /**
         * Returns the text after the last "/" in filePath, or "" when there is no "/":
         * "fw/ble/a.bin" gives "a.bin" and "a.bin" gives "". split drops trailing empty parts, so
         * "fw/a/" gives "a". filePath must be non-null here.
         */
        public final String getFileName() {
            String fileName = "";
            String[] s = filePath.split("/");
            int len = s.length;
            if (len > 1) {
                fileName = s[len - 1];
            }
            return fileName;
        }

        public final String getTipText() {
            return tipText;
        }

        public final void setTipText(String tipText) {
            this.tipText = tipText;
        }

        public final String getTipFlag() {
            return tipFlag;
        }

        public final void setTipFlag(String tipFlag) {
            this.tipFlag = tipFlag;
        }

        public final String getFileDir() {
            // Joins fileType, type, lockHdVer and the file name with "/", e.g. "ble", "A1", "V2"
            // and "fw/x.bin" give "ble/A1/V2/x.bin". lockHdVer is read as a field, so a null value
            // appears as the text null unless getLockHdVer ran first. Each call stores the result
            // in fileDir.
            fileDir = fileType + "/" + type + "/" + lockHdVer + "/" + getFileName();
            return fileDir;
        }

        /**
         * Compares the twelve content fields with null-safe equality and ignores id, fileName and
         * fileDir, so items that differ only in database id are equal. Since some getters replace
         * null with "", a pair differing only by null versus "" becomes equal once those getters
         * have run.
         */
        @Override
        public final boolean equals(Object obj) {

            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            LockUpdateInfoEntity.UpdateInfo updateInfo = (LockUpdateInfoEntity.UpdateInfo) obj;
            return Objects.equals(fileType, updateInfo.fileType) && Objects.equals(fileMd5,
                    updateInfo.fileMd5) && Objects.equals(type, updateInfo.type) && Objects.equals(config,
                    updateInfo.config) && Objects.equals(hdVer, updateInfo.hdVer) && Objects.equals(softVer,
                    updateInfo.softVer) && Objects.equals(packageLen, updateInfo.packageLen) && Objects.equals(hash,
                    updateInfo.hash) && Objects.equals(filePath, updateInfo.filePath) && Objects.equals(lockHdVer,
                    updateInfo.lockHdVer) && Objects.equals(tipText, updateInfo.tipText) && Objects.equals(tipFlag,
                    updateInfo.tipFlag);
        }

        @Override
        public final int hashCode() {
            // Uses the same twelve fields as equals, so equal items hash alike.
            return Objects.hash(fileType, fileMd5, type, config, hdVer, softVer, packageLen, hash, filePath,
                    lockHdVer, tipText, tipFlag);
        }

        /**
         * For "ble" the key is a labelled, newline-separated listing; for "mcu" and "lora" it is
         * type, config, hardware version, software version and md5 run together with no
         * separators; any other fileType, null included, gives "". The getters used here fill null
         * hdVer, softVer and fileMd5 with "" as a side effect.
         */
        @Override
        public final String toString() {
            String key = "";
            if ("ble".equalsIgnoreCase(fileType)) {
                key = "type:" + getType() + "\n" + "config:" + getConfig() + "\n" + "hdVer:" + getHdVer() +
                        "\n" + "softVer:" + getSoftVer() + "\n" + "packageLen:" + getPackageLen() + "\n" + "hash:" +
                        getHash() + "\n" + "fileMd5:" + getFileMd5() + "\n" + "fileName:" + getFileName() + "\n";
            } else if ("mcu".equalsIgnoreCase(fileType)) {
                key = getType() + getConfig() + getHdVer() + getSoftVer() + getFileMd5();
            } else if ("lora".equalsIgnoreCase(fileType)) {
                key = getType() + getConfig() + getHdVer() + getSoftVer() + getFileMd5();
            }

            return key;
        }

        /**
         * Raw field dump that does not go through getters, so it changes no fields; it leaves out
         * id, tipText and tipFlag.
         */
        public final String toString1() {
            return "UpdateInfo{" + "fileType='" + fileType + '\'' + ", fileMd5='" + fileMd5 + '\'' + ", type='" + type +
                    '\'' + ", config='" + config + '\'' + ", hdVer='" + hdVer + '\'' + ", softVer='" + softVer + '\'' +
                    ", packageLen='" + packageLen + '\'' + ", hash='" + hash + '\'' + ", filePath='" + filePath + '\'' +
                    ", lockHdVer='" + lockHdVer + '\'' + '}';
        }

        /**
         * Uses its parameters, not this item's filePath field, and joins them with no separator,
         * so filePath must end with one. The buffer is sized from available() and filled by a
         * single read. If opening fails, the exception is printed and null is returned.
         */
        public final byte[] readFileBytes(String filePath, String fileName) {
            byte[] fileBytes = null;
            try {
                File file = new File(filePath + fileName);
                FileInputStream fis = new FileInputStream(file.getCanonicalPath());
                fileBytes = new byte[fis.available()];
                fis.read(fileBytes);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fileBytes;
        }
    }

    /**
     * List toString calls each item's toString, so the output follows the fileType-dependent
     * layout.
     */
    @Override
    public String toString() {
        return "LockUpdateInfoEntity{" + "data=" + data + '}';
    }
}
