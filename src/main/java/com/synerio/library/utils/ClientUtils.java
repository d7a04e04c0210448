package com.synerio.library.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.data.services.DataService;
import com.synerio.library.receivers.AlarmReceiver;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is the main ClientUtils entry point with common methods to data or views
 */
@SuppressWarnings("unused")
public class ClientUtils {
    /**
     * Reference to the current context
     */
    private static Context mContext = null;

    /**
     * Initializes the utils with the given context, unless an activity context is already set
     */
    public static void init(Context context) {
        // An Application context is always replaced by the next one passed in, but once any other
        // context (such as an Activity) is held, later calls keep it and only log.
        if (mContext == null || mContext instanceof Application) {
            mContext = context;
            Log.i("CANDELA", "ClientUtils initialized with " + mContext);
            // AdColony needs an Activity, so it is configured only when the new context is one and
            // the app id resource is not empty.
            if (context instanceof Activity && !TextUtils.isEmpty(context.getString(R.string.adcolony_app_id))) {
                Log.i("CANDELA", "Configuring adcolony with app " + context.getString(R.string.adcolony_app_id) + " and zone " + context.getString(R.string.adcolony_zone_id));
                AdColony.configure((Activity) context, context.getString(R.string.adcolony_app_id), context.getString(R.string.adcolony_zone_id));
            }
        } else {
            Log.i("CANDELA", "ClientUtils *ALREADY* initialized with " + mContext + ". Skipping " + context);
        }
    }

    /**
     * Method to call when app enter foreground state
     */
    public static void resume(Context context) {
        Log.i("CANDELA", "ClientUtils resuming client...");
        // Delegates to init, so the resumed context takes effect only while the stored one is null
        // or an Application.
        init(context);
    }

    /**
     * Generate the client headers for any external HTTP client call
     */
    public static Map<String, String> clientHeaders() {
        // Check for existent client
        if (mContext == null) {
            // Fails with an explicit message instead of a NullPointerException on mContext further
            // down.
            throw new UnsupportedOperationException("ClientUtils not initialized");
        }
        Map<String, String> deviceHeaders = new HashMap<>();
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        // Milliseconds since the epoch, as decimal text.
        deviceHeaders.put("X-Recargadobleacuba-Timestamp", "" + System.currentTimeMillis());
        deviceHeaders.put("X-Recargadobleacuba-App", mContext.getPackageName());
        // Empty string when the preference has never been stored.
        deviceHeaders.put("X-Recargadobleacuba-Token", preferences.getString("recargadobleacuba_identifier_for_vendor", ""));
        // MD5 of "deviceId|deviceName|model"; the name is encoded with the platform default
        // charset and decoded as UTF-8, which leaves it unchanged when the default is UTF-8.
        deviceHeaders.put("X-Recargadobleacuba", DigestUtils.md5(getDeviceId() + "|" + new String(getDeviceName().getBytes(), Charset.forName("UTF8")) + "|" + getDeviceModel()));
        return deviceHeaders;
    }

