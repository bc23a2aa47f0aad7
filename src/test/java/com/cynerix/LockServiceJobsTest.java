/*
 * Covers the lock-service jobs SDKCoreHelper exposes. Each test logs in, grants locks at
 * LockServiceStub and fetches the lock list so LockManager knows them, then checks one group of
 * jobs. Jobs behind the licence check are called through SDKCoreHelper only to show the refusal or
 * the unknown-lock error. Their server side is driven through behindCheck with an NwModel id and
 * the form fields as a map, and results are read back as JSON. Visitor-password jobs have no
 * licence check, so they are called through SDKCoreHelper and awaited.
 */
package com.cynerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.core.nw.entity.LockSettings;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;
import com.cynerix.stubs.LockServiceStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The lock-service jobs; those behind LockApi.checkEnv start behind that licence check, which refuses in a try. */
public class LockServiceJobsTest extends SdkTestBase {
    /**
     * Three locks that get granted, and one MAC granted to no one for the 6100006 not-found case.
     */
    static final String M1 = "AABBCCDDEE01", M2 = "AABBCCDDEE02", M3 = "AABBCCDDEE03", NONE = "001122334455";

    static Map<String, String> m(String... kv) {
        // Takes keys and values in turn; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    static Result run(Consumer<Result> job) {
        // Runs only what the job does before returning, so refusals it records at once show
        // without waiting.
        Result r = new Result();
        job.accept(r);
        return r;
    }

    static Result call(Consumer<Result> job) {
        // Runs the job and waits for its listener's answer.
        return await(run(job));
    }

    static String code(Result r) {
        // Asserts there was no success and returns the code, which is the part of the first error
        // before its first space.
        assertEquals("[]", r.successes.toString());
        return r.errors.get(0).split(" ")[0];
    }

    static JsonObject json(Result r) {
        // Fails on any error, then parses the first success as a JSON object.
        assertEquals("[]", r.errors.toString());
        return JsonParser.parseString(r.successes.get(0)).getAsJsonObject();
    }

    static JsonArray list(Result r) {
        return json(r).getAsJsonArray("data");
    }

    static List<String> values(JsonArray a, String key) {
        List<String> out = new ArrayList<>();
        // One string per element; an element without the key throws NullPointerException.
        for (JsonElement e : a) out.add(e.getAsJsonObject().get(key).getAsString());
        return out;
    }

    static LockListEntity.Lock lock(String mac) {
        return LockManager.getInstance().findLockByMac(mac);
    }

    /** Alice logged in holding M1 (owner), M2 (manager), M3 (type 2), the lock list fetched; bob and carol exist. */
    String setUpLocks() {
        // Owner type 1 for M1, 3 for M2 and 2 for M3; the two other users exist only as share
        // targets. Returns M1's lock id, by which later jobs address the server.
        initAndLogin("alice");
        server.addUser("bob", null);
        server.addUser("carol", null);
        server.grant(M1, "alice", "1");
        server.grant(M2, "alice", "3");
        server.grant(M3, "alice", "2");
        call(SDKCoreHelper::getLockList);
        return lock(M1).getLockId();
    }

    LockServiceStub.Card card(String id, String uid, String type) {
        LockServiceStub.Card c = new LockServiceStub.Card();
        c.uid = uid;
        // dnCode is derived from uid, so a delete can name it as DN plus the uid; text fields are
        // empty rather than null.
        c.dnCode = "DN" + uid;
        c.cardType = type;
        c.alias = c.name = c.cardNo = c.operator = "";
        c.start = "2024-01-01";
        c.end = "2030-12-31";
        server.lockById(id).cards.add(c);
        return c;
    }

    /** The licence check refuses a checked job once, with 6100003, through SDKCoreHelper. */
    @Test
    public void licenceCheckRefusesWith6100003() {
        setUpLocks();
        // Refused at once, without waiting, both for a job with no lock and for one whose MAC is
        // known.
        assertEquals("[6100003 应用环境或签名校验失败]", run(SDKCoreHelper::getProvince).errors.toString());
        assertEquals("[6100003 应用环境或签名校验失败]", run(r -> SDKCoreHelper.unbindLock(M1, r)).errors.toString());
    }

