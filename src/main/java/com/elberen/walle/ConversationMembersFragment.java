/*
 * Shows the members of one conversation as a list whose rows come from a CursorLoader over the
 * conversation-members table, filtered by the conversation id held in the arguments Bundle. Flags
 * set through the factory and the setters are copied into the arguments so that onCreate can
 * restore them after recreation. The OnCompleteAction callback is either passed in or looked up
 * from the parent. onCreateView must run before onActivityCreated, because it binds the background
 * view and inflates the back-arrow header that onActivityCreated wires up. Footer clicks are
 * routed through onClick by view tag.
 */
package com.elberen.walle;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elberen.walle.adapters.ConversationMembersAdapter;
import com.elberen.walle.adapters.binders.ConversationMembersViewBinder;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.dialogs.LeaveConversationDialogFragment;
import com.elberen.walle.utils.FragmentUtils;

/**
 * A list fragment representing a list of ConversationMembers.
 */
public class ConversationMembersFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = ConversationMembersFragment.class.getSimpleName();
    private static final int LOADER_MEMBERS = 0;
    private static final String ARGS_CONVERSATION_ID = "conversationId";
    private static final String ARGS_IS_LPN = "isLpn";
    private static final String ARGS_DARK_BACKGROUND = "setDarkBackground";
    private static final String ARGS_HAS_LEFT = "hasLeft";
    private static final String TAG_ADD_MEMBER_BUTTON = "addMemberButton" ;
    private static final String TAG_LEAVE_CONVERSATION_TEXT_VIEW = "leaveConversationButton" ;
    /**
     * The flags start as false, and onCreate overwrites them from the arguments.
     */
    private boolean mSetDarkBackground = false;
    private boolean mIsLpn = false;
    private boolean mHasLeft;
    /**
     * Host listener for the back arrow and the add-member button. It is not stored in the
     * arguments, so after recreation onCreate fetches it through FragmentUtils.getParent.
     */
    private OnCompleteAction mCallback;
    /**
     * Inflated in onCreateView only when the dark background is on, so it is non-null in
     * onActivityCreated only in that case.
     */
    private RelativeLayout mArrowLayout;
    @BindView(R.id.conversation_members_dark_background)
    protected View mDarkBackground;

    /**
     * Creates a new ConversationMembersFragment
     * @param conversationId ConversationId to be shown
     */
    public static ConversationMembersFragment newInstance(final String conversationId) {
        // Only the conversation id goes into the arguments here. getConversationId reads it back,
        // so this fragment needs arguments set by one of the factories.
        ConversationMembersFragment f = new ConversationMembersFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CONVERSATION_ID, conversationId);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates a new ConversationMembersFragment
     * @param conversationId ConversationId to be shown
     * @param setThemeBackground shows the dark background and a back arrow header
     */
    public static ConversationMembersFragment newInstance(final String conversationId, final boolean isLpn,
                                                          final boolean setThemeBackground, final OnCompleteAction callback) {
        // The flags are kept in the arguments Bundle as well as in fields. The callback is held
        // in a plain field and recovered from the host after recreation.
        ConversationMembersFragment f = newInstance(conversationId);
        // These setters write into the Bundle attached by the call above, so the flags land in the
        // arguments as well as in the fields.
        f.setIsLpn(isLpn);
        f.setCallback(callback);
        f.setDarkBackground(setThemeBackground);
        return f;
    }

    /**
     * Mandatory CTOR
     */
    public ConversationMembersFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Each read falls back to the field's current value, so a flag already set on the
            // field survives when its key is missing.
            mSetDarkBackground = args.getBoolean(ARGS_DARK_BACKGROUND, mSetDarkBackground);
            mIsLpn = args.getBoolean(ARGS_IS_LPN, mIsLpn);
            mHasLeft = args.getBoolean(ARGS_HAS_LEFT, mHasLeft);
        }
        // A fragment rebuilt through the empty constructor has no callback, so here it is taken
        // from a parent of type OnCompleteAction.
        if (mCallback == null) {
            mCallback = FragmentUtils.getParent(this, OnCompleteAction.class);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The from and to arrays pair by index, so the phone number column is bound to both
        // R.id.name and R.id.number.
        ConversationMembersAdapter adapter = new ConversationMembersAdapter(getActivity(),
                new String[]{WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName(),
                                WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName()},
                new int[]{R.id.name, R.id.number});
        ConversationMembersViewBinder binder = new ConversationMembersViewBinder();
        adapter.setViewBinder(binder);
        setListAdapter(adapter);

        //add a footer for more options if not a LPN conversation
        //do not show for MMS because it isn't a persisted server conversation
        //same deal for if user has left the conversation
        if(!(mIsLpn || isMms() || mHasLeft)) {
            View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_member_frag, null);
            getListView().addFooterView(footer);

            Button addMembersButton = ButterKnife.findById(footer, R.id.footer_add_friends_to_group_button);
            // These tags are the keys that onClick switches on, so a new footer action needs its
            // own tag constant and case.
            addMembersButton.setTag(TAG_ADD_MEMBER_BUTTON);
            addMembersButton.setOnClickListener(this);

            TextView leaveConversationTextView = ButterKnife.findById(footer, R.id.footer_leave_group_textView);
            leaveConversationTextView.setTag(TAG_LEAVE_CONVERSATION_TEXT_VIEW);
            leaveConversationTextView.setOnClickListener(this);
        }

        // Starts or reconnects to the members loader. Its cursor arrives in onLoadFinished and is
        // swapped into the adapter set above.
        getLoaderManager().initLoader(LOADER_MEMBERS, null, this);

        // mArrowLayout was inflated in onCreateView under this same flag, so it is non-null here.
        if(mSetDarkBackground) {
            ImageButton arrowButton = ButterKnife.findById(mArrowLayout, R.id.up_imageButton);
            // The back arrow reports to mCallback, which is supplied by the four-argument
            // newInstance together with the flag, or by the host after recreation.
            arrowButton.setOnClickListener((view) -> mCallback.onConvMemViewComplete());
            getListView().addHeaderView(mArrowLayout);
        }
    }

    /**
     * Counts the conversation as MMS when its id parses as a long of -2 or below: "-5" gives true,
     * while "-1" or "17" gives false. A null or empty id gives false, and so does a non-numeric
     * one such as "abc", which is logged first.
     */
    private boolean isMms(){
        String conversationId = getConversationId();
        if(conversationId != null && !conversationId.isEmpty()){
            try {
                if(Long.parseLong(conversationId) <= -2) return true;
            } catch (NumberFormatException e) {
                Log.e(TAG, "S");
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the two footer views register this listener, and each carries one of the two tag
        // constants. Any other tag matches no case and nothing happens.
        String tag = (String) v.getTag();
        switch (tag){
            case TAG_ADD_MEMBER_BUTTON:
                mCallback.onRequestContacts();
                break;
            case TAG_LEAVE_CONVERSATION_TEXT_VIEW:
                Log.v(TAG, "Clicked leave Conversation text view");
                // The dialog goes into the child fragment manager, so it belongs to this fragment
                // rather than to the activity.
                LeaveConversationDialogFragment.newInstance(getConversationId())
                        .show(getChildFragmentManager(), "dialog");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation_members, container, false);
        // Binds mDarkBackground and hands the resulting unbinder to BaseListFragment through
        // setUnbinder.
        setUnbinder(ButterKnife.bind(this, v));
        if(mSetDarkBackground) {
            mDarkBackground.setVisibility(View.VISIBLE);
            // Inflated without a parent so that onActivityCreated can add it to the list as a
            // header.
            mArrowLayout = (RelativeLayout) inflater.inflate(R.layout.back_arrow,null);
        }
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch(id){
            case LOADER_MEMBERS:
                // The id is concatenated straight into the selection: an id of "42" gives the
                // clause "<conversation id column> = 42". Any other loader id returns null.
                loader = new CursorLoader(getActivity(), WalleContent.DbConversationMembers.CONTENT_URI, null,
                        WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + " = " + getConversationId(), null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    public String getConversationId(){
        // Returns null if the conversation id key was never stored.
        return getArguments().getString(ARGS_CONVERSATION_ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()){
            case LOADER_MEMBERS:
                // Skips the swap when the fragment is detached or no adapter has been set yet.
                if(getActivity() != null && getListAdapter()!= null) {
                    ((ConversationMembersAdapter)getListAdapter()).swapCursor(data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void setDarkBackground(boolean setDarkBackground) {
        mSetDarkBackground = setDarkBackground;
        // Writing the Bundle as well as the field lets onCreate restore the value after
        // recreation. If there are no arguments, only the field changes.
        if (getArguments() != null) getArguments().putBoolean(ARGS_DARK_BACKGROUND, setDarkBackground);
    }

    private void setCallback(OnCompleteAction callback) {
        mCallback = callback;
    }

    public void setIsLpn(boolean isLpn) {
        mIsLpn = isLpn;
        if (getArguments() != null) getArguments().putBoolean(ARGS_IS_LPN, isLpn);
    }

    /**
     * The footer is decided in onActivityCreated, so a call made after that point changes only the
     * stored value, not the footer already shown.
     */
    public void setHasLeft(boolean hasLeft){
        mHasLeft = hasLeft;
        if (getArguments() != null) getArguments().putBoolean(ARGS_HAS_LEFT, hasLeft);
    }

    /**
     * Implemented by the host: the back arrow calls onConvMemViewComplete, and the add-member
     * footer button calls onRequestContacts.
     */
    public interface OnCompleteAction {
        void onConvMemViewComplete();
        void onRequestContacts();
    }

}
