/*
 * Reads telephony state and converts phone numbers with libphonenumber. It parses text into
 * PhoneNumber objects and formats them as E.164 or international text. It picks a default region
 * from the user's stored number, the SIM or the device locale. Parse failures are caught and
 * printed, so callers get an empty string or null rather than an exception.
 * applyRegistrationTransformations rewrites some E.164 strings before registration.
 */
package com.elberen.walle.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elberen.walle.data.operations.OperationUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

    /**
     * True when the call state is idle or when no TelephonyManager is available; ringing and
     * off-hook give false.
     */
    public static boolean isIdle(Context context){
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if(tm != null) {
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Parses with the region from getValidatedIsoCountryCode, so numbers without a leading + are
     * read as local to the user's own country.
     */
    public static String getE164FormattedNumber(Context c, String phoneNumber){
        return getE164FormattedNumber(phoneNumber, PhoneUtils.getValidatedIsoCountryCode(c));
    }

    /**
     * Returns the E.164 string, or an empty string when libphonenumber cannot parse the input.
     * Example: "020 7946 0000" with region GB drops the national 0 and gives "+442079460000".
     */
    public static String getE164FormattedNumber(String phoneNumber, String countryCode){
        String e164FormattedPhoneNumber = "";
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber e164PhoneNumber = phoneNumberUtil.parse(phoneNumber, countryCode);
            e164FormattedPhoneNumber = phoneNumberUtil.format(e164PhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return e164FormattedPhoneNumber;
    }

    /**
     * Derives a two-letter region from the user's stored number, which is parsed with a null
     * default region and so parses only if it starts with +. For "+44…" the calling code 44 maps
     * to GB. An empty or unparseable stored number falls back to the device locale's country.
     */
    public static String getValidatedIsoCountryCode(Context c) {
        String countryCode;
        String phoneNumberForCountryEval = OperationUtils.getPhoneNumber(c);

        if(phoneNumberForCountryEval != null && phoneNumberForCountryEval.length() > 0) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber e164PhoneNumber = null;
            try {
                e164PhoneNumber = phoneNumberUtil.parse(phoneNumberForCountryEval, null);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            if (null == e164PhoneNumber) {
                countryCode = Locale.getDefault().getCountry();
            } else {
                countryCode = phoneNumberUtil.getRegionCodeForCountryCode(e164PhoneNumber.getCountryCode());
            }
        } else {
            countryCode = Locale.getDefault().getCountry();
        }
        return countryCode;
    }

    /**
     * Formats an already parsed number, so there is no parse step and nothing to catch.
     */
    public static String getE164FormattedNumber(Phonenumber.PhoneNumber phoneNumber){
        String e164FormatedPhoneNumber;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        e164FormatedPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        return e164FormatedPhoneNumber;
    }

    /**
     * Uses the given locale's country as the default region and returns international format, e.g.
     * "+44 20 7946 0000", or an empty string if parsing fails.
     */
    public static String getDisplayFormattedPhoneNumber(Context c, String phoneNumber, Locale locale) {
        String phone = "";
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            String defaultCountry = locale.getCountry();
            Phonenumber.PhoneNumber e164PhoneNumber = phoneNumberUtil.parse(phoneNumber, defaultCountry);
            phone = phoneNumberUtil.format(e164PhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return phone;
    }

    /**
     * Parses the line number reported by the device, using the SIM country and defaulting to the
     * device locale's country.
     * @param context the context
     * @return the parsed phone number, or null if it could not be parsed
     */
    public static Phonenumber.PhoneNumber getReportedPhoneNumber(Context context) {
        String phoneNumber = "";
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // An empty line number fails the parse below, and the method then returns null.
        phoneNumber = tMgr.getLine1Number();
        Phonenumber.PhoneNumber e164PhoneNumber = null;

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // gets the country code from sim as iso-3166-1 alpha-2 otherwise defaults to device locale
            String deviceIsoCountryCode = PhoneUtils.getCountryCodeFromSim(context);
            String countryCode = (deviceIsoCountryCode == null ? Locale.getDefault().getCountry() : deviceIsoCountryCode);

            e164PhoneNumber = phoneNumberUtil.parse(phoneNumber, countryCode);

        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return e164PhoneNumber;
    }

    /**
     * Strips the "+" and calling code from the E.164 form. Example: +442079460000 with code 44
     * gives "2079460000". The + appears only at the start of an E.164 string, so only the leading
     * prefix matches.
     */
    public static String getPhoneNumberWithoutCountryCode(Phonenumber.PhoneNumber phoneNumber){
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String phone = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        return phone.replace("+"+ phoneNumber.getCountryCode(), "");
    }

    /**
     * Looks up the ISO-3166-1 alpha-2 country code of the SIM, upper-cased. May be null if the
     * SIM reports none or the lookup fails.
     */
    @Nullable
    public static String getCountryCodeFromSim(Context c) {
        String netCountryCode = null;
        try {
            TelephonyManager tMan = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
            netCountryCode = tMan.getSimCountryIso();
            if (netCountryCode != null && netCountryCode.length() > 0) {
                netCountryCode = netCountryCode.toUpperCase(Locale.ENGLISH).trim();
            } else {
                netCountryCode = null;
            }
        } catch(Exception e) {
            // Any failure, such as a missing telephony service, is logged to Crashlytics and
            // leaves the result null.
            Crashlytics.logException(e);
        }

        return netCountryCode;
    }

    /**
     * Given a phone number in e164 format returns the number to use for registration.
     * NOTE: this only transforms Brazilian numbers, inserting a "9" after the area code of
     * eight-digit numbers.
     */
    public static String applyRegistrationTransformations(String e164PhoneNumber) {
        String modifiedPhoneNumber = e164PhoneNumber;
        if (e164PhoneNumber.startsWith("+55")) {
            // Matches +55, a two-digit area code whose first digit is 1, 2, 8 or 9, and exactly
            // eight trailing digits. Example: +551187654321 becomes +5511987654321, while
            // +5511987654321 already has nine digits after the area code and stays unchanged, as
            // does any area code starting with 3.
            Pattern p = Pattern.compile("(\\+55)([1,2,8,9]\\d)([\\d]{8}$)");
            Matcher m = p.matcher(e164PhoneNumber);

            // The literal + and the $ anchor allow at most one match, so the loop body runs zero
            // or one time.
            while (m.find()) {
                // groups: country code, area code, subscriber number
                String countryCode = m.group(1);
                String areaCode = m.group(2);
                String number = m.group(3);

                modifiedPhoneNumber = countryCode + areaCode + "9" + number;
            }
        }

        return modifiedPhoneNumber;

    }



}
