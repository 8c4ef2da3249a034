/*
 * Lists contacts as checkable rows, splits the checked ones into app numbers and SMS numbers, and
 * hands them with an optional message to an OnContactsSelectedListener. Rows come from a sticky
 * WalleContactsEvent; the cursor loader only starts the lookup service when no such event exists.
 * Before sending, the inner TitlePrompt may ask for a group title, and a message whose attachment
 * is missing waits until setAttachment supplies one. A footer offers share targets that a
 * background task collects from installed apps, and pull-to-refresh runs contact requests whose
 * results stop the spinner.
 */
package com.elberen.walle;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;
import com.elberen.walle.adapters.TrumpitShareAdapter;
import com.elberen.walle.adapters.WalleContactsArrayAdapter;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.ContactPickerItem;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.NamedContact;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.RecentContact;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.RowType;
import com.elberen.walle.adapters.binders.ConversationsViewBinder;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.dialogs.LoadingDialogFragment;
import com.elberen.walle.events.WalleContactsEvent;
import com.elberen.walle.picasso.transformations.OrientationTransformation;
import com.elberen.walle.services.LookupWalleContactsService;
import com.elberen.walle.services.UpdateContactsService;
import com.elberen.walle.share.FacebookMessengerTarget;
import com.elberen.walle.share.NativeShare;
import com.elberen.walle.share.ShareTarget;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.ConversationUtils.ConversationType;
import com.elberen.walle.utils.FragmentUtils;
import com.elberen.walle.utils.UiUtils;
import com.elberen.walle.widgets.ResponseBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own loader callback, request listener, send-bar listener, refresh listener and click
 * handler for the footer buttons and the share grid, so all these events arrive on the same
 * instance and share its fields.
 */
