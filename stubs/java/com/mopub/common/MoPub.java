/* Stand-in for the MoPub SDK's MoPub entry point (not served here): initialization always
 * succeeds, reported on the main looper. */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    private static volatile boolean sdkInitialized;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
            final SdkInitializationListener sdkInitializationListener) {
        // This is true as soon as initializeSdk returns, while the real SDK reports true only once
        // initialization finishes.
        sdkInitialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sdkInitializationListener != null) {
                    sdkInitializationListener.onInitializationFinished();
                }
            }
        });
    }

    public static void onDestroy(Activity activity) {
    }
}
