/*
 * Tests the rules the account and lock-service jobs follow: which locks each action may use, how
 * long the offline lock list stays usable, how payloads and session keys are encoded, and how
 * NwModel turns server answers and transport failures into SDK error codes. Each test either sets
 * singleton state directly (LockManager, IdRecordDao, SessionManager) or drives SDKCoreHelper
 * against the LockServiceStub server that SdkTestBase starts. It then compares what a Result
 * listener or the NwModel handler collected with the expected values.
 */
package com.cynerix;

import static com.cynerix.LockServiceJobsTest.M1;
import static com.cynerix.LockServiceJobsTest.call;
import static com.cynerix.LockServiceJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.core.nw.entity.SdkCommonEntity;
import com.cynerix.sdkjni.HzbtJni;
import com.cynerix.stubs.LockServiceStub;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/** The rules the account and lock-service jobs rest on. */
public class NetRulesTest extends SdkTestBase {

    /**
     * Builds a lock carrying only the fields these cases vary; every other field stays at its
     * default.
     */
    private static LockListEntity.Lock lock(String mac, String ownerType, String lockType, String realName) {
        LockListEntity.Lock l = new LockListEntity.Lock();
        l.setMac(mac);
        l.setOwnerType(ownerType);
        l.setLockType(lockType);
        l.setAuthIdcardNeedRealName(realName);
        return l;
    }

    /** LockManager keeps the locks each action allows by owner type, lock type and real-name flag. */
    @Test
    public void lockFiltersByActionAndOwnerType() {
        List<LockListEntity.Lock> locks = new ArrayList<>();
        locks.add(lock("O1", "1", "5", "0"));
        locks.add(lock("O2", "2", "5", "1"));
        locks.add(lock("O3", "3", "5", "0"));
        locks.add(lock("O5", "5", "5", "0"));
        locks.add(lock("R5", "5", "5", "1"));
        locks.add(lock("T1", "1", "3", "0"));
        LockManager.getInstance().setLocks(locks);
        // Each row pairs an action with the MACs, in list order, that the filter must accept. For
        // example, O3 (owner type 3) passes manager but not unbind_lock. R5 (owner 5, real-name 1)
        // passes lock_auth_idcard while O5 (owner 5, real-name 0) does not. An unknown action
        // accepts no lock.
        String[][] cases = {{"unbind_lock", "O1 O2 O5 R5 T1"}, {"manager", "O1 O3 T1"}, {"lock_share", "O1 O3 T1"},
                {"lock_auth_idcard", "O1 O3 R5 T1"}, {"lock_auth_card_a", "O1 O3 T1"}, {"lock_delete", "O1 O2 O3 O5 R5 T1"},
                {"lock_delete_by_select", "O1 T1"}, {"pay_deposit", "O1 O2 O5 R5 T1"}, {"lock_open", "O1 O3 O5 R5 T1"},
                {"lock_pwd_set", "O1 O3 O5 R5"}, {"no_such_action", ""}};
        for (String[] c : cases) {
            StringBuilder found = new StringBuilder();
            for (LockListEntity.Lock l : locks) {
                // The MAC is passed lower-cased while the locks hold it upper-case, so the
                // expected lists hold only if the lookup ignores case.
                if (LockManager.getInstance().findFilteredLockByMac(c[0], l.getMac().toLowerCase()) != null) {
                    // Joins hits with single spaces so the result compares directly with the row's
                    // second column.
                    found.append(found.length() == 0 ? "" : " ").append(l.getMac());
                }
            }
            // The action name is the assertion message, so a failure names the row that broke.
            assertEquals(c[0], c[1], found.toString());
        }
    }

