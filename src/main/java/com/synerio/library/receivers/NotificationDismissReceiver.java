/*
 * Handles the broadcast sent when one of this library's notifications is dismissed. It logs each
 * extra with its value and class, copies title, msg and promo_id into a map with empty-string
 * defaults, initializes ClientUtils with the context, and passes the map to DataService's
 * notificationDismissed.
 */
package com.synerio.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("CANDELA", getClass().getName() + ".onReceive");
        Log.d("CANDELA", "Received notification: " + intent.getExtras());
        Log.d("CANDELA", "data: " + intent + ", " + (intent != null ? intent.getExtras() : "no data"));
        if (intent != null && intent.getExtras() != null) {
            for (String k : intent.getExtras().keySet()) {
                Object val = intent.getExtras().get(k);
                Log.d("CANDELA", String.format("%s %s (%s)", k, (val != null ? val.toString() : ""), (val != null ? val.getClass().getName() : "null")));
            }
        }
        Map<String,String> data = new HashMap<>();
        data.put("title", intent.getExtras().getString("title", ""));
        data.put("msg", intent.getExtras().getString("msg", ""));
        // Senders leave promo_id out when it is empty, so it arrives here as an empty string.
        data.put("promo_id", intent.getExtras().getString("promo_id", ""));
        
        ClientUtils.init(context);
        
        DataService.getInstance().notificationDismissed(data);
    }
}
