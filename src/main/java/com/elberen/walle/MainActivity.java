package com.elberen.walle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elberen.walle.analytics.Events;
import com.elberen.walle.coaching.Coach;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.events.MainPagerScrollEvent;
import com.elberen.walle.events.PhotoSelectedEvent;
import com.elberen.walle.singletons.DiskManager;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.SmsUtils;
import com.elberen.walle.widgets.MainViewPager;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The main screen: a pager of three pages, the inbox, the camera and the contacts, starting on the
 * camera. It opens threads, sends what the camera page makes to the contacts picked for it, and
 * answers the intents of the notifications and of images shared into the app.
 */
public class MainActivity extends BaseActivity implements InboxFragment.Callbacks,
        CameraHolderFragment.OnCameraEvent, ContactPickerFragment.OnContactsSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Page positions, as MainPagerScrollEvent names them.
     */
    public static final int PAGE_INBOX = 0;
    public static final int PAGE_CAMERA = 1;
    public static final int PAGE_CONTACTS = 2;

    public static final String EXTRA_IS_NEW_INSTALL = "com.elberen.walle.IS_NEW_INSTALL";
    public static final String EXTRA_LAUNCH_GALLERY = "launchGallery";
    public static final String EXTRA_FROM_STICKER_NOTIFICATION = "fromStickerNotification";
    /**
     * A long from new-message notifications and a String from the others, so both are read.
     */
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";

    private static final String TAG_INBOX_FRAGMENT = "inboxFrag";
    private static final String TAG_CAMERA_FRAGMENT = "cameraHolderFrag";
    private static final String TAG_CONTACTS_FRAGMENT = "contactInviteFrag";
    /**
     * The tag CameraHolderFragment gives its contact picker in its child fragment manager.
     */
    private static final String TAG_CONTACT_PICKER = "it.trump.FRAG_TAG.CONTACT_PICKER";

    private MainViewPager mPager;

    /**
     * Pending disk writes and sends. They are cancelled only when the activity goes, so a send
     * still finishes while a thread is open on top.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPager = (MainViewPager) findViewById(R.id.main_pager);
        // All three pages stay alive, so each fragment keeps its state while the user swipes.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new PagesAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_CAMERA) {
                    showCoachMark();
                }
            }
        });

        // On recreation the fragment manager restores the pages and the pager its position, and
        // the intent has been handled already.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.page_inbox, InboxFragment.newInstance(intent.getExtras()), TAG_INBOX_FRAGMENT)
                    .add(R.id.page_camera, newCameraHolder(intent), TAG_CAMERA_FRAGMENT)
                    .add(R.id.page_contacts, ContactInviteFragment.newInstance(), TAG_CONTACTS_FRAGMENT)
                    .commit();
            mPager.setCurrentItem(PAGE_CAMERA, false);
            handleIntent(intent);
        }
    }

    /**
     * Notifications start this activity with CLEAR_TOP, and it is singleTop, so their intents
     * arrive here when it is already running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The camera page reads the shared image and the gallery request only when it is made,
        // so it is made again. The old one goes with any editor it showed.
        if (getSharedImageUri(intent) != null || intent.getBooleanExtra(EXTRA_LAUNCH_GALLERY, false)) {
            mPager.lockScrolling(false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.page_camera, newCameraHolder(intent), TAG_CAMERA_FRAGMENT)
                    .commit();
            mPager.setCurrentItem(PAGE_CAMERA, false);
        }
        handleIntent(intent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mPager.getCurrentItem() == PAGE_CAMERA) {
            showCoachMark();
        }
    }

    @Override
    protected void onDestroy() {
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * In order: a title prompt of the picker closes, else the camera page's own back stack (the
     * editor, the picker) pops, else the pager returns to the camera, else the activity goes.
     */
    @Override
    public void onBackPressed() {
        CameraHolderFragment cameraHolder = getCameraHolder();
        FragmentManager cameraFm = cameraHolder != null && cameraHolder.isAdded()
                ? cameraHolder.getChildFragmentManager() : null;
        ContactPickerFragment picker = cameraFm != null
                ? (ContactPickerFragment) cameraFm.findFragmentByTag(TAG_CONTACT_PICKER) : null;

        if (picker != null && picker.removedTitlePrompt()) {
            Log.v(TAG, "title prompt closed");
        } else if (cameraFm != null && cameraFm.getBackStackEntryCount() > 0) {
            cameraFm.popBackStack();
        } else if (mPager.getCurrentItem() != PAGE_CAMERA) {
            mPager.setCurrentItem(PAGE_CAMERA, true);
        } else {
            super.onBackPressed();
        }
    }

    // INBOX CALLBACKS

    @Override
    public void onItemSelected(String id) {
        Intent intent = new Intent(this, ConversationDetailActivity.class);
        intent.putExtra(EXTRA_CONVERSATION_ID, id);
        startActivity(intent);
    }

    @Override
    public void onCreateNewMessageClicked() {
        mPager.setCurrentItem(PAGE_CAMERA, true);
    }

    // CAMERA CALLBACKS

    @Override
    public void onEditorDisplayed() {
        mPager.lockScrolling(true);
    }

    @Override
    public void onEditorCancelled() {
        mPager.lockScrolling(false);
    }

    /**
     * The camera page picks the contacts itself, so an attachment that arrives here has no one to
     * go to: it is sent to the user's own conversation.
     */
    @Override
    public void onEditorFinished(Attachment attachment) {
        Message msg = MessageFactory.generateMessage(this, "-1", "", attachment);
        sendMessage(new ArrayList<>(), msg);
    }

    /**
     * Writes the bitmap to disk off the main thread, then sends the file as an attachment.
     */
    @Override
    public void onEditorFinished(Bitmap bitmap) {
        compositeSubscription.add(DiskManager
                .getInstance(this)
                .writeImageFile(new Bitmap[]{bitmap})
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> onEditorFinished(new Attachment("image", uri)),
                        throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable)));
    }

    // CONTACT PICKER CALLBACK

    /**
     * App users get the message in the one conversation of all of them, found or created. The
     * others get the app's invite by SMS.
     */
    @Override
    public void onContactsSelected(@Nullable List<String> phoneNumbers, @Nullable List<String> smsNumbers,
                                   @Nullable Message message, List<String> emailAddresses) {
        if (message != null && phoneNumbers != null && !phoneNumbers.isEmpty()) {
            // A copy, because getConversationId adds our own number to it.
            sendMessage(new ArrayList<>(phoneNumbers), message);
        }
        if (smsNumbers != null) {
            for (String smsNumber : smsNumbers) {
                SmsUtils.sendSMSWithoutCallbacks(this, smsNumber, getString(R.string.trumpit_invite));
            }
        }
    }

    /**
     * Finds or creates the conversation of the contacts, then posts the message into it. The
     * title the picker's prompt put on the message names a new conversation.
     */
    private void sendMessage(List<String> contacts, final Message message) {
        String title = message.getConversation() != null ? message.getConversation().getTitle() : null;
        Subscription sendSub = ConversationUtils.getConversationId(this, contacts, title, message)
                .flatMap(conversationId -> {
                    message.setConversationId(Long.parseLong(conversationId));
                    return TrumpitRequestManager.getInstance(this).messagePost(message);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> Log.d(TAG, "Message created: " + uri),
                        throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable));
        compositeSubscription.add(sendSub);
    }

    // EVENTS

    public void onEventMainThread(MainPagerScrollEvent event) {
        mPager.setCurrentItem(event.getPage(), event.isSmoothScroll());
    }

    /**
     * A picture picked without the editor is handled as a finished edit.
     */
    public void onEventMainThread(PhotoSelectedEvent event) {
        if (event.attachment != null) {
            onEditorFinished(event.attachment);
        }
    }

    // HELPERS

    /**
     * The camera page asks for contacts after the editor, and shows the conversation button.
     */
    private CameraHolderFragment newCameraHolder(Intent intent) {
        return CameraHolderFragment.newInstance(true, getSharedImageUri(intent),
                intent.getBooleanExtra(EXTRA_LAUNCH_GALLERY, false), true, null);
    }

    /**
     * The image of an ACTION_SEND of image/* type, or null for any other intent.
     */
    @Nullable
    private String getSharedImageUri(Intent intent) {
        String sharedImageUri = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getType() != null && intent.getType().startsWith("image/")) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                sharedImageUri = stream.toString();
            }
        }
        return sharedImageUri;
    }

    /**
     * The extras that act at once: a conversation id opens that thread.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (extras.getBoolean(EXTRA_IS_NEW_INSTALL, false)) {
            Log.d(TAG, "new install");
        }
        if (extras.getBoolean(EXTRA_FROM_STICKER_NOTIFICATION, false)) {
            Localytics.tagEvent(Events.STICKER_NOTIFICATION_TAPPED);
        }
        Object conversationId = extras.get(EXTRA_CONVERSATION_ID);
        if (conversationId != null) {
            onItemSelected(String.valueOf(conversationId));
        }
    }

    @Nullable
    private CameraHolderFragment getCameraHolder() {
        return (CameraHolderFragment) getSupportFragmentManager().findFragmentByTag(TAG_CAMERA_FRAGMENT);
    }

    /**
     * Shows the swipe-for-contacts hint over the camera page, once until it is read.
     */
    private void showCoachMark() {
        CameraHolderFragment cameraHolder = getCameraHolder();
        if (cameraHolder != null && cameraHolder.getView() != null
                && !Coach.isRead(this, Coach.SWIPE_LEFT_FOR_CONTACTS)) {
            Coach.show(cameraHolder, Coach.SWIPE_LEFT_FOR_CONTACTS);
        }
    }

    /**
     * The pages are the three containers of the layout, so each page keeps its view and its
     * fragment for the life of the activity. The camera page's container is also where its coach
     * mark goes.
     */
    private class PagesAdapter extends PagerAdapter {

        private final int[] pageIds = {R.id.page_inbox, R.id.page_camera, R.id.page_contacts};

        @Override
        public int getCount() {
            return pageIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return container.findViewById(pageIds[position]);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pages stay in the layout.
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