    /** bindLock binds the scanned lock (bad QR refused); unbindLock releases it. */
    @Test
    public void bindLockAndUnbindLock() {
        setUpLocks();
        String qr = "A1B2C3D4E5F6";
        // The scan data is an ActivationKey built from the lock's MAC. Success returns the new
        // lock id, and the alias shows as lockName in the refetched list.
        Result bound = behindCheck(NwModel.BIND_LOCK, m("userName", "alice", "scanData", new ActivationKey("485a4254", qr).fullKey,
                "lockAlias", "Gate", "addrCode", "110101", "locationCode", "110101801", "locatinAddr", "1 Main St"));
        assertEquals(server.lock(qr).lockId, json(bound).get("data").getAsString());
        assertTrue(values(list(call(SDKCoreHelper::getLockList)), "lockName").contains("Gate"));
        // A scan built from a four-character MAC is refused with 3003.
        assertEquals("3003", code(behindCheck(NwModel.BIND_LOCK, m("userName", "alice", "scanData", new ActivationKey("485a4254", "A1B2").fullKey,
                "lockAlias", "", "addrCode", "", "locationCode", "", "locatinAddr", ""))));

        // An unknown MAC gets 6100006 while the known M1 gets 6100003 above, so the lock lookup
        // comes before the licence check.
        assertEquals("6100006", code(run(r -> SDKCoreHelper.unbindLock(NONE, r))));
        // The lock comes from the filtered lookup for unbind_lock; unbinding leaves the server
        // lock with no holders.
        LockListEntity.Lock l = LockManager.getInstance().findFilteredLockByMac("unbind_lock", qr);
        json(behindCheck(NwModel.UNBIND_LOCK, m("userName", "alice", "lockId", l.getLockId(), "ownerType", l.getOwnerType())));
        assertTrue(server.lock(qr).holders.isEmpty());
    }

    /** Open and auth record lists come back from the stand-in. */
    @Test
    public void openAndAuthRecordLists() {
        String id = setUpLocks();
        for (String t : new String[]{"2024-05-01 08:00:00", "2024-05-02 09:30:00"}) {
            // Records are added in time order and listed back in that order.
            server.lockById(id).openRecords.add(JsonParser.parseString(
                    "{'uid':'alice','openType':'06','openTime':'" + t + "','openDate':'" + t + "'}").getAsJsonObject());
        }
        assertEquals("6100006", code(run(r -> SDKCoreHelper.getLockOpenRecordList(NONE, "", "", "", r))));
        JsonArray open = list(behindCheck(NwModel.GET_LOCK_OPEN_RECORD, m("lockId", id, "userName", "alice", "startDate", "2024-01-01",
                "endDate", "2024-12-31", "openType", "")));
        assertEquals("[2024-05-01 08:00:00, 2024-05-02 09:30:00]", values(open, "openTime").toString());

        for (String t : new String[]{"bob", "carol"}) {
            // Each share is also an auth record, so the auth list shows both targets in share
            // order.
            behindCheck(NwModel.LOCK_SHARE, m("userName", "alice", "lockId", id, "targetUserName", t, "startDate", "", "endDate", "", "userNameAlias", t));
        }
        assertEquals("6100006", code(run(r -> SDKCoreHelper.getLockAuthRecordList(NONE, "", "", "", "", r))));
        JsonArray auth = list(behindCheck(NwModel.GET_AUTH_RECORD, m("lockId", id, "userName", "alice", "startDate", "", "endDate", "",
                "authType", "", "searchType", "1")));
        assertEquals("[bob, carol]", values(auth, "targetUserId").toString());
    }

    /** getLockDetails adds the update flags from the stored update infos. */
    @Test
    public void lockDetailsCarryTheUpdateFlags() {
        String id = setUpLocks();
        for (String[] f : new String[][]{{"ble", "0B02"}, {"mcu", "0101"}}) {
            // Update infos for ble and mcu, type 05, hardware version 01. With these stored
            // versions the details set the BLE flag but not the MCU one, and with no lora info
            // that flag is false.
            LockUpdateInfoEntity.UpdateInfo info = new LockUpdateInfoEntity.UpdateInfo();
            info.setFileType(f[0]);
            info.setType("05");
            info.setLockHdVer("01");
            info.setSoftVer(f[1]);
            new LockUpdateInfoDao(app).save(info);
        }
        assertEquals("6100006", code(run(r -> SDKCoreHelper.getLockDetails(NONE, r))));
        JsonObject d = json(behindCheck(NwModel.GET_AUTH_DETAIL, m("lockId", id))).getAsJsonObject("data");
        assertEquals(id, d.get("lockId").getAsString());
        assertTrue(d.get("isBleUpdate").getAsBoolean());
        assertFalse(d.get("isMcuUpdate").getAsBoolean());
        assertFalse(d.get("isLoraUpdate").getAsBoolean());
    }

