/* Stand-in for the CleverTap analytics SDK's ActivityLifecycleCallback (not served here):
 * register only logs with tag "CleverTap"; no activity tracking. */
package com.clevertap.android.sdk;

import android.app.Application;
import android.util.Log;

public final class ActivityLifecycleCallback {
    private ActivityLifecycleCallback() {
    }

    public static void register(Application application) {
        Log.i(CleverTapAPI.TAG, "ActivityLifecycleCallback.register " + application);
    }
}
