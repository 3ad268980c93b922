/*
 * Runs one location test per launch. onCreate logs whether location and Wi-Fi are on, registers
 * for updates on the main looper and posts a 30-second stop. onLocationChanged counts and logs
 * each fix, and on the third it ends early and removes the pending stop. onDestroy unregisters and
 * removes the pending stop in every case.
 */
package com.elrodex.bridge;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Asks for location fixes and logs them, with their isMock flag. The
 * provider defaults to gps; the "provider" extra picks another. It stops
 * after three fixes or 30 seconds.
 */
public class LocTest extends Activity implements LocationListener {
    static final String TAG = "ElrodexLocTest";
    final Handler h = new Handler(Looper.getMainLooper());
    LocationManager lm;
    /**
     * Only touched on the main thread, where both the fixes and the timeout arrive.
     */
    int fixes;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        lm = getSystemService(LocationManager.class);
        String provider = getIntent().getStringExtra("provider");
        if (provider == null) provider = LocationManager.GPS_PROVIDER;

        Log.i(TAG, "location " + (lm.isLocationEnabled() ? "on" : "off")
                + "; providers " + lm.getAllProviders()
                + ", enabled " + lm.getProviders(true)
                + "; asking " + provider);
        try {
            WifiManager wifi = getSystemService(WifiManager.class);
            // Any failure here is only logged, so the location test still runs.
            Log.i(TAG, "Wi-Fi " + (wifi == null ? "none"
                    : wifi.isWifiEnabled()
                    + ", SSID " + wifi.getConnectionInfo().getSSID()));
        } catch (Throwable t) { Log.i(TAG, "Wi-Fi: " + t); }

        try {
            // At most one fix per second, with no minimum distance.
            lm.requestLocationUpdates(provider, 1000, 0, this,
                    Looper.getMainLooper());
        } catch (Throwable t) {
            // For example, a missing location permission or an unknown provider; the activity ends
            // without waiting.
            Log.e(TAG, "requestLocationUpdates failed", t);
            finish();
            return;
        }
        h.postDelayed(() -> {
            Log.i(TAG, fixes + " fixes in 30 s");
            finish();
        }, 30000);
    }

    @Override public void onLocationChanged(Location l) {
        Log.i(TAG, String.format(
                "fix %d from %s: %.5f, %.5f, altitude %.1f, accuracy %.0f m, mock %b",
                ++fixes, l.getProvider(), l.getLatitude(), l.getLongitude(),
                l.getAltitude(), l.getAccuracy(), l.isMock()));
        if (fixes >= 3) {
            // Removes the pending 30-second stop, so its summary is never logged after an early
            // finish.
            h.removeCallbacksAndMessages(null);
            finish();
        }
    }

    @Override protected void onDestroy() {
        lm.removeUpdates(this);
        // A stop still pending, as when the activity goes before its third fix, goes with it.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
