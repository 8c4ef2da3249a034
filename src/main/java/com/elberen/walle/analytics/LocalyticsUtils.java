/*
 * Sends analytics events through Localytics and keeps records in SharedPreferences of when each
 * event name was first sent and when the app was first installed. tagDay0Event checks a 24-hour
 * window from the stored install time and then hands off to tagFirstTimeEvent, which adds a _First
 * tag once per name and always tags the plain name. A second preferences file holds phone-number
 * and confirmation-code flags, which addEventFlags turns into name suffixes. setFirstInstallDate
 * must have stored the install time before any Day_0 tag can fire.
 */
package com.elberen.walle.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.localytics.android.Localytics;
import com.elberen.walle.utils.DateUtils;

import org.joda.time.DateTime;

public class LocalyticsUtils {
    
    private static final String TAG = LocalyticsUtils.class.getSimpleName(); 
    
    private static final String FIRST_SUFFIX = "_First";
    private static final String DAY_0_SUFFIX = "_Day_0";
    public static final String FIRST_INSTALL_KEY = "firstInstallDate";
    
    /**
     * For example, the first call with Message_Sent tags Message_Sent_First, records the time
     * under the key Message_Sent, and then tags Message_Sent. Later calls tag only Message_Sent.
     */
    public static void tagFirstTimeEvent(Context c, String event) {
    	if (isFirstTime(c, event)) {
    		Localytics.tagEvent(event + FIRST_SUFFIX);
        	setFirstTimeDate(c, event);
    	}
    	Localytics.tagEvent(event);
    }
    
    public static void tagDay0Event(Context c, String event) {
    	// One call can send up to three tags, X_Day_0, X_First and X, in that order, when it is
    	// the first use within 24 hours of install.
    	if (isDayZero(c, event)) {
        	Log.d(TAG, "Tag Day 0 Event: " + event + DAY_0_SUFFIX);
    		Localytics.tagEvent(event + DAY_0_SUFFIX);
        	setDay0Date(c, event);
    	}
    	tagFirstTimeEvent(c, event);
    }
    
    private static SharedPreferences getLocalyticsPrefs(Context c) {
    	SharedPreferences prefs = c.getSharedPreferences("analytics", Context.MODE_PRIVATE);
    	return prefs;
    }
    
    private static boolean isFirstTime(Context c, String tag) {
    	SharedPreferences prefs = getLocalyticsPrefs(c);
        return !prefs.contains(tag);
    }
    
    private static boolean isDayZero(Context c, String tag) {
    	boolean dayZero = false;
    	SharedPreferences prefs = getLocalyticsPrefs(c);
    	try {
			// Any exception from reading or parsing the install time, or from the date arithmetic,
			// is logged to Crashlytics and leaves the result false, so a bad install date only
			// suppresses the Day_0 tag.
			DateTime installTime = DateUtils.fromIso8601String(prefs.getString(FIRST_INSTALL_KEY, null));
	    	if (!prefs.contains(tag + DAY_0_SUFFIX) &&
	    			installTime.plusDays(1).isAfterNow()) {
	    		dayZero = true;
	    	}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
    	return dayZero;
    }
    
    private static void setFirstTimeDate(Context c, String tag) {
    	SharedPreferences prefs = getLocalyticsPrefs(c);
    	SharedPreferences.Editor edit = prefs.edit();
    	// apply updates the in-memory preferences at once and writes to disk in the background, so
    	// the next isFirstTime call already sees the key.
    	edit.putString(tag, DateUtils.toIso8601String(new DateTime()));
    	edit.apply();
    }
    
    private static void setDay0Date(Context c, String tag) {
    	SharedPreferences prefs = getLocalyticsPrefs(c);
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putString(tag + DAY_0_SUFFIX, DateUtils.toIso8601String(new DateTime()));
    	edit.apply();
    }
    
    public static void setFirstInstallDate(Context c) {
    	SharedPreferences prefs = getLocalyticsPrefs(c);
    	// Only the first call stores a time and later calls keep the original, so the Day_0 window
    	// never moves.
    	if (!prefs.contains(FIRST_INSTALL_KEY)) {
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.putString(FIRST_INSTALL_KEY, DateUtils.toIso8601String(new DateTime()));
        	edit.apply();
    	}
    }
    
    /*
     * We add important flag to the event. Make sure you only call this method once per event. 
     */
    public static String addEventFlags(Context c, String baseEvent) {
    	
    	String event = baseEvent;
    	// Example: the base Intro_Tour_Finished, with the auto-number and retry flags set and a
    	// manual code, gives
    	// Intro_Tour_Finished_AutoPhoneNum_RetryPhoneNumber_ManualConfirmationCode. _ManPhoneNum
    	// is chosen whenever the auto flag is unset, without reading manually_entered_number.
    	event += hasAutomaticallyPickedUpNumber(c)  ? "_AutoPhoneNum" : "_ManPhoneNum";
    	event += hasRetriedNumber(c)  ? "_RetryPhoneNumber" : "";
    	// The code suffix is added only once the confirmation-code key exists. With no key,
    	// nothing is appended.
    	if(hasConfirmationCodeEvent(c)) {
    		event += hasManuallyEnteredConfirmationCode(c) ? "_ManualConfirmationCode" : "_AutoConfirmationCode";
    	}
    	return event;
    }
    
    public static boolean hasAutomaticallyPickedUpNumber(Context c) {
    	// These flags live in localytics_state_prefs, not in the analytics file, and the setters
    	// here only ever write true.
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	return prefs.getBoolean("auto_read_number", false);
    }
    
    public static void setHasAutomaticallyPickedNumber(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	prefs.edit().putBoolean("auto_read_number", true).apply();
    }
    
    public static boolean hasManuallyEnteredNumber(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	return prefs.getBoolean("manually_entered_number", false);
    }
    
    public static void setHasManuallyEnteredNumber(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	prefs.edit().putBoolean("manually_entered_number", true).apply();
    }
    
    public static boolean hasRetriedNumber(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	return prefs.getBoolean("has_retried_number", false);
    }
    
    public static void setHasRetriedNumber(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	prefs.edit().putBoolean("has_retried_number", true).apply();
    }
    
    public static boolean hasConfirmationCodeEvent(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	return prefs.contains("manually_entered_confirmation_code");
    }
    
    public static boolean hasManuallyEnteredConfirmationCode(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	return prefs.getBoolean("manually_entered_confirmation_code", false);
    }
    
    public static void setManuallyEnteredConfirmationCode(Context c) {
    	SharedPreferences prefs = getLocalyticsStateSharedPreferences(c);
    	prefs.edit().putBoolean("manually_entered_confirmation_code", true).apply();
    }
    
    public static SharedPreferences getLocalyticsStateSharedPreferences(Context c) {
    	return c.getSharedPreferences("localytics_state_prefs", Context.MODE_PRIVATE);
    }
    
}
