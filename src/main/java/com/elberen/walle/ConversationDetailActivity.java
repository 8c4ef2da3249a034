/*
 * Hosts a conversation's detail screen: it adds the detail fragment, stacks camera, editor and
 * contact-picker fragments over it, and posts the resulting messages through Rx pipelines.
 * Forwarding runs from the forward attachment to the editor, then to disk when the result is a
 * saved bitmap, then to the contact picker, and finally to sendMessage for the chosen numbers.
 * forwardedAttachment carries the attachment between these steps. convId names the open
 * conversation, and edited media is sent there. Every Rx subscription goes into
 * compositeSubscription, which onStop unsubscribes and onStart recreates when it is null.
 */
package com.elberen.walle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.elberen.walle.coaching.Coach;
import com.elberen.walle.coaching.CoachmarkGenerator;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.events.DiskWriteTaskEvent;
import com.elberen.walle.events.LeftConversationEvent;
import com.elberen.walle.events.RequestMessageListEvent;
import com.elberen.walle.image_editor.ImageEditorFragment;
import com.elberen.walle.singletons.DiskManager;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.MessageUtils;
import com.elberen.walle.video.VideoEditorFragment;
import com.elberen.walle.widgets.MessageErrorView;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConversationDetailActivity extends BaseActivity
    implements RequestManager.RequestListener,
        MessageErrorView.OnRetryMessageCallbacks,
        ContactPickerFragment.OnContactsSelectedListener,
        ConversationDetailFragment.Callbacks,
        CameraHolderFragment.OnCameraEvent {

    /**
     * Request code checked in onActivityResult: RESULT_OK with data opens the contact picker for
     * the returned attachment.
     */
    public static final int NEEDS_CONTACTS = 3430;
    /**
     * Result code that makes this activity finish when it arrives under NEEDS_CONTACTS.
     */
    public static final int RESULT_LEAVE_CONVERSATION = 3431;

    private static final String SAVED_STATE_CONV_ID = "savedStateConvId";
    private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";

    /**
     * Fragments are added under these tags and looked up by them later, so every lookup must use
     * the same constant that its add used.
     */
    public static final String TAG_CAMERA_FRAGMENT = "detailsFrag";
    public static final String TAG_DETAILS_FRAGMENT = "cameraFrag";
    public static final String TAG_EDITOR_FRAGMENT = "editorFrag";

    private static final String TAG = ConversationDetailActivity.class.getSimpleName();

    /**
     * Id of the open conversation as decimal text. It comes from saved state or the
     * conversation_id extra and is replaced by setConvId, startCameraHolderFragment and retried
     * messages.
     */
    private volatile String convId;
    private BroadcastReceiver notificationBroadcastReceiver;
    private WalleRequestManager requestManager;
    /**
     * Number of RequestMessageListEvents received since the last message-list fetch.
     */
    private int count = 0;
    /**
     * Attachment being forwarded. It is set when a forward attachment is ready or edited, used and
     * cleared in onContactsSelected, and cleared on failure or cancel.
     */
    private Attachment forwardedAttachment;

    /**
     * Collects every Rx subscription started here so onStop can cancel them together.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @BindView(R.id.coachmark_imageView)
    protected ImageView mImageView;

    @BindView(R.id.coachmark_title)
    protected TextView mTitleTextView;

    @BindView(R.id.coachmark_subtitle)
    protected TextView mSubtitleTextView;

    @BindView(R.id.coachmarkLayout)
    protected RelativeLayout mCoachmarkLayout;

    @BindView(R.id.heartAnimation)
    protected ImageView heartAnimation;

    /**
     * Requests handed to requestManager. The list survives recreation through the saved state, and
     * a request is removed when one of its error callbacks fires.
     */
    private ArrayList<Request> requestList;

    @Override
    public void forwardMessage(Message message) {
        // Builds the forward attachment on a new thread, then opens the editor on the main thread
        // with the message's own conversation id.
        Subscription sub = message
            .generateForwardAttachment(this)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(attachment -> {
                forwardedAttachment = attachment;
                startEditor(attachment, message.getConversationId());
            }, throwable -> {
                // Clearing it on failure means a later contact selection adds members instead of
                // forwarding.
                forwardedAttachment = null;
                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
            });
        compositeSubscription.add(sub);
    }

    @Override
    public void onContactsSelected(List<String> phoneNumbers,
                                   List<String> smsNumbers,
                                   @Nullable Message msg,
                                   List<String> conversationIds) {
        // startContactPicker added the picker with this tag and a back-stack entry, so both the
        // entry and the fragment are dropped.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("it.trump.FRAG_TAG.CONTACT_PICKER");
        if (frag != null) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }
        // When forwarding, sendMessage gets a null convId and resolves the conversation from the
        // numbers; otherwise the numbers are added as members of the open conversation.
        if (forwardedAttachment != null) {
            sendMessage(null, phoneNumbers, forwardedAttachment);
            // Cleared so that the next selection is treated as adding members.
            forwardedAttachment = null;
        } else {
            String[] contactsArray = new String[phoneNumbers.size()];
            ConversationUtils.addMembers(this, convId, phoneNumbers.toArray(contactsArray));
        }
    }

    @DebugLog
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_detail);
        // Views must be bound before the fields are used.
        ButterKnife.bind(this);
        requestManager = WalleRequestManager.from(this);

        // Saved state takes precedence over the launching intent, so a recreated activity keeps
        // any convId changed after launch.
        if (savedInstanceState != null) {
            convId = savedInstanceState.getString(SAVED_STATE_CONV_ID);
            requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
        } else {
            convId = getIntent().getStringExtra("conversation_id");
            requestList = new ArrayList<>();
        }

        if (!compositeSubscription.isUnsubscribed()){
            compositeSubscription = new CompositeSubscription();
        }
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the detail fragment itself, so it is
        // added only when absent to avoid stacking a second copy.
        if (fm.findFragmentByTag(TAG_DETAILS_FRAGMENT) == null) {
            ConversationDetailFragment f = ConversationDetailFragment.newInstance(convId);
            fm.beginTransaction().add(R.id.container, f, TAG_DETAILS_FRAGMENT).commit();
        }
    }


    // EDITOR FRAGMENT CALLBACKS


    @Override
    public void onEditorDisplayed() {}

    @Override
    public void onEditorFinished(Attachment attachment) {
        // Sends to the open conversation with no contact list, then tells the detail fragment that
        // a message was sent.
        sendMessage(convId, null, attachment);
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ConversationDetailActivity.TAG_DETAILS_FRAGMENT);
        if (frag != null) {
            ((ConversationDetailFragment) frag).onMessageSent();
        }
    }

    @Override
    public void onEditorFinished(Bitmap bitmap) {
        onEditorFinished(bitmap, false);
    }

    /**
     * The forwarding flag picks the route once the bitmap is written: true stores the image as
     * forwardedAttachment and opens the contact picker; false sends it to the open conversation
     * through onEditorFinished(Attachment).
     */
    private void onEditorFinished(Bitmap bitmap, final boolean forwarding) {
        compositeSubscription.add(DiskManager
            .getInstance(this)
            .writeImageFile(new Bitmap[]{bitmap})
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(uri -> {
                if (forwarding) {
                    forwardedAttachment = new Attachment("image", uri);
                    startContactPicker(forwardedAttachment);
                } else {
                    onEditorFinished(new Attachment("image", uri));
                }
            }, throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable))
        );
        // This runs right after subscribing, so the camera fragment is removed before the disk
        // write finishes.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ConversationDetailActivity.TAG_CAMERA_FRAGMENT);
        if (frag != null) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }
    }


    @Override
    public void onEditorCancelled() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ConversationDetailActivity.TAG_CAMERA_FRAGMENT);
        if (frag != null) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    @DebugLog
    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is built on each resume and unregistered in onPause, so at most one is
        // registered while the activity is in the foreground.
        notificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean abort = false;
                String action = intent.getAction();
                if ("it.trump.actions.NEW_MESSAGE".equals(action)) {
                    String conversationId = ConversationDetailActivity.this.convId;
                    Message message = Parcels.unwrap(intent.getParcelableExtra("it.trump.extras.MESSAGE"));
                    // The ids are compared as text: with convId "42", a message whose conversation
                    // id is 42 gives "42" and is aborted.
                    if (conversationId != null && message != null) {
                        abort = conversationId.equals(Long.toString(message.getConversationId()));
                    }
                }
                if (abort) {
                    // Aborting an ordered broadcast keeps receivers of lower priority from getting
                    // a message for the conversation already on screen.
                    abortBroadcast();
                }
            }
        };
        IntentFilter filter = new IntentFilter("it.trump.actions.NEW_MESSAGE");
        // Only broadcasts that carry this package name as a category match. Priority 10 puts this
        // receiver ahead of receivers with lower priority.
        filter.addCategory(getPackageName());
        filter.setPriority(10);
        registerReceiver(notificationBroadcastReceiver, filter);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ConversationDetailActivity.TAG_DETAILS_FRAGMENT);
        // The detail fragment's background is refreshed each time the activity comes back.
        if (fragment != null) ((ConversationDetailFragment) fragment).refreshBackground();
    }

    @DebugLog
    @Override
    protected void onPause() {
        super.onPause();
        // convId must hold a decimal number here, because Long.parseLong throws
        // NumberFormatException on null or other text.
        MessageUtils.markConversationAsRead(this, Long.parseLong(convId));
        if (notificationBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That case is logged and ignored.
                unregisterReceiver(notificationBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate when the activity is recreated.
        outState.putString(SAVED_STATE_CONV_ID, convId);
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean retVal;
        switch (item.getItemId()) {
            // The up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only NEEDS_CONTACTS is handled, and any other request code is ignored.
        switch (requestCode) {
            case NEEDS_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The attachment travels as a Parceler-wrapped extra and is unwrapped
                        // before the picker opens.
                        Attachment attachment = Parcels.unwrap(data.getParcelableExtra("attachment"));
                        startContactPicker(attachment);
                    } else {
                        Log.v(TAG, "no data");
                    }
                } else if (resultCode == RESULT_LEAVE_CONVERSATION) {
                    finish();
                } else {
                    Log.v(TAG, "onActivityResult NEEDS_CONTACTS result cancelled");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the message list once per batch: when count reaches the event's added quantity, it
     * fetches and resets. With a quantity of 3, the first two events only count and the third
     * triggers the request.
     */
    public void onEventMainThread(RequestMessageListEvent event) {
        count++;
        if (event.getQuantityAdded() == count) {
            requestMessages();
            count = 0;
        }

    }

    private void requestMessages() {
        // The request is recorded before execution so that the error callbacks can find and remove
        // it.
        Request request = WalleRequestFactory.messageListOperation();
        requestList.add(request);
        requestManager.execute(request, this);
        Log.v(TAG, "requesting messages from server");
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        setIsStickyBus(true);
        super.onStart();
        if (EventBus.getDefault().isRegistered(this)) {
            Log.v(TAG, "7575 isRegistered");
        }
        // onStop sets this to null, so a restart builds a fresh container before new subscriptions
        // are added.
        if (compositeSubscription == null) {
            compositeSubscription = new CompositeSubscription();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the sticky DiskWriteTaskEvent keeps it from being delivered again to the next
        // subscriber.
        DiskWriteTaskEvent event = EventBus.getDefault().getStickyEvent(DiskWriteTaskEvent.class);
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
        }
        // Unsubscribing cancels all pending work. The field is then set to null because an
        // unsubscribed CompositeSubscription would immediately unsubscribe anything added later.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
    }

    public void onEventMainThread(LeftConversationEvent event) {
        // Closes the screen only when the conversation that was left is the one shown here.
        if (event.getConversationId().equals(convId)) finish();
    }

    /**
     * Shows the swipe-down hint until Coach reports it read; otherwise the overlay is hidden.
     */
    private void showCoachmark() {
        if (!Coach.isRead(this, Coach.SWIPE_DOWN_FOR_OLDER_PICS)) {
            mCoachmarkLayout.setVisibility(View.VISIBLE);
            ((ImageView) ButterKnife.findById(mCoachmarkLayout, R.id.coachmark_imageView)).setImageResource(R.drawable.ic_down_swipe);
            TextView titleTextView = ButterKnife.findById(mCoachmarkLayout, R.id.coachmark_title);
            titleTextView.setText(this.getResources().getString(R.string.coachmark_swipe_down_for_older_pics));
            TextView subtitleTextView = ButterKnife.findById(mCoachmarkLayout, R.id.coachmark_subtitle);
            subtitleTextView.setText(this.getResources().getString(R.string.coachmark_press_to_dismiss));
            // A touch marks the hint read and fades the overlay out over 450 ms. fillAfter keeps
            // it transparent afterwards, and removing the listener stops repeated touches from
            // restarting the fade. Returning false leaves the touch unconsumed.
            mCoachmarkLayout.setOnTouchListener((v, event) -> {
                CoachmarkGenerator.markAsRead(this, "scrollUpForPreviousImage");
                if (mCoachmarkLayout != null) {
                    AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                    animation.setDuration(450);
                    animation.setFillAfter(true);
                    mCoachmarkLayout.startAnimation(animation);
                    mCoachmarkLayout.setOnTouchListener(null);
                }
                return false;
            });
        } else {
            mCoachmarkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only logs the request type.
        request.getRequestType();
        Log.v(TAG, "Request type: " + request.getRequestType());
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Failed requests are dropped from requestList. The null check covers calls made before
        // the list is set.
        if (requestList != null) requestList.remove(request);
    }

    @Override
    public void onRequestDataError(Request request) {
        if (requestList != null) requestList.remove(request);
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        if (requestList != null) requestList.remove(request);
    }

    public void runHeartAnimation() {
        // The heart is made visible, runs the scale_and_fade animation, and is hidden again when
        // the animation ends.
        Animation favAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_and_fade);
        favAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                heartAnimation.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        heartAnimation.setVisibility(View.VISIBLE);
        heartAnimation.startAnimation(favAnimation);
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    /**
     * Used to re-try a failed message.
     *
     * @param msg message that failed initially.
     */
    @Override
    public void onRetryMessage(Message msg) {
        TrumpitRequestManager trm = TrumpitRequestManager.getInstance(this);
        Observable<String> convIdObservable;
        // A negative id with the NATIVE type marks a conversation that exists only locally. It is
        // looked up and posted with its members, title, local id and the message, and the
        // resulting conversation id is emitted.
        if (msg.getConversationId() < 0
            && ConversationUtils.getConversationType(msg.getConversationId()) == ConversationUtils.ConversationType.NATIVE) {

            // Needs to create a group
            convIdObservable = ConversationUtils
                .findConversationById(this, msg.getConversationId())
                .flatMap(conv -> {
                    msg.setConversation(conv);
                    return trm.conversationPost(conv.getMembers(), conv != null ? conv.getTitle() : null, conv.getLocalId(), msg);
                });
        } else {
            // Emitting null keeps a single pipeline, so the flatMap still runs and posts the
            // message unchanged.
            convIdObservable = Observable.just(null);
        }

        compositeSubscription.add(convIdObservable
            .flatMap(convId -> {
                // A new server id becomes the open conversation, and the message is renumbered
                // before it is posted.
                if (convId!= null) {
                    setConvId(convId);
                    msg.setConversationId(Long.parseLong(convId));
                }
                return trm.messagePost(msg);
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(uri -> Log.d(TAG, "Message re-posted"),throwable -> {
                Log.e(TAG, "Error");
            })
        );
    }

    public Observable<String> getConversationId(List<String> contacts) {
        return ConversationUtils.getConversationId(this, contacts, null, null);
    }

    /**
     * A non-empty convId is used as given; null or "" resolves the conversation from contacts. For
     * example, convId "" with two numbers finds or creates the conversation for those numbers.
     */
    public void sendMessage(@Nullable final String convId, @Nullable final List<String> contacts, final Attachment attachment) {
        final Observable<String> conversationObservable;
        if (convId != null && !convId.isEmpty()) {
            conversationObservable = Observable.just(convId);
        } else {
            conversationObservable = getConversationId(contacts);
        }
        Subscription sendSub = conversationObservable
            .flatMap(conversationId -> {
                Message msg;
                // Messages always have an empty text body and carry the attachment when one is
                // given.
                if (attachment != null) {
                    msg = MessageFactory.generateMessage(this, conversationId, "", attachment);
                } else {
                    msg = MessageFactory.generateMessage(this, conversationId, "");
                }
                return TrumpitRequestManager.getInstance(this).messagePost(msg);
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(uri -> Log.d(TAG, "Message created: " + uri),
                throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable));
        compositeSubscription.add(sendSub);
    }

    @Override
    public void sendMessage(Message message) {
        // Posts an already built message as it is, with no conversation lookup.
        Subscription sendSub = TrumpitRequestManager
            .getInstance(this)
            .messagePost(message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(uri -> Log.d(TAG, "Message created: " + uri),
                throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable));
        compositeSubscription.add(sendSub);
    }

    /**
     * The picker goes over the current fragment with a back-stack entry under the same tag that
     * onContactsSelected looks up. Its callback opens ContactInviteActivity.
     */
    private void startContactPicker(Attachment attachment) {
        ContactPickerFragment contactPickerFragment = ContactPickerFragment.newInstance(null, attachment, true);
        contactPickerFragment.setCallbacks(() -> {
            Intent contactInviteIntent= new Intent(this, ContactInviteActivity.class);
            startActivity(contactInviteIntent);
        });
        getSupportFragmentManager().beginTransaction()
            .add(R.id.container, (Fragment)contactPickerFragment, "it.trump.FRAG_TAG.CONTACT_PICKER")
            .addToBackStack("it.trump.FRAG_TAG.CONTACT_PICKER")
            .commit();
    }

    @Override
    public void startCameraHolderFragment(final String conversationId, final String uri) {
        // convId is updated before the camera opens so that onEditorFinished(Attachment) sends to
        // this conversation.
        convId = conversationId;
        CameraHolderFragment cameraHolderFragment = CameraHolderFragment.newInstance(false, uri, false, false, conversationId);
        getSupportFragmentManager().beginTransaction().add(R.id.container, (Fragment)cameraHolderFragment, TAG_CAMERA_FRAGMENT).addToBackStack(TAG_CAMERA_FRAGMENT).commit();
    }

    /**
     * Opens a video editor for video attachments and an image editor for everything else. Both
     * report to the same callbacks: an edited attachment goes to the contact picker, a bitmap is
     * saved and then offered to the picker, and a cancel clears forwardedAttachment.
     */
    private void startEditor(Attachment attachment, final long conversationId) {
        final FragmentManager fm = getSupportFragmentManager();
        ImageEditorFragment.OnEditorAction onEditorAction = new ImageEditorFragment.OnEditorAction() {
            @Override
            public void onEditorFinished(Attachment attachment) {
                removeEditorFragment();
                forwardedAttachment = attachment;
                startContactPicker(attachment);
            }

            @Override
            public void onEditorFinished(Bitmap bitmap) {
                removeEditorFragment();
                ConversationDetailActivity.this.onEditorFinished(bitmap, true);
            }

            @Override
            public void onEditCancelled() {
                removeEditorFragment();
                forwardedAttachment = null;
            }

            // Pops the editor's back-stack entry and removes the fragment, only if it is still
            // present.
            private void removeEditorFragment() {
                Fragment editorFrag = fm.findFragmentByTag(TAG_EDITOR_FRAGMENT);
                if (editorFrag != null) {
                    fm.popBackStack();
                    fm.beginTransaction().remove(editorFrag).commit();
                }
            }
        };
        FragmentTransaction ft = fm.beginTransaction();
        if ("video".equals(attachment.getType())) {
            VideoEditorFragment editorFragment = VideoEditorFragment.newInstance(Uri.parse(attachment.getUri()));
            editorFragment.setCallbacks(onEditorAction);
            ft.add(R.id.container, (Fragment) editorFragment, TAG_EDITOR_FRAGMENT);
        } else {
            ImageEditorFragment editorFragment = ImageEditorFragment.newInstance(attachment.getUri(), Long.toString(conversationId));
            editorFragment.setOnEditorActionCallback(onEditorAction);
            ft.add(R.id.container, (Fragment) editorFragment, TAG_EDITOR_FRAGMENT);
        }
        // The back-stack entry lets back dismiss the editor and gives removeEditorFragment an
        // entry to pop.
        ft.addToBackStack(TAG_EDITOR_FRAGMENT);
        ft.commit();
    }
}
