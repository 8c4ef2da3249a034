/*
 * Supplies rows for a contact picker list, where each row is a ContactPickerItem: a title bar, a
 * NamedContact read from the address book, or a RecentContact built from a stored conversation.
 * getView reuses or inflates a row, fills its ViewHolder and shows or hides the avatar, checkbox
 * and camera button according to the item's RowType. Contacts arrive as cursors. addBestFriends
 * converts them on the calling thread, and addFriends converts them on a new thread and adds the
 * result on the main thread; both go through cursorToList, which locks the adapter. Avatars are
 * built once per item and cached, and the selected position and the text color change how names
 * are drawn.
 */
package com.elberen.walle.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elberen.walle.R;
import com.elberen.walle.data.model.Contact;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WalleContactsArrayAdapter extends ArrayAdapter<WalleContactsArrayAdapter.ContactPickerItem> {
    private static final String TAG = WalleContactsArrayAdapter.class.getSimpleName();

    public enum RowType {
        TITLE_BAR,
        INDIVIDUAL_CONTACT,
        GROUP_CONTACT,
        REMAINING_CONTACT
    }

    /**
     * Chooses the invite row layout in newView; only the five-argument constructor sets it.
     */
    private boolean mIsIntroInvite = false;
    private View.OnClickListener mCameraButtonListener;

    /**
     * Keyed by item, so cache hits depend on each item's equals and hashCode. RecentContact
     * compares by server id, so two instances for the same conversation share one tile.
     */
    private HashMap<ContactPickerItem, Bitmap> avatarCache = new HashMap<>();
    /**
     * Zero means not yet computed; getAvatarForContact fills it once from DisplayUtils with 48 and
     * reuses it for every avatar after that.
     */
    private int mAvatarSize = 0;
    private final boolean displayCheckbox;

    /**
     * Stored as the row's tag so a recycled row reuses its looked-up views instead of finding them
     * again.
     */
    protected static final class ViewHolder {
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.avatar)
        ImageView avatar;
        @BindView(R.id.contactCheckbox)
        CheckBox checkBox;

        @Nullable
        @BindView(R.id.openCameraButton)
        ImageButton openCameraButton;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

    /**
     * Both constructors pass the layout and id to ArrayAdapter, but getView never uses them: rows
     * always come from newView's own layouts.
     */
    public WalleContactsArrayAdapter(Context context, @LayoutRes int itemLayout, @IdRes int resource, boolean displayCheckbox) {
        super(context, itemLayout, resource);
        this.displayCheckbox = displayCheckbox;
    }

    public WalleContactsArrayAdapter(Context context, @LayoutRes int itemLayout, @IdRes int resource, boolean displayCheckbox, boolean isIntroInvite) {
        super(context, itemLayout, resource);
        this.displayCheckbox = displayCheckbox;
        this.mIsIntroInvite = isIntroInvite;
    }

    public void setCameraButtonListener(View.OnClickListener cameraButtonListener) {
        this.mCameraButtonListener = cameraButtonListener;
    }

    /**
     * The position is not used. The view is inflated against the parent for layout params but not
     * attached, so the list can add it itself.
     */
    public View newView(final int position, final ViewGroup parent) {
        int layout = R.layout.item_contact;
        if (mIsIntroInvite)
            layout = R.layout.item_contact_invite;
        final View item = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final ViewHolder vh = new ViewHolder(item);
        if (!displayCheckbox) {
            vh.checkBox.setVisibility(View.GONE);
        }
        item.setTag(vh);
        return item;
    }

    /**
     * Zero means "no override", so a color whose int value is 0 cannot be applied through
     * setColor.
     */
    @ColorInt
    private int mColor = 0;

    public void setColor(@ColorInt int color) {
        this.mColor = color;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View item;
        if (convertView != null)
            item = convertView;
        else
            item = newView(position, parent);
        // Every row, new or recycled, comes from newView, so its tag is always a ViewHolder.
        final ViewHolder vh = (ViewHolder) item.getTag();
        final ContactPickerItem pickerItem = getItem(position);
        vh.name.setText(pickerItem.getName());
        // Selection is set to true or false explicitly because a recycled row may still carry the
        // state of its previous position.
        vh.name.setSelected(position == mPositionSelected);
        if (mColor != 0) {
            vh.name.setTextColor(mColor);
        }
        // Title rows hide the avatar and checkbox and show the camera button only when a listener
        // is set; every other row type is drawn the same way.
        switch (getItemType(position)) {
            case TITLE_BAR:
                vh.avatar.setVisibility(View.GONE);
                vh.checkBox.setVisibility(View.GONE);
                if (mCameraButtonListener != null) {
                    vh.openCameraButton.setVisibility(View.VISIBLE);
                    vh.openCameraButton.setOnClickListener(mCameraButtonListener);
                }
                break;
            case INDIVIDUAL_CONTACT:
            case GROUP_CONTACT:
            case REMAINING_CONTACT:
                // Checked for null because the camera button is an optional binding and may be
                // absent from the inflated layout.
                if (vh.openCameraButton != null) {
                    vh.openCameraButton.setVisibility(View.GONE);
                }
                vh.avatar.setVisibility(View.VISIBLE);
                vh.avatar.setImageBitmap(getAvatarForContact(pickerItem));
                // Visibility is set again on every bind because a recycled view may previously
                // have been a title row with its checkbox gone.
                vh.checkBox.setVisibility(displayCheckbox ? View.VISIBLE : View.GONE);
                vh.checkBox.setButtonDrawable(R.drawable.checkbox_custom);
                break;
        }
        return item;
    }

    public RowType getItemType(final int position) {
        return getItem(position).getType();
    }

    /**
     * Uses containsKey rather than a null check on get, so a null avatar (a title bar, or a
     * RecentContact without members) is cached as well and not rebuilt on each scroll.
     */
    private Bitmap getAvatarForContact(final ContactPickerItem contactPickerItem) {
        final Bitmap avatar;
        if (avatarCache.containsKey(contactPickerItem)) {
            avatar = avatarCache.get(contactPickerItem);
        } else {
            if (mAvatarSize == 0) {
                mAvatarSize = DisplayUtils.getRawPixles(getContext(), 48);
            }
            avatar = contactPickerItem.getAvatar(getContext(), mAvatarSize);
            avatarCache.put(contactPickerItem, avatar);
        }
        return avatar;
    }

    private int mPositionSelected = 0;

    /**
     * Redraws only when the position changes. Position 0 starts out selected, which is usually the
     * first row.
     */
    public void setSelected(final int position) {
        if (mPositionSelected != position) {
            mPositionSelected = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Each call returns a new anonymous item that has identity equality, so every title bar is its
     * own cache key and has null numbers and avatar.
     */
    public static ContactPickerItem getTitleBar(final String title) {
        return new ContactPickerItem() {
            @Override
            public String getName() {
                return title;
            }

            @Override
            public List<String> getNumbers() {
                return null;
            }

            @Override
            public Bitmap getAvatar(final Context context, final int avatarSize) {
                return null;
            }

            @Override
            public RowType getType() {
                return RowType.TITLE_BAR;
            }
        };
    }

    /**
     * Runs cursorToList on the calling thread, including one phone query per contact, before
     * adding the rows and redrawing.
     */
    public void addBestFriends(final Cursor cursor) {
        final List<NamedContact> contacts = cursorToList(cursor);
        addAll(contacts);
        notifyDataSetChanged();
    }

    /**
     * The conversion runs off the main thread, and onNext adds the rows, redraws and re-runs the
     * filter with a null constraint on the main thread. Errors are only logged, and the list is
     * left unchanged.
     */
    public void addFriends(final Cursor cursor) {
        final Subscriber<List<NamedContact>> subscriber = new Subscriber<List<NamedContact>>() {
            @Override
            public void onCompleted() {
                Log.v(WalleContactsArrayAdapter.TAG, "Subscriber: onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                Log.v(WalleContactsArrayAdapter.TAG, "Subscriber: onError" + e.getMessage());
            }

            @Override
            public void onNext(List<NamedContact> contacts) {
                Log.v(WalleContactsArrayAdapter.TAG, "Subscriber: onNext");
                addAll(contacts);
                notifyDataSetChanged();
                getFilter().filter(null);
            }
        };

        getFriendsObservable(cursor)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    public Observable<List<NamedContact>> getFriendsObservable(final Cursor cursor) {
        // defer delays cursorToList until subscription, so it runs on the new-thread scheduler;
        // calling just(cursorToList(cursor)) directly would read the cursor on the caller's
        // thread.
        return Observable.defer(() -> Observable.just(cursorToList(cursor)));
    }


    /**
     * Synchronized on the adapter so a synchronous call and a background conversion never read
     * contacts at the same time. Takes ownership of the cursor and closes it. A null or empty
     * cursor gives an empty list, and so does a closed one: a loader hands its cursor again when
     * the screen comes back, after it was read here. The cursor needs the _ID and DISPLAY_NAME
     * columns.
     */
    private List<NamedContact> cursorToList(Cursor cursor) {
        synchronized (this) {
            List<NamedContact> contacts = new ArrayList<>();
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    ContentResolver cr = getContext().getContentResolver();

                    do {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // One query of phone rows per contact, filtered by that contact's id.
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);

                        // Only the first phone row is used, and a contact with no phone row is
                        // left out of the list.
                        if (pCur != null && pCur.moveToNext()) {
                            String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                            NamedContact nc = new NamedContact();
                            nc.setName(displayName);
                            nc.setPhoneNumber(contactNumber);
                            // Rows from cursors are marked REMAINING_CONTACT, overriding the
                            // INDIVIDUAL_CONTACT default.
                            nc.setRowType(RowType.REMAINING_CONTACT);
                            contacts.add(nc);
                        }
                        // Closed whether or not a row was found, so each per-contact query is
                        // released before the next one.
                        if (pCur != null) {
                            pCur.close();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return contacts;
        }
    }

    /**
     * getType drives how getView draws the row; getNumbers and getAvatar may return null, as title
     * bars do.
     */
    public interface ContactPickerItem {
        public String getName();

        public List<String> getNumbers();

        public Bitmap getAvatar(Context context, int avatarSize);

        public RowType getType();
    }

    public static class NamedContact extends Contact implements Comparable<NamedContact>, ContactPickerItem {

        protected String name;
        protected String id;
        protected String lookupKey;
        protected RowType mRowType = RowType.INDIVIDUAL_CONTACT;
        protected List<String> number;

        public void setRowType(final RowType rowType) {
            mRowType = rowType;
        }

        public String getName() {
            // With no display name, the phone number is shown instead.
            return name == null ? getPhoneNumber() : name;
        }

        /**
         * Built on first call from the current phone number and then returned unchanged.
         */
        public List<String> getNumbers() {
            if (number == null) {
                number = Collections.singletonList(getPhoneNumber());
            }
            return number;
        }

        @Override
        public Bitmap getAvatar(final Context context, final int avatarSize) {
            // The tile is requested for a single person (count 1) at a square avatarSize.
            return AddressBookUtils.getSenderTile(context, getPhoneNumber(), getName(), 1, true, avatarSize, avatarSize);
        }

        @Override
        public RowType getType() {
            return mRowType;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public void setLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
        }

        /**
         * An item counts as "no name" when its name is null but its username is set; its username
         * then stands in for the name in the comparison. For example, username "bob" against name
         * "Alice" gives "bob".compareTo("Alice") > 0, so bob sorts after. Items with neither a
         * name nor a username sort after the others. Otherwise a named item sorts before an
         * unnamed one, and two items that are both named or both unnamed compare by getName, which
         * falls back to the phone number.
         */
        @Override
        public int compareTo(NamedContact another) {
            boolean iThisNoName = false;
            boolean iAnotherNoName = false;

            if (name == null && getUsername() != null) {
                iThisNoName = true;
            }

            if (another.name == null && another.getUsername() != null) {
                iAnotherNoName = true;
            }

            int result = 1;
            if (iThisNoName) {
                if (another.name != null) {
                    result = getUsername().compareTo(another.name);
                } else {
                    if (another.getUsername() != null) {
                        result = getUsername().compareTo(another.getUsername());
                    } else {
                        result = -1;
                    }
                }
            } else if (iAnotherNoName) {
                if (name != null) {
                    result = name.compareTo(another.getUsername());
                } else {
                    if (getUsername() != null) {
                        result = getUsername().compareTo(another.getUsername());
                    }
                }
            } else if (name == null && another.name != null) {
                result = 1;
            } else if (another.name == null && name != null) {
                result = -1;
            } else {
                result = getName().compareTo(another.getName());
            }
            return result;
        }

        @Override
        public String toString() {
            // A missing username prints as an empty string, so the format stays "name username
            // phone".
            String s = getUsername() != null ? getUsername() : "";
            return getName() + " " + s + " " + getPhoneNumber();
        }
    }

    /**
     * A row for a stored conversation. Its title and members are resolved once in the constructor,
     * and it is always drawn as GROUP_CONTACT.
     */
    public static final class RecentContact implements ContactPickerItem {
        private static final String TAG = RecentContact.class.getSimpleName();

        private final String conversationTitle;
        private final List<String> members;
        private final String conversationServerId;

        public RecentContact(final Context c, final String server_id) {
            conversationServerId = server_id;
            // server_id must be numeric; Long.parseLong throws NumberFormatException otherwise.
            final Conversation conversation = ConversationUtils.getConversationById(
                    c, Long.parseLong(server_id));

            if (conversation != null) {
                members = conversation.getMembers();

                if (conversation.getTitle() != null) {
                    conversationTitle = conversation.getTitle();
                } else {
                    final String deviceNumber = OperationUtils.getPhoneNumber(c);
                    // The title stays null when there are no members or the device's own number is
                    // unknown.
                    if (members == null || members.size() <= 0 || deviceNumber == null || deviceNumber.isEmpty()) {
                        conversationTitle = null;
                    } else {
                        // leave the own number out of the title
                        members.remove(deviceNumber);
                        final CharSequence separator = ", ";
                        final StringBuilder sb = new StringBuilder();
                        // Each member is shown by its address book name, or by its number when no
                        // name is found. For example, members "111" and "222" with only "111"
                        // named Ann give "Ann, 222, ", which is then trimmed to "Ann, 222".
                        for (String memberNumber : members) {
                            final AddressBookUtils.NativeContact nc = AddressBookUtils.lookupNativeContact(c, memberNumber);
                            String name = AddressBookUtils.lookupContactName(c, memberNumber, nc);

                            if (name == null || name.isEmpty()) {
                                name = memberNumber;
                            }
                            sb.append(name);
                            sb.append(separator);
                        }
                        final String s = sb.toString();
                        // If removing the own number left no members, nothing was appended and the
                        // title is null.
                        if (s.isEmpty() || s.length() <= separator.length()) {
                            conversationTitle = null;
                        } else {
                            conversationTitle = s.substring(0, s.length() - separator.length());
                        }
                    }
                }
            } else {
                conversationTitle = null;
                members = null;
                Log.e(TAG, "failed to get conversation");
            }
        }

        @Override
        public String getName() {
            return conversationTitle;
        }

        @Override
        public List<String> getNumbers() {
            return members;
        }

        @Override
        public Bitmap getAvatar(final Context context, final int avatarSize) {
            // With no members there is nothing to draw, and the null result is cached by the
            // adapter.
            if (members == null || members.isEmpty()) {
                return null;
            }
            // A one-member conversation passes that member's number; a group passes null and the
            // member count, so the tile reflects the group size.
            return AddressBookUtils.getSenderTile(context,
                    members.size() > 1 ? null : members.get(0),
                    null,
                    members.size(), true, avatarSize, avatarSize);
        }

        @Override
        public RowType getType() {
            return RowType.GROUP_CONTACT;
        }

        /**
         * Equality and hashCode both use only the server id, which keeps avatarCache lookups
         * consistent for the same conversation.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof RecentContact)) return false;

            final RecentContact that = (RecentContact) o;

            return conversationServerId.equals(that.conversationServerId);

        }

        @Override
        public int hashCode() {
            return conversationServerId.hashCode();
        }
    }

}
