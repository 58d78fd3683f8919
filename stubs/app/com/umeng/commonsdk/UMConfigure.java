/*
 * Stand-in for the push SDK's configuration entry (see README: the served SDK can't run here).
 * It keeps what it is given; there is no analytics or network behind it.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static String pushSecret;
    public static int deviceType;
    public static boolean logEnabled;

    public static void init(Context context, int deviceType, String pushSecret) {
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
