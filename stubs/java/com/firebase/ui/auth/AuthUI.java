/* Stand-in for FirebaseUI's AuthUI (not served here): builds a bare sign-in Intent (action
 * "com.firebase.ui.auth.SIGN_IN", no component, so nothing handles it) and signs the
 * FirebaseAuth stand-in's user out. */
package com.firebase.ui.auth;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs out at once and returns nothing, where FirebaseUI's signOut returns a Task.
     */
    public void signOut(FragmentActivity activity) {
        FirebaseAuth.getInstance().signOut();
    }

    public final class SignInIntentBuilder {
        SignInIntentBuilder() {
        }

        /**
         * Providers are dropped here, so the built intent carries none.
         */
        public SignInIntentBuilder setProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN");
        }
    }

    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        @Override
        public String toString() {
            return "IdpConfig{" + providerId + "}";
        }

        public static final class Builder {
            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }
}
