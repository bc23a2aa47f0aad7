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
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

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

    @Test
    public void run() {
        SDKCoreHelper.init(app, print("init"));
        service.create();
        idle();
    }
}
