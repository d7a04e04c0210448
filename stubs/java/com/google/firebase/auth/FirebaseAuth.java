/* Stand-in for Firebase Auth's FirebaseAuth (not served here): nobody is signed in unless a test
 * calls signInWithPhoneNumberForTest, the stand-in's only way in (the real sign-in UI and its
 * backend are not rebuilt). */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Not in the real SDK: signs in a user with this phone number, for tests only. */
    public void signInWithPhoneNumberForTest(String phoneNumber) {
        currentUser = new FirebaseUser(phoneNumber);
    }

    /** Signs the current user out (used by the AuthUI stand-in's signOut). */
    public void signOut() {
        // Unlike the real signOut, this tells no AuthStateListener of the change.
        currentUser = null;
    }
}
