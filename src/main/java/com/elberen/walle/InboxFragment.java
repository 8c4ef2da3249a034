/*
 * Shows the inbox as a list of conversations loaded by a CursorLoader over conversations joined
 * with messages, keeping only non-hidden rows that have media, newest first. On first creation it
 * sends one message-list request through WalleRequestManager and records it in requestList. That
 * list is saved and restored across recreation, and a restored list means no new poll is sent.
 * Between onStart and onStop the fragment listens on the default EventBus for delayed-message
 * notices and refresh requests. Item clicks go to the host's Callbacks, long clicks open a
 * hide-thread dialog, and the toolbar menu opens settings.
 */
package com.elberen.walle;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.elberen.walle.adapters.ConversationsAdapter;
import com.elberen.walle.adapters.binders.ConversationsViewBinder;
import com.elberen.walle.camera.WalleCameraFragment;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.dialogs.HideThreadDialogFragment;
import com.elberen.walle.events.DelayedMessageEvent;
import com.elberen.walle.events.RequestMessageListEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A list fragment representing a list of Conversations.
 */
public class InboxFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        RequestManager.RequestListener, AdapterView.OnItemLongClickListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = InboxFragment.class.getSimpleName();
    /**
     * The serialization (saved instance state) Bundle key representing the activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Bound in onCreateView and cleared by the unbinder held in the base class.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private static final int LOADER_CONVERSATIONS = 0;
    public static final String SAVED_STATE_REQUEST_LIST = "requestList";
    /**
     * Requests sent to the server. The list is saved in onSaveInstanceState and restored in
     * onActivityCreated.
     */
    private ArrayList<Request> requestList;
    /**
     * Assigned in onActivityCreated. Both the first poll and event-driven refreshes depend on it
     * being set.
     */
    private WalleRequestManager requestManager;
    private WalleCameraFragment walleCameraFrag;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when
     * this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }

        @Override
        public void onCreateNewMessageClicked() {
        }
    };
    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon
     * screen orientation changes).
     */
    public InboxFragment() {
        // Makes the framework call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        Log.v(TAG, "Constructor");
    }

    /**
     * Creates new instance of InboxFragment
     */
    public static InboxFragment newInstance(Bundle bundle) {
        InboxFragment f = new InboxFragment();
        // A null bundle is replaced with an empty one, so getArguments is non-null for instances
        // made here.
        f.setArguments(bundle != null ? bundle : new Bundle());
        Log.v(TAG, "newInstance");
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setup toolbar and action items
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.menu_inbox);
        // The cast requires an AppCompatActivity host. The theme's up indicator is tinted with
        // colorPrimary before it becomes the navigation icon.
        Drawable homeAsUpIcon = ((AppCompatActivity) getActivity()).getDrawerToggleDelegate().getThemeUpIndicator();
        int color = getResources().getColor(R.color.colorPrimary);
        homeAsUpIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(homeAsUpIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation hands off to the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitle(getString(R.string.inbox_toolbar_title));

        //set up the request manager and get initial list of messages from the server
        requestManager = WalleRequestManager.from(getActivity());
        //check if activity previously destroyed, otherwise get new list
        if(savedInstanceState != null){
            // A restored list means a poll was already sent before recreation, so no new request
            // goes out.
            requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
        } else {
            requestList = new ArrayList<>();
            pollMessagesFromServer();
        }

        // The from and to arrays pair by index, so eight columns feed eight views. SERVER_ID
        // appears twice, feeding R.id.avatar and R.id.mmsLabel, and MEDIA_URL feeds
        // R.id.inbox_container.
        ConversationsAdapter adapter = new ConversationsAdapter(
                getActivity(),
                new String[] {  WalleContent.Dbconversation.Columns.TITLE.getName(),
                                WalleContent.Dbmessages.Columns.MESSAGE.getName(),
                                WalleContent.Dbmessages.Columns.MEDIA_URL.getName(),
                                WalleContent.Dbmessages.Columns.MODIFIED_TIME.getName(),
                                WalleContent.Dbconversation.Columns.SERVER_ID.getName(),
                                WalleContent.Dbmessages.Columns.IS_UNREAD.getName(),
                                WalleContent.Dbconversation.Columns.SERVER_ID.getName(),
                                WalleContent.Dbmessages.Columns.ERROR_STATUS.getName() },
                new int[] {     R.id.title,
                                R.id.snippet,
                                R.id.inbox_container,
                                R.id.timestamp,
                                R.id.avatar,
                                R.id.unreadCounter,
                                R.id.mmsLabel,
                                R.id.errorContainer});
        ConversationsViewBinder binder = new ConversationsViewBinder();
        adapter.setViewBinder(binder);
        setListAdapter(adapter);
        // Long presses go to onItemLongClick, and ordinary clicks go to onListItemClick.
        getListView().setOnItemLongClickListener(this);

        // initLoader is given null args, so the argument logging in onCreateLoader is skipped for
        // this call.
        getLoaderManager().initLoader(LOADER_CONVERSATIONS, null, this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop. onActivityCreated has already run by
        // onStart, so the handlers find requestManager and requestList set.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus delivers onEventMainThread methods on the main thread, so building a dialog here is
     * allowed. The activity check skips the dialog when the fragment is detached.
     */
    public void onEventMainThread(DelayedMessageEvent event) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.dialog_delayed_message));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the settings item is handled. Any other id returns false, so the toolbar treats it
        // as unhandled.
        boolean handled = false;
        // Handle item selection
        int id = menuItem.getItemId();
        Log.v(TAG, "onOptionsItemSelected, id: " + id);
        switch(id){
            case R.id.menu_settings:
                if(getActivity() != null) {
                    Intent i = new Intent(getActivity(), SettingsActivity.class);
                    getActivity().startActivity(i);
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * The request is recorded before it runs, so it is saved with the instance state even while
     * its result is still pending. This fragment receives the result.
     */
    private void pollMessagesFromServer() {
        Request request = WalleRequestFactory.messageListOperation();
        requestList.add(request);
        requestManager.execute(request, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.v(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_inbox, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated");

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach");
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        // Only after this check can list clicks reach the activity; after onDetach they go to the
        // do-nothing implementation.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach");

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Log.v(TAG, "onListItemClick");
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        String conversationId = ((ConversationsAdapter) getListAdapter()).getConversationIdForPosition(position);
        mCallbacks.onItemSelected(conversationId);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Always true, which consumes the long press so onListItemClick does not also fire.
        boolean handled = true;
        // The adapter maps the position to a conversation id, and the dialog is shown in the child
        // fragment manager.
        HideThreadDialogFragment.newInstance(((ConversationsAdapter) getListAdapter()).getConversationIdForPosition(position))
                .show(getChildFragmentManager(), "dialog");
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // Only a real position is written, which matches the containsKey check in onViewCreated.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        // requestList is written on every save and read back in onActivityCreated.
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the
     * 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        Log.v(TAG, "setActivateOnItemClick");
        // Single choice mode keeps at most one row checked, while NONE leaves clicks without a
        // checked state.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        Log.v(TAG, "position == " + position);
        // INVALID_POSITION unchecks the previously stored row: after position 3 was set, passing
        // INVALID_POSITION unchecks row 3 and stores INVALID_POSITION.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            // In single choice mode, checking a new row clears the row checked before.
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);

        public void onCreateNewMessageClicked();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");
        //print args bundle
        if(args != null){
            String sArgs = args.toString();
            Log.v(TAG, "args: " + sArgs + ", id: " + id + ", LOADER_CONVERSATIONS: " + LOADER_CONVERSATIONS);
        }
        CursorLoader loader = null;
        switch(id){
            case LOADER_CONVERSATIONS:
                // Keeps rows whose IS_HIDDEN is 0 and that have a local media uri or a media url,
                // sorted by CREATED_TIME from newest to oldest. Any other loader id returns null.
                loader = new CursorLoader(getActivity(), WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES, null,
                        WalleContent.Dbmessages.Columns.IS_HIDDEN.getName() + "=0 " + "AND ( "
                                + WalleContent.Dbmessages.Columns.LOCAL_MEDIA_URI.getName() + " IS NOT NULL OR "
                                + WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + " IS NOT NULL)", null,
                        WalleContent.Dbmessages.Columns.CREATED_TIME.getName() + " DESC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the previous cursor without closing it; the loader closes the cursors
        // it delivered.
        int id = loader.getId();
        switch(id){
            case LOADER_CONVERSATIONS:
                ((CursorAdapter)getListAdapter()).swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only logs on type 12. resultData is not read, and other types are ignored.
        int type = request.getRequestType();
        switch(type){
            // message list request
            case 12:
                Log.d(TAG, "Polled messages");
                break;
            default: break;
        }

    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
    }

    @Override
    public void onRequestDataError(Request request) {
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_inbox, container, false);
        // The unbinder goes to the base class, and the toolbar is usable from here on, before
        // onActivityCreated.
        setUnbinder(ButterKnife.bind(this, root));
        return root;
    }

    /**
     * Repeats the steps of pollMessagesFromServer: each event adds one request to requestList and
     * runs it with this fragment as listener, so two events in a row send two requests.
     */
    public void onEventMainThread(RequestMessageListEvent event){
        Request request = WalleRequestFactory.messageListOperation();
        requestList.add(request);
        requestManager.execute(request, this);
        Log.v(TAG, "requesting messages from server");
    }
}
