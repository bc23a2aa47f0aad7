/*
 * Tests the firmware jobs for BLE, MCU and LoRa against the lock-service server and the simulated
 * lock from BleTestBase. The update check downloads each listed firmware into the update directory
 * and sets the need-update flags. An update sends the lock a header, hands the cached zip to the
 * DFU service and reports progress to the SDK listener. runUpdateCheck must run before firmware,
 * because the zip paths and flags it leaves behind are what dfu then checks.
 */
package com.cynerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.core.update.CheckLockUpdateService;
import com.cynerix.core.update.dfu.DfuService;
import com.cynerix.stubs.LockServiceStub;
import com.cynerix.stubs.LockStub;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;

public class UpdateJobsTest extends BleTestBase {
    /**
     * Each firmware kind has distinct bytes, so a file under one kind's path can be told apart
     * from another's. The MCU test writes LORA bytes into the MCU file to spoil it.
     */
    static final byte[] BLE = "ble-firmware-zip".getBytes(), MCU = "mcu-firmware-zip".getBytes(), LORA = "lora-fw".getBytes();

    /** Runs the CheckLockUpdateService the config started, as the host would, until it stops itself. */
    void runUpdateCheck() {
        ServiceController<CheckLockUpdateService> c =
                Robolectric.buildService(CheckLockUpdateService.class, started(CheckLockUpdateService.class));
        // waitFor keeps idling the looper until the service calls stopSelf, which marks the end of
        // the check.
        c.create().startCommand(0, 1);
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
    }

    Intent started(Class<?> service) {
        Intent i;
        // Skips any other started services until the one for the wanted class. If the queue runs
        // out first, getNextStartedService returns null and the loop throws.
        do {
            i = shadowOf(app).getNextStartedService();
        } while (!i.getComponent().getClassName().equals(service.getName()));
        return i;
    }

    /** startFirmwareUpdate after its checkEnv call (SDKCoreHelper). */
    Result firmware(String action, String mac) {
        Result cb = new Result();
        SDKCoreHelper h = SDKCoreHelper.getInstance();
        LockListEntity.Lock l = LockManager.getInstance().findLockByMac(mac);
        h.bleService.progressListener = cb;
        // A fresh session is started, as behindCheck does, before the update makes its server
        // requests.
        SessionManager.getInstance().init(app, String.valueOf(System.currentTimeMillis()));
        h.bleService.prepareDfu(mac);
        // Zero-pads the lock type and keeps the last two characters: type 5 gives 005 and then 05,
        // while type 12 gives 0012 and then 12.
        String type = "00" + l.getLockType();
        h.bleService.startVerUpdate(mac, action, l.getHdVer(), type.substring(type.length() - 2));
        return cb;
    }

    /** Runs the update until DFU starts; delivers the DFU service's progress to the SDK's listener; returns the DFU intent. */
    Intent dfu(Result r, LockServiceStub.Firmware w) {
        // The simulated link drop below must come only after this progress message, so the test
        // blocks here first.
        waitFor(() -> r.progress.contains("进入升级模式"));
        // the lock drops the link as it switches to DFU mode
        EventBus.getDefault().post(SDKCoreHelper.getInstance().bleService.verUpdateType + "====连接断开，请重试");
        // For the 16-byte BLE or MCU payload, the length part is 10000000. For the 7-byte LoRa
        // payload it is 07000000.
        assertEquals(MAC + w.type + w.config + w.hdVer + w.softVer + String.format("%02X000000", w.bytes.length) + w.hash, LockStub.toHex(lock.updateHeader));
        Intent dfu = started(DfuService.class);
        // The DFU file must be the cached zip under updateDir, named by kind and the 05 and 01
        // values the firmware was added with.
        assertEquals(UpdateManager.updateDir + w.fileType + "/05/01/" + w.fileType + ".zip",
                dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // Sends 50 and then the library's completion value as DFU progress broadcasts for the DFU
        // address, as the DFU service would.
        for (int p : new int[]{50, DfuBaseService.PROGRESS_COMPLETED}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
                    .putExtra(DfuBaseService.EXTRA_DATA, p));
        }
        // The broadcasts reach the SDK receiver only once the looper is idled.
        idle();
        assertTrue(r.progress.toString(), r.progress.contains("升级中...50%...") && r.progress.contains("设备升级完成"));
        assertTrue(r.errors.isEmpty());
        return dfu;
    }

