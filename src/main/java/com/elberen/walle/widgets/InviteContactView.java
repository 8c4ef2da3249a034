/*
 * A contact row with an invite button; a tap picks the invite channel from the user's own phone
 * number. The constructor sets the icon and the active flag from the InviteState. setContactTags
 * must store the contact id and lookup key before any click, because onClick reads them back from
 * view tags. onClick records analytics and collects every phone number for the lookup key. It then
 * sends an SMS directly, opens a dialog to choose a number, or starts the first share intent some
 * app can handle.
 */
package com.elberen.walle.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.elberen.walle.IntroTourActivity;
import com.elberen.walle.R;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.dialogs.ContactInviteDialogFragment;
import com.elberen.walle.events.ContactInvitedEvent;
import com.elberen.walle.utils.PreferenceUtils;
import com.elberen.walle.utils.SmsUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class InviteContactView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = InviteContactView.class.getSimpleName();
    /**
     * Bound in the constructor right after inflation, so it is set before the Picasso load into
     * it.
     */
    @BindView(R.id.shareBtn) ImageView shareButton;
    /**
     * Current state of user/contact
     */
    private final InviteState mInviteState;

    public InviteContactView(Context context, InviteState inviteState) {
        super(context);
        inflate(context, R.layout.item_invite_contact, this);
        ButterKnife.bind(this);
        mInviteState = inviteState;
        // INVITEABLE, and the default branch, keep the add-friend icon and leave the view active.
        // INVITED and FRIEND show the invited icon and switch clicks off. A null inviteState
        // throws at the switch.
        int inviteIcon = R.mipmap.ic_add_friend;
        switch (mInviteState) {
            case INVITED:
            case FRIEND:
                inviteIcon = R.mipmap.ic_invited_button;
                setActive(false);
                break;
            case INVITEABLE:
            default:
                break;
        }
        Picasso.with(context)
                .load(inviteIcon)
                .centerInside()
                .fit()
                .into(shareButton);
    }

    /**
     * Sets tags corresponding to user
     *
     * @param id contact id
     * @param lookupKey contact lookup key
     */
    public void setContactTags(String id, String lookupKey) {
        // Stored as view tags keyed by resource ids; onClick casts them back to String.
        setTag(R.id.contact_id, id);
        setTag(R.id.contact_lookup_key, lookupKey);
    }

    /**
     * Runs the same path as a tap on the share button and returns true whatever onClick did.
     */
    public boolean performClickShareButton() {
        onClick(shareButton);
        return true;
    }

    @Override @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onClick(View v) {
        // Inactive views, meaning INVITED or FRIEND or after setActive(false), ignore clicks
        // entirely.
        if (isActive()) {
            LocalyticsUtils.tagFirstTimeEvent(v.getContext(), "Contact_Invited");
            // The numberOfInvites count rises on every active click, before any invite is actually
            // sent.
            PreferenceUtils.incrementCount(v.getContext(), "numberOfInvites");
            // The analytics event is split by whether the host context is the intro tour activity.
            if (v.getContext() instanceof IntroTourActivity) {
                LocalyticsUtils.tagFirstTimeEvent(v.getContext(), "Contact_Invited_IntroTour");
            } else {
                LocalyticsUtils.tagFirstTimeEvent(v.getContext(), "Contact_Invited_InApp");
            }
            String id = (String) getTag(R.id.contact_id);
            String lookupKey = (String) getTag(R.id.contact_lookup_key);
            // Only the contact's phone rows match. lookupKey is bound to the ? placeholder, while
            // the fixed MIME type is inlined as a literal.
            String selection = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone
                    .NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds
                    .Phone
                    .LABEL, ContactsContract.Data.LOOKUP_KEY
            };

            ArrayList<ContactInviteDialogFragment.NumberType> numberTypes = new ArrayList<>();
            int numMobileNumbers = 0;
            String lastMobileNumber = null;
            Cursor contact = getContext().getContentResolver().query
                    (ContactsContract.Data.CONTENT_URI, projection,
                            selection, new String[]{lookupKey}, null);
            if (contact != null) {
                if (contact.moveToFirst()) {
                    do {
                        // Every column read here is in the projection, so getColumnIndex finds it.
                        int type = contact.getInt(contact.getColumnIndex(CommonDataKinds.Phone
                                .TYPE));
                        String customLabel = contact.getString(contact.getColumnIndex(CommonDataKinds
                                .Phone.LABEL));
                        CharSequence label = CommonDataKinds.Phone.getTypeLabel(getResources(),
                                type, customLabel);
                        String mobile = contact.getString(contact.getColumnIndex
                                (CommonDataKinds.Phone.NUMBER)).trim();
                        boolean hasPlus = mobile.startsWith("+");
                        // Every non-digit is stripped and a leading plus is restored. For example,
                        // "+1 (555) 010-2000" becomes "+15550102000" and "(555) 010" becomes
                        // "555010".
                        mobile = mobile.replaceAll("\\D", "");
                        if (hasPlus) {
                            mobile = "+" + mobile;
                        }
                        Log.d(TAG, "Raw: " + mobile);
                        // Every phone row is counted, whatever its type. When exactly one exists,
                        // lastMobileNumber holds it for the direct SMS below.
                        numMobileNumbers++;
                        lastMobileNumber = mobile;
                        numberTypes.add(new ContactInviteDialogFragment.NumberType(mobile, String
                                .valueOf(label), id, lookupKey));
                        Log.d(TAG, "Contact Number: " + mobile + " " + label);
                    } while (contact.moveToNext());
                }
            }
            if (contact != null) {
                contact.close();
            }

            /**
             * Invites by SMS for +1, +3 and +4 numbers of the user, otherwise by share intent
             */
            String phoneNumber = OperationUtils.getPhoneNumber(getContext());
            // phoneNumber must not be null, since startsWith is called on it directly.
            if (phoneNumber.startsWith("+1") || phoneNumber.startsWith("+3") || phoneNumber
                    .startsWith("+4")) {
                LocalyticsUtils.tagFirstTimeEvent(getContext(), "Contact_Invited_SMS");

                // With exactly one number, the SMS goes out at once and a ContactInvitedEvent is
                // posted. With zero or several, the dialog lists numberTypes, which may be empty,
                // for the user to choose from.
                if (numMobileNumbers == 1) {
                    SmsUtils.sendSms(getContext(), lastMobileNumber,
                            getContext().getString(R.string.trumpit_invite));

                    EventBus.getDefault().post(new ContactInvitedEvent(id, lookupKey));
                } else {
                    ContactInviteDialogFragment df =
                            ContactInviteDialogFragment.newInstance(id, lookupKey, numberTypes);
                    // The view's context must be an AppCompatActivity here, or the cast throws.
                    df.show(((AppCompatActivity) getContext())
                            .getSupportFragmentManager(), "dialog");
                }
            } else {
                // Starts the first intent, in preference order, that resolves to an activity, then
                // returns. If none resolve, nothing happens, and no ContactInvitedEvent is posted
                // on this path.
                for (Intent i : generateShareIntents(phoneNumber)) {
                    if (canIntentBeHandled(i)) {
                        String analyticsTag;
                        // The analytics tag follows the intent's target package; the untargeted
                        // intent has no package and gets the generic tag.
                        if (i.getPackage() != null && i.getPackage().contains("whatsapp")) {
                            analyticsTag = "Contact_Invited_Whatsapp";
                        } else if (i.getPackage() != null && i.getPackage().contains("facebook")
                                ) {
                            analyticsTag = "Contact_Invited_Facebook_Messenger";
                        } else {
                            analyticsTag = "Contact_Invited_Generic";
                        }
                        LocalyticsUtils.tagFirstTimeEvent(getContext(), analyticsTag);
                        getContext().startActivity(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Generates preset intents for sharing as user invite message
     *
     * @param phoneNumber user's own phone number
     * @return list of share intents in order of preference
     */
    private List<Intent> generateShareIntents(String phoneNumber) {
        // Builds three ACTION_SEND intents. By default the order is the first package-targeted
        // intent, then the second, then the untargeted one. A +91 number moves the second targeted
        // intent, which carries its own message text, to the front.
        ArrayList<Intent> intents = new ArrayList<>(3);
        Intent whatsAppIntent = generateShareIntent();
        whatsAppIntent.setPackage("com.whatsapp");
        intents.add(whatsAppIntent);

        Intent fbIntent = generateShareIntent();
        // This replaces the EXTRA_TEXT set by generateShareIntent, giving this intent a different
        // message.
        fbIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string
                .trumpit_invite_facebook));
        fbIntent.setPackage("com.facebook.orca");
        if (phoneNumber.startsWith("+91")) {
            intents.add(0, fbIntent);
        } else {
            intents.add(fbIntent);
        }

        Intent genericIntent = generateShareIntent();
        // With no package set, any app that accepts text/plain sends can handle it, so it comes
        // last as the fallback.
        intents.add(genericIntent);

        return intents;
    }

    /**
     * Creates share intent for invite message
     *
     * @return share intent for generic case
     */
    private Intent generateShareIntent() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.trumpit_invite));
        share.setType("text/plain");
        return share;
    }

    /**
     * Checks if intent can be handled
     * @param i intent to check
     * @return whether intent can be resolved and handled
     */
    private boolean canIntentBeHandled(Intent i) {
        // resolveActivity returns null when no installed app matches, for example when the
        // targeted package is not installed.
        return i.resolveActivity(getContext().getPackageManager()) != null;
    }

    public enum InviteState {
        /**
         * Each number equals the constant's ordinal, which getStateForViewType relies on to map a
         * view type back by index.
         */
        INVITEABLE(0),
        INVITED(1),
        FRIEND(2);

        private final int mViewType;

        InviteState(int viewType) {
            mViewType = viewType;
        }

        public int getViewType() {
            return mViewType;
        }

        public static InviteState getStateForViewType(int viewType) {
            // viewType must lie in 0..getCount()-1; otherwise values()[viewType] throws
            // ArrayIndexOutOfBoundsException.
            return InviteState.values()[viewType];
        }

        public static int getCount() {
            return InviteState.values().length;
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Starts true. Field initializers run before the constructor body, so the constructor's
     * setActive(false) for INVITED and FRIEND is not overwritten.
     */
    private boolean isActive = true;
}