    /** Offline days (default 3 when unset or not a number) and the clock-back rule. */
    @Test
    public void offlineListKeepsToTheOfflineDaysAndRefusesAClockSetBack() {
        initAndLogin("alice");
        server.grant(M1, "alice", "1");
        // The online list is fetched first so the account has a synced list for the offline call
        // to work from.
        call(SDKCoreHelper::getLockList);
        long hour = 3600 * 1000L, now = System.currentTimeMillis();
        // Columns are the offline-days setting, hours since the last sync, the last open time and
        // the expected first error code or ok. With the default of 3 days (72 hours), 71 hours
        // passes and 73 fails. An empty setting passes at 71 hours, and a non-number fails at 73
        // as if it were 3. A setting of 10 allows 200 hours. A last open time one hour ahead of
        // now counts as a clock set back and fails, while one hour behind passes.
        Object[][] cases = {{"3", 71 * hour, 0L, "ok"}, {"3", 73 * hour, 0L, "100001"}, {"", 71 * hour, 0L, "ok"},
                {"x", 73 * hour, 0L, "100001"}, {"10", 200 * hour, 0L, "ok"}, {"3", hour, now - hour, "ok"},
                {"3", hour, now + hour, "100001"}};
        IdRecordDao ids = new IdRecordDao(app);
        for (Object[] c : cases) {
            // The record is read, changed and saved again for every case, so each offline call
            // sees only that case's three values.
            IdRecord rec = ids.findById("alice");
            rec.retain1 = (String) c[0];
            // The sync time is relative to now, so the age the SDK sees is the case's hours plus
            // the few milliseconds the loop takes.
            rec.listSyncTime = System.currentTimeMillis() - (Long) c[1];
            rec.lastOpenTime = (Long) c[2];
            ids.save(rec);
            Result r = run(SDKCoreHelper::getOffLineLockList);
            // Only the part before the first space of the first error is compared, so the message
            // wording does not matter.
            assertEquals(c[0] + " " + c[1], c[3], r.errors.isEmpty() ? "ok" : r.errors.get(0).split(" ")[0]);
        }
    }

    /** HzbtJni and SessionManager follow the rule the stand-in decodes with. */
    @Test
    public void encodeDecodeAndSessionKeyFollowTheStandInRule() {
        init();
        // The text mixes multibyte characters, a space, = and &, so the round trip must keep all
        // of them intact.
        String enc = HzbtJni.encode(app, "0123456789abcdef", "门锁 lock=1&x");
        assertEquals(LockServiceStub.encode("0123456789abcdef", "门锁 lock=1&x"), enc);
        assertEquals("门锁 lock=1&x", HzbtJni.decode(app, "0123456789abcdef", enc));
        // Input that does not decode yields an empty string rather than an exception.
        assertEquals("", HzbtJni.decode(app, "0123456789abcdef", "XYZ"));

        SessionManager s = SessionManager.getInstance();
        AccountStore.getInstance().setUid("u10001");
        s.mac = "02:00:00:00:00:00";
        // With a uid set, init gives type 1 and a token that starts with the uid and ends with the
        // time passed in.
        s.init(app, "1700000000123");
        assertEquals("1", s.type);
        assertTrue(s.sessionToken.startsWith("u10001") && s.sessionToken.endsWith("1700000000123"));
        assertEquals(LockServiceStub.sessionKey("1700000000123", s.sessionToken), s.sessionKey);
        String uidKey = s.sessionKey;

        AccountStore.getInstance().setUid("");
        SdkConfig.getInstance().appId = "13800138000";
        // With the uid cleared, the type becomes 0 and the key is built from an empty token. That
        // key must differ from the uid-based key for the same time.
        s.init(app, "1700000000123");
        assertEquals("0", s.type);
        assertEquals(LockServiceStub.sessionKey("1700000000123", ""), s.sessionKey);
        assertNotEquals(uidKey, s.sessionKey);
    }