    @Test
    public void checksAndDetailsAnswerFromServerUpdateInfos() throws Exception {
        server.addFirmware("ble", "05", "01", "0B02", "ble.zip", BLE);
        server.addFirmware("mcu", "05", "01", "0201", "mcu.zip", MCU);
        server.addFirmware("lora", "05", "01", "0100", "lora.zip", LORA);
        runUpdateCheck();
        // The check must have stored the MCU zip with exactly the bytes the server holds.
        assertArrayEquals(MCU, Files.readAllBytes(new File(UpdateManager.updateDir + "mcu/05/01/mcu.zip").toPath()));
        assertTrue(SDKCoreHelper.isBleNeedUpdate(MAC) && SDKCoreHelper.isMcuNeedUpdate(MAC) && SDKCoreHelper.isLoraNeedUpdate(MAC));
        // The lock detail answer carries the same need-update flags that SDKCoreHelper reports.
        String details = behindCheck(NwModel.GET_AUTH_DETAIL, new HashMap<>(Map.of("lockId", serverLock.lockId))).first();
        assertTrue(details, details.contains("\"isBleUpdate\":true") && details.contains("\"isMcuUpdate\":true"));

        // After the server reports new BLE and MCU versions and the list is refreshed, those two
        // flags clear. LoRa, left unchanged, still needs an update.
        serverLock.softVersion = "2.11";
        serverLock.mcu = "1.02";
        refreshLocks();
        assertFalse(SDKCoreHelper.isBleNeedUpdate(MAC) || SDKCoreHelper.isMcuNeedUpdate(MAC));
        details = behindCheck(NwModel.GET_AUTH_DETAIL, new HashMap<>(Map.of("lockId", serverLock.lockId))).first();
        assertTrue(details, details.contains("\"isBleUpdate\":false") && details.contains("\"isLoraUpdate\":true"));
        // A MAC with no known lock reports no update needed.
        assertFalse(SDKCoreHelper.isLoraNeedUpdate("0A0B0C0D0E0F"));
    }

    @Test
    public void updateBleSendsHeaderThenDfuOnMacPlusOne() {
        LockServiceStub.Firmware w = server.addFirmware("ble", "05", "01", "0B02", "ble.zip", BLE);
        runUpdateCheck();
        Intent dfu = dfu(firmware("lock_ver_update", MAC), w);
        // The BLE DFU target ends in F7, one above the F6 address the MCU update uses.
        assertEquals("A1:B2:C3:D4:E5:F7", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void updateMcuFetchesBadFileAgainAndUsesDfuAddress() throws Exception {
        LockServiceStub.Firmware w = server.addFirmware("mcu", "05", "01", "0201", "mcu.zip", MCU);
        // Set before the check so that the expected header built in dfu carries config 01.
        w.config = "01";
        runUpdateCheck();
        File file = new File(UpdateManager.updateDir + "mcu/05/01/mcu.zip");
        // Overwrites the downloaded zip with wrong bytes, so the update must fetch the file again.
        // The check after dfu expects the MCU bytes back.
        Files.write(file.toPath(), LORA);
        Intent dfu = dfu(firmware("lock_ver_update_outlines", MAC), w);
        assertArrayEquals(MCU, Files.readAllBytes(file.toPath()));
        assertEquals("A1:B2:C3:D4:E5:F6", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void updateLora() {
        LockServiceStub.Firmware w = server.addFirmware("lora", "05", "01", "0100", "lora.zip", LORA);
        runUpdateCheck();
        // LoRa runs the same steps, and every check for it happens inside dfu.
        dfu(firmware("lock_ver_update_lora", MAC), w);
    }
}