    /** Lock and card renaming reach the stand-in; an unknown card is refused. */
    @Test
    public void updateLockNameAndCardName() {
        String id = setUpLocks();
        assertEquals("6100006", code(run(r -> SDKCoreHelper.updateLockName(NONE, "x", r))));
        json(behindCheck(NwModel.RENAME_LOCK_NAME, m("lockId", id, "lockName", "Front door")));
        // M1 is the first lock in the refetched list.
        assertEquals("Front door", list(call(SDKCoreHelper::getLockList)).get(0).getAsJsonObject().get("lockName").getAsString());

        LockServiceStub.Card c = card(id, "C1", "1");
        json(behindCheck(NwModel.RENAME_CARD_ALIAS, m("lockId", id, "cardAlias", "Mum", "nfcId", "C1")));
        assertEquals("Mum", c.alias);
        // Renaming a card the lock does not have (C9) is refused with 4002.
        assertEquals("4002", code(behindCheck(NwModel.RENAME_CARD_ALIAS, m("lockId", id, "cardAlias", "Dad", "nfcId", "C9"))));
    }

    /** Office and power-saving modes read from and written into the settings data. */
    @Test
    public void officeAndPowerSavingModes() {
        String id = setUpLocks();
        String data = lock(M1).getSettingsData();
        assertFalse(SDKCoreHelper.getOfficeMode(data));
        assertEquals("6100006", code(run(r -> SDKCoreHelper.setOfficeMode(NONE, data, true, r))));
        LockSettings office = new LockSettings(data);
        office.setOfficeModeOn(true);
        // The changed settings string goes as configData, and the string the server stores is read
        // back.
        json(behindCheck(NwModel.CHANGE_LOCK_SETTINGS, m("lockId", id, "configData", office.getLockSettingsData(), "userName", "alice")));
        String stored = server.lockById(id).settingsData;
        assertTrue(SDKCoreHelper.getOfficeMode(stored));
        assertFalse(SDKCoreHelper.getPowerSavingMode(stored));

        // Built from the stored settings, so turning power saving on keeps office mode on: the two
        // modes are separate settings.
        LockSettings saving = new LockSettings(stored);
        saving.setPowerSavingModeOn(true);
        json(behindCheck(NwModel.CHANGE_LOCK_SETTINGS, m("lockId", id, "configData", saving.getLockSettingsData(), "userName", "alice")));
        stored = server.lockById(id).settingsData;
        assertTrue(SDKCoreHelper.getOfficeMode(stored));
        assertTrue(SDKCoreHelper.getPowerSavingMode(stored));
    }

    /** extendAuth moves the end date; a card extension answers the sync reminder. */
    @Test
    public void extendAuth() {
        String id = setUpLocks();
        LockServiceStub.Card c = card(id, "C1", "1");
        assertEquals("6100006", code(run(r -> SDKCoreHelper.extendAuth(NONE, "C1", "3", "2031-01-01", r))));
        ((LockApi) SDKCoreHelper.getInstance().service).extendType = "3";
        JsonObject ok = json(behindCheck(NwModel.EXTEND_AUTH_DATE, m("lockId", id, "targetUserName", "C1", "operateUserName", "alice",
                "type", "3", "endDate", "2031-01-01")));
        // The reply says the adjustment succeeded and that only the server's share data was
        // updated, and the card's end date moves.
        assertTrue(ok.get("message").getAsString().startsWith("授权调整成功\n\n本次操作只更新了后台分享数据"));
        assertEquals("2031-01-01", c.end);
    }