    /** stepSucessSdk/handleError map answers and transport errors to the SDK codes. */
    @Test
    public void nwModelMapsServerAnswersAndTransportErrors() {
        init();
        List<Object> handled = new ArrayList<>();
        // The handler keeps the obj of every message NwModel posts, in order, so handled.get(0) is
        // the first successful answer.
        NwModel nw = new NwModel(app, SdkConfig.getInstance().getRequestQueue(), (Message msg) -> handled.add(msg.obj));
        String time = "1700000000123";
        SessionManager.getInstance().init(app, time);
        Result r = new Result();
        nw.doRequest(NwModel.GET_LOCK_ABC, null, null, r);
        // Reads back the value doRequest kept under the request code and the time in seconds
        // (1700000000 for 1700000000123). It is the key the encoded reply below must be built
        // with.
        String key = SessionManager.getInstance().getValue(NwModel.GET_LOCK_ABC + 1700000000);
        nw.stepSucessSdk(NwModel.GET_LOCK_ABC, SdkCommonEntity.class, time,
                "{\"status\":\"1\",\"data\":\"" + LockServiceStub.encode(key, "{\"status\":\"1\",\"message\":\"m\",\"data\":\"d\"}") + "\"}");
        // Delivery goes through the main looper, so nothing reaches handled until it is idled.
        idle();
        assertEquals("d", ((SdkCommonEntity) handled.get(0)).getData());

        // These five answers give the first five expected errors in order. Status 3002 passes its
        // own code and message through. 5001 becomes 6000005 and also sends the login-again
        // broadcast checked below. Status 0 with an empty message becomes plain 6000004. Array
        // data where encoded text is expected becomes a parse error. An empty body becomes 6000004
        // with 13001.
        String[] answers = {"{\"status\":\"3002\",\"message\":\"无权限\"}", "{\"status\":\"5001\",\"message\":\"token参数错误\"}",
                "{\"status\":\"0\",\"message\":\"\"}", "{\"status\":\"1\",\"data\":[1]}", ""};
        for (String a : answers) nw.stepSucessSdk(NwModel.GET_LOCK_ABC, SdkCommonEntity.class, time, a);
        // sent without a session type: no time, the answer is read as it is
        nw.stepSucessSdk(NwModel.GET_LOCK_ABC, SdkCommonEntity.class, null, "{\"status\":\"1\",\"message\":\"m\",\"data\":\"plain\"}");
        idle();
        // Index 1 because none of the five failing answers reached the handler.
        assertEquals("plain", ((SdkCommonEntity) handled.get(1)).getData());
        // An SSL handshake cause maps to 6000001 and a Volley timeout to 6000002. Any other cause
        // maps to 6000004 with the cause's message in brackets.
        nw.handleError(new VolleyError(new SSLHandshakeException("handshake failed")), NwModel.GET_LOCK_ABC, null, null, null);
        nw.handleError(new TimeoutError(), NwModel.GET_LOCK_ABC, null, null, null);
        nw.handleError(new VolleyError(new IllegalStateException("boom")), NwModel.GET_LOCK_ABC, null, null, null);
        assertEquals("[3002 无权限, 6000005 登录已失效，请重新登录, 6000004 服务器或数据错误, 6000004 服务器或数据错误(数据解析错误), "
                + "6000004 服务器或数据错误(13001), 6000001 非法请求，服务器证书校验失败, 6000002 网络请求超时, 6000004 服务器或数据错误(boom)]",
                r.errors.toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.cynerix.login.again".equals(i.getAction())));

        server.addUser("alice", FACE);
        call(x -> SDKCoreHelper.login("app-1", "alice", "secret", "", "", x));
        call(x -> SDKCoreHelper.loginFaceCheck(FACE, x));
        LockApi api = (LockApi) SDKCoreHelper.getInstance().service;
        // Pointing the logged-in NwModel at a path the server does not serve gives 6000004 with
        // the HTTP status 404 in brackets.
        api.nwModel.url = server.baseUrl() + "/none";
        assertEquals("[6000004 服务器或数据错误(404)]", call(SDKCoreHelper::getLockList).errors.toString());
        // With the server stopped, no connection can be made, so the same call fails with 6000003
        // instead.
        server.stop();
        assertEquals("[6000003 网络连接失败，请检查网络]", call(SDKCoreHelper::getLockList).errors.toString());
    }
}
