/*
 * Runs the SDK end to end as a JUnit test, which main can also start from the command line. The
 * run method first initializes the SDK and creates the service. It then gives the server a user
 * and two lock grants, and makes one SDK call per job. Each job hands the SDK a Result that also
 * prints the answer, and waits on it before the next job starts. The calls therefore run strictly
 * in order.
 */
package com.cynerix.example;

import com.cynerix.SdkTestBase;
import com.cynerix.core.SDKCoreHelper;
import com.cynerix.core.nw.it.OnResultListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * The SDK as an app uses it, on Robolectric as the Android host (see README "Example").
 */
public class Example extends SdkTestBase {

    public static void main(String[] args) {
        // Each failure's stack trace is printed first. The process then exits with 0 only when
        // every test passed, and with 1 otherwise.
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every answer is printed with the job name in front, such as "getLockList ->
     * onSuccess(\"...\")" or "login -> onError(code, message)", using the values the SDK passed.
     */
    static OnResultListener print(final String job) {
        return new OnResultListener() {
            @Override
            public void onSuccess(String json) {
                System.out.println(job + " -> onSuccess(\"" + json + "\")");
            }

            @Override
            public void onError(String code, String message) {
                System.out.println(job + " -> onError(" + code + ", " + message + ")");
            }
        };
    }

    /** Runs one job and waits for its answer, which print shows. */
    static void job(final String name, java.util.function.Consumer<Result> call) {
        final OnResultListener out = print(name);
        // super runs before printing, so Result's own handling of the answer has happened by the
        // time the line appears.
        Result result = new Result() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                out.onSuccess(json);
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                out.onError(code, message);
            }
        };
        call.accept(result);
        // Blocking here makes login finish before the calls after it start.
        await(result);
    }

    @Test
    public void run() {
        // The SDK is initialized and the service created, and idle() is called, before any job
        // runs.
        SDKCoreHelper.init(app, print("init"));
        service.create();
        idle();
        // The stand-in's state: a user with a registered face, who holds two locks.
        server.addUser("alice", FACE);
        // The lock MACs use colons here. The share and password-list jobs below pass the first one
        // without colons, as "AABBCCDDEE01".
        server.grant("AA:BB:CC:DD:EE:01", "alice", "1");
        server.grant("AA:BB:CC:DD:EE:02", "alice", "3");

        job("login", r -> SDKCoreHelper.login("app-1", "alice", "secret", "", "", r));
        job("loginFaceCheck", r -> SDKCoreHelper.loginFaceCheck(FACE, r));
        job("getSysConfig", SDKCoreHelper::getSysConfig);
        job("getLockList", SDKCoreHelper::getLockList);
        job("getOffLineLockList", SDKCoreHelper::getOffLineLockList);
        job("getProvince", SDKCoreHelper::getProvince);
        job("shareVistorPwd", r -> SDKCoreHelper.shareVistorPwd("AABBCCDDEE01", "bob", "2024-01-01", "2030-12-31", "guest", "1", r));
        job("getLongLockPwdList", r -> SDKCoreHelper.getLongLockPwdList("AABBCCDDEE01", r));
        // This MAC is not one of the two granted to alice, and the printed answer shows how the
        // SDK reports that.
        job("unbindLock", r -> SDKCoreHelper.unbindLock("00:11:22:33:44:55", r));
    }
}
