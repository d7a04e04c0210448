/* Stand-in for the MoPub SDK's MoPubErrorCode (not served here): one constant, never reported. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
