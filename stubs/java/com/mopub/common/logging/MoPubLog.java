/* Stand-in for the MoPub SDK's MoPubLog (not served here): only the log level enum. */
package com.mopub.common.logging;

public final class MoPubLog {
    private MoPubLog() {
    }

    public enum LogLevel {
        DEBUG
    }
}
