package com.cynerix;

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
import com.cynerix.core.nw.it.OnResultListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the Android host's part for the SDK: permissions, a package signature, the BleServiceM
 * binding, and looper idling. Everything else runs through the SDK's own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected ServiceController<BleServiceM> service;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth().setEnabled(true);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature("308201a2300d06092a864886f70d0101")};
        shadowOf(app.getPackageManager()).installPackage(info);
        service = Robolectric.buildService(BleServiceM.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleServiceM.class), service.get().onBind(new Intent()));
    }

    protected ShadowBluetoothAdapter bluetooth() {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    /** Runs init(Context, listener) as an app does and waits until the service is bound. */
    protected Result init() {
        Result result = new Result();
        SDKCoreHelper.init(app, result);
        // The host creates the bound service once the SDK asks for it.
        service.create();
        idle();
        return result;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Collects what a listener receives. */
    public static class Result implements OnResultListener {
        public final List<String> successes = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();

        @Override
        public void onSuccess(String json) {
            successes.add(json);
        }

        @Override
        public void onError(String code, String message) {
            errors.add(code + " " + message);
        }
    }
}
