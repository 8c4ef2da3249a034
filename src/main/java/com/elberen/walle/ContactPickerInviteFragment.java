/*
 * Shows the phone's contacts with a phone number as a multi-select list, with starred or contacted
 * contacts loaded separately as best friends, and sends an invite SMS to every distinct number of
 * the checked contacts. onCreateView binds the views, then onActivityCreated installs the adapter
 * and starts both loaders, whose results are handed to the adapter in onLoadFinished. Item clicks
 * rebuild mContactPickerItems from the list's checked positions, and the add-friends button reads
 * that list back through getSelectedContacts. Each exit path (button, skip menu item, camera
 * button) goes through nextStep, which advances only when the host is IntroTourActivity.
 */
package com.elberen.walle;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.localytics.android.Localytics;
import com.elberen.walle.adapters.WalleContactsArrayAdapter;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.ContactPickerItem;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.RowType;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.utils.PhoneUtils;
import com.elberen.walle.utils.PreferenceUtils;
import com.elberen.walle.utils.SmsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactPickerInviteFragment extends BaseListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {
	private static final int LOADER_NATIVE_CONTACTS = 0;
	private static final int LOADER_BEST_FRIENDS = 1;
	private static final String TAG = ContactPickerInviteFragment.class.getSimpleName();
	private static final String SAVED_STATE_LOAD_NUM = "savedStateLoadNum";
	private static final String LOADER_ARGS_FILTER = "searchFilter";
	
	private WalleContactsArrayAdapter mWalleContactsArrayAdapter = null;

	/**
	 * Cleared by the first onLoadFinished and saved across recreation, it decides whether a later
	 * load pre-checks rows.
	 */
	private boolean mIsFirstLoad = true;

	/**
	 * Snapshot of checked items shared by item clicks and the invite button;
	 * getCheckedContactItems refills this same instance.
	 */
	private ArrayList<ContactPickerItem> mContactPickerItems;

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	@BindView(R.id.add_friends_button1)
	protected Button mAddFriendsButton;

	public static ContactPickerInviteFragment newInstance(){
		ContactPickerInviteFragment f = new ContactPickerInviteFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Runs after onCreateView, so the ButterKnife-bound toolbar and button already exist here.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
	           
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated");
		
		if(savedInstanceState!=null){
			mIsFirstLoad = savedInstanceState.getBoolean(SAVED_STATE_LOAD_NUM);
		}

		toolbar.setLogo(R.drawable.ic_trumpit_toolbar);
		toolbar.inflateMenu(R.menu.menu_contact_picker);
		// Every menu item returns true as handled, but only skipCamera advances the tour.
		toolbar.setOnMenuItemClickListener(item -> {
			switch (item.getItemId()){
				case R.id.skipCamera:{
					nextStep();
				}
			}
			return true;
		});
		
		// The adapter must be set before the loaders start, because onLoadFinished writes straight
		// into mWalleContactsArrayAdapter.
		ListAdapter adapter = setUpWalleContactsAdapter();
		setListAdapter(adapter);
		
		// Both loaders get empty bundles, so generateQuery sees an empty filter and no name
		// condition or selection args are added.
		getLoaderManager().initLoader(LOADER_BEST_FRIENDS, new Bundle(), this);		
		getLoaderManager().initLoader(LOADER_NATIVE_CONTACTS, new Bundle(), this);

		// The flag is written only during the intro tour, and is set as soon as the screen is
		// created, not when invites are sent.
		if (isOnIntroTour()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putBoolean("hasShownInviteScreen", true).apply();
		}
	}

	private boolean isOnIntroTour(){
		return getActivity() !=null && (getActivity() instanceof  IntroTourActivity);	
	}
	
	private ListAdapter setUpWalleContactsAdapter() {
		mWalleContactsArrayAdapter = new WalleContactsArrayAdapter(
				getActivity(), R.layout.item_contact, R.id.name, true, true);
		mWalleContactsArrayAdapter.setColor(getResources().getColor(R.color.black));
		mWalleContactsArrayAdapter.setCameraButtonListener(this);
		return mWalleContactsArrayAdapter;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(mWalleContactsArrayAdapter!=null) {
			if (l.isItemChecked(position)) {
				mWalleContactsArrayAdapter.setSelected(position);
			} else {
				mWalleContactsArrayAdapter.setSelected(-1);
			}

		}

		if (id > -1) {
			Log.d(TAG,
					"onListItemClick -- position: " + position +
							"\tid: " + id +
							"\tnum checked: " + l.getCheckedItemCount());
			
			Localytics.tagEvent("Contact_Picker_Selected_Contacts");
		}
		mContactPickerItems = getCheckedContactItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_contact_picker_invite,
				container, false);
		// Hiding the soft keyboard keeps the list fully visible when the screen opens.
		if (getActivity() != null && getActivity().getWindow() != null) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		ButterKnife.bind(this, root);
		return root;
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		String whereClause;
		String query;
		String filter;
		String[] selectionArgs = null;
		switch (id) {
			// Full contact list sorted by the primary sort key.
			case LOADER_NATIVE_CONTACTS:
				whereClause = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
				filter = generateQuery(args.getString(LOADER_ARGS_FILTER, ""));
				if (filter.length() > 0) {
					whereClause += " AND " + filter;
				}
				loader = new CursorLoader(getActivity(),
						ContactsContract.Contacts.CONTENT_URI,
						getNativeContactsProjection(),
						whereClause,
						filter.length() > 0
								? addWildcardsToQueryParams(args.getString(LOADER_ARGS_FILTER, "").split(" "))
								: selectionArgs,
						ContactsContract.Contacts.SORT_KEY_PRIMARY);
				break;
			// Best friends are starred or contacted at least once, most contacted first.
			case LOADER_BEST_FRIENDS:
				whereClause = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1"
						+ " AND (" + ContactsContract.Contacts.STARRED + "=1"
						+ " OR " + ContactsContract.Contacts.TIMES_CONTACTED + ">0" + ")";
				filter = generateQuery(args.getString(LOADER_ARGS_FILTER, ""));
				if (filter.length() > 0) {
					whereClause += " AND " + filter;
				}
				loader = new CursorLoader(getActivity(),
						ContactsContract.Contacts.CONTENT_URI,
						getNativeContactsProjection(),
						whereClause,
						filter.length() > 0
								? addWildcardsToQueryParams(args.getString(LOADER_ARGS_FILTER, "").split(" "))
								: selectionArgs,
						ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT " + 50);
				break;
		}
		return loader;
	}
	
	/**
	 * The same column set serves both loaders, so the adapter can read either cursor the same way.
	 */
	public static String[] getNativeContactsProjection(){
		return new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
				ContactsContract.Contacts.PHOTO_URI,
				ContactsContract.Contacts.SORT_KEY_PRIMARY,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
		};
	}

	/**
	 * Modifies the given array in place and returns it, so the caller's split array holds the
	 * wrapped values.
	 */
	public static String[] addWildcardsToQueryParams(String[] ogParams){
		for(int i = 0; i < ogParams.length; i++){
			ogParams[i] = "%" + ogParams[i] + "%";
		}
		return ogParams;
	}

	/**
	 * Builds one "display_name LIKE ?" per space-separated word, joined by AND. The loop appends a
	 * trailing " AND " each time, and the substring drops its last five characters, which are
	 * exactly that separator. Consecutive spaces produce an empty word, whose "%%" argument
	 * matches any name.
	 */
	private String generateQuery(String filter) {
		Log.d(TAG, "Filter: " + filter);
		String query = "";
		if (filter.length() > 0) {
			for (String s : filter.split(" ")) {
				query += ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
						+ " LIKE ? "
						+ "AND ";
			}
			query = query.substring(0, query.length() - 5);
		}
		Log.d(TAG, "Query: " + query);
		return query;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_STATE_LOAD_NUM, mIsFirstLoad);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		switch (id) {
			case LOADER_NATIVE_CONTACTS:
				mWalleContactsArrayAdapter.addFriends(data);
				break;
			case LOADER_BEST_FRIENDS:
				mWalleContactsArrayAdapter.addBestFriends(data);
				break;
		}
		// After the first callback, the next one (for example, the second of the two loaders to
		// finish, or any load after a restore) checks list positions 1 through 10 and shows the
		// add-friends button.
		if(!mIsFirstLoad) {
			for (int i = 1; i < 11; i++) {
				getListView().setItemChecked(i, true);
			}
			mAddFriendsButton.setVisibility(View.VISIBLE);
		}
		
		mIsFirstLoad = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@OnClick(R.id.add_friends_button1)
	public void onClickAddFriendsButton(){
		ArrayList<String> numbers = getSelectedContacts(false);
		if (numbers.size()>0){

			for(String phoneNumber: numbers){
				//	sendInviteSMS
				String formattedNumber = PhoneUtils.getE164FormattedNumber(getActivity(), phoneNumber);
				sendInviteSms(formattedNumber);
			}
			
			
			// The returned value is ignored; the call is made only when at least one number was
			// sent.
			PreferenceUtils.isFirstTime(getActivity(), 
					"hasSeenInviteDialog");

		}
		nextStep();
	}

	private void sendInviteSms(String formattedNumber) {
		String message = getResources().getString(R.string.trumpit_invite);
		SmsUtils.sendSms(getActivity(), formattedNumber, message);
	}

	private void nextStep(){
		if(getActivity() instanceof IntroTourActivity)
			((IntroTourActivity)getActivity()).nextStep();
	}


	/**
	 * @return ArrayList<String> of the distinct phone numbers of the checked contacts
	 */
	@NonNull
	public ArrayList<String> getSelectedContacts(boolean tagEvents) {
		ArrayList<String> phoneNumbersList = new ArrayList<String>();

		if(mContactPickerItems==null){
			mContactPickerItems = getCheckedContactItems();
		}
		
		for (ContactPickerItem item : mContactPickerItems) {
			List<String> numbers = item.getNumbers();
			if (numbers != null) {
				for (String num : numbers) {
					if (!phoneNumbersList.contains(num)) {
						phoneNumbersList.add(num);
					}
				}
			}
		}

		if (tagEvents) {

			int size = mContactPickerItems.size();
			switch (size) {
				case 0:
					break;
				case 1:
					// tagging
					RowType type = mContactPickerItems.get(0).getType();
					if (type.equals(RowType.INDIVIDUAL_CONTACT)|| type.equals(RowType.REMAINING_CONTACT)){
						Log.d(TAG, "Contact Picker INDIVIDUAL_CONTACT or REMAINING_CONTACT Selected");
						String event = "Contact_Picker_Single_Selected_Contact";
						// The "_Me" suffix is added only when the single resulting number equals
						// the one OperationUtils.getPhoneNumber returns.
						if (phoneNumbersList.size() == 1
								&& phoneNumbersList.contains(OperationUtils
								.getPhoneNumber(getActivity()))) {
							event += "_Me";
						}
						LocalyticsUtils.tagFirstTimeEvent(getActivity(), event);
					}
					// A single group counts as a multiple selection, since it can carry several
					// numbers.
					if (type.equals(RowType.GROUP_CONTACT)){
						Log.d(TAG, "Contact Picker Single Group Selected");
						LocalyticsUtils.tagFirstTimeEvent(getActivity(),
								"Contact_Picker_Multiple_Selected_Contact");
					}
					break;
				default:
					Log.d(TAG, "Contact Picker Multiple Selected of INDIVIDUAL_CONTACT, REMAINING_CONTACT, and/or GROUP_CONTACT");
					LocalyticsUtils.tagFirstTimeEvent(getActivity(),
							"Contact_Picker_Multiple_Selected_Contact");

					break;
			}
		}

		return phoneNumbersList;
	}

	/**
	 * Clears and refills the same list instance, so any earlier reference to mContactPickerItems
	 * sees the new contents. Positions go through a HashSet first, so items are added in the set's
	 * iteration order rather than in list order.
	 */
	public ArrayList<ContactPickerItem> getCheckedContactItems() {
		if(mContactPickerItems!=null){
			mContactPickerItems.clear();
		}else{
			mContactPickerItems = new ArrayList<ContactPickerItem>();
		}

		WalleContactsArrayAdapter arrayAdapter = (WalleContactsArrayAdapter) getListAdapter();
		SparseBooleanArray sba = getListView().getCheckedItemPositions();
		Set<Integer> checkedPositions = new HashSet<Integer>();

		// get all selected recipients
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.openCameraButton:
				nextStep();
				break;
		}
	}
}