    /** The seven region calls walk the region tree; an unknown code is refused. */
    @Test
    public void theSevenRegionCalls() {
        initAndLogin("alice");
        // The seven calls run from provinces down to areas and sub-districts, each taking its
        // parent's code.
        assertEquals("[北京市, 广东省]", values(list(behindCheck(NwModel.GET_PROVINCE_LIST, m())), "name").toString());
        assertEquals("[440100, 440300]", values(list(behindCheck(NwModel.GET_CITY_LIST, m("code", "440000"))), "code").toString());
        assertEquals("[110101, 110105]", values(list(behindCheck(NwModel.GET_DISTRICT_LIST, m("code", "110100"))), "code").toString());
        assertEquals("[110101001, 110101002]", values(list(behindCheck(NwModel.GET_STREET_LIST, m("code", "110101"))), "code").toString());
        assertEquals("[110101001001, 110101001002]", values(list(behindCheck(NwModel.GET_AREA_LIST, m("code", "110101001"))), "code").toString());
        assertEquals("[110101801, 110101802]", values(list(behindCheck(NwModel.GET_SUB_DISTRICT_LIST, m("code", "110101"))), "code").toString());
        // A location name that already exists returns its code; a new name gets the next free
        // code, 803 after 801 and 802.
        JsonObject known = json(behindCheck(NwModel.ADD_LOCATION_V2, m("divisionCode", "110101", "locationName", "东城第一片区")));
        assertEquals("110101801", known.getAsJsonObject("data").get("code").getAsString());
        JsonObject added = json(behindCheck(NwModel.ADD_LOCATION_V2, m("divisionCode", "110101", "locationName", "东城第三片区")));
        assertEquals("110101803", added.getAsJsonObject("data").get("code").getAsString());
        // An unknown parent code is refused with 4002.
        assertEquals("4002", code(behindCheck(NwModel.GET_CITY_LIST, m("code", "990000"))));
    }

    /** compareFace checks the face; confirmPID marks the account verified. */
    @Test
    public void compareFaceAndConfirmPid() {
        initAndLogin("alice");
        String face = Base64Util.encode(FACE);
        // The registered face compares. Other bytes are refused with 2003 and leave the account
        // unverified.
        json(behindCheck(NwModel.COMPARE_FACE, m("faceImg", face, "userName", "alice", "from", "2")));
        assertEquals("2003", code(behindCheck(NwModel.COMPARE_FACE, m("faceImg", Base64Util.encode("other".getBytes()), "userName", "alice", "from", "2"))));
        assertFalse(AccountStore.getInstance().isAccountVerified());
        // CONFIRM_PID marks the account verified both locally and at the server.
        json(behindCheck(NwModel.CONFIRM_PID, m("userImg", face, "name", "Alice", "idCardNo", "110101199001011234", "userName", "alice")));
        assertTrue(AccountStore.getInstance().isAccountVerified());
        assertTrue(server.user("alice").verified);
    }

    /** App shares: share twice, list, delete one. */
    @Test
    public void appShares() {
        String id = setUpLocks();
        assertEquals("6100006", code(run(r -> SDKCoreHelper.authApp(NONE, "bob", "", "", "", r))));
        for (String t : new String[]{"bob", "carol"}) {
            json(behindCheck(NwModel.LOCK_SHARE, m("userName", "alice", "lockId", id, "targetUserName", t, "startDate", "2024-01-01",
                    "endDate", "2030-12-31", "userNameAlias", t + "!")));
        }
        JsonArray shares = list(behindCheck(NwModel.GET_LOCK_SHARE_LIST, m("lockId", id)));
        assertEquals("[bob, carol]", values(shares, "targetUserId").toString());
        // An app share makes the target a holder of owner type 5.
        assertEquals("5", server.lockById(id).holders.get("bob").ownerType);
        // Shares are deleted by their uid, not the target's name, and the target stops being a
        // holder.
        json(behindCheck(NwModel.DELETE_LOCK_SHARE, m("lockId", id, "targetUserName", values(shares, "uid").get(0))));
        assertEquals("[carol]", values(list(behindCheck(NwModel.GET_LOCK_SHARE_LIST, m("lockId", id))), "targetUserId").toString());
        assertNull(server.lockById(id).holders.get("bob"));
    }

    /** WeChat shares: share twice, list, delete one. */
    @Test
    public void weChatShares() {
        String id = setUpLocks();
        assertEquals("6100006", code(run(r -> SDKCoreHelper.authWxList(NONE, r))));
        for (String t : new String[]{"wx-1", "wx-2"}) {
            // The temporary share takes startTime and endTime where the app share takes startDate
            // and endDate.
            json(behindCheck(NwModel.LOCK_SHARE_TEMP, m("userName", "alice", "lockId", id, "targetUserName", t, "startTime", "2024-01-01",
                    "endTime", "2030-12-31", "userNameAlias", t)));
        }
        JsonArray shares = list(behindCheck(NwModel.GET_LOCK_SHARE_WX_LIST, m("lockId", id)));
        assertEquals("[wx-1, wx-2]", values(shares, "targetUserId").toString());
        json(behindCheck(NwModel.DELETE_LOCK_SHARE, m("lockId", id, "targetUserName", values(shares, "uid").get(1))));
        assertEquals("[wx-1]", values(list(behindCheck(NwModel.GET_LOCK_SHARE_WX_LIST, m("lockId", id))), "targetUserId").toString());
    }

