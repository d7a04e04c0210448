/* Stand-in for the CleverTap analytics SDK's CleverTapAPI (not served here): nothing is sent
 * anywhere; every call is only logged with tag "CleverTap" so a test can read the log. */
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CleverTapAPI {
    static final String TAG = "CleverTap";

    private static CleverTapAPI instance;

    public final EventHandler event = new EventHandler();
    public final DataHandler data = new DataHandler();

    /**
     * A new random id for each process here, while the SDK's CleverTap ID stays the same across
     * launches.
     */
    private final String cleverTapId = UUID.randomUUID().toString();

    private CleverTapAPI() {
    }

    public static synchronized CleverTapAPI getInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public String getCleverTapID() {
        return cleverTapId;
    }

    public static void createNotification(Context context, Bundle extras) {
        Log.i(TAG, "createNotification " + extras);
    }

    /** Type of the {@code event} field. */
    public static final class EventHandler {
        EventHandler() {
        }

        public void push(String eventName, Map<String, Object> props) {
            Log.i(TAG, "event " + eventName + " " + props);
        }

        public void push(String eventName, HashMap<String, Object> details,
                ArrayList<HashMap<String, Object>> items) {
            Log.i(TAG, "event " + eventName + " " + details + " items " + items);
        }
    }

    /** Type of the {@code data} field. */
    public static final class DataHandler {
        DataHandler() {
        }

        public void pushGcmRegistrationId(String regId, boolean register) {
            Log.i(TAG, "pushGcmRegistrationId " + regId + " " + register);
        }
    }
}
