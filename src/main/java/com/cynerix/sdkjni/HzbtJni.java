/*
 * Exposes static methods implemented in the native library hzbtjni, which the static block loads
 * when the class initializes, before any of them can run.
 */
package com.cynerix.sdkjni;

public class HzbtJni {


    static {
        // If the library cannot be found, loadLibrary throws, class initialization fails, and none
        // of these methods can be called.
        System.loadLibrary("hzbtjni");
    }

    public static native String encode(Object context, String content, String pin);

    public static native String decode(Object context, String content, String pin);

    public static native int deleteF();

    public static native int checkEnv(Object context);

    public static native int authFileWrite(String content);

    public static native String getSeed();

    public static native String getSUrl();
}
