package com.synerio.library.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The verified user that the server sends with the init answer. Kept as JSON across restarts.
 */
public class User {
    public int Sms;
    public String Email;
    public String Name;
    public String Surname;
    public String Mobile;
    public String Address;
    public double Longitude;
    public double Latitude;

    public static User fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            User user = new User();
            user.Sms = o.optInt("sms");
            user.Email = o.optString("email", null);
            user.Name = o.optString("name", null);
            user.Surname = o.optString("surname", null);
            user.Mobile = o.optString("mobile", null);
            user.Address = o.optString("address", null);
            user.Longitude = o.optDouble("longitude", 0);
            user.Latitude = o.optDouble("latitude", 0);
            return user;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toJson() {
        try {
            return new JSONObject()
                    .put("sms", Sms)
                    .put("email", Email)
                    .put("name", Name)
                    .put("surname", Surname)
                    .put("mobile", Mobile)
                    .put("address", Address)
                    .put("longitude", Longitude)
                    .put("latitude", Latitude)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "User" + toJson();
    }
}
