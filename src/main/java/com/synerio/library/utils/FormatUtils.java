/*
 * Formats and checks phone numbers with libphonenumber. Both formatters parse the number against a
 * region code and require the parsed calling code to map back to that same region. They also
 * require a valid number, then render it in international or E.164 form, and any failure yields
 * the empty string. formatPhoneInternationalDefault falls back to the raw input when formatting
 * gives nothing. matchesMobile is a plain prefix and length test that does not use the library.
 */
package com.synerio.library.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

@SuppressWarnings("unused")
public class FormatUtils {

    /**
     * Returns "" when phone is null or empty, when parsing throws, when the regions differ, or
     * when the number is invalid; country is a region code, compared ignoring case, so "cu" and
     * "CU" behave alike.
     */
    public static String formatPhoneInternational(String phone, String country) {
        Log.d("CANDELA", "Formatting " + phone + " with zone: " + country);
        String response = "";
        if (!TextUtils.isEmpty(phone)) {
            try {
                Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, country);
                // Validate region
                String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(number.getCountryCode());
                Log.d("CANDELA", "Region " + region + " vs Country: " + country);
                if (region.equalsIgnoreCase(country)) {
                    // Validate number
                    if (PhoneNumberUtil.getInstance().isValidNumber(number)) {
                        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(number);
                        // Both branches format identically; a non-mobile type only adds an error
                        // log, so fixed-line numbers are still returned formatted.
                        if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                            response = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            Log.d("CANDELA", "Phone number formatted: " + response);
                        } else {
                            Log.e("CANDELA", "Phone number not *MOBILE*: " + number);
                            response = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            Log.d("CANDELA", "Phone number formatted: " + response);
                        }
                    } else {
                        Log.e("CANDELA", "Phone number not valid: " + number);
                    }
                } else {
                    Log.e("CANDELA", "Region mismatch!");
                }
            } catch (Exception e) {
                Log.e("CANDELA", "Error: " + e.getLocalizedMessage(), e);
            }
        }
        return response;
    }

    /**
     * Example: for "abc" the formatter returns "" and "abc" comes back unchanged; a null phone
     * likewise returns null.
     */
    public static String formatPhoneInternationalDefault(String phone, String country) {
        String format = formatPhoneInternational(phone, country);
        return !TextUtils.isEmpty(format) ? format : phone;
    }

    /**
     * Same parse, region and validity checks as formatPhoneInternational, but the output is E.164:
     * a plus sign followed by digits only, with no spaces.
     */
    public static String formatPhoneE164(String phone, String country) {
        Log.d("CANDELA", "Formatting " + phone + " with zone: " + country);
        String response = "";
        if (!TextUtils.isEmpty(phone)) {
            try {
                Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, country);
                // Validate region
                String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(number.getCountryCode());
                Log.d("CANDELA", "Region " + region + " vs Country: " + country);
                if (region.equalsIgnoreCase(country)) {
                    // Validate number
                    if (PhoneNumberUtil.getInstance().isValidNumber(number)) {
                        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(number);
                        Log.d("CANDELA", "Mobile type: " + type);
                        // As in the international formatter, the type check only decides which log
                        // line is written, not the result.
                        if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                            response = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                            Log.d("CANDELA", "Phone number formatted: " + response);
                        } else {
                            Log.e("CANDELA", "Phone number not *MOBILE*: " + number);
                            response = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                            Log.d("CANDELA", "Phone number formatted: " + response);
                        }
                    } else {
                        Log.e("CANDELA", "Phone number not valid: " + number);
                    }
                } else {
                    Log.e("CANDELA", "Region mismatch!");
                }
            } catch (Exception e) {
                Log.e("CANDELA", "Error: " + e.getLocalizedMessage(), e);
            }
        }
        return response;
    }

    /**
     * Counts characters, not digits, and allows lMin to lMax characters after the prefix, both
     * bounds inclusive. Example: prefix "+535", lMin 7, lMax 7 accepts only phones of length 11
     * that start with "+535".
     */
    public static boolean matchesMobile(String phone, String prefix, int lMin, int lMax) {
        boolean valid = false;
        if (!TextUtils.isEmpty(phone) && phone.startsWith(prefix) && phone.length() >= (prefix.length() + lMin) && phone.length() <= (prefix.length() + lMax)) {
            valid = true;
            Log.d("CANDELA", "Phone " + phone + " match " + prefix + " " + (prefix.length() + lMin) + "<=" + phone.length() + "<=" + (prefix.length() + lMax));
        } else {
            Log.d("CANDELA", "Phone " + phone + " does not match " + prefix + " " + (prefix.length() + lMin) + ">=" + phone.length() + "<=" + (prefix.length() + lMax));
        }
        return valid;
    }
}
