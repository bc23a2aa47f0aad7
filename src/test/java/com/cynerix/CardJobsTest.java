/*
 * Runs the ID-card authorisation jobs end to end. A BleConnController, built as
 * startAuthentication would build it, runs on a pool thread against the installed lock that holds
 * the card fixture, while CardServerStub serves card reads on a local port. Each test checks the
 * listener's results, the card the lock service registered, the form posted to /authIdcard and
 * whether the card server was used. The card server is started before and stopped after each test,
 * so every test sees fresh read counts.
 */
package com.cynerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.cynerix.cardreader.CardReader;
import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.stubs.CardServerStub;
import com.cynerix.stubs.LockServiceStub;
import com.cynerix.stubs.LockStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CardJobsTest extends BleTestBase {
    /**
     * FACE_KEY is the cache key the controller's faceImagePath names; BIN is the image content
     * cached for the OCR path.
     */
    static final String FACE_KEY = "0312143005-1234", BIN = "idcard-front-and-back";
    /**
     * Listens on 39001, the port CardRulesTest uses as the card reader's base server.
     */
    final CardServerStub cardServer = new CardServerStub(39001, 1000);
    final CardServerStub.Card card = new CardServerStub.Card("0102030405060708", "10848E964C4ACEC7E8816698A5A5ACAD",
            "张三", "110101199001011234", "北京市东城区某街1号", "男", "19900101", "汉", "东城分局", "20200101-20400101",
            "photo-of-zhang-san".repeat(10).getBytes()).fingerprint("右手拇指", 90, new byte[40]);

    @Before
    public void startCardServer() throws Exception {
        cardServer.start();
    }

    @After
    public void stopCardServer() {
        cardServer.stop();
    }

    /** authIdcard after its checkEnv call (card info cleared, face cached, startAuthentication's controller run). */
    Result authIdcard(String realName) {
        // Sets the server's real-name flag and refetches the lock list so the controller reads it.
        // It clears CardInfo so no earlier read is reused and caches the face under FACE_KEY, then
        // runs the controller and waits for its answer.
        serverLock.authIdcardNeedRealName = realName;
        refreshLocks();
        CardInfo.getInstance().clear();
        AccountStore.getInstance().putCache(FACE_KEY, Base64Util.encode(FACE));
        Result r = new Result();
        Executors.newCachedThreadPool().execute(authController("lock_auth_idcard", "front door", "2024-01-01 08:00",
                "2030-12-31 20:00", FACE_KEY, r));
        return awaitBle(r);
    }

    /** The server registered the lock's card and the lock holds the server's auth list. */
    LockServiceStub.Card registered() {
        // The lock's auth list must equal the server's listDetail in hex, which shows the session
        // synced the list after registering. The first server card must carry the fixture's uid
        // and DN.
        assertEquals(server.authList(serverLock.lockId).get("listDetail").getAsString(), LockStub.toHex(lock.authList));
        LockServiceStub.Card c = serverLock.cards.get(0);
        assertEquals(card.uid + card.dn, c.uid + c.dnCode);
        return c;
    }

    @Test
    public void authIdcardWithRealNameReadsTheCardThroughTheCardServer() {
        card.placeOn(lock);
        // With real name required the card goes through the card server exactly once, and the
        // registered alias is the holder's name rather than the remark.
        Result r = authIdcard("1");
        assertEquals("[] 1", r.errors + " " + r.successes.size());
        assertEquals(1, cardServer.reads);
        LockServiceStub.Card c = registered();
        assertEquals(card.name + card.cardNo + card.name, c.name + c.cardNo + c.alias);
        // The posted form carries the card details field by field, plus the card photo and the
        // cached face, both Base64.
        Map<String, String> form = server.lastForm("/authIdcard");
        assertEquals(card.address + card.sex + card.birth + card.ethnicity + card.authority + card.period,
                form.get("address") + form.get("sexL") + form.get("bornL") + form.get("nationL") + form.get("police")
                        + form.get("activityL"));
        assertEquals(Base64Util.encode(card.photo) + Base64Util.encode(FACE), form.get("idcardImg") + form.get("faceImg"));
    }

    @Test
    public void authIdcardOfACardTheServerKnowsSkipsTheCardServer() {
        // For a card the server already knows, without real name, there is no card-server exchange
        // and the card answers no APDUs; the alias is the remark.
        server.addCard(card.uid, card.dn, card.name);
        card.placeOn(lock);
        Result r = authIdcard("0");
        assertEquals("[] 1", r.errors + " " + r.successes.size());
        assertEquals("[] 0", cardServer.exchanges + " " + card.answered);
        assertEquals("front door", registered().alias);
    }

    @Test
    public void authIdcardByOcrAfterAFailedCardRead() {
        Result none = new Result();
        CardInfo.getInstance().ocrData = "姓名张三";
        // OCR with no prior read is refused with 6300001.
        SDKCoreHelper.authIdcardByOcr(BIN, none);
        assertEquals("6300001", none.errors.get(0).split(" ")[0]);

        // The card goes away after three answers, so the read fails with 100011 followed by the
        // card server's last failure text.
        card.removeAfter = 3;
        card.placeOn(lock);
        Result read = authIdcard("1");
        assertEquals("[100011 读卡失败" + cardServer.lastFailure + "]", read.errors.toString());
        // a read result message without a result fails the read instead of crashing the handler
        BleConnController failed = new BleConnController(app, MAC, "lock_auth_idcard");
        failed.authIdcardNeedRealName = "1";
        failed.uiHandler.handleMessage(Message.obtain(null, CardReader.READ_SUC));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> !SdkConfig.getInstance().bleConnected);

        CardInfo info = CardInfo.getInstance();
        // Filled in as after a read: OCR text, name, card number and owner type.
        info.ocrData = "姓名张三 公民身份号码110101199001011234";
        info.name = card.name;
        info.cardNo = card.cardNo;
        info.ownerType = 1;
        // authIdcardByOcr after its checkEnv call
        AccountStore.getInstance().putCache("ocr_idcard_bin", Base64Util.encode(BIN.getBytes()));
        // idcardImg holds only the cache key. The posted idcardImg must be the cached content, so
        // the controller resolves the key before posting.
        info.idcardImg = "ocr_idcard_bin";
        LockListEntity.Lock l = LockManager.getInstance().findLockByMac(info.mac);
        BleConnController c = new BleConnController(app, l.getMac(), "lock_open_by_mac");
        c.setAuthListNoServer(l.getListNo());
        c.pendingActionType = "authzByOCR-bluetooth";
        c.lockId = l.getLockId();
        c.startDate = 1;
        c.authCheckType = "3";
        Result ocr = new Result();
        c.resultListener = ocr;
        new Thread(c).start();
        awaitBle(ocr);
        assertEquals("[]", ocr.errors.toString());
        // The success message starts with the ID-card authorisation success text.
        assertTrue(ocr.successes.get(0), ocr.successes.get(0).startsWith("{\"status\":\"1\",\"message\":\"身份证授权成功"));
        LockServiceStub.Card registered = registered();
        assertEquals(card.name + card.cardNo, registered.name + registered.cardNo);
        assertEquals(Base64Util.encode(BIN.getBytes()), server.lastForm("/authIdcard").get("idcardImg"));
    }
}
