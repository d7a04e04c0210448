/* Stand-in for FirebaseUI's IdpResponse (not served here): read from a result Intent's
 * "phone_number" extra. */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final String phoneNumber;

    private IdpResponse(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * FirebaseUI reads a parcelled response extra; this stub reads only a "phone_number" string.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra("phone_number")) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra("phone_number"));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "IdpResponse{phoneNumber=" + phoneNumber + "}";
    }
}
