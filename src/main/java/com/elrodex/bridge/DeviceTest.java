/*
 * A broadcast receiver that, on any intent, logs the Build constants, two ROM properties, the
 * receiving context's screen configuration and the global device_name setting under the tag
 * ElrodexDevice. It ends with a "done" line so a reader of the log can tell the set is complete.
 */
package com.elrodex.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Log what the ROM actually reports: brand, model, fingerprint, screen, device name.
 */
public class DeviceTest extends BroadcastReceiver {

    static final String TAG = "ElrodexDevice";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "brand " + Build.BRAND
                + ", manufacturer " + Build.MANUFACTURER
                + ", model " + Build.MODEL
                + ", device " + Build.DEVICE
                + ", product " + Build.PRODUCT);
        Log.i(TAG, "board " + Build.BOARD
                + ", hardware " + Build.HARDWARE
                + ", type " + Build.TYPE
                + ", tags " + Build.TAGS);
        Log.i(TAG, "fingerprint " + Build.FINGERPRINT);

        // The two a ROM sets to say what the device is.
        Log.i(TAG, "characteristics " + prop("ro.build.characteristics")
                + ", marketname " + prop("ro.product.marketname"));

        Configuration c = context.getResources().getConfiguration();
        // The size class is the screenLayout value masked with SCREENLAYOUT_SIZE_MASK, so it is
        // one of the Configuration SCREENLAYOUT_SIZE constants.
        Log.i(TAG, "screen " + c.screenWidthDp + "x" + c.screenHeightDp + " dp"
                + ", smallest " + c.smallestScreenWidthDp + " dp"
                + ", size class " + (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                + ", density " + c.densityDpi);

        // A setting that is unset comes back as null, which the concatenation prints as "null".
        Log.i(TAG, "device name " + Settings.Global.getString(
                context.getContentResolver(), "device_name"));
        Log.i(TAG, "done");
    }

    /** A system property, read through reflection. */
    static String prop(String name) {
        // Read through reflection because SystemProperties is not part of the SDK. Any failure
        // returns "? " followed by the throwable, so the log line still appears.
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            return (String) sp.getMethod("get", String.class).invoke(null, name);
        } catch (Throwable t) {
            return "? " + t;
        }
    }
}
