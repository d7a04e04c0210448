/*
 * Application singleton that first sets up the helper utilities, then reads cached profile values
 * and a JSON user from storage. It exposes them to activities through getApp as in-memory getters
 * and setters. The setters change only memory fields, and nothing here writes them back to
 * preferences. It also wraps CleverTap event pushes, so that analytics failures are logged instead
 * of thrown.
 */
package com.synerio.library.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.synerio.library.data.model.User;
import com.synerio.library.data.services.BaseService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FontManager;
import com.synerio.library.utils.ViewUtils;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class App extends MultiDexApplication {
    /**
     * Assigned in onCreate after the helpers are initialised, so getApp returns null until then.
     */
    private static App mInstance;

    private SharedPreferences mPrefs;

    private Boolean mLikeRequired = true;

    private String mMyMobile = "";
    private Integer mMySMS = 0;
    private String mMyName = "";

    private String mSendBalanceCountry = "";

    private Boolean mOffline = false;

    public Location myLocation;

    private User mUser;

    @Override
    public void onCreate() {
        // Lets the CleverTap SDK follow activity lifecycle callbacks for this application.
        ActivityLifecycleCallback.register(this);

        super.onCreate();

        FontManager.init(getAssets());
        BaseService.init(this);
        ViewUtils.init(this);
        // ClientUtils is initialised before its store reads below and before preferences() names
        // the preferences file.
        ClientUtils.init(this);

        // Cached values loaded once at start. Later changes made through the setters live only in
        // these fields.
        mMyMobile = ClientUtils.storeString("mobile");
        mMyName = ClientUtils.storeString("name");
        mMySMS = ClientUtils.storeInt("saldo_sms");
        mSendBalanceCountry = ClientUtils.storeString("send_balance");

        mInstance = this;

        mPrefs = mInstance.getSharedPreferences(ClientUtils.preferences(), Context.MODE_PRIVATE);

        // A missing "user" key or a value that fails to parse both leave mUser null, so getMyUser
        // may return null.
        if (mPrefs.contains("user")) {
            try {
                mUser = User.fromJson(mPrefs.getString("user", "{}"));
            } catch (Exception ex) {
                Log.e("APP_LOG", "Error", ex);
                mUser = null;
            }
        }

        Log.d("APP_LOG", "Current user: " + mUser);
        Log.d("APP_LOG", "App.onCreate: " + this);
    }

    /**
     * Not named getUser: the platform's ContextWrapper holds a hidden getUser() of another type.
     */
    public User getMyUser() {
        return mUser;
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * Changes only the in-memory user and does not touch the "user" preference.
     */
    public void setUser(User user) {
        mUser = user;
    }

    public static App getApp() {
        return mInstance;
    }

    public String getSendBalanceCountry() {
        return mSendBalanceCountry;
    }

    public void setSendBalanceCountry(String sendBalanceCountry) {
        this.mSendBalanceCountry = sendBalanceCountry;
    }

    public Boolean getLikeRequired() {
        return mLikeRequired;
    }

    public void setLikeRequired(Boolean likeRequired) {
        mLikeRequired = likeRequired;
    }

    public String getMyMobile() {
        return mMyMobile;
    }

    public void setMyMobile(String myMobile) {
        this.mMyMobile = myMobile;
    }

    public Integer getMySMS() {
        return mMySMS;
    }

    /**
     * VerifyActivity stores the balance from a verified code through this setter and reads it back
     * through getMySMS.
     */
    public void setMySMS(Integer mySMS) {
        this.mMySMS = mySMS;
    }

    public String getMyName() {
        return mMyName;
    }

    public void setMyName(String myName) {
        this.mMyName = myName;
    }

    public Boolean getOffline() {
        return mOffline;
    }

    public void setOffline(Boolean offline) {
        mOffline = offline;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(Location myLocation) {
        this.myLocation = myLocation;
    }

    @Override
    public String toString() {
        return "App{" +
                "mLikeRequired=" + mLikeRequired +
                ", mMyMobile='" + mMyMobile + '\'' +
                ", mMySMS=" + mMySMS +
                ", mMyName='" + mMyName + '\'' +
                ", mSendBalanceCountry='" + mSendBalanceCountry + '\'' +
                ", mOffline=" + mOffline +
                ", myLocation=" + myLocation +
                ", mUser=" + mUser +
                '}';
    }

    /**
     * Any exception from getting the CleverTap instance or pushing the event is logged and
     * swallowed, so callers never see analytics failures.
     */
    public void analytics_event(String eventName, Map<String, Object> eventProperties) {
        try {
            CleverTapAPI clevertapDefaultInstance = CleverTapAPI.getInstance(getApplicationContext());
            clevertapDefaultInstance.event.push(eventName, eventProperties);
        } catch (Exception e) {
            Log.e("APP_LOG", "Error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds one charge with amount, currency, package id as "TopUpItem" and the charge id, plus a
     * single item holding the phone number with quantity 1.
     */
    public void analytics_charge(Integer id, Integer package_id, Float money, String currency, String telefono) {
        try {
            HashMap<String, Object> chargeDetails = new HashMap<String, Object>();
            chargeDetails.put("Amount", money);
            chargeDetails.put("Currency", currency);
            chargeDetails.put("TopUpItem", package_id);
            Log.d("APP_LOG", "Charged ID: " + id);
            chargeDetails.put("Charged ID", id);
            HashMap<String, Object> item1 = new HashMap<String, Object>();
            item1.put("Number", telefono);
            item1.put("Quantity", 1);
            ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            items.add(item1);
            CleverTapAPI clevertapDefaultInstance = CleverTapAPI.getInstance(getApplicationContext());
            clevertapDefaultInstance.event.push("Charged", chargeDetails, items);
        } catch (Exception e) {
            Log.e("APP_LOG", "Error: " + e.getMessage(), e);
        }
    }
}
