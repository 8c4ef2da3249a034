/*
 * Shows incoming friend requests, a friend list and the device contacts that have a phone number
 * in one sectioned list, and filters all three from a search box. Typed text is debounced and
 * posted as a ContactFilterEvent. This fragment receives that event back, restarts both cursor
 * loaders with LIKE clauses and filters the friend adapter, while the same text starts a username
 * lookup whose answer fills usernameResults. Views are bound in onCreateView before
 * onActivityCreated builds the adapters and subscriptions. EventBus delivery runs only between
 * onStart and onStop.
 */
package com.elberen.walle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.commonsware.cwac.merge.MergeAdapter;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.elberen.walle.adapters.FriendRequestsAdapter;
import com.elberen.walle.adapters.NativeContactsAdapter;
import com.elberen.walle.adapters.TrumpitFriendsAdapter;
import com.elberen.walle.adapters.binders.NativeContactsViewBinder;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.elberen.walle.data.response.UserContactUsernameGetResponse;
import com.elberen.walle.events.ContactFilterEvent;
import com.elberen.walle.events.ContactInvitedEvent;
import com.elberen.walle.events.WalleContactsEvent;
import com.elberen.walle.services.LookupWalleContactsService;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.elberen.walle.widgets.InviteContactView;
import com.elberen.walle.widgets.UsernameSearchWidget;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ContactInviteFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        Toolbar.OnMenuItemClickListener,
        SearchView.OnQueryTextListener{

    private static final String TAG = ContactInviteFragment.class.getSimpleName();

    /**
     * Bundle key that carries the search text to onCreateLoader. A missing or null value is read
     * back as "" and means no filter.
     */
    private static final String LOADER_ARGS_FILTER = "searchFilter";

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, so each must stay distinct.
     */
    private static final int LOADER_NATIVE_CONTACTS = 0;
    private static final int LOADER_PENDING_INVITES = 2;

    private NativeContactsAdapter allContactsAdapter, bestFriendsAdapter;
    private FriendRequestsAdapter pendingInvitesAdapter;
    private TrumpitFriendsAdapter trumpitFriendsAdapter;
    /**
     * Section headers stay null until initListAdapters runs, which is why the event handlers check
     * them before use.
     */
    private TextView addedMeHeader = null;
    private TextView trumpitFriendsHeader = null;
    /**
     * Kept so onDestroyView can stop the text-change stream and any username lookup still running.
     */
    private Subscription searchSubscription = null;
    private Subscription lookupSubscription = null;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.usernameSearch)
    EditText usernameSearch;
    @BindView(R.id.resultsWidget)
    UsernameSearchWidget usernameResults;


    public static ContactInviteFragment newInstance() {
        ContactInviteFragment contactInviteFragment = new ContactInviteFragment();
        return contactInviteFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Contact_Invite_Address_Book");
        setListAdapter(initListAdapters());
        // Both loaders start with an empty Bundle, so their first queries have no search filter.
        getLoaderManager().initLoader(LOADER_NATIVE_CONTACTS, new Bundle(), this);
        getLoaderManager().initLoader(LOADER_PENDING_INVITES, new Bundle(), this);
        // The menu and the stored preference flag apply only in the intro tour or in MainActivity.
        // Elsewhere onCreateView has already hidden the toolbar.
        if (isOnIntroTour() || getActivity() instanceof MainActivity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit().putBoolean("hasShownInviteScreen", true).apply();
            toolbar.setNavigationIcon(R.drawable.ic_trumpit_toolbar);
            try {
                toolbar.inflateMenu(R.menu.menu_contact_invite);
                toolbar.setOnMenuItemClickListener(this);
            } catch (NoClassDefFoundError error){
                Log.d(TAG, error.getMessage(), error);
            }
        }

        // Each text change becomes its string, and debounce emits only after typing pauses for 400
        // ms, so typing "anna" quickly yields one search for "anna" rather than four. Results are
        // observed on the main thread because the observer touches views and loaders.
        searchSubscription = RxTextView.textChangeEvents(usernameSearch)
                .flatMap(new Func1<TextViewTextChangeEvent, Observable<String>>() {
                    @Override
                    public Observable<String> call(TextViewTextChangeEvent textViewTextChangeEvent) {
                        return Observable.just(textViewTextChangeEvent.text().toString());
                    }
                })
                .debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSearchObserver());
        LookupWalleContactsService.startLookupContacts(getActivity());
    }

    private Observer<UserContactUsernameGetResponse> getRetrofitObserver() {
        return new Observer<UserContactUsernameGetResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed lookup clears the shown username so a result for earlier text does not
                // stay on screen.
                usernameResults.setUsername(null);
                Log.d(TAG, "Error", e);
            }

            @Override
            public void onNext(UserContactUsernameGetResponse userContactUsernameGetResponse) {
                usernameResults.setUsername(userContactUsernameGetResponse.getUsername());
                Log.d(TAG, "onNext: " + userContactUsernameGetResponse.getUsername());
            }
        };
    }

    private Observer<String> getSearchObserver() {
        return new Observer<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "Error", e);
            }

            @Override
            public void onNext(String search) {
                // This event comes back to onEvent(ContactFilterEvent) on this fragment, which
                // restarts both loaders with the new text.
                EventBus.getDefault().post(new ContactFilterEvent(search));
                // Cancelling the previous lookup first means a slow reply for older text can no
                // longer reach usernameResults after newer text is typed.
                if (lookupSubscription != null) {
                    lookupSubscription.unsubscribe();
                }
                // Empty text cancels the old lookup but starts none. subscribeOn runs the request
                // on the IO scheduler, and observeOn brings the answer back to the main thread.
                if(search != null && !search.isEmpty()){
                    lookupSubscription = TrumpitRequestManager.getInstance(getActivity())
                            .userContactUsernameGet(search)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(getRetrofitObserver());
                }
            }
        };
    }

    public ListAdapter initListAdapters() {
        NativeContactsViewBinder binder = new NativeContactsViewBinder();
        // Sections stack in this order: Added Me header, friend requests, friends header, friends,
        // Other Contacts header, all contacts. getListView() serves only as the inflation parent,
        // passed with attach false so each header gets list layout params without being added to
        // the list.
        MergeAdapter mergeAdapter = new MergeAdapter();

        addedMeHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.invite_contacts_header, getListView(), false);
        addedMeHeader.setText("Added Me");
        addedMeHeader.setVisibility(View.GONE);
        mergeAdapter.addView(addedMeHeader);
        pendingInvitesAdapter = new FriendRequestsAdapter(getActivity(),
                new String[] { DbFriendRequests.Columns.USERNAME.getName() },
                new int[] { R.id.username });
        mergeAdapter.addAdapter(pendingInvitesAdapter);

        trumpitFriendsHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.invite_contacts_header, getListView(), false);
        trumpitFriendsHeader.setText("Trumpit Friends");
        trumpitFriendsHeader.setVisibility(View.GONE);
        mergeAdapter.addView(trumpitFriendsHeader);

        trumpitFriendsAdapter = new TrumpitFriendsAdapter(getActivity(), R.layout.item_trumpit_friend);
        mergeAdapter.addAdapter(trumpitFriendsAdapter);


        TextView allContactsTitle = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.invite_contacts_header, getListView(), false);
        allContactsTitle.setText("Other Contacts");
        // Unlike the other two headers, this one is always visible.
        mergeAdapter.addView(allContactsTitle);
        allContactsAdapter = new NativeContactsAdapter(getActivity(),new String[] { ContactsContract.Contacts.DISPLAY_NAME },
                new int[] { R.id.name });
        allContactsAdapter.setViewBinder(binder);
        mergeAdapter.addAdapter(allContactsAdapter);

        return mergeAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_invite, container, false);
        setUnbinder(ButterKnife.bind(this, rootView));

        // In the intro tour the done button is shown so the user can advance the tour. Outside
        // both the tour and MainActivity the toolbar is hidden.
        if (isOnIntroTour()) {
            View doneBtn = rootView.findViewById(R.id.doneBtn);
            doneBtn.setVisibility(View.VISIBLE);
        } else if (!(getActivity() instanceof MainActivity)) {
            toolbar.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Both streams deliver to views that are released with this view, so they are stopped
        // here.
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        if (lookupSubscription != null) {
            lookupSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Tapping anywhere on an invite row acts like tapping its share button.
        if(v instanceof InviteContactView){
            ((InviteContactView)v).performClickShareButton();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id) {
            case LOADER_NATIVE_CONTACTS:
                // Only contacts with a phone number are listed. For the filter "ann lee" the
                // selection becomes has_phone_number=1 AND display_name LIKE ? AND display_name
                // LIKE ?, with the arguments %ann% and %lee%.
                String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
                String filter = generateQuery(args.getString(LOADER_ARGS_FILTER, ""), ContactsContract.Contacts.DISPLAY_NAME);

                if (filter.length() > 0) {
                    selection += " AND " + filter;
                }

                // The selection arguments come from the same split(" ") that generateQuery uses,
                // so the number of ? placeholders always equals the number of arguments.
                loader = new CursorLoader(getActivity(),
                        ContactsContract.Contacts.CONTENT_URI,
                        getNativeContactsProjection(),
                        selection,
                        filter.length() > 0 ? addWildcardsToQueryParams(args.getString(LOADER_ARGS_FILTER, "").split(" ")) : null,
                        ContactsContract.Contacts.SORT_KEY_PRIMARY);
                break;
            case LOADER_PENDING_INVITES:
                // A null selection returns every friend request, ordered newest invite first.
                filter = null;
                String testFilter = generateQuery(args.getString(LOADER_ARGS_FILTER, ""), DbFriendRequests.Columns.USERNAME.getName());
                if (testFilter.length() > 0) {
                    filter = testFilter;
                }
                loader = new CursorLoader(getActivity(),
                        DbFriendRequests.CONTENT_URI,
                        null,
                        filter,
                        filter != null ? addWildcardsToQueryParams(args.getString(LOADER_ARGS_FILTER, "").split(" ")) : null, DbFriendRequests.Columns.INVITE_DATE.getName() + " DESC");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_NATIVE_CONTACTS:
                allContactsAdapter.swapCursor(data);
                break;
            case LOADER_PENDING_INVITES:
                pendingInvitesAdapter.swapCursor(data);
                // The Added Me header is shown only while the request cursor has rows.
                if(addedMeHeader != null){
                    if(data != null && data.getCount() > 0){
                        addedMeHeader.setVisibility(View.VISIBLE);
                    }else{
                        addedMeHeader.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Columns read for each contact row, including SORT_KEY_PRIMARY, which the contacts loader
     * also orders by.
     */
    public static String[] getNativeContactsProjection() {
        return new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.SORT_KEY_PRIMARY,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
    }

    /**
     * EventBus calls onEvent on the posting thread. The invited contact is recorded by id and
     * lookup key in each contacts adapter that exists.
     */
    public void onEvent(ContactInvitedEvent event) {
        Log.d(TAG, "Contact Invited");
        if(allContactsAdapter != null){
            allContactsAdapter.addInvitedContact(
                    event.getContactId(),
                    event.getLookupKey());
        }
        if(bestFriendsAdapter != null){
            bestFriendsAdapter.addInvitedContact(
                    event.getContactId(),
                    event.getLookupKey());
        }
    }

    /**
     * onCreateView shows this button only in the intro tour, and the activity check means a click
     * anywhere else does nothing.
     */
    @OnClick(R.id.doneBtn)
    public void onClickDoneBtn(View btn) {
        if (getActivity() instanceof IntroTourActivity) {
            ((IntroTourActivity) getActivity()).nextStep();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the latest sticky event of each handled type right away.
        // Because of the unregister in onStop, events posted while the fragment is stopped are not
        // received.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(ContactFilterEvent event) {
        // Restarting, rather than initializing, makes each loader drop its old query and call
        // onCreateLoader with the new filter. A null filter is read as "" there, which gives the
        // unfiltered lists.
        Bundle args = new Bundle();
        args.putString(LOADER_ARGS_FILTER, event.getFilter());
        getLoaderManager().restartLoader(LOADER_NATIVE_CONTACTS, args, this);
        getLoaderManager().restartLoader(LOADER_PENDING_INVITES, args, this);
        if(trumpitFriendsAdapter != null){
            trumpitFriendsAdapter.getFilter().filter(event.getFilter());
        }
    }

    /**
     * Runs on the main thread because it changes views and adapter contents. The friends header
     * shows only for a non-null, non-empty list.
     */
    public void onEventMainThread(WalleContactsEvent event) {
        if(trumpitFriendsHeader != null){
            if(event.getTrumpitFriends() != null && !event.getTrumpitFriends().isEmpty()){
                trumpitFriendsHeader.setVisibility(View.VISIBLE);
            }else{
                trumpitFriendsHeader.setVisibility(View.GONE);
            }
        }
        if(allContactsAdapter != null){
            allContactsAdapter.bulkAddFriendContacts(event.getTrumpitFriends());
        }
        if(trumpitFriendsAdapter != null){
            trumpitFriendsAdapter.clear();
            trumpitFriendsAdapter.addAll(event.getTrumpitFriends());
            // Posting a null filter after the refill reloads both cursors unfiltered and filters
            // the friend list with no text, so any earlier search no longer applies.
            EventBus.getDefault().post(new ContactFilterEvent(null));
        }
    }

    /**
     * Wraps each term in % so LIKE matches it anywhere in the value, for example "ann" becomes
     * "%ann%". The passed array is changed in place and then returned.
     */
    public static String[] addWildcardsToQueryParams(String[] ogParams) {
        for (int i = 0; i < ogParams.length; i++) {
            ogParams[i] = "%" + ogParams[i] + "%";
            Log.d(TAG, "ogParam: " + ogParams[i]);
        }
        return ogParams;

    }

    // Generates the appropriate query given the filter string term
    // and the column needing to be filtered
    private String generateQuery(String filter, String col) {
        // For "ann lee" and display_name the loop builds "display_name LIKE ? AND display_name
        // LIKE ? AND " before the tail is cut. An empty filter returns "", which callers treat as
        // no filter. A double space still yields an empty term that gets its own placeholder, and
        // its argument "%%" matches everything.
        Log.d(TAG, "Filter: " + filter);
        String query = "";
        if (filter.length() > 0) {
            String[] params = filter.split(" ");
            for (String param : params) {
                query += col + " LIKE ? AND ";
            }
            if (query.length() > 0) {
                query = query.substring(0, query.length()-5); // Removes the trailing " AND "
            }
        }
        Log.d(TAG, "Query: " + query);
        return query;
    }

    private boolean isOnIntroTour() {
        return getActivity() != null && getActivity() instanceof IntroTourActivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.menu_settings:
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), SettingsActivity.class);
                    getActivity().startActivity(i);
                }
                handled = true;
                break;
            case R.id.action_share:
                if (getActivity() != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The invite text from resources is offered as plain text through the system
                    // chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.trumpit_invite));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.invite)));
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // A submit is consumed with no further action, since filtering happens on each change in
        // onQueryTextChange.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Posts the same event the search box posts, so it drives the same loader restart and
        // friend filtering.
        EventBus.getDefault().post(new ContactFilterEvent(s));
        return true;
    }
}