public class ContactPickerFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        RequestManager.RequestListener,
        ResponseBar.OnActionCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = ContactPickerFragment.class.getSimpleName();


    /**
     * Only loader id this fragment creates; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_WALLE_CONTACTS = 0;
    private static final String SAVED_STATE_REQUEST_LIST = "requestList";

    @BindView(R.id.sendBar)
    ResponseBar sendBar;

    @BindView(R.id.attachedImage)
    ImageView attachedImageView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.swipeToRefresh)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Requests started by refresh; the list is put into the saved-state bundle and read back in
     * onActivityCreated, so it survives a recreation.
     */
    private ArrayList<Request> requestList;
    private WalleRequestManager requestManager;

    /**
     * Set only through setCallbacks; while it is null the invite button does nothing.
     */
    private ContactPickerCallbacks callbacks = null;

    private static final String ARGS_ATTACHMENT = "attachment";
    private static final String ARGS_HIDE_SENDBAR = "hideSendbar";
    private static final String ARGS_PRESELECTED_MESSAGE = "preselectedMessage";

    /**
     * Receives the picked numbers; onAttach takes it from a parent implementing the interface
     * unless setOnContactsSelectedListener already set it.
     */
    private OnContactsSelectedListener mOnContactsSelectedListener = null;

    /**
     * These lists are filled by divideSelectedContacts and emptied by TitlePrompt.clear and by the
     * new-contacts button before it collects them. This list holds numbers from INDIVIDUAL_CONTACT
     * and GROUP_CONTACT rows.
     */
    private List<String> phoneNumbersList = new ArrayList<>();
    /**
     * Numbers from REMAINING_CONTACT rows, handed to the listener as its SMS list.
     */
    private List<String> smsList = new ArrayList<>();

    private WalleContactsArrayAdapter walleContactsAdapter = null;

    /**
     * Grid in the list footer that shows share targets; it starts with an empty adapter that
     * ShareTargetsLoader fills.
     */
    GridView mGridView = null;
    TextView mClickToShare = null;
    // Attachment attached before clicking send
    private Attachment attachment;
    /**
     * Set by the title callback when no attachment exists yet; setAttachment sends it and resets
     * it to null.
     */
    private Message pendingMessage; // for use when an attachment needs a progress dialog

    private TitlePrompt mTitlePrompt;

    @BindView(R.id.new_contacts_button)
    protected Button mNewContactsButton;

    @BindView(R.id.title_prompt_container)
    protected RelativeLayout mTitlePromptContainer;
    /**
     * Checked rows, rebuilt in place by getCheckedContactItems; TitlePrompt.clear empties this
     * same list.
     */
    private ArrayList<WalleContactsArrayAdapter.ContactPickerItem> mContactPickerItems;
    /**
     * Title chosen in the title prompt; null whenever the prompt is cleared or an existing
     * conversation already has a real title.
     */
    private String mNewTitle;

    /**
     * @deprecated @see {@link #newInstance(String, Attachment, boolean)}
     */
    @Deprecated
    public static ContactPickerFragment newInstance() {
        ContactPickerFragment f = new ContactPickerFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Stores the three arguments read later: the hide flag decides isSendEnabled, the message
     * fills the send bar, and the attachment is wrapped with Parcels and unwrapped in
     * onActivityCreated.
     */
    public static ContactPickerFragment newInstance(String preselectedMessage, Attachment attachment,
                                                    boolean hideSendBar) {
        ContactPickerFragment f = new ContactPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_HIDE_SENDBAR, hideSendBar);
        args.putString(ARGS_PRESELECTED_MESSAGE, preselectedMessage);
        args.putParcelable(ARGS_ATTACHMENT, Parcels.wrap(attachment));
        f.setArguments(args);
        return f;
    }

    /**
     * Sets up the toolbar, the pending-request list, the attachment, the share footer and the
     * contact adapter, then starts the loader and hooks up refresh and the send bar.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.v(TAG, "onActivityCreated");

        // The theme's up arrow is tinted white and used as the toolbar navigation icon, whose
        // click acts as the back button.
        Drawable homeAsUpIcon = ((AppCompatActivity)getActivity()).getDrawerToggleDelegate().getThemeUpIndicator();
        homeAsUpIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(homeAsUpIcon);
        toolbar.setNavigationOnClickListener(view-> getActivity().onBackPressed());
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitleTextColor(Color.WHITE);

        requestManager = WalleRequestManager.from(getActivity());
        // Restores pending requests after a recreation; a first start begins with an empty list.
        if (savedInstanceState != null) {
            requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
        } else {
            requestList = new ArrayList<Request>();
        }

        attachment = Parcels.unwrap(getArguments().getParcelable(ARGS_ATTACHMENT));
        // An attachment without a URI is treated as no attachment, which later makes a send wait
        // for setAttachment.
        if (attachment != null && attachment.getUri() == null) {
            attachment = null;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The footer is inflated against the list view but not attached to it; addFooterView below
        // places it after the contacts.
        View footer = inflater.inflate(R.layout.footer_share_options, getListView(), false);
        mGridView = ButterKnife.findById(footer, R.id.gridView);

        TrumpitShareAdapter shareAdapter = new TrumpitShareAdapter(getActivity(), new ArrayList<ShareTarget>());
        mGridView.setAdapter(shareAdapter);
        mGridView.setOnItemClickListener(this);

        LinearLayout inviteFriends = ButterKnife.findById(footer, R.id.inviteFriendsBtn);
        inviteFriends.setOnClickListener(this);

        ImageView imageView = ButterKnife.findById(inviteFriends, R.id.avatar);
        imageView.setImageResource(R.drawable.icn_add);
        TextView textView = ButterKnife.findById(inviteFriends, R.id.name);
        textView.setText(getString(R.string.invite_others));

        View checkBox = ButterKnife.findById(inviteFriends, R.id.contactCheckbox);
        checkBox.setVisibility(View.GONE);

        mClickToShare = ButterKnife.findById(footer, R.id.clickToShare);
        mClickToShare.setOnClickListener(this);
        // Hide share options and invite button when sending is disabled or invites are turned off
        if (!isSendEnabled() || disableInviteButton()) {
            mClickToShare.setVisibility(View.INVISIBLE);
            inviteFriends.setVisibility(View.GONE);
        }

        // Share targets are read from the package manager on a pool thread; onPostExecute puts
        // them into the grid adapter set just above.
        ShareTargetsLoader task = new ShareTargetsLoader();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        getListView().addFooterView(footer);
        // The adapter must exist before the loader starts and before onStart registers for the
        // sticky event, because onEventMainThread writes straight into walleContactsAdapter.
        ListAdapter adapter = setUpWalleContactsAdapter();
        setListAdapter(adapter);

        // Loading the friends table triggers onLoadFinished, which starts the contact lookup only
        // if no WalleContactsEvent is stored yet.
        getLoaderManager().initLoader(LOADER_WALLE_CONTACTS, null, this);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.trumpit_blue);
        sendBar.setListener(this);

        // Set the attachment if applicable
        if (attachment != null) {
            setAttachment(attachment);
        }
        // Without a preselected message this sets an empty string, the default used in
        // getPrepopulatedMessage.
        sendBar.setText(getPrepopulatedMessage());
        // Attaching from the send bar is turned off; attachments arrive only through the arguments
        // or setAttachment.
        sendBar.setAttachAllowed(false);
    }

    private boolean disableInviteButton() {
        return true;

    }

    @NonNull private String getPrepopulatedMessage() {
        String msg = getArguments().getString(ARGS_PRESELECTED_MESSAGE, "");
        return msg;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onStart() {
        super.onStart();

        // Sticky registration delivers the last WalleContactsEvent at once, so the list fills even
        // when the lookup finished before this fragment started.
        EventBus.getDefault().registerSticky(this);
    }

    @Override public void onStop() {
        // Events stop arriving here once the fragment stops; the update service is then started
        // with the application context rather than the activity.
        EventBus.getDefault().unregister(this);

        super.onStop();

        // Refresh client contacts after leaving the contacts picker
        UpdateContactsService.startUpdate(getActivity().getApplicationContext());
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the whole list from the event: an optional recent-groups section, the friends
     * section and an optional remaining-contacts section, each after its own title row. The recent
     * and remaining sections appear only when they have entries and sending is enabled. Example:
     * no recents and a single friend give rows [title, friend], so position 1 is checked for the
     * user.
     */
    public void onEventMainThread(WalleContactsEvent event) {
        Log.d(TAG, "onEventMainThread: " + event.toString());
        // Clearing first keeps repeated events from stacking duplicate rows.
        walleContactsAdapter.clear();
        List<NamedContact> contacts = event.getTrumpitFriends();
        List<RecentContact> recents = event.getRecentGroups();
        List<NamedContact> remaining = event.getRemainingContacts();

        if (recents != null && recents.size() > 0 && isSendEnabled()) {
            String recentsTitle = getResources().getString(R.string.contact_picker_recent_groups);
            walleContactsAdapter.add(WalleContactsArrayAdapter.getTitleBar(recentsTitle));
            walleContactsAdapter.addAll(recents);
        }

        String contactsTitle = getResources().getString(R.string.contact_picker_friends);
        walleContactsAdapter.add(WalleContactsArrayAdapter.getTitleBar(contactsTitle));
        walleContactsAdapter.addAll(contacts);

        if (remaining != null && remaining.size() > 0 && isSendEnabled()) {
            String remainingContactsTitle = getResources().getString(R.string.contact_picker_remaining_contacts);
            walleContactsAdapter.add(WalleContactsArrayAdapter.getTitleBar(remainingContactsTitle));
            walleContactsAdapter.addAll(remaining);
        } else {
            Log.e(TAG, "isSendEnabled: " + isSendEnabled());
        }

        walleContactsAdapter.getFilter().filter(null);  // Begin filtering with empty search box -- show all

        if ((recents == null || recents.size() == 0) && contacts.size() == 1) {
            // No recent groups and a single contact: check that contact, the row below its title
            getListView().setItemChecked(1, true);
        }
    }

    private ListAdapter setUpWalleContactsAdapter() {
        walleContactsAdapter = new WalleContactsArrayAdapter(getActivity(),
                R.layout.item_contact, R.id.name, true);
        return walleContactsAdapter;
    }

    /**
     * Keeps the adapter's highlight in step with the check state, tags a selection for rows whose
     * id is above -1, and recomputes mContactPickerItems from all checked positions.
     */
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (walleContactsAdapter != null) {
            // Ensures that the background grey color is only applied to the item clicked (the one we need to position)
            if (l.isItemChecked(position)) {
                walleContactsAdapter.setSelected(position);
            } else {
                walleContactsAdapter.setSelected(-1); // only disable the item, do not set a new one checked
            }

        }

        if (id > -1) {
            Log.d(TAG, "onListItemClick -- position: "
                    + position + "\tid: " + id + "\tnum checked: " + l.getCheckedItemCount());
            Localytics.tagEvent("Contact_Picker_Selected_Contacts");
        }

        mContactPickerItems = getCheckedContactItems();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact_picker, container, false);

        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Binding happens before the isSendEnabled check below, which needs sendBar to be
        // non-null.
        setUnbinder(ButterKnife.bind(this, root));

        // With sending hidden, the send bar gives way to a button that reports the checked numbers
        // with no message.
        if (!isSendEnabled()) {
            sendBar.setVisibility(View.GONE);
            mNewContactsButton.setVisibility(View.VISIBLE);
            mNewContactsButton.setOnClickListener(view -> {
                if (mOnContactsSelectedListener != null) {
                    // The lists are cleared first because divideSelectedContacts only appends to
                    // them.
                    phoneNumbersList.clear();
                    smsList.clear();
                    divideSelectedContacts(true);
                    mOnContactsSelectedListener.onContactsSelected(phoneNumbersList, smsList,
                            null, null);
                }
            });
        }

        return root;
    }

    /**
     * True only when the send bar is bound and the hide flag in the arguments is false, so it is
     * false until onCreateView has bound the views.
     */
    private boolean isSendEnabled() {
        return sendBar != null && !getArguments().getBoolean(ARGS_HIDE_SENDBAR);
    }

    /**
     * Returns a CursorLoader over the whole friends table with no projection, selection or sort
     * order.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_WALLE_CONTACTS:
                loader = new CursorLoader(getActivity(),
                        WalleContent.DbFriends.CONTENT_URI,         // URI
                        null,                                       // projection
                        null,                                       // selection
                        null,                                       // selectionArgs
                        null                                        // sortOrder
                );
                break;
        }
        return loader;
    }

    /**
     * The loaded cursor is not read; finishing the load only triggers the check for a stored
     * contacts event.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case LOADER_WALLE_CONTACTS:
                WalleContactsEvent event
                        = EventBus.getDefault().getStickyEvent(WalleContactsEvent.class);
                if (event == null) {
                    // Only start the lookup if no sticky event exists yet
                    LookupWalleContactsService.startLookupFriends(getActivity());
                }
                break;
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        loader.getId();
    }

    /**
     * Adds the numbers of checked INDIVIDUAL_CONTACT and GROUP_CONTACT rows to phoneNumbersList
     * and those of REMAINING_CONTACT rows to smsList, skipping numbers already present; rows of
     * other types add nothing. The lists are not cleared here, so callers clear them when they
     * need a fresh tally. With tagEvents set, one analytics event is tagged based on how many rows
     * are checked.
     */
    private void divideSelectedContacts(boolean tagEvents) {

        mContactPickerItems = getCheckedContactItems();

        for (ContactPickerItem item : mContactPickerItems) {
            if (item.getType().equals(RowType.INDIVIDUAL_CONTACT)
                    || item.getType().equals(RowType.GROUP_CONTACT)) {
                extractNumbersFromItem(item, phoneNumbersList);
            } else if (item.getType().equals(RowType.REMAINING_CONTACT)) {
                extractNumbersFromItem(item, smsList);
            }
        }

        if (tagEvents) {
            // send LocalyticsUtils based on selection type
            final int size = mContactPickerItems.size();
            // Example: one checked INDIVIDUAL_CONTACT whose only number is the user's own tags the
            // single-contact event with the _Me suffix; one GROUP_CONTACT, or two or more rows of
            // any kind, tag the multiple-contact event; no checked rows tag nothing.
            switch (size) {
                case 0:
                    break;
                case 1:
                    final RowType type = mContactPickerItems.get(0).getType();
                    if (type.equals(RowType.INDIVIDUAL_CONTACT)
                            || type.equals(RowType.REMAINING_CONTACT)) {
                        Log.d(TAG, "Contact Picker INDIVIDUAL_CONTACT or REMAINING_CONTACT Selected");
                        String event = "Contact_Picker_Single_Selected_Contact";
                        // The _Me suffix needs exactly one app number, and that number must equal
                        // the user's own.
                        if (phoneNumbersList.size() == 1 && phoneNumbersList
                                .contains(OperationUtils.getPhoneNumber(getActivity()))) {
                            event += "_Me";
                        }
                        LocalyticsUtils.tagFirstTimeEvent(getActivity(), event);
                    }
                    if (type.equals(RowType.GROUP_CONTACT)) {
                        Log.d(TAG, "Contact Picker Single Group Selected");
                        LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Contact_Picker_Multiple_Selected_Contact");
                    }
                    break;
                default:
                    Log.d(TAG,
                            "Contact Picker Multiple Selected of INDIVIDUAL_CONTACT, REMAINING_CONTACT, and/or GROUP_CONTACT");
                    LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Contact_Picker_Multiple_Selected_Contact");
                    break;
            }

        }
    }

    /**
     * Appends each of the item's numbers unless the list already holds it, so a number shared by
     * two checked rows appears once.
     */
    private void extractNumbersFromItem(ContactPickerItem item, List<String> numberList) {
        final List<String> numbers = item.getNumbers();
        for (String num : numbers) {
            if (!numberList.contains(num)) {
                numberList.add(num);
            }
        }
    }

    /**
     * Rebuilds mContactPickerItems in place from the list view's checked positions and returns
     * that same list, so earlier references to it see the new contents. Only positions below the
     * adapter count are read, which leaves out the footer row. The order of the items follows the
     * HashSet's iteration of the positions.
     */
    @NonNull private ArrayList<ContactPickerItem> getCheckedContactItems() {

        if (mContactPickerItems != null) {
            mContactPickerItems.clear();
        } else {
            mContactPickerItems = new ArrayList<>();
        }

        WalleContactsArrayAdapter arrayAdapter = (WalleContactsArrayAdapter) getListAdapter();
        SparseBooleanArray sba = getListView().getCheckedItemPositions();

        Set<Integer> checkedPositions = new HashSet<>();

        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            if (sba.get(i, false)) {
                checkedPositions.add(i);
            }
        }

        for (Integer selectedPosition : checkedPositions) {
            ContactPickerItem item = arrayAdapter.getItem(selectedPosition);
            mContactPickerItems.add(item);
        }

        return mContactPickerItems;
    }

    /**
     * A listener given through the setter before attach is kept; otherwise one is looked up from
     * the parent.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);

        if (mOnContactsSelectedListener == null) {
            mOnContactsSelectedListener = FragmentUtils.getParent(this,
                    OnContactsSelectedListener.class);

        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pending requests
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
    }

    /**
     * Ignored once the fragment has no activity. Type 40 chains a contact-read request, tracked in
     * requestList with this fragment as listener; type 41 ends the refresh spinner.
     */
    @Override public void onRequestFinished(Request request, Bundle resultData) {
        if (getActivity() == null)
            return;

        switch (request.getRequestType()) {

            // Contacts created: read contacts and update list.
            case 40:
                Request contactRequest = WalleRequestFactory.userContactRead();
                requestList.add(contactRequest);
                requestManager.execute(contactRequest, this);
                break;

            // Contacts read
            case 41:
                swipeRefreshLayout.setRefreshing(false);
                break;
        }
    }

    /**
     * A connection failure on either request type stops the spinner so the refresh indicator does
     * not keep running.
     */
    @Override public void onRequestConnectionError(Request request, int statusCode) {

        if (getActivity() == null)
            return;

        switch (request.getRequestType()) {
            case 40:
            case 41:
                swipeRefreshLayout.setRefreshing(false);
                break;
        }
    }

    /**
     * Handled the same way as a connection error: a data error on type 40 or 41 stops the spinner.
     */
    @Override public void onRequestDataError(Request request) {

        if (getActivity() == null)
            return;

        switch (request.getRequestType()) {
            case 40:
            case 41:
                swipeRefreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override public void onRequestCustomError(Request request, Bundle resultData) {

    }

    /**
     * Pull-to-refresh executes a contact-create request, tracked in requestList, with this
     * fragment receiving its result.
     */
    @Override public void onRefresh() {

        Request request = WalleRequestFactory.userContactCreate();
        requestList.add(request);
        requestManager.execute(request, this);
    }

    /**
     * Handles the two footer buttons; clickToShare replaces itself with the share grid and scrolls
     * the list to its end so the grid comes into view.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {

            case R.id.inviteFriendsBtn:
                if (callbacks != null) {
                    callbacks.onInviteClicked();
                }
                break;

            case R.id.clickToShare:
                if (mGridView != null) {
                    mGridView.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    getListView().smoothScrollToPosition(getListAdapter().getCount() + 1);
                }
                break;
        }
    }

    public ContactPickerCallbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(ContactPickerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setOnContactsSelectedListener(
            OnContactsSelectedListener onContactsSelectedListener) {
        this.mOnContactsSelectedListener = onContactsSelectedListener;
    }
    /**
     * Runs on the ShareTargetsLoader's pool thread. For each candidate package that is installed,
     * it builds a share target with the app's label, icon and an invite text; packages that are
     * not found are logged and skipped. A final More entry with no package is always appended.
     * Returns null when there is no activity.
     */
    private List<ShareTarget> getShareTargets() {
        List<ShareTarget> targets = null;

        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            // Package of the default SMS app as stored in secure settings; it is the last
            // candidate in the array.
            String defaultApplication = Settings.Secure
                    .getString(context.getContentResolver(), "sms_default_application");

            // Twitter, WhatsApp, Messenger, Instagram and the default SMS app
            String[] sharePackages = new String[]{"com.twitter.android", "com.whatsapp",
                    "com.facebook.orca", "com.instagram.android", defaultApplication};

            targets = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            for (int i = 0; i < sharePackages.length; i++) {
                try {
                    final String packageName = sharePackages[i];
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    // Each target gets its own "try" number in the invite text
                    final String share = context.getString(R.string.trumpit_invite_with_message);
                    // Example: the first package gets try1, the fifth (the default SMS app) gets
                    // try5, and the More entry below gets try6; a text without try1 is left
                    // unchanged.
                    String shareMsg = share.replace("try1", "try" + (i + 1));

                    // A package name containing the checked substring is wrapped in
                    // FacebookMessengerTarget; all others use NativeShare.
                    if (packageName.contains("facebook")) {
                        targets.add(new FacebookMessengerTarget(ai.loadLabel(pm), ai.loadIcon(pm),
                                packageName, shareMsg));
                    } else {
                        targets.add(new NativeShare(ai.loadLabel(pm), ai.loadIcon(pm),
                                packageName, shareMsg));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // More
            String shareMsg = context.getString(R.string.trumpit_invite_with_message);
            targets.add(new NativeShare(
                    context.getString(R.string.share_more),
                    context.getResources().getDrawable(R.drawable.ic_more_option),
                    null,
                    shareMsg.replace("try1", "try6")));
        }

        return targets;
    }

    /**
     * Tags the chosen target, then shares the attachment's URI through it; nothing is started when
     * no attachment is set, and a missing receiving activity is only logged.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrumpitShareAdapter adapter = (TrumpitShareAdapter) parent.getAdapter();
        ShareTarget target = adapter.getItem(position);
        target.tagLocalyticsEvent(parent.getContext());

        if (target != null && getActivity() != null && attachment != null) {
            Intent shareIntent = target.getShareIntent(getActivity(), Uri.parse(attachment.getUri()));

            try {
                getActivity().startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Unable to find the Activity to share to");
            }
        }
    }

    public String getImageUri() {
        return attachment.getUri();
    }

    /**
     * Returns true only when an active prompt was open and has just been removed.
     */
    boolean removedTitlePrompt() {
        boolean wasRemoved = false;
        if (mTitlePrompt != null && mTitlePrompt.isActive()) {
            mTitlePrompt.remove();
            wasRemoved = true;
        }
        return wasRemoved;
    }

    /**
     * Records the attachment in the field and the arguments, shows an image attachment in the
     * preview with a 300 ms fade-in, passes it to the send bar, and completes any send that was
     * waiting on it.
     */
    public synchronized void setAttachment(@Nullable Attachment attachment) {
        this.attachment = attachment;  // Could be null in some situations
        // Writing it back into the arguments means a recreated fragment reads this attachment in
        // onActivityCreated, not the one it started with.
        getArguments().putParcelable(ARGS_ATTACHMENT, Parcels.wrap(attachment));
        if (attachedImageView != null && attachment != null
                && "image".equals(attachment.getType())) {
            Log.v(TAG, "loading image in POST_IMAGE sendMode");
            OrientationTransformation orientation = new OrientationTransformation(getActivity(), false);
            Picasso.with(getActivity()).load(attachment.getUri()).transform(orientation).into(attachedImageView);
            attachedImageView.setAnimation(UiUtils.fadeAnimation(300, 0f, 1f));
        }
        if (sendBar != null) {
            sendBar.setAttachment(attachment);
        }
        // If we were waiting for this attachment to come along, update the pending message, take
        // the loading dialog down and send it
        if (pendingMessage != null && attachment != null) {
            // Any attachment type other than "video" makes the pending message an image.
            if ("video".equals(attachment.getType())) {
                pendingMessage.setType(Message.MessageType.VIDEO.getName());
                pendingMessage.setMediaType("video");
            } else {
                pendingMessage.setType(Message.MessageType.IMAGE.getName());
            }
            pendingMessage.setLocalUri(attachment.getUri());
            // The title callback showed this dialog under the tag dialog; dismissing it ends that
            // wait.
            LoadingDialogFragment ldf = (LoadingDialogFragment) getChildFragmentManager().findFragmentByTag("dialog");
            if (ldf != null) {
                ldf.dismiss();
            }
            // pendingMessage is cleared before sending so a later attachment does not send the
            // same message again.
            Message message = pendingMessage;
            pendingMessage = null;
            if (mOnContactsSelectedListener != null) {
                divideSelectedContacts(true);
                mOnContactsSelectedListener.onContactsSelected(phoneNumbersList, smsList, message, null);
            }
        }
    }

    /**
     * Always returns true. With no contact checked, it shows a toast, sends nothing and gives the
     * send bar its text and picture back, so a later send goes out.
     */
    @Override public boolean onClickSend(View view, @NonNull Message msg) {
        boolean ret = true;
        // This first tally only decides whether anything is checked; tagEvents is false, so no
        // analytics fire yet.
        divideSelectedContacts(false);
        if (mContactPickerItems.size() > 0) {
            lowerKeyboard();

            // The prompt is created once and reused; on later sends clear wipes the previous
            // title, names, numbers and tallies, so the contacts are divided again.
            if (mTitlePrompt == null) {
                mTitlePrompt = new TitlePrompt(mTitlePromptContainer);
            } else {
                mTitlePrompt.clear();
                divideSelectedContacts(false);
            }
            // Runs either right away or after the title prompt's send button; it does a final
            // tagged tally before handing the message on, or parks the message in pendingMessage
            // while the attachment is still missing.
            final TitlePromptCallback titleCallback = message -> {
                if (attachment != null) {
                    // The attachment is ready.  Send the message
                    if (mOnContactsSelectedListener != null) {

                        // Perform last comprehensive tally of the contacts.
                        divideSelectedContacts(true);

                        // Send message
                        mOnContactsSelectedListener.onContactsSelected(phoneNumbersList,
                                smsList,
                                message,
                                null);
                    }
                } else {
                    // The attachment is expected to come along shortly.
                    pendingMessage = message;
                    // The message waits here until setAttachment receives the attachment and
                    // sends pendingMessage.
                    LoadingDialogFragment ldf = LoadingDialogFragment.newInstance();
                    ldf.show(getChildFragmentManager(), "dialog");
                }
                lowerKeyboard();
            };
            // show returns false when fewer than two numbers are picked or an existing
            // conversation already has a real title, so the message goes straight to the callback.
            if (!mTitlePrompt.show(msg, titleCallback)) {
                // No title prompt shown: send right away
                titleCallback.send(msg);
            }
        } else {
            // Nothing is checked: the keyboard is lowered and the user is asked to pick a contact.
            lowerKeyboard();
            Toast.makeText(getActivity(), R.string.contact_picker_please_select_contact, Toast.LENGTH_SHORT)
                    .show();
            // The bar clears itself on true; give it the text and attachment back after that.
            sendBar.post(() -> {
                sendBar.setText(msg.getText());
                sendBar.setAttachment(attachment);
            });
        }
        return ret;
    }

    /**
     * Hides the keyboard using the send bar's window token; does nothing without an activity or a
     * bound send bar.
     */
    private void lowerKeyboard() {
        if (getActivity() != null && sendBar != null) {
            InputMethodManager imm
                    = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sendBar.getWindowToken(), 0);
        }
    }

    /**
     * Camera and sticker clicks are ignored in this fragment.
     */
    @Override public void onClickCamera(View view) {
    }

    @Override public void onClickStickers(View view) {
    }

    /**
     * Callback passed to the {@code TitlePrompt} in case its box needs to pop-up for a title.
     */
    interface TitlePromptCallback {

        void send(Message message);
    }

    /**
     * Receives the invite button click; set through setCallbacks.
     */
    interface ContactPickerCallbacks {

        void onInviteClicked();
    }

    /**
     * Every call in this fragment passes null for emailAddresses; smsNumbers carries
     * REMAINING_CONTACT numbers and numbers carries the rest.
     */
    interface OnContactsSelectedListener {

        void onContactsSelected(@Nullable List<String> numbers, @Nullable List<String> smsNumbers,
                                @Nullable Message message, List<String> emailAddresses);
    }

    /**
     * Controls the title box above the send bar for sends with several recipients. show builds
     * recipient names and numbers from the checked rows, decides whether to ask for a title, and
     * keeps the message and callback; the send button or remove ends the prompt. It shares the
     * fragment's mNewTitle, contact lists and mContactPickerItems, and clear empties them all.
     */
    class TitlePrompt implements View.OnTouchListener, View.OnClickListener {

        private EditText mTitlePromptEditText;
        private Button mTitlePromptSendImageButton;

        /**
         * Set by show and called once the title is settled; onClick passes it the message kept
         * alongside it.
         */
        private TitlePromptCallback mCallback;
        private Message mMessage;
        /**
         * Server id of a conversation found by number lookup; onClick renames that conversation
         * when it is set and a rename is due.
         */
        private String mConversationId;

        // To compute initial list of people, names pairs and initial and the real title
        private ArrayList<String> numbers = new ArrayList<>();
        /**
         * Display names of the recipients, sorted; a number without an address book entry stands
         * in as its own name.
         */
        private List<String> names = new ArrayList<>();
        private String realTitle;

        // Title prompt states
        private boolean isActive = false;
        /**
         * Set when an existing conversation's title is only a phone number list; an empty title in
         * onClick turns it off.
         */
        private boolean renameConversation = false;

        /**
         * Binding this prompt to the container wires the remove button to remove; the text box and
         * the send button are then looked up directly.
         */
        TitlePrompt(RelativeLayout container) {
            ButterKnife.bind(this, container);
            mTitlePromptEditText
                    = ButterKnife.findById(container, R.id.title_prompt_editText);
            mTitlePromptSendImageButton
                    = ButterKnife.findById(container, R.id.title_prompt_send_imageButton);

            mTitlePromptSendImageButton.setOnClickListener(this);
        }

        public boolean isActive() {
            return isActive;
        }

        public boolean needsConversationRename() {
            return renameConversation;
        }

        /**
         * Show the title prompt on top of the sending bar.
         * <p>
         * This will return true if the prompt is shown, which likely means the user needs to input
         * the message title as well. Once the user is done entering the title or skipping
         * it altogether, the callback will be invoked with the updated message.
         *
         * @param msg      Message we're currently editing.
         * @param callback Callback that will be invoked when we're done editing.
         *
         * @return Return true if the title prompt box is shown (i.e. do not immediately send the message).
         */
        public boolean show(Message msg, TitlePromptCallback callback) {

            // numbers and names are only appended to, so a prompt starts clean only after clear.
            // Example: one checked INDIVIDUAL_CONTACT with one number gives numbers.size() of 1,
            // so nothing is shown and false is returned.
            initNamesAndNumbers();
            if (numbers.size() > 1) {
                mTitlePromptContainer.setVisibility(View.VISIBLE);
                mTitlePromptContainer.setOnTouchListener(this);
                mMessage = msg;
                mCallback = callback;

                extractTitlesFromNamesAndNumbers();

                // getExistingConversation also adds the user's own number to numbers before
                // looking the conversation up.
                Conversation conversation = getExistingConversation();
                if (conversation != null) {
                    // Only prompt for a title if the existing one is just a list of phone numbers
                    String title = conversation.getTitle();
                    // A title that is only a list of phone numbers is offered for renaming; any
                    // other title is kept, the prompt is removed, and returning false makes the
                    // caller send at once.
                    if (matchesPhoneNumberList(title)) {
                        isActive = true;
                        renameConversation = true;
                    } else {
                        mNewTitle = null;
                        remove();
                        isActive = false;
                    }
                } else {
                    isActive = true;
                }
            } else {
                Log.v(TAG, "numbers.size() <= 1");
            }

            return isActive;
        }

        /**
         * Matches the whole title against the shared phone-number-list pattern, not just a part of
         * it.
         */
        private boolean matchesPhoneNumberList(String title) {
            final Matcher matcher = ConversationsViewBinder.phoneNumberList.matcher(title);
            return matcher.matches();
        }

        /**
         * Uses the message's conversation id when it is not negative; a negative id falls back to
         * looking up a native conversation by all the numbers, the user's own included. Only an id
         * above zero leads to a fetch, so an id of 0 yields null.
         */
        private Conversation getExistingConversation() {
            Conversation conversation = null;
            // Look up conversation by the message's conversation id
            long id = mMessage.getConversationId();

            // Added only once; a later show after clear adds it again because clear empties
            // numbers.
            String ourPhoneNumber = OperationUtils.getPhoneNumber(getActivity());
            if (!numbers.contains(ourPhoneNumber)) {
                numbers.add(ourPhoneNumber);
            }

            // Otherwise look up by phone number list
            if (id < 0 && numbers != null && numbers.size() > 0) {
                mConversationId = ConversationUtils
                        .lookupExistingConversation(getActivity(),
                                ConversationType.NATIVE, numbers);
                if (mConversationId != null) {
                    id = Long.parseLong(mConversationId);
                }
            }

            // Now look up if we found an id
            if (id > 0) {
                conversation = ConversationUtils
                        .getConversationById(ContactPickerFragment.this.getContext(), id);
            }
            return conversation;
        }

        /**
         * Only INDIVIDUAL_CONTACT and GROUP_CONTACT rows count; REMAINING_CONTACT rows add no
         * names or numbers, so on their own they never bring up the prompt.
         */
        private void initNamesAndNumbers() {
            for (ContactPickerItem item : mContactPickerItems) {
                if (item.getType().equals(RowType.GROUP_CONTACT)
                        || item.getType().equals(RowType.INDIVIDUAL_CONTACT)) {
                    for (String number : item.getNumbers()) {
                        String name = AddressBookUtils
                                .lookupContactName(ContactPickerFragment.this.getContext(), number);
                        numbers.add(number);
                        if (name == null) {
                            name = number;
                        }
                        names.add(name);
                    }
                }
            }

            // Sort the names in ascending order
            if (names.size() > 1) {
                Collections.sort(names);
            }
        }

        // From the list of names and numbers, create both the initial that will be viewed by the user and the real title
        private void extractTitlesFromNamesAndNumbers() {
            // Example: names Ann and Bob with numbers n1 and n2 give the hint Ann,Bob and
            // realTitle n1,n2; a single entry gets no comma.
            StringBuilder sbVisibleTitle = new StringBuilder();
            StringBuilder sbRealTitle = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                sbVisibleTitle.append(names.get(i));
                sbRealTitle.append(numbers.get(i));
                if (i != names.size() - 1) {
                    sbVisibleTitle.append(",");
                    sbRealTitle.append(",");
                }
            }
            String visibleTitle = sbVisibleTitle.toString();
            mTitlePromptEditText.setHint(visibleTitle);
            realTitle = sbRealTitle.toString();
        }

        /**
         * Send button of the prompt. An empty box keeps realTitle, the comma-joined numbers, as
         * the title and cancels any rename; typed text replaces it. With a rename due and a known
         * conversation id, the message is sent only after the server replies; otherwise a
         * placeholder conversation carrying the title goes with the message at once.
         */
        @Override
        public void onClick(View view) {
            String userGivenTitle = mTitlePromptEditText.getText().toString();
            if (userGivenTitle.isEmpty()) {
                renameConversation = false;
            } else {
                realTitle = userGivenTitle;
            }
            mNewTitle = realTitle;

            // Do not rename conversation if the title is not set
            if (renameConversation && mConversationId != null) {
                final Context appContext = getActivity().getApplicationContext();
                ConversationUtils
                        .renameConversation(getActivity(), mConversationId, mNewTitle,
                                new Callback<Conversation>() {

                                    @Override
                                    public void onResponse(final Call call,
                                                           final Response response) {
                                        // On success the returned title is written to the local
                                        // conversation row with the same server id, and the
                                        // returned conversation is attached to the message; an
                                        // unsuccessful response still sends the message unchanged.
                                        if (response.isSuccessful()) {
                                            if (response.body() instanceof Conversation) {
                                                Conversation conversation = (Conversation) response.body();
                                                Log.v(TAG, "callback rename conversation with id: "
                                                        + conversation.getId());
                                                if (!conversation.getId().equals(mConversationId)) {
                                                    Log.e(TAG, "id's do not match");
                                                }

                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put(WalleContent.Dbconversation.Columns.TITLE.getName(),
                                                        conversation.getTitle());
                                                appContext.getContentResolver().update(
                                                                WalleContent.Dbconversation.CONTENT_URI,
                                                                contentValues,
                                                                WalleContent.Dbconversation.Columns.SERVER_ID
                                                                        .getName()
                                                                        + "=?",
                                                                new String[]{
                                                                        conversation.getId()});

                                                mMessage.setConversation(conversation);
                                            }
                                        }
                                        // The message is not sent if the fragment lost its
                                        // activity or the prompt was cleared while the request
                                        // ran.
                                        if (getActivity() == null || mMessage == null)
                                            return;
                                        mCallback.send(mMessage);
                                        remove();
                                    }

                                    @Override
                                    public void onFailure(final Call call, final Throwable t) {
                                        Log.e(TAG, "unable to rename conversation");
                                        if (getActivity() == null || mMessage == null)
                                            return;
                                        mCallback.send(mMessage);
                                        remove();
                                    }
                                });
            } else {

                // A new Conversation with id -1 carries only the chosen title.
                Conversation fakeConv = new Conversation();
                fakeConv.setId("-1");
                fakeConv.setTitle(mNewTitle);

                mMessage.setConversation(fakeConv);  // so that conversation title is saved in the outbox
                mCallback.send(mMessage);
                remove();
            }
        }

        /**
         * Also bound to the remove button. Resets the send bar's attachment from the kept message
         * before clear nulls that message, then hides the box.
         */
        @OnClick(R.id.removeTitlePromptImageButton)
        public void remove() {
            sendBar.resetAttachment(mMessage);
            clear();
            mTitlePromptContainer.setVisibility(View.GONE);
            isActive = false;
        }

        /**
         * Registered on the container by show, so returning true consumes every touch on the box.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Do not pass touch events to underlying views
            return true;
        }

        /**
         * Resets the title text and every list this prompt shares with the fragment, including the
         * checked-row tally. divideSelectedContacts rebuilds the tally from the list view's
         * checks, which clear leaves untouched.
         */
        public void clear() {
            mTitlePromptEditText.setText("");
            names.clear();
            numbers.clear();
            mNewTitle = null;
            realTitle = null;
            mMessage = null;
            mContactPickerItems.clear();
            phoneNumbersList.clear();
            smsList.clear();
        }
    }

    /**
     * Fetches share targets off the main thread and fills the grid adapter afterwards; a null
     * result, a lost activity or a missing grid leaves the grid unchanged.
     */
    private class ShareTargetsLoader extends AsyncTask<Void, Void, List<ShareTarget>> {

        @Override protected List<ShareTarget> doInBackground(Void... params) {
            List<ShareTarget> targets = null;
            if (getActivity() != null) {
                targets = getShareTargets();
            }
            return targets;
        }

        @Override protected void onPostExecute(List<ShareTarget> shareTargets) {
            if (shareTargets != null && getActivity() != null && mGridView != null) {
                TrumpitShareAdapter adapter
                        = (TrumpitShareAdapter) mGridView.getAdapter();
                adapter.clear();
                adapter.addAll(shareTargets);
            }
        }
    }

}
