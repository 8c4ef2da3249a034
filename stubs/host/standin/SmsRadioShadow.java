package standin;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's SMS radio: Robolectric keeps only the last text sent, so this keeps
 * every one, as "number: text", and prints it ("[device] SMS to ..."), so a user of the start
 * sees the invites go out.
 */
@Implements(SmsManager.class)
public class SmsRadioShadow extends ShadowSmsManager {

    private static final List<String> SENT = new ArrayList<>();

    /** Every text the app sent since boot, oldest first. */
    static List<String> sent() {
        return SENT;
    }

    @Override
    @Implementation
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        SENT.add(destinationAddress + ": " + text);
        System.out.println("[device] SMS to " + destinationAddress + ": " + text);
    }

    /** Robolectric resets only its own shadows between tests; the device clears this at boot. */
    static void clearSent() {
        SENT.clear();
    }
}
