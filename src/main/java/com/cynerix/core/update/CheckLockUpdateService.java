/*
 * A started Android Service that asks the server for lock upgrade info, then, on a worker thread,
 * replaces the stored upgrade rows and downloads each file. The listener passed to doRequest only
 * acts on errors. handleMessage, the Handler.Callback this service implements, reacts to a message
 * whose what is GET_LOCK_UPDATE_INFO and whose arg1 is 1. stopSelf follows either an error reply
 * or the end of the downloads.
 */
package com.cynerix.core.update;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cynerix.AccountStore;
import com.cynerix.LockUpdateInfoDao;
import com.cynerix.LogUtil;
import com.cynerix.SdkConfig;
import com.cynerix.SessionManager;
import com.cynerix.UpdateManager;
import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;
import com.cynerix.core.nw.it.OnResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检查门锁更新：获取升级信息（11001），保存到t_hzbit_lock_file_upgrade，并把升级文件下载到UpdateManager.updateDir
 */
public class CheckLockUpdateService extends Service implements Handler.Callback {
    private static final String TAG = CheckLockUpdateService.class.getSimpleName();

    NwModel nwModel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nwModel = new NwModel(this, SdkConfig.getInstance().getRequestQueue(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The session is initialized on every start, keyed with the current time in milliseconds
        // as a string.
        SessionManager.getInstance().init(this, String.valueOf(System.currentTimeMillis()));
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("appId", SdkConfig.getInstance().appId);
        // The success result is not used here; only an error reply logs and stops the service.
        nwModel.doRequest(NwModel.GET_LOCK_UPDATE_INFO, params, null, new OnResultListener() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String code, String message) {
                LogUtil.e(TAG, "getLockUpdateInfo error " + code + " " + message);
                stopSelf();
            }
        });
        // START_NOT_STICKY: if the process is killed, Android does not restart the service for
        // this start.
        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == NwModel.GET_LOCK_UPDATE_INFO && msg.arg1 == 1) {
            final LockUpdateInfoEntity entity = (LockUpdateInfoEntity) msg.obj;
            // Database writes and blocking HTTP downloads run on a new thread, since network
            // access on the main thread fails on Android.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAndDownload(entity);
                    stopSelf();
                }
            }).start();
        }
        return false;
    }

    private void saveAndDownload(LockUpdateInfoEntity entity) {
        // A null entity or a null list returns before the table is touched, so the earlier rows
        // stay.
        List<LockUpdateInfoEntity.UpdateInfo> infos = entity == null ? null : entity.getData();
        if (infos == null) {
            return;
        }
        LockUpdateInfoDao dao = new LockUpdateInfoDao(this);
        try {
            // 先删除旧记录，findUpdateInfo取的是第一条匹配
            dao.dao.deleteBuilder().delete();
        } catch (Exception e) {
            // If the delete fails, the loop still runs, so the new rows are added next to the old
            // ones.
            e.printStackTrace();
        }
        UpdateManager.getInstance();
        for (LockUpdateInfoEntity.UpdateInfo info : infos) {
            // The row is saved before the download, so it stays even when the file is deleted
            // below.
            dao.save(info);
            // MD5不一致时重新下载一次
            if (!download(info.getFilePath(), info.getFileDir(), info.getFileMd5())
                    && !download(info.getFilePath(), info.getFileDir(), info.getFileMd5())) {
                LogUtil.e(TAG, "download failed " + info.getFilePath());
                // Reached only when both tries fail, because && skips the second try once the
                // first one matches; the file that did not match is removed.
                new File(UpdateManager.updateDir + info.getFileDir()).delete();
            }
        }
    }

    public static boolean download(String filePath, String fileDir, String fileMd5) {
        // updateDir and fileDir are joined with no separator added.
        File file = new File(UpdateManager.updateDir + fileDir);
        String url = filePath;
        if (!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
            url = SdkConfig.getInstance().getServerUrl() + "/" + filePath;
        }
        try {
            // A null parent, a failed connection or an HTTP error status from getInputStream
            // throws into the catch and returns false; mkdirs failing by itself does not throw.
            file.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            conn.disconnect();
            // Compared ignoring case; a null fileMd5 throws and so also returns false.
            return fileMd5.equalsIgnoreCase(BleServiceM.computeFileMd5(fileDir));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
