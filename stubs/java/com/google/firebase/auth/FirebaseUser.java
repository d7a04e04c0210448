/* Stand-in for Firebase Auth's FirebaseUser (not served here): a signed-in user known only by
 * phone number. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "FirebaseUser{phoneNumber=" + phoneNumber + "}";
    }
}
