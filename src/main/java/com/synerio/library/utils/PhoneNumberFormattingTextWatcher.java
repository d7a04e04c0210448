package com.synerio.library.utils;

/**
 * Formats a phone number as it is typed, by the rules of the given region (e.g. "CU").
 */
public class PhoneNumberFormattingTextWatcher extends android.telephony.PhoneNumberFormattingTextWatcher {
    public PhoneNumberFormattingTextWatcher(String countryCode) {
        super(countryCode);
    }
}
