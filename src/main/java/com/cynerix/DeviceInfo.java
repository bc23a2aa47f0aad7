/*
 * Singleton with the phone's maker, model, OS version, IMEI, MEID, serial and a device identifier,
 * plus an in-memory location. The first construction loads the stored t_phone_info record. Only
 * when no record exists does it read the telephony values, pick an identifier and save the record,
 * so later runs reuse the same values. getMid reads the per-user id record each time it is called
 * instead of caching it.
 */
package com.cynerix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 手机设备信息：厂商、型号、系统版本、设备标识（保存在t_phone_info）和位置
 */
public final class DeviceInfo {

    /**
     * Created lazily under the synchronized getInstance, so the Context passed on the first call
     * is the only one ever used.
     */
    private static DeviceInfo instance;

    private Context context;
    private SingleRecord record;

    /**
     * 设备标识，首次生成后保存在t_phone_info，此后不变
     */
    public String mac;
    public String vendor;
    public String model;
    public String osVer;
    public String imsi1;
    public String imsi2;

    /**
     * Latitude and longitude live only in this object and start as "" until set.
     */
    private String latitude = "";
    private String lontitude = "";

    private DeviceInfo(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        vendor = Build.MANUFACTURER;
        model = Build.MODEL;
        osVer = Build.VERSION.RELEASE;
        imsi1 = "";
        imsi2 = "";

        SingleRecordDao dao = new SingleRecordDao(this.context);
        record = dao.findDefault();
        if (record == null) {
            record = new SingleRecord();
            record.imei1 = readImei(0);
            record.imei2 = readImei(1);
            record.meid = readMeid();
            // buildSn is called once the IMEI and MEID fields are filled.
            record.buildSn();
            // ANDROID_ID is the first choice. An empty or null value falls back to a random UUID
            // without dashes, which is 32 hex characters.
            record.mac = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(record.mac)) {
                record.mac = UUID.randomUUID().toString().replace("-", "");
            }
            // Saving here is why mac stays the same across launches, and why the telephony reads
            // happen only once per install of the record.
            dao.save(record);
        }
        mac = record.mac;
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * 没有权限、没有该卡槽或系统不支持时返回""
     */
    @SuppressLint("MissingPermission")
    private String readImei(int slot) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Catching Throwable also covers a missing permission and Android levels where
            // getImei(int) does not exist. All of these give "".
            String imei = tm.getImei(slot);
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    private String readMeid() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String meid = tm.getMeid();
            return meid == null ? "" : meid;
        } catch (Throwable e) {
            return "";
        }
    }

    public String getImei1() {
        return record.imei1;
    }

    public String getImei2() {
        return record.imei2;
    }

    public String getSn() {
        return record.sn;
    }

    public String getMeid() {
        return record.meid;
    }

    /**
     * 服务器为该用户下发的mid（配置接口返回后保存在t_login_info），没有时返回""
     */
    public String getMid(String userId) {
        // A new DAO is made on each call. A missing record and a null mid both give "".
        IdRecord idRecord = new IdRecordDao(context).findById(userId);
        if (idRecord == null || idRecord.mid == null) {
            return "";
        }
        return idRecord.mid;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLontitude() {
        return lontitude;
    }

    public void setLontitude(String lontitude) {
        this.lontitude = lontitude;
    }
}
