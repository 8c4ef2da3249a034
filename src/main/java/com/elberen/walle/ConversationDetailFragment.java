/*
 * Shows one conversation as two linked lists: the messages, laid over a background list of the
 * conversation's media items, with a response bar below for replies. Three cursor loaders feed the
 * media list, the message list and the conversation row; their results are swapped into the
 * adapters, and the conversation result refreshes the toolbar title through a background task. Two
 * scroll listeners keep the lists in step: when one list comes to rest, the other is moved to the
 * item with the matching media URL. Each listener's isAutoScrolling flag makes the next settle
 * that follows a scroll the code started skip that sync. Sends, forwards and camera requests go to
 * the host activity through Callbacks, while conversations that are not native are answered by
 * SMS.
 */
package com.elberen.walle;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;
import com.elberen.walle.adapters.binders.BackgroundImagesViewBinder;
import com.elberen.walle.adapters.binders.ConversationsViewBinder;
import com.elberen.walle.adapters.binders.MessagesViewBinder;
import com.elberen.walle.adapters.recyclerview.ImagesRecyclerAdapter;
import com.elberen.walle.adapters.recyclerview.MessagesRecyclerAdapter;
import com.elberen.walle.adapters.recyclerview.SmoothScrollLayoutManager;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.events.NewMessageEvent;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.FragmentUtils;
import com.elberen.walle.utils.MessageUtils;
import com.elberen.walle.utils.SettingsUtils;
import com.elberen.walle.utils.SmsUtils;
import com.elberen.walle.widgets.CustomSmoothScrollLayoutManager;
import com.elberen.walle.widgets.MessageErrorView;
import com.elberen.walle.widgets.ResponseBar;
import com.elberen.walle.widgets.SingleTouchRecyclerView;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.parceler.Parcels;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The fragment is itself the target for the response bar actions, message item clicks and loader
 * callbacks that onActivityCreated registers.
 */