    /**
     * Retrieve current client info
     */
    public static Map<String, String> clientInfo() {
        // Check for existent client
        if (mContext == null) {
            throw new UnsupportedOperationException("ClientUtils not initialized");
        }
        // Retrieve package info
        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        String myVersionName = "";
        try {
            // versionName stays "" if the package lookup fails.
            myVersionName = packageManager.getPackageInfo(packageName, 0).versionName; // Get Version name
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Build info map
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("locale", Locale.getDefault().toString());
        deviceInfo.put("name", getDeviceName());
        deviceInfo.put("model", getDeviceModel());
        deviceInfo.put("system_name", "Android");
        deviceInfo.put("system_version", Build.VERSION.RELEASE);
        // Maps to null when the SERIAL field cannot be read.
        deviceInfo.put("serial", getDeviceSerialNumber());
        deviceInfo.put("identifier_for_vendor", getDeviceId());
        deviceInfo.put("app", packageName);
        deviceInfo.put("version", myVersionName);
        // "1" only when Play Services reports SUCCESS.
        deviceInfo.put("push_enabled", checkPlayServices() ? "1" : "0");
        deviceInfo.put("carrier_country", carrierCountry());
        deviceInfo.put("carrier_prefix", carrierPrefix());
        deviceInfo.put("conn_ssid", connectionInfo());
        deviceInfo.put("conn_type", connectionType());
        // Add coff calculated from the mobile number
        if (!TextUtils.isEmpty(getMyMobile())) {
            // Drops the first character of the stored mobile. Example: "+12345" gives m1 "12345",
            // offset round(2.5) = 3, Base1 "345", Base2 "12", and 12 * 345 = "4140".
            String m1 = getMyMobile().substring(1);
            // Math.round rounds halves up, so on odd lengths Base1 takes the longer half.
            int offset = (int) Math.round(m1.length() * 0.5);
            String m1Base1 = m1.substring(m1.length() - offset, m1.length());
            String m1Base2 = m1.substring(0, m1.length() - offset);
            // A stored mobile of two characters leaves Base2 empty, and any non-digit leaves a
            // half unparseable; new Float then throws NumberFormatException, and carrier_coff is
            // left out.
            try {
                float m1Base1Float = new Float(m1Base1);
                float m1Base2Float = new Float(m1Base2);
                // The product is computed in float, so results above 16777216 (2^24) come out
                // rounded before longValue; changing the type would change the value sent.
                String codeBase = "" + new Float(m1Base1Float * m1Base2Float).longValue();
                deviceInfo.put("carrier_coff", codeBase);
            } catch (NumberFormatException ignored) {
                Log.w("CANDELA", "No COFF FOUND");
            }
        }
        // Add current location
        try {
            // Assumes the application class is App; any exception, including a failed cast, is
            // swallowed and the location keys are left out.
            if (((App) mContext.getApplicationContext()).myLocation != null) {
                deviceInfo.put("latitude", "" + ((App) mContext.getApplicationContext()).myLocation.getLatitude());
                deviceInfo.put("longitude", "" + ((App) mContext.getApplicationContext()).myLocation.getLongitude());
            }
        } catch (Exception ignored) {
            Log.w("CANDELA", "No LOCATION FOUND");
        }
        // Add clevertap ID
        try {
            // clevertap_id is added only when an ID exists; SDK failures just leave it out.
            if (CleverTapAPI.getInstance(mContext).getCleverTapID() != null) {
                deviceInfo.put("clevertap_id", CleverTapAPI.getInstance(mContext).getCleverTapID());
            }
        } catch (Exception ignored) {
            Log.w("CANDELA", "No ClevertapID FOUND");
        }
        return deviceInfo;
    }

    /**
     * Read by reflection; returns null when the field is missing or unreadable.
     */
    private static String getDeviceSerialNumber() {
        String s = null;
        try {
            s = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            Log.e("CANDELA", "[ERROR] Error!", ignored);
        }
        return s;
    }

    private static String getDeviceId() {
        String string = "NoAndroidId";
        try {
            // "NoAndroidId" remains only when this lookup throws.
            string = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            Log.e("CANDELA", "[ERROR] Error!", ignored);
        }
        return string;
    }

    /**
     * Only Errors are caught here; an Exception thrown by the Bluetooth calls reaches the caller.
     */
    private static String getDeviceName() {
        String name = "no-name";
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null && myDevice.getName() != null) {
                name = myDevice.getName();
            } else {
                name = "no-name";
            }

        } catch (Error e) {
            Log.e("CANDELA", e.getMessage(), e);
            name = "name-error";
        }
        return name;
    }

    /**
     * startsWith is case-sensitive. Example: manufacturer "samsung", model "SM-G900" gives
     * "Samsung SM-G900"; a model that already starts with the manufacturer is only capitalized.
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    /**
     * Returns "" for null or empty input and changes only the first character.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /*
     * Check the device to make sure it has the Google Play Services APK.
     */
    private static boolean checkPlayServices() {
        // Any result other than SUCCESS counts as unavailable, including states the user could
        // resolve.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e("CANDELA", "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * Request the current device for push notifications
     */
    public static void requestPushNotifications() {
        Log.d("CANDELA", "Registering for push...");
        // Null when the metadata is absent or the package lookup fails.
        if (getSenderId() == null) {
            throw new UnsupportedOperationException("com.synerio.SENDER_ID not initialized");
        }
        registerForPush();
    }

    private static String getSenderId() {
        try {
            ApplicationInfo appInfo =
                    mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String string = appInfo.metaData.getString("com.synerio.SENDER_ID");
                // Extract sender id project number
                if (string != null && string.indexOf(":") != -1) {
                    string = string.substring(string.indexOf(":") + 1);
                }
                Log.i("CANDELA", "SENDER_ID: " + string);
                return string;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CANDELA", "Error: " + e.getMessage(), e);
        }
        return null;
    }

    private static void registerForPush() {
        // Re-reads the manifest metadata; RegisterAsyncTask reads it once more.
        Log.d("CANDELA", "SENDER_ID: " + getSenderId());
        if (!checkPlayServices()) {
            Log.e("CANDELA", "No valid Google Play Services APK found.");
            return;
        }
        String push_token = getRegistrationId();
        Log.d("CANDELA", "Current push_token: " + push_token);
        // Empty means no stored token or one stored under another app version; otherwise the
        // stored token is uploaded again on every call.
        if (push_token.isEmpty()) {
            registerInBackground();
        } else {
            Log.i("CANDELA", "push_token already registered");
            uploadToken(push_token);
        }
    }

    private static String getRegistrationId() {
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("recargadobleacuba_registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i("CANDELA", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("recargadobleacuba_appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i("CANDELA", "App version changed.");
            return "";
        }
        Log.d("CANDELA", "Already registered for push!");
        return registrationId;
    }

    /**
     * Get the app version from package info
     *
     * @return current app version
     */
    private static int getAppVersion() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The id and versionCode are always written together so getRegistrationId can spot an app
     * update; commit writes synchronously on the calling thread.
     */
    private static void storeRegistrationId(String regId) {
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i("CANDELA", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recargadobleacuba_registration_id", regId);
        editor.putInt("recargadobleacuba_appVersion", appVersion);
        editor.commit();
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground() {
        // Registration blocks on the network, so it runs in the task's background thread.
        new RegisterAsyncTask().execute((Void) null);
    }

    private static void uploadToken(String token) {
        DataService.getInstance().uploadToken(token);
    }

    /**
     * Method used to create a new alarm for the given id and register it to be displayed at the given date
     *
     * @param identifier Alarm event id
     * @param action     Alarm name to display
     * @param title      Alarm title
     * @param body       Alarm body
     * @param alertDate  Alarm scheduled date
     */
    public static void createNotification(Integer identifier, String action, String title, String body, Date alertDate) {
        // No icon extra is added when iconUrl is null.
        createNotification(identifier, action, title, body, alertDate, null);
    }

    /**
     * Method used to create a new alarm for the given id and register it to be displayed at the given date
     *
     * @param identifier Alarm event id
     * @param action     Alarm name to display
     * @param title      Alarm title
     * @param body       Alarm body
     * @param alertDate  Alarm scheduled date
     * @param iconUrl    Alarm icon url, optional
     */
    public static void createNotification(Integer identifier, String action, String title, String body, Date alertDate, String iconUrl) {
        // Cancel existent alarm
        cancelNotification(identifier);
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Build alarm intent
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra("body", body);
        intent.putExtra("title", title);
        intent.putExtra("action", action);
        // The identifier is sent as text; it is also the request code of the PendingIntent.
        intent.putExtra("promo_id", "" + identifier);
        if (!TextUtils.isEmpty(iconUrl)) {
            intent.putExtra("icon_url", iconUrl);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Action, category and component must stay identical to cancelNotification, or the cancel
        // there will not match this alarm.
        intent.setAction("android.media.action.DISPLAY_NOTIFICATION");
        // Schedule alarm
        Log.d("CANDELA", "Alarm " + identifier + " with body " + body);
        Log.d("CANDELA", "Alarm at " + alertDate);
        // Extras are not part of intent matching, so with the same identifier FLAG_UPDATE_CURRENT
        // reuses the PendingIntent and swaps in the new extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a date in the past fires
        // at once, and on newer platform levels set() may deliver late.
        manager.set(AlarmManager.RTC_WAKEUP, alertDate.getTime(), pIntent);
    }

    /**
     * Method used to cancel any previously registered but not yet displayed alarm
     *
     * @param identifier Alarm id to cancel
     */
    public static void cancelNotification(Integer identifier) {
        Log.d("CANDELA", "Canceling alarm " + identifier);
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        // Must match the intent used when scheduling the alarm
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("android.media.action.DISPLAY_NOTIFICATION");
        // The bare intent matches the scheduled one because extras are ignored when matching.
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pIntent);
    }

    /**
     * Method to retrieve if is possible to send offline transaction at the moment
     */
    public static boolean isAllowedOffline() {
        // With no SIM this is the empty no_sim, so offline is then never allowed.
        String country = carrierCountry();
        String countryOfflineAllowed = mContext.getString(R.string.offline_country);
        // The comparison ignores case; carrierCountry already lowercases.
        boolean offlineAllowed = countryOfflineAllowed.equalsIgnoreCase(country);
        Log.d("CANDELA", "Country: " + country + ", allowed: " + countryOfflineAllowed);
        return offlineAllowed;
    }

    /**
     * Method used to retrieve the current connection status
     */
    public static boolean isConnected() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is still connecting also counts as connected.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
            Log.d("CANDELA", "Error: " + e.getMessage(), e);
        }
        Log.d("CANDELA", "Connected: " + connected);
        return connected;
    }

    /**
     * Method used to retrieve the extra info of the current connection, without quotes
     */
    public static String connectionInfo() {
        String connected = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getExtraInfo() != null) {
                    connected = activeNetwork.getExtraInfo();
                } else {
                    connected = "";
                }
            }
        } catch (Exception e) {
            Log.d("CANDELA", "Error: " + e.getMessage(), e);
        }
        // Strips all double quotes, e.g. "\"net\"" becomes "net"; "" when there is no active
        // network or extra info.
        connected = connected.replaceAll("\"", "");
        Log.d("CANDELA", "Connected: " + connected);
        return connected;
    }

    /**
     * Method used to retrieve the type of the current connection
     */
    public static String connectionType() {
        String connected = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // The numeric ConnectivityManager type as text; "" when there is no active
                // network.
                connected = "" + activeNetwork.getType();
            }
        } catch (Exception e) {
            Log.d("CANDELA", "Error: " + e.getMessage(), e);
        }
        Log.d("CANDELA", "Connected: " + connected);
        return connected;
    }

    /**
     * Method used to retrieve the carrier country
     */
    public static String carrierCountry() {
        try {
            TelephonyManager service = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            final String countryIsoCode = service.getSimCountryIso();
            if (!TextUtils.isEmpty(countryIsoCode)) {
                // Lowercased ISO code; an empty code or an exception falls back to the no_sim
                // resource, which is empty.
                return countryIsoCode.toLowerCase();
            }
            Log.w("CANDELA", "[WARN] No country found for SIMCARD");
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
        return mContext.getString(R.string.no_sim);
    }

    /**
     * Method used to retrieve the calling prefix of the carrier country
     */
    public static String carrierPrefix() {
        try {
            // Without a SIM carrierCountry returns the empty no_sim, so the prefix is then "".
            final String countryIsoCode = carrierCountry();
            if (!TextUtils.isEmpty(countryIsoCode)) {
                return "" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIsoCode.toUpperCase());
            }
            Log.w("CANDELA", "[WARN] No country found for SIMCARD");
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
        return "";
    }

    /**
     * Method used to retrieve the app preferences file name
     */
    public static String preferences() {
        // Every store and read helper here uses this one file, e.g. "com.example.app_prefs".
        return mContext.getPackageName() + "_prefs";
    }

    /**
     * Method used to store values into application's shared preferences
     */
    public static void store(String key, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void removeStore(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Method used to retrieve if an string value is equal to a stored value from the application's shared preferences
     */
    public static boolean isStoreEquals(String key, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String val = preferences.getString(key, null);
        // A missing key yields false; value itself must not be null.
        return value.equals(val);
    }

    /**
     * Method used to retrieve if an int value from the application's shared preferences
     */
    public static int storeInt(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String val = preferences.getString(key, null);
        // Values are kept as strings by store(); a missing or empty value gives 0, and non-numeric
        // text throws NumberFormatException.
        return !TextUtils.isEmpty(val) ? Integer.parseInt(val) : 0;
    }

    /**
     * Method used to retrieve if an boolean value from the application's shared preferences
     */
    public static boolean storeBoolean(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String val = preferences.getString(key, null);
        // True only for "true" in any letter case; anything else is false.
        return !TextUtils.isEmpty(val) ? Boolean.parseBoolean(val) : false;
    }

    /**
     * Method used to retrieve the string value from the application's shared preferences
     */
    public static String storeString(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        // Null when the key is missing.
        return preferences.getString(key, null);
    }

    /**
     * Method used to retrieve the authenticated user name
     *
     * @return use name
     */
    public static String getMyName() {
        return storeString("name");
    }

    /**
     * Method used to retrieve the authenticated user mobile
     *
     * @return use mobile
     */
    public static String getMyMobile() {
        return storeString("mobile");
    }


    /**
     * Private async task handler to manage device registration for push
     */
    private static class RegisterAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            Log.d("CANDELA", "Start register for push!");
        }

        @Override
        protected String doInBackground(Void... params) {
            String msg;
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                // storeRegistrationId runs only after register succeeds, so a failure never
                // overwrites the stored id.
                String regid = gcm.register(getSenderId());
                storeRegistrationId(regid);
                msg = regid;
            } catch (Exception ex) {
                // Null marks failure; onPostExecute skips CleverTap for it.
                msg = null;
                Log.e("CANDELA", "Error :" + ex.getMessage(), ex);
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("CANDELA", "Register push done!. Token: " + result);
            // Send token to clevertap to use with it
            if (result != null) {
                try {
                    Log.d("CANDELA", "Sending token to clevertap");
                    CleverTapAPI.getInstance(mContext).data.pushGcmRegistrationId(result, true);
                } catch (Exception ex) {
                    Log.e("CANDELA", "Error :" + ex.getMessage(), ex);
                }
            }
            // Runs for both outcomes, so uploadToken also receives null.
            uploadToken(result);
        }
    }
}