    /** Visitor passwords (no licence check): share, list, delete, mark synced. */
    @Test
    public void visitorPasswords() {
        String id = setUpLocks();
        // Even without a licence check the lookup refuses M3, the type 2 lock, with 6100006.
        assertEquals("6100006", code(run(r -> SDKCoreHelper.shareVistorPwd(M3, "bob", "2024-01-01", "2030-12-31", "x", "1", r))));
        for (String t : new String[]{"bob", "carol"}) {
            JsonObject pwd = json(call(r -> SDKCoreHelper.shareVistorPwd(M1, t, "2024-01-01", "2030-12-31", "guest", "1", r)));
            // Each share returns an eight-digit lock password.
            assertTrue(pwd.getAsJsonObject("data").get("lockPwd").getAsString().matches("\\d{8}"));
        }
        JsonArray pwds = list(call(r -> SDKCoreHelper.getLongLockPwdList(M1, r)));
        assertEquals("[bob, carol]", values(pwds, "targetId").toString());
        // Deleted by lockPwdId. The remaining password stays unsynced until
        // updateLongLockPwdStatus marks it.
        json(call(r -> SDKCoreHelper.deleteVistorPwd(M1, values(pwds, "lockPwdId").get(0), r)));
        assertEquals("[carol]", values(list(call(r -> SDKCoreHelper.getLongLockPwdList(M1, r))), "targetId").toString());
        assertFalse(server.lockById(id).longPwds.get(0).synced);
        json(call(r -> SDKCoreHelper.updateLongLockPwdStatus(M1, r)));
        assertTrue(server.lockById(id).longPwds.get(0).synced);
    }

    /** ID-card authorisations: list (all / by card type) and delete. */
    @Test
    public void idCardAuthorisationListAndDelete() {
        String id = setUpLocks();
        card(id, "C1", "1");
        card(id, "C2", "2");
        assertEquals("6100006", code(run(r -> SDKCoreHelper.authIdcardList(NONE, "", r))));
        assertEquals("[C1, C2]", values(list(behindCheck(NwModel.GET_AUTH_IDCARD_LIST, m("lockId", id, "cardType", "", "userName", "alice"))), "uid").toString());
        // An empty cardType lists every card; 2 lists only type 2.
        assertEquals("[C2]", values(list(behindCheck(NwModel.GET_AUTH_IDCARD_LIST, m("lockId", id, "cardType", "2", "userName", "alice"))), "uid").toString());
        // Deleting needs the uid and its matching dnCode.
        JsonObject ok = json(behindCheck(NwModel.DELETE_AUTH_IDCARD, m("lockId", id, "uid", "C1", "dnCode", "DNC1")));
        assertTrue(ok.get("message").getAsString().startsWith("授权删除成功"));
        assertEquals("[C2]", values(list(behindCheck(NwModel.GET_AUTH_IDCARD_LIST, m("lockId", id, "cardType", "", "userName", "alice"))), "uid").toString());
    }

    /** authManagement makes a manager; giveBackManagement drops the lock. */
    @Test
    public void authManagementAndGiveBack() {
        String id = setUpLocks();
        // Assigning authority with lockOwnerType 3 makes the target a holder of type 3.
        json(behindCheck(NwModel.LOCK_AUTH_ASSIGNMENT, m("userName", "alice", "lockId", id, "targetUserName", "bob", "startDate", "",
                "endDate", "", "lockOwnerType", "3")));
        assertEquals("3", server.lockById(id).holders.get("bob").ownerType);

        assertEquals("6100006", code(run(r -> SDKCoreHelper.giveBackManagement(NONE, "0", r))));
        // Giving back M2, the lock the user manages, drops it from the refetched list and leaves
        // M1 and M3.
        json(behindCheck(NwModel.GIVE_BACK_AUTHORITY, m("removeAllSubAuthority", "0", "lockId", lock(M2).getLockId(), "userName", "alice")));
        assertEquals("[" + M1 + ", " + M3 + "]", values(list(call(SDKCoreHelper::getLockList)), "mac").toString());
    }
}