public class ConversationDetailFragment extends ButterFragment implements ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor>,
        ResponseBar.OnActionCallbacks, MessagesRecyclerAdapter.OnItemClickedListener, View.OnTouchListener {

    private static final String TAG = ConversationDetailFragment.class.getSimpleName();

    /**
     * newInstance stores the conversation id under this key and getConversationId reads it back,
     * so both sides must use the same constant.
     */
    private static final String KEY_CONVERSATION_ID = "conversationId";
    /**
     * Intent extra under which the settings menu action passes the conversation id, as a string,
     * to the members screen.
     */
    public static final String ARG_CONV_ID = "conversation_id";

    /**
     * Bundle key written by getLoaderArgs and read only by the images branch of onCreateLoader;
     * the other two loaders take the id from the fragment arguments.
     */
    private static final String LOADER_ARGS_CONV_ID = "loaderArgsConvId";

    /**
     * Separate log tag for the scroll-sync trace lines, so they can be filtered apart from TAG.
     */
    private static final String MSG_TAG = "scroll_tag";

    private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";

    /**
     * Loader ids; onCreateLoader and onLoadFinished both switch on them, so each must stay
     * distinct within this fragment's LoaderManager.
     */
    private static final int LOADER_IMAGES = 0;
    private static final int LOADER_MESSAGES = 1;
    private static final int LOADER_CONVERSATION = 2;

    /**
     * Shown while the user is still in the conversation; onActivityCreated and onMessageSent swap
     * it with mLeftConversationLayout.
     */
    @BindView(R.id.sendBar)
    ResponseBar mResponseBar;


    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(android.R.id.list)
    RecyclerView messagesRecyclerView;

    @BindView(R.id.backgroundRecyclerView)
    SingleTouchRecyclerView backgroundRecyclerView;

    @BindView(R.id.heartAnimation)
    ImageView heartAnimation;

    /**
     * Holds the same three views as the single fields bound to these ids.
     */
    @BindViews({
            R.id.sendBar,
            android.R.id.list,
            R.id.toolbar
    })
    List<View> uiElements;

    /**
     * Takes the response bar's place when ConversationUtils reports that the user has left the
     * conversation.
     */
    @BindView(R.id.conversation_detail_leftGroup)
    protected RelativeLayout mLeftConversationLayout;

    /**
     * Assigned when onCreateLoader builds the images loader and from initLoader, which also
     * returns a reused loader; the messages branch of onLoadFinished calls forceLoad() on it.
     */
    private Loader loaderImages;

    /**
     * The host activity, stored by onAttach after the cast to Callbacks succeeds.
     */
    private Callbacks callbacks;
    /**
     * Both listeners are created in onActivityCreated and kept in fields, because each list's
     * scroll code must set the other listener's auto-scroll flag.
     */
    private BackgroundOnScrollListener mBackgroundOnScrollListener = null;
    private MessagesOnScrollListener mMessagesOnScrollListener = null;
    /**
     * Refreshed in onActivityCreated and in onMessageSent; it picks the visible bottom bar and is
     * passed on to the members screen.
     */
    private boolean mHasLeftConversation = false;

    /**
     * Row and message seen at the last settle of the message list; -1 means none yet. The position
     * comparison stops a second settle on the same row from scheduling another background scroll.
     */
    private Message mLastVisibleMessage = null;
    private int mLastVisibleMessagePosition = -1;

    /**
     * Stores the conversation id as an argument, which getConversationId needs; a fragment created
     * with no such argument cannot resolve its conversation.
     */
    public static ConversationDetailFragment newInstance(final String conversationId) {
        final ConversationDetailFragment fragment = new ConversationDetailFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Binds the annotated fields to the new root and hands the unbinder to ButterFragment; the
        // fields are first used in onActivityCreated.
        View root = inflater.inflate(R.layout.fragment_conversation_detail, container, false);
        setUnbinder(ButterKnife.bind(this, root));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Runs before the views are unbound; the adapter and its player go with the view.
        if (backgroundRecyclerView != null) {
            ((ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter()).releaseVideoPlayback();
        }
        super.onDestroyView();
    }

    /**
     * Delivered by EventBus only between onStart and onStop. The event's numeric id is compared as
     * a string, so 42L matches the argument "42"; on a match the whole conversation is marked
     * read, as long as the fragment is still attached.
     */
    public void onEvent(NewMessageEvent event) {
        String conversationId = getConversationId();
        if (getActivity() != null && conversationId.equals(String.valueOf(event.getMessage().getConversationId()))) {
            MessageUtils.markConversationAsRead(getActivity(), Long.parseLong(conversationId));
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        Log.v(TAG, "63423 recyclerView onTouch");
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        // Everything here uses getActivity(), so it runs after attachment. Adapters and layout
        // managers are set before the loaders start, because onLoadFinished casts both.
        super.onActivityCreated(savedInstanceState);
        mToolbar.setNavigationOnClickListener(v -> {
            //Hide keyboard and go back
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is closed through the clicked view's window token before navigating
            // back, so it does not stay open over the previous screen.
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            getActivity().onBackPressed();
        });

        //Setup background recyclerview
        ImagesRecyclerAdapter bgAdapter = new ImagesRecyclerAdapter(null);
        // The adapter starts with a null cursor; the images loader supplies one later through
        // swapCursor.
        bgAdapter.setViewBinder(new BackgroundImagesViewBinder());
        // Video holders report buffering through this listener. The holder is looked up by adapter
        // position, and only a video holder's progress bar is toggled. A position that is not laid
        // out gives a null holder, which fails the instanceof test and is ignored.
        bgAdapter.setListener((position, showProgressBar) -> {
            if (backgroundRecyclerView != null) {
                RecyclerView.ViewHolder vh = backgroundRecyclerView.findViewHolderForAdapterPosition(position);
                if (vh instanceof ImagesRecyclerAdapter.ViewHolderVideo) {
                    ImagesRecyclerAdapter.ViewHolderVideo vhVideo = (ImagesRecyclerAdapter.ViewHolderVideo) vh;
                    vhVideo.progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
                }
            }
        });
        backgroundRecyclerView.setAdapter(bgAdapter);

        mBackgroundOnScrollListener = new BackgroundOnScrollListener();
        backgroundRecyclerView.addOnScrollListener(mBackgroundOnScrollListener);

        CustomSmoothScrollLayoutManager bgManager = new CustomSmoothScrollLayoutManager(getActivity());
        // Stacking from the end starts the list at its last item, which is the newest because the
        // loaders sort by created time ascending.
        bgManager.setStackFromEnd(true);
        backgroundRecyclerView.setLayoutManager(bgManager);

        //Setup messages recyclerview
        MessagesRecyclerAdapter messageAdapter = new MessagesRecyclerAdapter(getActivity(), null);
        messageAdapter.setViewBinder(new MessagesViewBinder());
        messageAdapter.setOnItemClickedListener(this);
        messagesRecyclerView.setAdapter(messageAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Same anchoring as the background list, so the newest message is shown first.
        manager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(manager);
        messagesRecyclerView.setNestedScrollingEnabled(true);
        mMessagesOnScrollListener = new MessagesOnScrollListener();
        messagesRecyclerView.addOnScrollListener(mMessagesOnScrollListener);

        //Notify on send
        mResponseBar.setOnActionCallbacks(this);

        // The conversation loader gets no bundle because its branch in onCreateLoader reads the id
        // straight from the fragment arguments.
        loaderImages = getLoaderManager().initLoader(LOADER_IMAGES, getLoaderArgs(LOADER_IMAGES), this);
        getLoaderManager().initLoader(LOADER_MESSAGES, getLoaderArgs(LOADER_MESSAGES), this);
        getLoaderManager().initLoader(LOADER_CONVERSATION, null, this);
        // Sets the title once now; each result of the conversation loader runs the task again.
        TitleAsyncTask task = new TitleAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // The cast requires the host to be an AppCompatActivity; the theme's up arrow is tinted
        // white before it is set on the toolbar.
        Drawable homeAsUpIcon = ((AppCompatActivity) getActivity()).getDrawerToggleDelegate().getThemeUpIndicator();
        homeAsUpIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mToolbar.setNavigationIcon(homeAsUpIcon);

        mToolbar.inflateMenu(R.menu.menu_conversation_members);
        // Every menu click is reported as handled by returning true, including ids not matched
        // below.
        mToolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            switch (id) {
                case R.id.action_settings: {
                    // The members screen gets the attachment of the centered background item, and
                    // Picasso prefetches its image into the cache before that screen opens.
                    Message msg = getCurrentBackgroundMessage();
                    Attachment attachment = msg.getAttachment();

                    Intent i = new Intent(getActivity(), ConversationMembersActivity.class);
                    i.putExtra(ARG_CONV_ID, String.valueOf(getConversationId()));
                    i.putExtra("it.trump.HAS_LEFT_CONV", mHasLeftConversation);
                    if(attachment != null){
                        i.putExtra("attachment", Parcels.wrap(attachment));
                        Picasso.with(getActivity()).load(attachment.getUri()).fetch();
                    }
                    getActivity().startActivityForResult(i, 3430);
                    getActivity().overridePendingTransition(0, 0);
                }
                break;
                case R.id.forwardBtn: {
                    // The menu item's action view is passed on as the clicked view.
                    onClickForward(item.getActionView());
                }
                default:
                    break;
            }
            return true;
        });

        // Picks the bottom bar from the stored left state; onMessageSent repeats this same check.
        mHasLeftConversation = ConversationUtils.hasLeftConversation(getContext(), getConversationId());
        if (mHasLeftConversation) {
            mResponseBar.setVisibility(View.GONE);
            mLeftConversationLayout.setVisibility(View.VISIBLE);
        } else {
            mResponseBar.setVisibility(View.VISIBLE);
            mLeftConversationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement Callbacks fails here on attach, with the interface
            // name in the message, rather than at its first send.
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " + Callbacks.class.getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so onEvent only fires while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Before stopping, both lists are sent toward their end with their auto-scroll flags set,
        // so those settles do not sync the other list. Video playback is then stopped and the
        // EventBus registration undone.
        scrollBackgroundToBottom();
        scrollMessagesToBottom();
        ImagesRecyclerAdapter bgManager = ((ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter());
        bgManager.stopVideoPlayback();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Re-reads the left state and shows the matching bar, with the same logic as
     * onActivityCreated; the method is public so the host can call it after a send.
     */
    public void onMessageSent() {
        mHasLeftConversation = ConversationUtils.hasLeftConversation(getContext(), getConversationId());
        if (mHasLeftConversation) {
            mResponseBar.setVisibility(View.GONE);
            mLeftConversationLayout.setVisibility(View.VISIBLE);
        } else {
            mResponseBar.setVisibility(View.VISIBLE);
            mLeftConversationLayout.setVisibility(View.GONE);
        }
    }

    public void refreshBackground(){
        // Rebinds every background item from the current cursor without reloading it.
        backgroundRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Does nothing when detached, unbound or before the first cursor arrives. The auto-scroll flag
     * is set before scrolling, so the idle state that follows clears the flag instead of moving
     * the messages. The target is count, one past the last index (10 items give position 10).
     */
    private void scrollBackgroundToBottom() {
        if (getActivity() != null && backgroundRecyclerView != null) {
            ImagesRecyclerAdapter adapter = (ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter();
            if (adapter != null && adapter.hasCursor()) {
                int count = adapter.getItemCount();
                mBackgroundOnScrollListener.setAutoScrolling(true);
                backgroundRecyclerView.smoothScrollToPosition(count);
            }
        }
    }

    /**
     * Same pattern as the background helper, for the message list and its listener's flag.
     */
    private void scrollMessagesToBottom() {
        MessagesRecyclerAdapter adapter = (MessagesRecyclerAdapter) messagesRecyclerView.getAdapter();
        if (adapter != null && adapter.hasCursor()) {
            int count = adapter.getItemCount();
            mMessagesOnScrollListener.setAutoScrolling(true);
            messagesRecyclerView.smoothScrollToPosition(count);
        }
    }

    private Bundle getLoaderArgs(final int loader) {
        // The images and messages loaders get the conversation id under one key; any other id gets
        // an empty bundle.
        Bundle args = new Bundle();

        switch (loader) {
            case LOADER_IMAGES: {
                args.putString(LOADER_ARGS_CONV_ID, getConversationId());
            }
            break;
            case LOADER_MESSAGES: {
                args.putString(LOADER_ARGS_CONV_ID, getConversationId());
            }
            break;
            default:
                break;
        }

        return args;
    }

    private String getConversationId() {
        // onEvent and TitleAsyncTask parse this value as a long, so it must hold a numeric id.
        return getArguments().getString(KEY_CONVERSATION_ID);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {

    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader loader = null;

        switch (id) {
            case LOADER_IMAGES:
                // A row counts as media when it has a remote media URL or a local media URI;
                // either one is enough.
                loader = new CursorLoader(getActivity(), WalleContent.Dbmessages.IMAGES_CONTENT_URI,
                        null,
                        WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + " =? AND " +
                                WalleContent.Dbmessages.Columns.IS_HIDDEN.getName() + "=0 AND (" +
                                WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + " IS NOT NULL OR " +
                                WalleContent.Dbmessages.Columns.LOCAL_MEDIA_URI.getName() + " IS NOT NULL)",
                        new String[]{args.getString(LOADER_ARGS_CONV_ID)},
                        WalleContent.Dbmessages.Columns.CREATED_TIME.getName() + " ASC"
                );
                loaderImages = loader;
                break;
            case LOADER_MESSAGES:
                loader = new CursorLoader(getActivity(), WalleContent.Dbmessages.CONTENT_URI,
                        null,
                        WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + " =? AND " +
                                WalleContent.Dbmessages.Columns.IS_HIDDEN.getName() + "=0",
                        new String[]{getConversationId()},
                        WalleContent.Dbmessages.Columns.CREATED_TIME.getName() + " ASC"
                );
                break;
            case LOADER_CONVERSATION:
                // Selects the conversation row whose server id equals the argument id.
                loader = new CursorLoader(getActivity(), WalleContent.Dbconversation.CONTENT_URI,
                        null,
                        WalleContent.Dbconversation.Columns.SERVER_ID.getName() + "=?",
                        new String[]{getConversationId()},
                        null
                );
            default:
                break;
        }
        return loader;
    }

    @DebugLog
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Each branch swaps the new cursor into its adapter. Before that, it reads where the user
        // was, so it can decide whether to follow a newly added last item.
        switch (loader.getId()) {
            case LOADER_IMAGES: {
                if (getActivity() != null) {
                    // The center position is read before the swap, while the old cursor is still
                    // bound; it stays -1 when there was no cursor yet.
                    int centerItemPosition = -1;
                    if (((ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter()).hasCursor()) {
                        SmoothScrollLayoutManager manager = (SmoothScrollLayoutManager)
                                backgroundRecyclerView.getLayoutManager();
                        centerItemPosition = manager.getCenterItemPosition();
                    }

                    Cursor oldCursor = ((ImagesRecyclerAdapter) backgroundRecyclerView
                            .getAdapter()).swapCursor(data);
                    // With an old cursor, the list follows only if the user was centered on the
                    // item just before the new last one and the count changed. For example, 5
                    // items centered on index 4, then 6 items: new last is 5, 4 equals 5 - 1, so
                    // it smooth-scrolls to 5.
                    if (data != null && oldCursor != null) {
                        int newLastMessagePosition = data.getCount() - 1;
                        if (centerItemPosition == newLastMessagePosition - 1 &&
                                data.getCount() != oldCursor.getCount()) {
                            backgroundRecyclerView.smoothScrollToPosition(data.getCount() - 1);
                        }
                    } else {
                        // With no previous cursor, it jumps straight to the last item without
                        // animating.
                        backgroundRecyclerView.scrollToPosition(data.getCount() - 1);
                    }
                }
                break;
            }
            case LOADER_MESSAGES: {
                if (getActivity() != null) {
                    MessagesRecyclerAdapter messagesRecyclerAdapter =
                            (MessagesRecyclerAdapter) messagesRecyclerView.getAdapter();
                    LinearLayoutManager manager = (LinearLayoutManager) messagesRecyclerView.getLayoutManager();
                    // The last visible row is read before the swap; firstLoad marks that there was
                    // no cursor to read from.
                    int lastVisiblePosition = -1;
                    boolean firstLoad = false;
                    if (messagesRecyclerAdapter.hasCursor()) {
                        lastVisiblePosition = manager.findLastVisibleItemPosition();
                    } else {
                        firstLoad = true;
                    }
                    messagesRecyclerAdapter.swapCursor(data);
                    if (data != null) {
                        int newLastMessagePosition = data.getCount() - 1;
                        // Follows only a user who was viewing the row just before the new last
                        // one. For example, 8 rows with row 7 visible, then a ninth arrives: new
                        // last is 8, 8 - 1 = 7, so it scrolls to 8. A user scrolled further up
                        // stays put.
                        if (lastVisiblePosition == newLastMessagePosition - 1) {
                            messagesRecyclerView.smoothScrollToPosition(newLastMessagePosition);
                        }
                        // After the first load, a newest message whose type is not "text" forces
                        // the images loader to reload, so new media reaches the background list.
                        // Text messages and the initial load skip that reload.
                        if (firstLoad || "text".equals(messagesRecyclerAdapter.getMessageFromPosition(newLastMessagePosition).getType())) {
                            return;
                        } else {
                            loaderImages.forceLoad();
                        }
                    }
                }

                break;
            }
            case LOADER_CONVERSATION: {
                // Each result for the conversation row rebuilds the toolbar title off the main
                // thread.
                TitleAsyncTask task = new TitleAsyncTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    @Override
    public boolean onClickSend(final View view, @NonNull Message outboundMsg) {
        // Returns false, and sends nothing, when the conversation has no last successful message.
        // That message also supplies the conversation id as a Long, rather than the string
        // argument.
        boolean sent = false;
        final Message baseMessage = MessageUtils.getLastSuccessfulMessageFromConversation(view.getContext(), getConversationId());
        if (baseMessage != null) {
            Long conversationId = baseMessage.getConversationId();
            outboundMsg.setConversationId(conversationId);
            // A native reply with no media of its own reuses the media of the last successful
            // message. If that message has no media either, the method returns false and nothing
            // is sent. The host's sendMessage does the actual sending.
            if (ConversationUtils.getConversationType(conversationId) == ConversationUtils.ConversationType.NATIVE) {
                if (outboundMsg.getLocalUri() == null && outboundMsg.getMediaUri() == null) {
                    if (baseMessage.getMediaType() == null || baseMessage.getMediaUri() == null) {
                        return sent;
                    } else {
                        outboundMsg.setMediaUri(baseMessage.getMediaUri());
                        outboundMsg.setMediaType(baseMessage.getMediaType());
                        outboundMsg.setLocalUri(baseMessage.getLocalUri());
                        Localytics.tagEvent("In_App_Text_Reply");
                    }
                }

                if (callbacks != null) {
                    callbacks.sendMessage(outboundMsg);
                }
            } else {
                // Other conversation types reply by SMS to the sender of the first message with
                // the same media URL. The reply is then stored locally with its conversation and
                // that media URL.
                Message ogMessage = MessageUtils.getFirstMessageForUrl(view.getContext(), baseMessage.getMediaUri());
                SmsUtils.sendSms(view.getContext(), ogMessage.getFromUser(), outboundMsg.getText());
                Localytics.tagEvent("MMS_Reply");
                outboundMsg.setConversationId(conversationId);
                Conversation conversation = ConversationUtils.getConversationById(getActivity(), conversationId);
                outboundMsg.setConversation(conversation);
                outboundMsg.setMediaUri(baseMessage.getMediaUri());
                MessageFactory.insertMessageIntoDb(getActivity(), outboundMsg);
            }
            // True once a base message existed and the no-media case above did not return early.
            sent = true;
        }
        return sent;
    }

    @Override
    public void onClickCamera(final View view) {
        //get base message, if it's mms then invite MMS user to walle
        // else open the camera
        final Message baseMessage = MessageUtils.getLastMessageFromConversation(view.getContext(), getConversationId());
        // The invitation SMS goes to the sender of the first message that shares the last
        // message's media URL. For other types, the camera holder opens with a null URL, meaning
        // no image to start from.
        long conversationId = baseMessage.getConversationId();
        if (ConversationUtils.getConversationType(conversationId) == ConversationUtils.ConversationType.MMS) {
            Toast.makeText(view.getContext(), R.string.respond_to_mms, Toast.LENGTH_SHORT).show();
            final Message ogMessage = MessageUtils.getFirstMessageForUrl(view.getContext(), baseMessage.getMediaUri());
            SmsUtils.sendSMSWithoutCallbacks(view.getContext(), ogMessage.getFromUser(), view.getContext().getString(R.string.mms_response_invitation));
        } else if (callbacks != null) {
            callbacks.startCameraHolderFragment(getConversationId(), null);
        }
    }

    @Override
    public void onClickStickers(final View view) {
        // Runs the MMS handling of onClickCamera; otherwise it opens the camera holder on the
        // centered background item, but only when its media type is "image".
        LocalyticsUtils.tagFirstTimeEvent(view.getContext(), "In_App_Edit_Photo");

            if (ConversationUtils.getConversationType(getConversationId()) == ConversationUtils.ConversationType.MMS) {
                final Message baseMessage = MessageUtils.getLastMessageFromConversation(view.getContext(), getConversationId());
                Toast.makeText(view.getContext(), R.string.respond_to_mms, Toast.LENGTH_SHORT).show();
                final Message ogMessage = MessageUtils.getFirstMessageForUrl(view.getContext(), baseMessage.getMediaUri());
                SmsUtils.sendSMSWithoutCallbacks(view.getContext(), ogMessage.getFromUser(), view.getContext().getString(R.string.mms_response_invitation));
            } else {
                Message currentBackground = getCurrentBackgroundMessage();
                if ("image".equals(currentBackground.getMediaType())) {
                    callbacks.startCameraHolderFragment(getConversationId(), currentBackground.getDisplayUrl());
                }
            }
        }


    public void onClickForward(final View view) {
        // Forwards whichever background item is currently centered.
        Message baseMessage = getCurrentBackgroundMessage();
        callbacks.forwardMessage(baseMessage);
    }


    private Message getCurrentBackgroundMessage() {
        // Returns null when detached or unbound. Otherwise it returns the adapter's message at the
        // layout manager's center position, stamped with that position in layoutPosition; the
        // background listener compares that field to detect a change of centered item.
        Message msg = null;
        if (getActivity() != null && backgroundRecyclerView != null) {
            SmoothScrollLayoutManager llm = (SmoothScrollLayoutManager) backgroundRecyclerView.getLayoutManager();
            int centerItemPosition = llm.getCenterItemPosition();
            msg = ((ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter()).getMessageForPosition(centerItemPosition);
            msg.layoutPosition = centerItemPosition;
        }
        return msg;
    }

    @Override
    public void onItemClick(final View v, final Message msg) {
        // A tap on a message preview jumps the background to the item with the same display URL; a
        // negative position means no such item, and nothing moves. The flag makes the next idle
        // settle of the background list skip moving the messages.
        switch (v.getId()) {
            case R.id.preview:
                final ImagesRecyclerAdapter bgAdapter = (ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter();
                int position = bgAdapter.getPositionForUrl(msg.getDisplayUrl(true));
                if (position >= 0) {
                    mBackgroundOnScrollListener.setAutoScrolling(true);
                    backgroundRecyclerView.scrollToPosition(position);
                }
                break;
            default:
                //Check for error
                if (msg.getError() != 0) {
                    MessageErrorView.OnRetryMessageCallbacks callbacks = FragmentUtils
                            .getParent(this, MessageErrorView.OnRetryMessageCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onRetryMessage(msg);
                    }
                }
                break;
        }
    }

    /**
     * The host activity must implement this; onAttach enforces it. In startCameraHolderFragment,
     * url is the image to start from, or null for a plain camera.
     */
    public interface Callbacks {
        void forwardMessage(Message msg);

        void sendMessage(Message message);

        void startCameraHolderFragment(String conversationId, String url);
    }

    /**
     * Loads the conversation off the main thread and builds its title. A title that matches the
     * phone-number list pattern is split on commas and turned into contact names; any other title
     * is used as it is. The result is an empty string when the fragment is detached or the
     * conversation is missing.
     */
    private class TitleAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String modifiedTitle = "";
            if (getActivity() != null) {
                Context context = getActivity().getApplicationContext();
                Conversation conv = ConversationUtils.getConversationById(context,
                        Long.valueOf(getConversationId()));
                if (conv != null) {
                    String title = conv.getTitle();
                    Matcher matcher = ConversationsViewBinder.phoneNumberList.matcher(title);
                    if (matcher.matches()) {
                        //Replace the members' phone numbers in the title with contact names
                        String[] memberNumbers = title.split(",");
                        modifiedTitle = AddressBookUtils.convertMembersToNames(context, memberNumbers);
                    } else {
                        modifiedTitle = title;
                    }
                }
            }
            return modifiedTitle;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The task can finish after the view is gone, so the title is only applied while the
            // fragment is still attached and has a view.
            if (getActivity() != null && getView() != null) {
                mToolbar.setTitle(s);
            }
        }
    }

    /**
     * When the message list comes to rest on a new last visible row, it schedules a background
     * scroll to the item with that message's display URL, 750 ms later.
     */
    class MessagesOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Set by code that scrolls this list itself; the next idle state clears it and skips the
         * sync.
         */
        private boolean isAutoScrolling = false;
        /**
         * Token for the latest scheduled background scroll; a delayed emission acts only if it
         * still equals this value, and a drag resets it to -1.
         */
        private int scrollToPostion = -1;

        private MessagesOnScrollListener() {
        }

        @Override
        /**
         * 0	SCROLL_STATE_IDLE  The RecyclerView is not currently scrolling.
         * 1	SCROLL_STATE_DRAGGING	The RecyclerView is currently being dragged by outside input such as user touch input
         * 2	SCROLL_STATE_SETTLING	The RecyclerView is currently animating to a final position while not under outside control.
         */
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == 0) {
                //Handle auto updating of background image when it doesnt match the message in focus
                if (isAutoScrolling()) {
                    setAutoScrolling(false);
                } else if (SettingsUtils.isAutoScrollEnabled(recyclerView.getContext())) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    final MessagesRecyclerAdapter adapter = (MessagesRecyclerAdapter) recyclerView.getAdapter();
                    int visibleItemCount = messagesRecyclerView.getChildCount();
                    int totalItemCount = manager.getItemCount();
                    int lastVisibleItem = manager.findLastVisibleItemPosition();
                    Log.d(TAG, String.format("Visible: %s\tTotal: %s\tFirst Visible: %s", visibleItemCount, totalItemCount, lastVisibleItem));
                    // Only a change of the last visible row schedules anything; settling on row 12
                    // again after row 12 does nothing. The stored position is updated only when
                    // the adapter returns a message.
                    if (mLastVisibleMessagePosition != lastVisibleItem) {
                        mLastVisibleMessage = adapter.getMessageFromPosition(lastVisibleItem);
                        if (mLastVisibleMessage != null) {
                            mLastVisibleMessagePosition = lastVisibleItem;
                            Log.d(MSG_TAG, "Last visible URL = " + mLastVisibleMessage.getMediaUri());
                            // Prefetches the image at high priority so it is cached before the
                            // background reaches it.
                            Picasso.with(recyclerView.getContext()).load(mLastVisibleMessage.getDisplayUrl())
                                    .priority(Picasso.Priority.HIGH)
                                    .fetch();
                            final ImagesRecyclerAdapter bgAdapter = (ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter();
                            final int position = bgAdapter.getPositionForUrl(mLastVisibleMessage.getDisplayUrl(true));
                            if (position >= 0) {
                                scrollToPostion = position;
                                Log.d(MSG_TAG, "Scheduling Scroll to: " + scrollToPostion);
                                // Emits the target after 750 ms on a new thread and handles it on
                                // the main thread. A newer settle or a drag replaces the token in
                                // the meantime, so a stale emission does nothing.
                                Observable
                                        .just(scrollToPostion)
                                        .delay(750, TimeUnit.MILLISECONDS)
                                        .subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(sP -> {
                                                    Log.d(MSG_TAG, "onNext: sp: " + sP + "\t stp: " + scrollToPostion);
                                                    if (getActivity() != null && scrollToPostion > -1 && sP == scrollToPostion) {
                                                        Log.d(MSG_TAG, "Attempting to scroll to: " + sP);
                                                        // The background listener is flagged only when the
                                                        // background list is not idle, so the settle that
                                                        // follows this jump does not move the messages back.
                                                        mBackgroundOnScrollListener.setAutoScrolling(backgroundRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
                                                        backgroundRecyclerView.scrollToPosition(position);
                                                    }
                                                },
                                                throwable -> {
                                                    Log.d(MSG_TAG, "Error on delay", throwable);
                                                },
                                                () -> {
                                                    Log.d(MSG_TAG, "onComplete");
                                                });

                            }
                        }
                    }
                }
            } else if (newState == 1) {
                // A user drag invalidates the token, so any pending delayed background scroll is
                // dropped.
                scrollToPostion = -1;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        public void setAutoScrolling(final boolean autoScrolling) {
            isAutoScrolling = autoScrolling;
        }

        public boolean isAutoScrolling() {
            return isAutoScrolling;
        }
    }

    /**
     * When the background list comes to rest, this listener moves the messages to the item with
     * the same display URL and marks the conversation read if the centered item is newer. It also
     * restarts playback when the centered position changed, unless the settle was flagged as
     * programmatic.
     */
    private class BackgroundOnScrollListener extends RecyclerView.OnScrollListener {
        private boolean isAutoScrolling = false;
        /**
         * The centered message from the previous settle; it is null until the first settle, which
         * counts as a change.
         */
        private Message backgroundMessage = null;

        @DebugLog
        @Override
        /**
         * 0	SCROLL_STATE_IDLE  The RecyclerView is not currently scrolling.
         * 1	SCROLL_STATE_DRAGGING	The RecyclerView is currently being dragged by outside input such as user touch input
         * 2	SCROLL_STATE_SETTLING	The RecyclerView is currently animating to a final position while not under outside control.
         */
        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == 0) {
                //Handle auto scrolling of the messages when they don't match the background in focus
                if (isAutoScrolling()) {
                    setAutoScrolling(false);
                } else {
                    Message centerMessage = getCurrentBackgroundMessage();
                    // The messages are moved only when auto-scroll is enabled in settings and the
                    // centered item's display URL differs from the previous one.
                    if (SettingsUtils.isAutoScrollEnabled(recyclerView.getContext())
                            && centerMessage != null
                            && (backgroundMessage == null || !centerMessage.getDisplayUrl().equals(backgroundMessage.getDisplayUrl()))) {

                        final MessagesRecyclerAdapter adapter = (MessagesRecyclerAdapter) messagesRecyclerView.getAdapter();
                        if (adapter != null) {
                            int position = adapter.getPositionForUrl(centerMessage.getDisplayUrl());

                            // Positions of 0 and above are followed; a negative position leaves
                            // the message list in place.
                            if (position >= 0) {
                                Log.d(MSG_TAG, "Smooth scrolling to position: " + position);
                                // The message listener is flagged only when the message list is
                                // not idle, so its settle does not schedule a background scroll
                                // back.
                                mMessagesOnScrollListener.setAutoScrolling(messagesRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
                                messagesRecyclerView.scrollToPosition(position);
                            }
                        }
                    }
                    // Moving to a message with a higher id than the previously centered one marks
                    // the conversation read; the first settle has nothing to compare against and
                    // skips this.
                    if (backgroundMessage != null && centerMessage.getId() > backgroundMessage.getId()) {
                        MessageUtils.markConversationAsRead(recyclerView.getContext(), centerMessage.getConversationId());
                    }

                    // Playback restarts only when the centered layout position changed, such as 3
                    // => 4, and not on a repeated settle at the same item.
                    if (backgroundMessage == null || backgroundMessage.layoutPosition != centerMessage.layoutPosition) {
                        ImagesRecyclerAdapter bgAdapter = ((ImagesRecyclerAdapter) backgroundRecyclerView.getAdapter());
                        Log.d(TAG, "Position: " + (backgroundMessage != null ? backgroundMessage.layoutPosition + " => " : "") + centerMessage.layoutPosition);
                        bgAdapter.handlePlayBack(centerMessage.layoutPosition, Uri.parse(centerMessage.getVideoUri()));
                    }
                    // Stored for the next settle's comparisons, even when auto-scroll is disabled.
                    backgroundMessage = centerMessage;
                }
            }
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);
            Log.v(TAG, "63423 onScrolled: " + dx + ", " + dy);
        }

        public void setAutoScrolling(final boolean autoScrolling) {
            isAutoScrolling = autoScrolling;
        }

        public boolean isAutoScrolling() {
            return isAutoScrolling;
        }
    }


}
