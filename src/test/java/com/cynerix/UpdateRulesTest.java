package com.cynerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynerix.core.nw.entity.LockUpdateInfoEntity;
import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.core.update.CheckLockUpdateService;
import com.cynerix.stubs.LockServiceStub;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UpdateRulesTest extends SdkTestBase {

    @Test
    public void versionComparisonReadsSoftVerMinorFirst() {
        LockUpdateInfoDao dao = new LockUpdateInfoDao(app);
        // Each row is {fileType, lockHdVer, softVer}, all of lock type 05; the mcu row has only
        // three hex digits.
        for (String[] r : new String[][]{{"ble", "01", "0B02"}, {"ble", "02", "0A01"}, {"mcu", "01", "B02"}}) {
            LockUpdateInfoEntity.UpdateInfo info = new LockUpdateInfoEntity.UpdateInfo();
            info.setFileType(r[0]);
            info.setType("05");
            info.setLockHdVer(r[1]);
            info.setSoftVer(r[2]);
            dao.save(info);
        }
        // softVer is read minor byte first, then major: 0B02 is 2.11 and 0A01 is 1.10. So only an
        // installed version below it (2.10, 1.09) needs an update, while an equal or newer one
        // does not.
        assertTrue(UpdateManager.needUpdate(app, "05", "01", "2.10", "ble"));
        assertFalse(UpdateManager.needUpdate(app, "05", "01", "2.11", "ble"));
        assertFalse(UpdateManager.needUpdate(app, "05", "01", "2.12", "ble"));
        assertTrue(UpdateManager.needUpdate(app, "05", "02", "1.09", "ble"));
        assertFalse(UpdateManager.needUpdate(app, "05", "02", "1.10", "ble"));
        // The three-digit mcu row gives no update even against 0.00, and type 06 has no stored
        // row, so both calls return false.
        assertFalse(UpdateManager.needUpdate(app, "05", "01", "0.00", "mcu"));
        assertFalse(UpdateManager.needUpdate(app, "06", "01", "0.00", "ble"));
        // the stored row (with its id) and the same content unsaved are equal and hash alike
        LockUpdateInfoEntity.UpdateInfo stored = dao.findUpdateInfo("ble", "05", "01"), copy = new LockUpdateInfoEntity.UpdateInfo();
        copy.setFileType("ble");
        copy.setType("05");
        copy.setLockHdVer("01");
        copy.setSoftVer("0B02");
        assertEquals(stored, copy);
        assertEquals(stored.hashCode(), copy.hashCode());
    }

    @Test
    public void dfuAddressIsLockMacPlusOneInLastByte() throws Exception {
        Method getMac = service.get().getClass().getDeclaredMethod("getMac");
        getMac.setAccessible(true);
        Field lockMac = service.get().getClass().getDeclaredField("lockMac");
        lockMac.setAccessible(true);
        // The last byte goes up by one and wraps FF to 00 without carrying into E5. Input case
        // does not matter, and the output is upper case with colons. A value that is not twelve
        // hex digits gives an empty string.
        String[][] cases = {{"a1b2c3d4e5f6", "A1:B2:C3:D4:E5:F7"}, {"A1B2C3D4E509", "A1:B2:C3:D4:E5:0A"},
                {"A1B2C3D4E5FF", "A1:B2:C3:D4:E5:00"}, {"A1:B2:C3", ""}};
        for (String[] c : cases) {
            lockMac.set(service.get(), c[0]);
            assertEquals(c[0], c[1], getMac.invoke(service.get()));
        }
    }

    @Test
    public void fileMd5CheckAcceptsOnlyTheRightFile() throws Exception {
        // download writes under updateDir plus the relative path, so this must be set before the
        // call.
        UpdateManager.updateDir = app.getFilesDir() + "/update/";
        byte[] bytes = new byte[20000];
        new Random(1).nextBytes(bytes);
        LockServiceStub.Firmware w = server.addFirmware("ble", "05", "01", "0B02", "ble.zip", bytes);
        File file = new File(UpdateManager.updateDir + "ble/05/01/ble.zip");
        assertFalse(CheckLockUpdateService.download(w.filePath, "ble/05/01/ble.zip", "0123456789abcdef0123456789abcdef"));
        assertTrue(CheckLockUpdateService.download(w.filePath, "ble/05/01/ble.zip", w.fileMd5.toUpperCase()));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // computeFileMd5 resolves the same relative path and returns lower-case hex, or an empty
        // string when the file does not exist.
        assertEquals(w.fileMd5, BleServiceM.computeFileMd5("ble/05/01/ble.zip"));
        assertEquals("", BleServiceM.computeFileMd5("ble/05/01/none.zip"));
    }

    @Test
    public void dataPackerCutsChunksOf192IntoEncryptedFrames() throws Exception {
        byte[] key = new byte[16], data = new byte[500];
        new Random(2).nextBytes(data);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        DataPacker p = new DataPacker(data, key);
        assertTrue(p.isOK);
        assertEquals(1, p.cmdSendIndex);
        assertEquals(12 + 1 + 12 + 1 + 8 + 1, p.list.size());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        int i = 1, off = 0;
        // The 500 bytes are cut into chunks of 192, 192 and 116. Each chunk becomes ceil(len/16)
        // frames (116 gives 8) and is followed by one F1 F2 end frame.
        for (int len : new int[]{192, 192, 116}) {
            int total = (len + 15) / 16;
            byte crc = CommandBuilder.checksum(Arrays.copyOfRange(data, off, off += len));
            for (int n = 1; n <= total; n++, i++) {
                byte[] f = p.list.get(i);
                assertEquals(0x4B, f[0]);
                // Byte 1 packs the frame number in the high nibble and the chunk's frame count in
                // the low one, e.g. 0x88 for the last frame of the 116-byte chunk. Byte 2 is the
                // checksum of the plain chunk and byte 3 its length.
                assertEquals(n << 4 | total, f[1] & 0xFF);
                assertEquals(crc, f[2]);
                assertEquals(len, f[3] & 0xFF);
                // Bytes 4 to 19 hold one AES/ECB block under the key. The last block of a chunk is
                // decrypted whole, but only its real bytes are kept: 116 - 7*16 = 4 for the final
                // frame.
                plain.write(aes.doFinal(Arrays.copyOfRange(f, 4, 20)), 0, Math.min(16, len - (n - 1) * 16));
            }
            assertArrayEquals(new byte[]{(byte) 0xF1, (byte) 0xF2}, p.list.get(i++));
        }
        assertArrayEquals(data, plain.toByteArray());
        // Empty data yields a packer whose isOK is false.
        assertFalse(new DataPacker(new byte[0], key).isOK);
    }
}
