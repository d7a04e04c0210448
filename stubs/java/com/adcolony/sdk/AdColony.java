/* Stand-in for the AdColony SDK's AdColony entry point (not served here): configure only logs. */
package com.adcolony.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class AdColony {
    private AdColony() {
    }

    /**
     * Always true here; the SDK's configure returns false when setup fails.
     */
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        Log.i("AdColony", "configure " + appId + " " + Arrays.toString(zoneIds));
        return true;
    }
}
