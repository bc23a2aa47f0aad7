package com.cynerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.core.nw.it.OnProgressUpdateListener;
import com.cynerix.stubs.LockServiceStub;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the SDK: permissions, Bluetooth on, a package signature, the
 * BleServiceM binding and looper idling; starts the lock-service stand-in and points the SDK at it.
 * Everything else runs through the SDK's own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final byte[] FACE = "face-of-alice".getBytes();
    protected Application app;
    protected ServiceController<BleServiceM> service;
    protected LockServiceStub server;

    @Before
    public void setUpHost() throws Exception {
        // The SDK keeps its state in singletons; each test starts from a new process's state.
        for (Class<?> c : new Class<?>[]{SDKCoreHelper.class, SdkConfig.class, AccountStore.class, SessionManager.class,
                LockManager.class, LockSdkDbHelper.class, DeviceInfo.class, CardInfo.class, UpdateManager.class,
                CmdController.class, CommandBuilder.class, BleServiceM.class}) {
            // Each listed class must keep its singleton in a static field named instance; a class
            // without one fails every test with NoSuchFieldException.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Also clears the default EventBus, so subscribers from an earlier test receive nothing.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Granted so that the SDK's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth().setEnabled(true);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // A fixed signature, so the package check sees the same value in every run.
        info.signatures = new Signature[]{new Signature("308201a2300d06092a864886f70d0101")};
        shadowOf(app.getPackageManager()).installPackage(info);
        service = Robolectric.buildService(BleServiceM.class);
        // A bind to BleServiceM is answered with this binder; the service itself is created later,
        // in init.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleServiceM.class), service.get().onBind(new Intent()));
        server = new LockServiceStub();
        // Must come after the singleton reset, because SdkConfig was cleared above.
        SdkConfig.getInstance().serverUrl = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ShadowBluetoothAdapter bluetooth() {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    /** Runs init(Context, listener) as an app does; the host creates the service it binds. */
    protected Result init() {
        Result result = new Result();
        SDKCoreHelper.init(app, result);
        // The host creates the bound service after init, and idling then delivers what init posted
        // to the main looper.
        service.create();
        idle();
        // updateDir is static and survives the reset, so it is set again on every init.
        UpdateManager.updateDir = SdkConfig.getInstance().baseDir + "/update/";
        return result;
    }

    /** init, then a password login (refused by the licence check) and a face login as userName. */
    protected Result initAndLogin(String userName) {
        init();
        server.addUser(userName, FACE);
        Result refused = new Result();
        // The refused password login is awaited before the face login starts.
        SDKCoreHelper.login("app-1", userName, "secret", "", "", refused);
        await(refused);
        Result result = new Result();
        SDKCoreHelper.loginFaceCheck(FACE, result);
        return await(result);
    }

    /**
     * Sends what a LockApi request behind the licence check sends, through LockApi's own NwModel,
     * handler and listener map: the licence check itself stays in force and refuses in a try.
     */
    protected Result behindCheck(int code, Map<String, String> params) {
        LockApi api = (LockApi) SDKCoreHelper.getInstance().service;
        // Each request gets a session made at the current time.
        SessionManager.getInstance().init(app, String.valueOf(System.currentTimeMillis()));
        Result result = new Result();
        // Registered under the code, so LockApi's handler answers this Result.
        api.mapListeners.put(code, result);
        api.nwModel.doRequest(code, params, null, result);
        return await(result);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the listener is answered (network replies come from other threads). */
    protected static Result await(Result result) {
        // Any success or error ends the wait; progress messages do not.
        waitFor(() -> !result.successes.isEmpty() || !result.errors.isEmpty());
        return result;
    }

    protected static void waitFor(BooleanSupplier done) {
        // The limit is 15 seconds. Each pass idles 10 ms of looper time and then sleeps 5 ms, so
        // replies from other threads can land.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Collects what a listener receives. */
    public static class Result implements OnProgressUpdateListener {
        public final List<String> successes = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public final List<String> progress = new ArrayList<>();

        @Override
        public void onSuccess(String json) {
            successes.add(json);
        }

        @Override
        public void onError(String code, String message) {
            // Code and message are joined by one space, which code() splits on.
            errors.add(code + " " + message);
        }

        @Override
        public void onProgressUpdate(String msg) {
            progress.add(msg);
        }

        /**
         * Returns the first success, else the first error, else null.
         */
        public String first() {
            return !successes.isEmpty() ? successes.get(0) : errors.isEmpty() ? null : errors.get(0);
        }
    }
}
